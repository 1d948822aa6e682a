/*
 * Describes one itinerary of a transit route: its headsigns, its closest stop and its schedule
 * items.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * When Gson reads JSON, each snake_case key also accepts its camelCase alternate; when Gson writes
 * JSON, it uses the snake_case name.
 */
data class TransitItinerary(
    @SerializedName("headsign") val headsign: String? = null,
    @SerializedName(value = "direction_headsign", alternate = ["directionHeadsign"])
    val directionHeadsign: String? = null,
    @SerializedName(value = "closest_stop", alternate = ["closestStop"])
    val closestStop: TransitStop? = null,
    @SerializedName(value = "schedule_items", alternate = ["scheduleItems"])
    val scheduleItems: List<TransitScheduleItem>? = null
) : Serializable
