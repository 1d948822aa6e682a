/*
 * Gson maps a transport display's settings from JSON: its place and range, transit type, theme and
 * transition speed, which transport modes show, and nested subtables of routes. Most keys are also
 * accepted with a leading capital through alternate names. When a key is absent, the constructor
 * defaults stand: nullable fields stay null, the three visibility flags are true and isChildTable
 * is false.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Latitude and longitude are held as strings rather than numbers, so any numeric parsing is left
 * to the code that reads them.
 */
data class TransportDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,

    @SerializedName(
        value = "transportAppID",
        alternate = ["TransportAppID"]
    ) val transportAppId: Int? = null,

    @SerializedName(value = "location", alternate = ["Location"]) val location: String? = null,

    // Accepts both the misspelled and the correct spelling of "latitude"
    @SerializedName(
        value = "lattitude",
        alternate = ["Lattitude", "latitude", "Latitude"]
    ) val lattitude: String? = null,

    @SerializedName(value = "longitude", alternate = ["Longitude"]) val longitude: String? = null,
    @SerializedName(value = "rangeInMeter", alternate = ["RangeInMeter"]) val rangeInMeter: Int? = null,
    @SerializedName(value = "typeOfTransit", alternate = ["TypeOfTransit"]) val typeOfTransit: String? = null,

    @SerializedName(value = "theme", alternate = ["Theme"]) val theme: String? = null,
    @SerializedName(value = "transitionSpeed", alternate = ["TransitionSpeed"]) val transitionSpeed: String? = null,

    @SerializedName(value = "isBusVisible", alternate = ["IsBusVisible"]) val isBusVisible: Boolean = true,
    @SerializedName(value = "isTramsVisible", alternate = ["IsTramsVisible"]) val isTramsVisible: Boolean = true,
    @SerializedName(value = "isMetroVisible", alternate = ["IsMetroVisible"]) val isMetroVisible: Boolean = true,

    @SerializedName("userID") val userId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName("subtable") val subtable: List<TransportSubtable>? = null
) : Serializable
