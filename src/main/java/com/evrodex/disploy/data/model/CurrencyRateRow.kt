package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A single currency row in the subtable.
 * All fields can be null in raw API responses.
 */
data class CurrencyRateRow(
    @SerializedName("subCurrenciesID")
    val subCurrenciesId: Int? = null,

    @SerializedName(value = "country", alternate = ["Country"])
    val country: String? = null,

    @SerializedName(value = "currencyCode", alternate = ["CurrencyCode"])
    val currencyCode: String? = null,

    @SerializedName(value = "flag", alternate = ["Flag"])
    val flag: String? = null,

    @SerializedName(value = "byPrice", alternate = ["ByPrice"])
    val byPrice: String? = null,

    @SerializedName(value = "sellPrice", alternate = ["SellPrice"])
    val sellPrice: String? = null
) : Serializable
