/*
 * Top-level Gson model for one location: readings from list, stamps from time, and the city.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * list and time are separate lists, and nothing in this class ties their entries to each other by
 * index or count.
 */
data class WeatherLocationData(
    @SerializedName(value = "list", alternate = ["List"])
    val list: List<WeatherEntry>? = null,
    @SerializedName(value = "time", alternate = ["Time"])
    val time: List<WeatherStamp>? = null,
    @SerializedName(value = "city", alternate = ["City"])
    val city: WeatherCity? = null
) : Serializable
