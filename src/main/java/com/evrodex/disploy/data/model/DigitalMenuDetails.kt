package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents the main details of a digital menu
 */
data class DigitalMenuDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "nameOfthisMenu", alternate = ["nameOfThisMenu"]) val menuName: String? = null,
    @SerializedName("subTitle") val subTitle: String? = null,
    @SerializedName("textColor") val textColor: String? = null,
    @SerializedName("priceColor") val priceColor: String? = null,
    @SerializedName("theme") val theme: String? = null,
    @SerializedName("digitalMenuAppId") val digitalMenuAppId: Int? = null,
    @SerializedName("subtable") val subtable: List<DigitalMenuSubtable>? = null
) : Serializable
