/*
 * Holds one departure or arrival of an itinerary, with its times kept as raw Long values.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and Gson leaves any
 * missing flag false.
 */
data class TransitScheduleItem(
    @SerializedName(value = "departure_time", alternate = ["departureTime"])
    val departureTime: Long? = null,
    @SerializedName(value = "arrival_time", alternate = ["arrivalTime"])
    val arrivalTime: Long? = null,
    @SerializedName(value = "is_cancelled", alternate = ["isCancelled"])
    val isCancelled: Boolean = false,
    @SerializedName(value = "is_real_time", alternate = ["isRealTime"])
    val isRealTime: Boolean = false
) : Serializable
