package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Holds notice board details from the notice board preview response.
 * Alternate keys accept other spellings of each field.
 */
data class NoticeBoardDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName(value = "content", alternate = ["Content", "noticeContent", "text", "message"])
    val content: String? = null,

    @SerializedName(value = "alignment", alternate = ["Alignment", "align", "textAlign", "textAlignment"])
    val alignment: String? = null,

    @SerializedName(value = "isDark", alternate = ["IsDark", "isDarkOverlay", "darkOverlay", "isdark"])
    val isDark: Boolean = false,

    @SerializedName(value = "isWhiteText", alternate = ["IsWhiteText", "whiteText", "iswhitetext"])
    val isWhiteText: Boolean = false,

    @SerializedName(value = "theme", alternate = ["Theme", "themePath", "posThemePath", "themeURL", "themeUrl"])
    val theme: String? = null,

    @SerializedName(value = "backGroundImage", alternate = ["BackGroundImage", "backgroundImage", "backGroundImageAssetURL", "backGroundImageAssetUrl", "backgroundImageURL"])
    val backgroundImage: String? = null,

    @SerializedName(value = "noticeboardAppIcon", alternate = ["NoticeboardAppIcon", "noticeBoardAppIcon", "iconURL", "iconUrl", "icon"])
    val icon: String? = null,

    @SerializedName(value = "backGroundImage_assetID", alternate = ["backGroundImage_assetId", "backGroundImageAssetID", "backgroundAssetID"])
    val backgroundAssetId: Int? = null,

    @SerializedName(value = "noticeboardAppIconsID", alternate = ["noticeboardAppIconsId", "noticeBoardAppIconsID"])
    val iconId: Int? = null,

    @SerializedName(value = "iconAssetID", alternate = ["iconAssetId"])
    val iconAssetId: Int? = null,

    @SerializedName("userID")
    val userId: Int? = null
) : Serializable
