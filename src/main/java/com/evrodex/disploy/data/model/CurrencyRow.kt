/*
 * Holds one currency row read from JSON: code, name, flag icon and amount, all kept as optional
 * strings.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CurrencyRow(
    @SerializedName("currencyCode") val currencyCode: String? = null,
    @SerializedName("currencyName") val currencyName: String? = null,
    @SerializedName("flagIcon") val flagIcon: String? = null,
    @SerializedName("amount") val amount: String? = null
) : Serializable
