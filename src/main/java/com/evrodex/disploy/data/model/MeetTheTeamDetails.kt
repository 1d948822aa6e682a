/*
 * Holds the settings of one Meet the Team app as Gson reads them from JSON, including the optional
 * rows in subtable; every nested type is Serializable, so the whole object can be Java-serialized.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Most keys also accept a capitalised spelling through alternate; appName, instanceName, userID,
 * isChildTable and subtable match only their exact key. If a payload carries both spellings, Gson
 * keeps whichever one it reads last.
 */
data class MeetTheTeamDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName(value = "loginURL", alternate = ["LoginURL"]) val loginUrl: String? = null,
    @SerializedName(value = "googleSheetURL", alternate = ["GoogleSheetURL"]) val googleSheetUrl: String? = null,
    @SerializedName(value = "displayDuration", alternate = ["DisplayDuration"]) val displayDuration: String? = null,
    @SerializedName(value = "greetingText", alternate = ["GreetingText"]) val greetingText: String? = null,
    @SerializedName(value = "companyLogo", alternate = ["CompanyLogo"]) val companyLogo: String? = null,
    @SerializedName(value = "appAssetURL", alternate = ["AppAssetURL"]) val appAssetUrl: String? = null,
    @SerializedName(value = "isBirthday", alternate = ["IsBirthday"]) val isBirthday: Boolean = false,
    @SerializedName(value = "isAnniversary", alternate = ["IsAnniversary"]) val isAnniversary: Boolean = false,
    @SerializedName(value = "meetTheTeamAppID", alternate = ["MeetTheTeamAppID"]) val meetTheTeamAppId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName("subtable") val subtable: List<MeetTheTeamRow>? = null
) : Serializable
