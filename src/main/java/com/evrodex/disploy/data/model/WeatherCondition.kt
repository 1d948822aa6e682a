/*
 * Gson model for one weather condition: its main label, description and icon.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Each field also accepts a capitalized JSON key, and a missing key leaves it null.
 */
data class WeatherCondition(
    @SerializedName(value = "main", alternate = ["Main"])
    val main: String? = null,
    @SerializedName(value = "description", alternate = ["Description"])
    val description: String? = null,
    @SerializedName(value = "icon", alternate = ["Icon"])
    val icon: String? = null
) : Serializable
