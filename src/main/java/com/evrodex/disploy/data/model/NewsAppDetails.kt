/*
 * Describes one news app's display and playback settings as Gson reads them from JSON, with a
 * nested NewsFeed payload under newsData. Each alternate list lets Gson fill the same field from
 * differently cased or named keys; if a payload carries two of them, the value read last wins. The
 * class is java.io.Serializable, and resolvedDurationSec is @Transient, so neither Gson nor Java
 * serialization writes or reads it.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can call. A
 * key missing from the JSON then keeps its default: for example, isShowQrCode stays false and
 * durationInSec stays null.
 */
data class NewsAppDetails(
    // ── Display fields ────────────────────────────────────────────────────
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName(value = "logoURL", alternate = ["logoUrl", "LogoURL", "logourl"])
    val logoUrl: String? = null,

    @SerializedName(value = "iconURL", alternate = ["iconUrl", "IconURL", "iconurl", "appIconURL"])
    val iconUrl: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName("name")
    val name: String? = null,

    // ── Behaviour fields ──────────────────────────────────────────────────
    @SerializedName(value = "topic", alternate = ["Topic"])
    val topic: String? = null,

    @SerializedName(value = "durationInSec", alternate = ["DurationInSec", "durationinsec"])
    val durationInSec: Double? = null,

    @SerializedName(value = "theme", alternate = ["Theme"])
    val theme: String? = null,

    @SerializedName(
        value = "isShowQRCode",
        alternate = [
            "IsShowQRCode", "isShowQrCode", "IsShowQrCode", "showQRCode",
            "isShowQR", "IsShowQR", "isShowQr", "IsShowQr", "showQR"
        ]
    )
    val isShowQrCode: Boolean = false,

    @SerializedName(
        value = "isResumePlayback",
        alternate = [
            "IsResumePlayback", "isresumeplayback",
            "isResume", "IsResume", "isresume"
        ]
    )
    val isResumePlayback: Boolean = false,

    @SerializedName(value = "jsonURL", alternate = ["jsonUrl", "JsonURL"])
    val jsonUrl: String? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    /**
     * Embedded feed payload. Wrapped in [com.google.gson.annotations.SerializedName]
     * alternates so a few common key spellings are tolerated.
     */
    @SerializedName(
        value = "newsDataJson",
        alternate = [
            "NewsDataJson", "newsdatajson",
            "rssDataJson", "RSSDataJson",
            "feedDataJson", "dataJson"
        ]
    )
    val newsData: NewsFeed? = null,

    /**
     * Resolved display duration in seconds. Never serialized.
     */
    @Transient
    val resolvedDurationSec: Double? = null,
) : Serializable
