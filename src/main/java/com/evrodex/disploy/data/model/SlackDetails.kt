/*
 * Describes one Slack app configuration that Gson reads from JSON: the channel and connection
 * identifiers, post visibility and duration settings, display toggles, theme and user, plus an
 * optional subtable of SlackMessage items. Alternate serialized names let each field be filled
 * from camelCase or PascalCase keys, while Gson writes each field under its primary name.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can call
 * before it sets fields. Keys missing from the JSON therefore stay null, and isChildTable stays
 * false rather than null. postDurationNumber is a Double, and postDurationSpeed and
 * postDurationUnit are free strings, so readers must handle any value or null.
 */
data class SlackDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName(value = "instanceName", alternate = ["InstanceName"])
    val instanceName: String? = null,

    @SerializedName(value = "slackAppID", alternate = ["SlackAppID", "slackAppId"])
    val slackAppId: Int? = null,

    @SerializedName(value = "channelID", alternate = ["ChannelID", "channelId"])
    val channelId: String? = null,

    @SerializedName(value = "channelName", alternate = ["ChannelName"])
    val channelName: String? = null,

    @SerializedName(value = "connectionName", alternate = ["ConnectionName"])
    val connectionName: String? = null,

    @SerializedName(value = "isPostVisibility", alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,

    @SerializedName(value = "postVisibilityDays", alternate = ["PostVisibilityDays"])
    val postVisibilityDays: Int? = null,

    @SerializedName(value = "isShowLogo", alternate = ["IsShowLogo"])
    val isShowLogo: Boolean? = null,

    @SerializedName(value = "isShowQR", alternate = ["IsShowQR", "isShowQr"])
    val isShowQr: Boolean? = null,

    @SerializedName(value = "isShowAuthor", alternate = ["IsShowAuthor"])
    val isShowAuthor: Boolean? = null,

    @SerializedName(value = "isResumePlayback", alternate = ["IsResumePlayback"])
    val isResumePlayback: Boolean? = null,

    @SerializedName(value = "postDurationSpeed", alternate = ["PostDurationSpeed"])
    val postDurationSpeed: String? = null,

    @SerializedName(value = "postDurationNumber", alternate = ["PostDurationNumber"])
    val postDurationNumber: Double? = null,

    @SerializedName(value = "postDurationUnit", alternate = ["PostDurationUnit"])
    val postDurationUnit: String? = null,

    @SerializedName(value = "isDarkMode", alternate = ["IsDarkMode"])
    val isDarkMode: Boolean? = null,

    @SerializedName(value = "themeId", alternate = ["ThemeId", "themeID"])
    val themeId: Int? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,

    @SerializedName("subtable")
    val subtable: List<SlackMessage>? = null
) : Serializable
