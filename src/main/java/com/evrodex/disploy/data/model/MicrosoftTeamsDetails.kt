package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Represents the parsed `microsoftTeamsDetails` structure.
 * All fields are treated as loosely-optional because the source system may send variations
 * (different key casing / names / missing values).
 */
data class MicrosoftTeamsDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName(
        value = "microSoftTeamAppID",
        alternate = ["MicroSoftTeamAppID", "microSoftTeamAppId", "MicroSoftTeamAppId", "microsoftTeamAppID",
            "MicrosoftTeamAppID", "appId", "AppId"]
    )
    val microSoftTeamAppId: Int? = null,
    @SerializedName(value = "teamId", alternate = ["TeamId", "teamID", "TeamID"])
    val teamId: String? = null,
    @SerializedName(value = "channelId", alternate = ["ChannelId", "channelID", "ChannelID"])
    val channelId: String? = null,
    @SerializedName(value = "connectionName", alternate = ["ConnectionName"])
    val connectionName: String? = null,
    @SerializedName(value = "isPostVisibility", alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,
    @SerializedName(value = "postVisibilityInDays", alternate = ["PostVisibilityInDays"])
    val postVisibilityInDays: Int? = null,
    @SerializedName(value = "isShowLogo", alternate = ["IsShowLogo"])
    val isShowLogo: Boolean? = null,
    @SerializedName(value = "isShowQRCode", alternate = ["IsShowQRCode"])
    val isShowQrCode: Boolean? = null,
    @SerializedName(value = "isShowAuthor", alternate = ["IsShowAuthor"])
    val isShowAuthor: Boolean? = null,
    @SerializedName(value = "isResume", alternate = ["IsResume"])
    val isResume: Boolean? = null,
    @SerializedName(value = "postDurationType", alternate = ["PostDurationType"])
    val postDurationType: String? = null,
    @SerializedName(value = "postDurationInSec", alternate = ["PostDurationInSec"])
    val postDurationInSec: Double? = null,
    @SerializedName(value = "userID", alternate = ["UserID", "userId"])
    val userId: Int? = null,
    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedName(value = "filelist", alternate = ["fileList", "FileList"])
    val filelist: List<MicrosoftTeamsFile>? = null,
    @SerializedName("subtable")
    val subtable: List<MicrosoftTeamsRow>? = null
) : Serializable
