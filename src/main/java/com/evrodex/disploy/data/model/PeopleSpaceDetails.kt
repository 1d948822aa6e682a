/*
 * Holds one people-space app's settings as Gson reads them from JSON: title, name and message
 * styling, the background, slide timing and the content rows in subtable. Most fields list
 * alternate key spellings, so camelCase and PascalCase payloads fill the same property.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class PeopleSpaceDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "peopleSpaceAppID", alternate = ["PeopleSpaceAppID"]) val peopleSpaceAppId: Int? = null,
    @SerializedName(value = "titleName", alternate = ["TitleName"]) val titleName: String? = null,
    @SerializedName(value = "type", alternate = ["Type"]) val type: String? = null,
    @SerializedName(value = "titleColor", alternate = ["TitleColor"]) val titleColor: String? = null,
    @SerializedName(value = "titleFontFamily", alternate = ["TitleFontFamily"]) val titleFontFamily: String? = null,
    @SerializedName(value = "nameColor", alternate = ["NameColor"]) val nameColor: String? = null,
    @SerializedName(value = "nameFontFamily", alternate = ["NameFontFamily"]) val nameFontFamily: String? = null,
    @SerializedName(value = "messageColor", alternate = ["MessageColor"]) val messageColor: String? = null,
    @SerializedName(value = "messageFontFamily", alternate = ["MessageFontFamily"]) val messageFontFamily: String? = null,
    @SerializedName(
        value = "backgroundColor",
        alternate = ["BackgroundColor"]
    ) val backgroundColor: String? = null,
    @SerializedName(
        value = "backgroundOpacity",
        alternate = ["BackgroundOpacity"]
    ) val backgroundOpacity: String? = null,
    @SerializedName(value = "isColor", alternate = ["IsColor"]) val isColor: Int? = null,
    @SerializedName(value = "assetURL", alternate = ["AssetURL", "assetUrl", "backgroundImage", "BackgroundImage", "bGAssetURL", "BGAssetURL"]) val assetUrl: String? = null,
    @SerializedName(value = "slideDuration", alternate = ["SlideDuration"]) val slideDuration: String? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName(
        value = "subtable",
        alternate = ["PeopleSpaceTemplateContents", "peopleSpaceTemplateContents", "PeopleSpaceAppContent"]
    ) val subtable: List<PeopleSpaceContent>? = null,
) : Serializable
