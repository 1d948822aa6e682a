/*
 * Holds stock display settings read from JSON; several fields accept both lower and capitalized
 * keys, and nested rows arrive as the subtable list.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of this object also writes the subtable list, so each StockExchangeRow must
 * be Serializable for it to succeed.
 */
data class StockExchangeDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "title", alternate = ["Title"]) val title: String? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName(value = "stocksSymbol", alternate = ["StocksSymbol"]) val stocksSymbol: String? = null,
    @SerializedName(value = "displayTitle", alternate = ["DisplayTitle"]) val displayTitle: Boolean = false,
    @SerializedName(value = "screenOrientation", alternate = ["ScreenOrientation"]) val screenOrientation: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName("subtable") val subtable: List<StockExchangeRow>? = null
) : Serializable
