package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/** Stadium sub-object within each game. */
data class SportsStadium(
    @SerializedName("stadiumID") val stadiumId: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null
) : Serializable
