/*
 * Holds one Yammer app's settings, parsed from JSON with Gson, with its message rows in subtable.
 * Most properties list alternate key spellings that fill the same value, so JSON that varies in
 * letter case or Id/ID still parses. All parameters have defaults, so absent keys leave nulls and
 * isChildTable false.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Integer ids are Int, so a JSON number beyond Int range makes parsing fail rather than wrap.
 */
data class MicrosoftYammerDetails(

    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName(
        value = "instanceName",
        alternate = ["InstanceName"]
    )
    val instanceName: String? = null,

    @SerializedName(
        value = "microsoftYammerAppID",
        alternate = [
            "MicrosoftYammerAppID",
            "microsoftYammerAppId",
            "MicrosoftYammerAppId",
            "microsoftYammerAppID1",
            "appId",
            "AppId"
        ]
    )
    val microsoftYammerAppId: Int? = null,

    @SerializedName(
        value = "messageID",
        alternate = [
            "MessageID",
            "messageId",
            "MessageId"
        ]
    )
    val messageId: String? = null,

    @SerializedName(
        value = "layout",
        alternate = ["Layout"]
    )
    val layout: String? = null,

    @SerializedName(
        value = "yammerAccessID",
        alternate = ["YammerAccessID"]
    )
    val yammerAccessId: Int? = null,

    @SerializedName(
        value = "userID",
        alternate = ["UserID", "userId"]
    )
    val userId: Int? = null,

    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,

    @SerializedName("subtable")
    val subtable: List<MicrosoftYammerRow>? = null
) : Serializable
