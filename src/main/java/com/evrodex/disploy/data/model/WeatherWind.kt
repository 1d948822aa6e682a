/*
 * Gson model of wind speed and gust, both nullable Doubles read from lowercase or capitalized
 * keys.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WeatherWind(
    @SerializedName(value = "speed", alternate = ["Speed"])
    val speed: Double? = null,
    @SerializedName(value = "gust", alternate = ["Gust"])
    val gust: Double? = null
) : Serializable
