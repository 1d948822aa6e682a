/*
 * Gson model pairing a date string, a numeric timestamp and a day name, each of them optional.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * dayName is read under camelCase or PascalCase keys, and no field here is derived from another.
 */
data class WeatherStamp(
    @SerializedName(value = "date", alternate = ["Date"])
    val date: String? = null,
    @SerializedName(value = "timestamp", alternate = ["Timestamp"])
    val timestamp: Long? = null,
    @SerializedName(value = "dayName", alternate = ["DayName"])
    val dayName: String? = null
) : Serializable
