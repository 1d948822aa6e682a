/*
 * Holds a stocks configuration as Gson reads it: stocks as one string, four Boolean flags, a
 * duration, a user id and an optional StocksRow list under subtable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Absent keys leave Booleans false and the others null, since every parameter has a default;
 * appName, instanceName, userID, isChildTable and subtable match only their exact key.
 */
data class StocksDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName(value = "name", alternate = ["Name"])
    val name: String? = null,

    @SerializedName(value = "stocks", alternate = ["Stocks"])
    val stocks: String? = null,

    @SerializedName(value = "isPriceChange", alternate = ["IsPriceChange"])
    val isPriceChange: Boolean = false,

    @SerializedName(value = "isVolume", alternate = ["IsVolume"])
    val isVolume: Boolean = false,

    @SerializedName(value = "isHigh", alternate = ["IsHigh"])
    val isHigh: Boolean = false,

    @SerializedName(value = "isLow", alternate = ["IsLow"])
    val isLow: Boolean = false,

    @SerializedName(value = "duration", alternate = ["Duration"])
    val duration: Int? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,

    @SerializedName("subtable")
    val subtable: List<StocksRow>? = null
) : Serializable
