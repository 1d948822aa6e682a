/*
 * Holds the options for one wall as parsed from JSON by Gson, with each key bound by its
 * @SerializedName. Every field is nullable and defaults to null, so the class has a no-argument
 * constructor and a key missing from the JSON leaves its field null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nested objects and the map are filled by Gson from their own JSON objects, so any of them can be
 * null or partly filled.
 */
data class WallsIoWallOptions(
    @SerializedName("wallId") val wallId: Long? = null,
    @SerializedName("wallTitle") val wallTitle: String? = null,
    @SerializedName("wallUrl") val wallUrl: String? = null,
    @SerializedName("theme") val theme: String? = null,
    @SerializedName("isActive") val isActive: Boolean? = null,
    @SerializedName("showPostInfo") val showPostInfo: Boolean? = null,
    @SerializedName("showMenu") val showMenu: Boolean? = null,
    @SerializedName("hasVideoautoplay") val hasVideoAutoplay: Boolean? = null,
    @SerializedName("rankingMode") val rankingMode: String? = null,
    @SerializedName("frontendToken") val frontendToken: String? = null,
    @SerializedName("nodeUrl") val nodeUrl: String? = null,
    @SerializedName("initialCheckins") val initialCheckins: Int? = null,
    @SerializedName("maxCommentLength") val maxCommentLength: Int? = null,
    @SerializedName("slideInterval") val slideInterval: Long? = null,
    @SerializedName("maxInterval") val maxInterval: Long? = null,
    @SerializedName("proxyImageWidth") val proxyImageWidth: Int? = null,
    @SerializedName("proxyImageHeight") val proxyImageHeight: Int? = null,
    @SerializedName("proxyImageQuality") val proxyImageQuality: Int? = null,
    @SerializedName("proxyProfileImageWidth") val proxyProfileImageWidth: Int? = null,
    @SerializedName("proxyProfileImageHeight") val proxyProfileImageHeight: Int? = null,
    @SerializedName("imageProxyHost") val imageProxyHost: String? = null,
    @SerializedName("imageCdns") val imageCdns: Map<String, String>? = null,
    @SerializedName("autoscrollSettings") val autoScrollSettings: WallsIoAutoScroll? = null,
    @SerializedName("urls") val urls: WallsIoUrls? = null,
    @SerializedName("bricksLayout") val bricksLayout: String? = null
)
