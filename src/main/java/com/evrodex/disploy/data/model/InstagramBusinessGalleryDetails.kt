/*
 * Describes the settings of one Instagram business gallery app, as parsed by Gson. Each field is
 * read from its primary key or from any listed alternate, so payloads that use camelCase,
 * PascalCase or misspelled keys such as "imgeLoad" or "IsStrech" all fill the same property. The
 * posts are nested two levels deep: subtable holds groups, and each group's data holds the posts.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor. When a key
 * is missing, its value stays null, and isChildTable stays false. If a payload has both the
 * primary key and an alternate, Gson keeps whichever one it reads last.
 */
data class InstagramBusinessGalleryDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName(value = "instanceName", alternate = ["InstanceName"])
    val instanceName: String? = null,
    @SerializedName(
        value = "instagramBusinessGalleryAPPID",
        alternate = ["InstagramBusinessGalleryAPPID", "instagramBusinessGalleryAppId", "InstagramBusinessGalleryAppID"]
    )
    val appId: Int? = null,
    @SerializedName(value = "hashtag", alternate = ["Hashtag"])
    val hashtag: String? = null,
    @SerializedName(value = "searchBy", alternate = ["SearchBy"])
    val searchBy: String? = null,
    @SerializedName(value = "imageLoad", alternate = ["ImageLoad", "imgeLoad", "ImgeLoad"])
    val imageLoad: Int? = null,
    @SerializedName(value = "layout", alternate = ["Layout"])
    val layout: String? = null,
    @SerializedName(value = "isStrech", alternate = ["IsStrech", "isStretch", "IsStretch"])
    val isStrech: Boolean? = null,
    @SerializedName(value = "animation", alternate = ["Animation"])
    val animation: String? = null,
    @SerializedName(value = "isAutoPlay", alternate = ["IsAutoPlay"])
    val isAutoPlay: Boolean? = null,
    @SerializedName("userID")
    val userId: Int? = null,
    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedName("subtable")
    val subtable: List<InstagramBusinessGalleryGroup>? = null
) : Serializable
