/*
 * Holds a named stop with an optional latitude and longitude, each stored as a Double.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * TransitItinerary refers to this class as closestStop, and it is Serializable so that the
 * itinerary stays serializable.
 */
data class TransitStop(
    @SerializedName(value = "stop_name", alternate = ["stopName"])
    val stopName: String? = null,
    @SerializedName(value = "stop_lat", alternate = ["stopLat"])
    val stopLat: Double? = null,
    @SerializedName(value = "stop_lon", alternate = ["stopLon"])
    val stopLon: Double? = null
) : Serializable
