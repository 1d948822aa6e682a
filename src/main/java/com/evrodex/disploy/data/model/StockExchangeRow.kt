/*
 * Pairs a symbol string with its StockQuote; Gson fills each from its exact key, or leaves it
 * null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StockExchangeRow(
    @SerializedName("symbol")
    val symbol: String? = null,

    @SerializedName("stockData")
    val stockData: StockQuote? = null
) : Serializable
