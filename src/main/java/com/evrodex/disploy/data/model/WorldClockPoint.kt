package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The JSON key for the latitude is spelled `lattitude`.
 */
data class WorldClockPoint(
    @SerializedName("lattitude")
    val latitude: String,
    @SerializedName("longitude")
    val longitude: String,
) : Serializable
