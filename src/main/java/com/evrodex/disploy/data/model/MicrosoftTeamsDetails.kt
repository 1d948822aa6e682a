package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Represents the parsed `microsoftTeamsDetails` structure.
 * All fields are treated as loosely-optional because the source system may send variations
 * (different key casing / names / missing values).
 */
data class MicrosoftTeamsDetails(
    @JsonField("appName")
    val appName: String? = null,
    @JsonField("instanceName")
    val instanceName: String? = null,
    @JsonField(
        value = "microSoftTeamAppID",
        alternate = ["MicroSoftTeamAppID", "microSoftTeamAppId", "MicroSoftTeamAppId", "microsoftTeamAppID",
            "MicrosoftTeamAppID", "appId", "AppId"]
    )
    val microSoftTeamAppId: Int? = null,
    @JsonField(value = "teamId", alternate = ["TeamId", "teamID", "TeamID"])
    val teamId: String? = null,
    @JsonField(value = "channelId", alternate = ["ChannelId", "channelID", "ChannelID"])
    val channelId: String? = null,
    @JsonField(value = "connectionName", alternate = ["ConnectionName"])
    val connectionName: String? = null,
    @JsonField(value = "isPostVisibility", alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,
    @JsonField(value = "postVisibilityInDays", alternate = ["PostVisibilityInDays"])
    val postVisibilityInDays: Int? = null,
    @JsonField(value = "isShowLogo", alternate = ["IsShowLogo"])
    val isShowLogo: Boolean? = null,
    @JsonField(value = "isShowQRCode", alternate = ["IsShowQRCode"])
    val isShowQrCode: Boolean? = null,
    @JsonField(value = "isShowAuthor", alternate = ["IsShowAuthor"])
    val isShowAuthor: Boolean? = null,
    @JsonField(value = "isResume", alternate = ["IsResume"])
    val isResume: Boolean? = null,
    @JsonField(value = "postDurationType", alternate = ["PostDurationType"])
    val postDurationType: String? = null,
    @JsonField(value = "postDurationInSec", alternate = ["PostDurationInSec"])
    val postDurationInSec: Double? = null,
    @JsonField(value = "userID", alternate = ["UserID", "userId"])
    val userId: Int? = null,
    @JsonField("isChildTable")
    val isChildTable: Boolean = false,
    @JsonField(value = "filelist", alternate = ["fileList", "FileList"])
    val filelist: List<MicrosoftTeamsFile>? = null,
    @JsonField("subtable")
    val subtable: List<MicrosoftTeamsRow>? = null
) : Serializable
