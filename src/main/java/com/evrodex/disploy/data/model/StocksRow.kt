/*
 * Pairs a stock symbol with its quote, nested under the stockData key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StocksRow(
    @SerializedName("symbol")
    val symbol: String? = null,

    @SerializedName("stockData")
    val stockData: StocksQuote? = null,
):Serializable
