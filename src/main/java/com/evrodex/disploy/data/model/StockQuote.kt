/*
 * Holds one quote as Gson reads it. Every value, prices, percent change and time included, stays a
 * nullable String, so callers must parse and check it themselves.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each alternate lets Gson accept a capitalised or camel-case key when reading, while writing
 * always uses the lower-case value name; a missing key leaves null.
 */
data class StockQuote(
    @SerializedName(value = "symbol", alternate = ["Symbol"])
    val symbol: String? = null,

    @SerializedName(value = "name", alternate = ["Name"])
    val name: String? = null,

    @SerializedName(value = "exchange", alternate = ["Exchange"])
    val exchange: String? = null,

    @SerializedName(value = "currency", alternate = ["Currency"])
    val currency: String? = null,

    @SerializedName(value = "datetime", alternate = ["Datetime", "dateTime"])
    val datetime: String? = null,

    @SerializedName(value = "close", alternate = ["Close"])
    val close: String? = null,

    @SerializedName(value = "percent_change", alternate = ["Percent_Change", "percentChange"])
    val percentChange: String? = null
) : Serializable
