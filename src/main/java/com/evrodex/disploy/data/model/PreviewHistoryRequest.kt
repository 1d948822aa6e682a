package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Preview History request.
 *
 * @param mediaTypeId  mediaTypeID
 * @param mediaId      mediaID
 * @param macId        macid       — the device MAC address
 * @param previewType  previewType
 * @param isDefaultAsset  isDefaultAsset
 * @param systemStartTime start time
 * @param currentSystemDateTime current system time
 */
data class PreviewHistoryRequest(
    @SerializedName("mediaTypeID")    val mediaTypeId: Int = 0,
    @SerializedName("mediaID")        val mediaId: Int = 0,
    @SerializedName("isDefaultAsset") val isDefaultAsset: Boolean = false,
    @SerializedName("currentSystemDateTime") val currentSystemDateTime: String,
    @SerializedName("macid")          val macId: String,
    @SerializedName("previewType")    val previewType: String,
    @SerializedName("systemStartTime") val systemStartTime: String,
    @SerializedName("mainID") val mainId: Int = 0,
    @SerializedName("sectionID") val sectionId: Int = 0
)
