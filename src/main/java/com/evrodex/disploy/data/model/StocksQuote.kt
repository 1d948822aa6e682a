/*
 * Holds one stock quote as Gson reads it from JSON. Each field also accepts capitalized or
 * camelCase key spellings, so one class reads several response shapes.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable and defaults to null, so an absent key leaves null. Prices, volume and
 * percent change are kept as strings and not converted.
 */
data class StocksQuote(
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

    @SerializedName(value = "volume", alternate = ["Volume"])
    val volume: String? = null,

    @SerializedName(value = "previous_close", alternate = ["Previous_Close", "previousClose"])
    val previousClose: String? = null,

    @SerializedName(value = "percent_change", alternate = ["Percent_Change", "percentChange"])
    val percentChange: String? = null,

    @SerializedName(value = "fifty_two_week", alternate = ["Fifty_Two_Week", "fiftyTwoWeek"])
    val fiftyTwoWeek: StocksFiftyTwoWeek? = null
):Serializable
