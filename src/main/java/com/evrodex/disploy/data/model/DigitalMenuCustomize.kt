package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents customization settings for a digital menu
 */
data class DigitalMenuCustomize(
    @SerializedName("customizeID") val customizeId: Int? = null,
    @SerializedName("timespent") val timeSpent: String? = null,
    @SerializedName("imagestodisplay") val imagesToDisplay: String? = null,
    @SerializedName("switchTo") val switchTo: String? = null,
    @SerializedName("currencyID") val currencyId: Int? = null,
    @SerializedName("currencyName") val currencyName: String? = null,
    @SerializedName("iSShowcurrencysign") val showCurrencySign: Boolean = false,
    @SerializedName("iSShowprices") val showPrices: Boolean = false,
    @SerializedName("iSMovetop") val moveTop: Boolean = false,
    @SerializedName("fontSize") val fontSize: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("logo") val logo: String? = null,
    @SerializedName("theme") val theme: Int? = null,
    @SerializedName("themeURL") val themeUrl: String? = null
) : Serializable
