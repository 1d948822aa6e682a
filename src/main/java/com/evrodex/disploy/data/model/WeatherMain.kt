/*
 * Gson model of the numeric readings in a weather entry: temperature, feels-like, minimum, maximum
 * and humidity, all as nullable Doubles.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The multiword fields take snake_case, camelCase and PascalCase keys, so feels_like, feelsLike
 * and FeelsLike all fill feelsLike, and an integer in the JSON still parses into a Double.
 */
data class WeatherMain(
    @SerializedName(value = "temp", alternate = ["Temp"])
    val temp: Double? = null,
    @SerializedName(value = "feels_like", alternate = ["feelsLike", "FeelsLike"])
    val feelsLike: Double? = null,
    @SerializedName(value = "temp_min", alternate = ["tempMin", "TempMin"])
    val tempMin: Double? = null,
    @SerializedName(value = "temp_max", alternate = ["tempMax", "TempMax"])
    val tempMax: Double? = null,
    @SerializedName(value = "humidity", alternate = ["Humidity"])
    val humidity: Double? = null
) : Serializable
