/*
 * Gson model of a city's name and timezone; lowercase or capitalized keys both map, and absent
 * keys stay null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WeatherCity(
    @SerializedName(value = "name", alternate = ["Name"])
    val name: String? = null,
    @SerializedName(value = "timezone", alternate = ["Timezone"])
    val timezone: Int? = null
) : Serializable
