/*
 * Holds one quote app's settings as Gson reads them from JSON, and implements Serializable so it
 * can be passed as a whole object. Alternate names let differently cased keys, such as
 * "QuoteAppID" or "quoteAppId", fill the same property.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The feedback duration is kept as a String, not a number. Nested rows arrive through "subtable"
 * as QuoteRow entries. isChildTable is false unless the JSON sets it.
 */
data class QuoteDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    @SerializedName(value = "quoteAppID", alternate = ["QuoteAppID", "quoteAppId"])
    val quoteAppId: Int? = null,

    @SerializedName(value = "spreadSheetUrl", alternate = ["SpreadSheetUrl", "spreadSheetURL"])
    val spreadSheetUrl: String? = null,

    @SerializedName(value = "sheetTabName", alternate = ["SheetTabName"])
    val sheetTabName: String? = null,

    @SerializedName(value = "layoutStyle", alternate = ["LayoutStyle"])
    val layoutStyle: Int? = null,

    @SerializedName(value = "feedbackDurationInSec", alternate = ["FeedbackDurationInSec"])
    val feedbackDurationInSec: String? = null,

    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,

    @SerializedName("subtable")
    val subtable: List<QuoteRow>? = null
) : Serializable
