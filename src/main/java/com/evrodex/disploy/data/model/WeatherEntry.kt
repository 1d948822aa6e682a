/*
 * Gson model of one weather reading that nests the temperature, condition and wind models
 * alongside a dt value.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every field is nullable and defaults to null, so a partial entry still parses; weather is a list
 * that may hold several conditions or none.
 */
data class WeatherEntry(
    @SerializedName(value = "dt", alternate = ["Dt"])
    val dt: Long? = null,
    @SerializedName(value = "main", alternate = ["Main"])
    val main: WeatherMain? = null,
    @SerializedName(value = "weather", alternate = ["Weather"])
    val weather: List<WeatherCondition>? = null,
    @SerializedName(value = "wind", alternate = ["Wind"])
    val wind: WeatherWind? = null
) : Serializable
