package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Every field except isChildTable is nullable and defaults to null, so absent keys leave null;
 * isChildTable falls back to false. Java serialization of this object also needs each row in
 * subtable to be Serializable.
 */
data class MicrosoftYammerDetails(

    @rg2("appName")
    val appName: String? = null,

    @rg2(
        value = "instanceName",
        alternate = ["InstanceName"]
    )
    val instanceName: String? = null,

    @rg2(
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

    @rg2(
        value = "messageID",
        alternate = [
            "MessageID",
            "messageId",
            "MessageId"
        ]
    )
    val messageId: String? = null,

    @rg2(
        value = "layout",
        alternate = ["Layout"]
    )
    val layout: String? = null,

    @rg2(
        value = "yammerAccessID",
        alternate = ["YammerAccessID"]
    )
    val yammerAccessId: Int? = null,

    @rg2(
        value = "userID",
        alternate = ["UserID", "userId"]
    )
    val userId: Int? = null,

    @rg2("isChildTable")
    val isChildTable: Boolean = false,

    @rg2("subtable")
    val subtable: List<MicrosoftYammerRow>? = null
) : Serializable
