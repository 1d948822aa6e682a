/*
 * Holds high and low as nullable strings; Gson also accepts the capitalised "High" and "Low" keys.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StocksFiftyTwoWeek(
    @SerializedName(value = "high", alternate = ["High"])
    val high: String? = null,

    @SerializedName(value = "low", alternate = ["Low"])
    val low: String? = null
) : Serializable
