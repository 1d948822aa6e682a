package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Bulletin board app settings plus its content rows. duration, format and screenOrientation are
 * kept as raw strings. isChildTable defaults to false rather than null. subtable accepts five key
 * names and may be null, not just empty.
 */
data class BulletinboardDetails(
    @JsonKey("appName")       val appName:      String? = null,
    @JsonKey("instanceName")  val instanceName: String? = null,
    @JsonKey("bulletinboardAppID", alternate = ["BulletinboardAppID", "bulletinboardAppId"]) val bulletinboardAppId: Int? = null,
    @JsonKey("name",          alternate = ["Name"]) val name: String? = null,
    @JsonKey("colorSchema",   alternate = ["ColorSchema", "colorSchema1", "color"]) val colorSchema: String? = null,
    @JsonKey("duration",      alternate = ["Duration"]) val duration: String? = null,
    @JsonKey("format",        alternate = ["Format"]) val format: String? = null,
    @JsonKey("isInclude",     alternate = ["IsInclude"]) val isInclude: Boolean? = null,
    @JsonKey("screenOrientation", alternate = ["ScreenOrientation"]) val screenOrientation: String? = null,
    @JsonKey("userID")        val userId: Int? = null,
    @JsonKey("isChildTable")  val isChildTable: Boolean = false,
    @JsonKey("subtable", alternate = [
        "contents",
        "Contents",
        "BulletinboardAppContents",
        "bulletinboardAppContents"
    ])
    val subtable: List<BulletinboardContent>? = null
) : Serializable
