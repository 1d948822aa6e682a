package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Dropbox Gallery app details from preview API (apps object).
 */
data class DropboxGalleryDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName(value = "dropboxGalleryAppID", alternate = ["DropboxGalleryAppID", "dropboxGalleryAppId"])
    val dropboxGalleryAppId: Int? = null,
    @SerializedName(value = "isFullScreen", alternate = ["IsFullScreen"])
    val isFullScreen: Boolean? = null,
    @SerializedName(value = "animation", alternate = ["Animation"])
    val animation: String? = null,
    @SerializedName(value = "maxImageDurationInSec", alternate = ["MaxImageDurationInSec"])
    val maxImageDurationInSec: Double? = null,
    @SerializedName(value = "maxVideoDurationInMinutes", alternate = ["MaxVideoDurationInMinutes"])
    val maxVideoDurationInMinutes: Double? = null,
    @SerializedName(value = "background", alternate = ["Background"])
    val background: String? = null,
    @SerializedName(value = "shuffle", alternate = ["Shuffle"])
    val shuffle: Boolean? = null,
    @SerializedName(value = "folderPath", alternate = ["FolderPath"])
    val folderPath: String? = null,
    @SerializedName("userID")
    val userId: Int? = null,
    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedName(value = "subtable", alternate = ["dropboxImages", "DropboxImages"])
    val subtable: List<String>? = null
) : Serializable
