/*
 * Describes a bulletin board app instance as parsed by Gson: its display settings plus the list of
 * BulletinboardContent entries, read from whichever of several key spellings the JSON uses.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor that Gson can use,
 * so absent keys keep these defaults: null for most fields and false for isChildTable. duration,
 * format and colorSchema stay raw strings here.
 */
data class BulletinboardDetails(
    @SerializedName("appName")       val appName:      String? = null,
    @SerializedName("instanceName")  val instanceName: String? = null,
    @SerializedName("bulletinboardAppID", alternate = ["BulletinboardAppID", "bulletinboardAppId"]) val bulletinboardAppId: Int? = null,
    @SerializedName("name",          alternate = ["Name"]) val name: String? = null,
    @SerializedName("colorSchema",   alternate = ["ColorSchema", "colorSchema1", "color"]) val colorSchema: String? = null,
    @SerializedName("duration",      alternate = ["Duration"]) val duration: String? = null,
    @SerializedName("format",        alternate = ["Format"]) val format: String? = null,
    @SerializedName("isInclude",     alternate = ["IsInclude"]) val isInclude: Boolean? = null,
    @SerializedName("screenOrientation", alternate = ["ScreenOrientation"]) val screenOrientation: String? = null,
    @SerializedName("userID")        val userId: Int? = null,
    @SerializedName("isChildTable")  val isChildTable: Boolean = false,
    @SerializedName("subtable", alternate = [
        "contents",
        "Contents",
        "BulletinboardAppContents",
        "bulletinboardAppContents"
    ])
    val subtable: List<BulletinboardContent>? = null
) : Serializable
