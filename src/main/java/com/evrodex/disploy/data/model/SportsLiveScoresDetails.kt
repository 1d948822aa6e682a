/*
 * Gson model of one Sports Live Scores app instance, found under "apps" in the preview response,
 * holding its sport, language and item duration settings plus the games it shows as a subtable
 * list.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * The alternate names let Gson read sport, language and itemDuration from either lowercase or
 * capitalized keys.
 */
data class SportsLiveScoresDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "sport", alternate = ["Sport"]) val sport: String? = null,
    @SerializedName(value = "language", alternate = ["Language"]) val language: String? = null,
    @SerializedName(value = "itemDuration", alternate = ["ItemDuration"]) val itemDuration: Double? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName("subtable") val subtable: List<SportsGame>? = null
) : Serializable
