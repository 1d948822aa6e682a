/*
 * Models one currency display app as Gson reads it from JSON: its naming, currency, colours, flag,
 * logo and background image addresses, plus a subtable of CurrencyRateRow entries. Most keys also
 * match a PascalCase spelling through alternate names.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so keys missing from the JSON leave the strings, ids and subtable
 * null and the two flags false. Being Serializable requires CurrencyRateRow to be Serializable
 * too, which it is.
 */
data class CurrencyDetails(

    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "currencyAppID", alternate = ["CurrencyAppID"])
    val currencyAppId: Int? = null,
    @SerializedName(value = "title", alternate = ["Title"]) val title: String? = null,
    @SerializedName(value = "currency", alternate = ["Currency"]) val currency: String? = null,
    @SerializedName(value = "currencyCode", alternate = ["CurrencyCode"]) val currencyCode: String? = null,
    @SerializedName(value = "flag", alternate = ["Flag"]) val flag: String? = null,
    @SerializedName(value = "theme", alternate = ["Theme"]) val theme: String? = null,
    @SerializedName(value = "textColor", alternate = ["TextColor"]) val textColor: String? = null,
    @SerializedName(value = "isLogo", alternate = ["IsLogo"]) val isLogo: Boolean = false,
    @SerializedName(value = "logoURL", alternate = ["LogoURL"]) val logoUrl: String? = null,
    @SerializedName(value = "bGImageURL", alternate = ["BGImageURL"]) val bgImageUrl: String? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,

    @SerializedName("subtable") val subtable: List<CurrencyRateRow>? = null

) : Serializable
