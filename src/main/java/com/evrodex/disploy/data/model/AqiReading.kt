/*
 * Gson model of one AQI reading row, with unit, index and heat index all kept as strings.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * heatIndex also reads "temp" or "Temp".
 */
data class AqiReading(
    @SerializedName(value = "unit", alternate = ["Unit"])
    val unit: String? = null,

    @SerializedName(value = "aQI", alternate = ["AQI", "aqi", "Aqi"])
    val aqi: String? = null,

    @SerializedName(value = "heatIndex", alternate = ["HeatIndex", "heatindex", "temp", "Temp"])
    val heatIndex: String? = null
)
