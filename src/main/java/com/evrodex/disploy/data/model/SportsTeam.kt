/*
 * Holds one sports team as Gson reads it from JSON; every field is nullable, so any missing key
 * leaves that field null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key "teamID" fills teamId, and the other keys match their property names.
 */
data class SportsTeam(
    @SerializedName("teamID") val teamId: Int? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("wikipediaLogoUrl") val wikipediaLogoUrl: String? = null,
    @SerializedName("teamLogoUrl") val teamLogoUrl: String? = null
) : Serializable
