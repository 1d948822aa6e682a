package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

// ── Currencies widget details ──

data class CurrenciesDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName("assetID") val assetId: Int? = null,
    @SerializedName("pageTitle") val pageTitle: String? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("baseCurrency") val baseCurrency: String? = null,
    @SerializedName("convertCurrency") val convertCurrency: String? = null,
    @SerializedName("isContinuous") val isContinuous: Boolean = false,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName("subtable") val subtable: List<CurrencyRow>? = null,
) : Serializable
