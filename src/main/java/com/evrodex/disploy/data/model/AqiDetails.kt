/*
 * Gson maps a JSON object of AQI app settings onto this class, and @SerializedName alternates let
 * one property read keys that differ in case or spelling, such as "lattitude", "latitude" or
 * "Latitude".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a key missing from the JSON keeps null or false. Coordinates
 * and indexesToDisplay stay strings, and subtable holds the AqiReading rows.
 */
data class AqiDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName("isScreenLocation")
    val isScreenLocation: Boolean = false,

    @SerializedName("location")
    val location: String? = null,

    @SerializedName(value = "lattitude", alternate = ["latitude", "Lattitude", "Latitude"])
    val latitude: String? = null,

    @SerializedName(value = "longitude", alternate = ["Longitude"])
    val longitude: String? = null,

    @SerializedName(value = "temperatureUnit", alternate = ["TemperatureUnit"])
    val temperatureUnit: String? = null,

    @SerializedName(value = "indexesToDisplay", alternate = ["IndexesToDisplay", "indexToDisplay"])
    val indexesToDisplay: String? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    @SerializedName(value = "bGColor", alternate = ["bgColor", "BGColor"])
    val bgColor: String? = null,

    @SerializedName("subtable")
    val subtable: List<AqiReading>? = null
)
