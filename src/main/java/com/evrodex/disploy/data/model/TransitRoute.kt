/*
 * A route carries its labels, its colors and a list of TransitItinerary, and each itinerary holds
 * a TransitStop and TransitScheduleItem entries.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Colors stay as raw strings because nothing here parses them, and itineraries may be null as well
 * as empty.
 */
data class TransitRoute(
    @SerializedName(value = "mode_name", alternate = ["modeName"])
    val modeName: String? = null,
    @SerializedName(value = "route_short_name", alternate = ["routeShortName"])
    val routeShortName: String? = null,
    @SerializedName(value = "route_long_name", alternate = ["routeLongName"])
    val routeLongName: String? = null,
    @SerializedName(value = "route_color", alternate = ["routeColor"])
    val routeColor: String? = null,
    @SerializedName(value = "route_text_color", alternate = ["routeTextColor"])
    val routeTextColor: String? = null,
    @SerializedName("itineraries") val itineraries: List<TransitItinerary>? = null
) : Serializable
