/*
 * Holds one webhook's configuration and display settings as Gson reads them from JSON. The
 * alternate names in each @SerializedName let differently cased keys fill the same property; they
 * apply only when reading, and writing uses the first name. Every property has a default and all
 * but isChildTable are nullable, so absent keys simply leave those defaults. The subtable list
 * nests further WebhooksItem entries under a record.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * appName, isChildTable and subtable have no alternates and bind only to exact keys; if a payload
 * holds two matching spellings of one property, Gson keeps the last one read.
 */
data class WebhooksDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("webhooksAppID",alternate = ["WebhooksAppID","webhooksAppId","WebhooksAppId","webhookAppID"])
    val webhooksAppId: Int? = null,

    @SerializedName("instanceName",alternate = ["InstanceName"])
    val instanceName: String? = null,

    @SerializedName("webhookName",alternate = ["WebhookName","webhookName1"])
    val webhookName: String? = null,

    @SerializedName("webhookURL", alternate = ["WebhookURL","webhookUrl","WebhookUrl"])
    val webhookUrl: String? = null,

    @SerializedName("isPostVisibility",alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,

    @SerializedName("postVisibilityInDays",alternate = ["PostVisibilityInDays"])
    val postVisibilityInDays: Int? = null,

    @SerializedName("isResume",alternate = ["IsResume"])
    val isResume: Boolean? = null,

    @SerializedName("isShowAuthor",alternate = ["IsShowAuthor"])
    val isShowAuthor: Boolean? = null,

    @SerializedName(value = "isShowQRCode",alternate = ["IsShowQRCode","isShowQrCode"])
    val isShowQrCode: Boolean? = null,

    @SerializedName(value = "postDuration", alternate = ["PostDuration"])
    val postDuration: String? = null,

    @SerializedName(value = "postDurationInSec", alternate = ["PostDurationInSec"])
    val postDurationInSec: Double? = null,

    @SerializedName(value = "uniqueKey", alternate = ["UniqueKey"])
    val uniqueKey: String? = null,

    @SerializedName("userID", alternate = ["UserID","userId"])
    val userId: Int? = null,

    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,

    @SerializedName("subtable")
    val subtable: List<WebhooksItem>? = null
) : Serializable
