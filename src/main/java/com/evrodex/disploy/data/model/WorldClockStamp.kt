/*
 * One time result from the coordinates lookup. Each field accepts a lower- or upper-case key and
 * stays null when that key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WorldClockStamp(
    @SerializedName(value = "date", alternate = ["Date"]) val date: String? = null,
    @SerializedName(value = "timestamp", alternate = ["Timestamp"]) val timestamp: Long? = null,
    @SerializedName(value = "dayName", alternate = ["DayName"]) val dayName: String? = null
) : Serializable
