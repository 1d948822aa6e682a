/*
 * Holds one digital sign's settings read by Gson, accepting several key spellings through
 * alternate names.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DigitalSignsDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "assetID", alternate = ["assetId"]) val assetId: Int? = null,
    @SerializedName(value = "durationInSec", alternate = ["DurationInSec", "durationInSecond", "durationInSeconds", "duration"]) val durationInSec: Double? = null,
    @SerializedName(value = "category", alternate = ["Category"]) val category: String? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName(value = "subtable", alternate = ["subTable"]) val subtable: List<DigitalSignsQuote>? = null
) : Serializable
