package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for generating a device preview:
 * { height, width, macid, ipAddress, os, screendetails, installedAppVersion }
 */
data class GeneratePreviewRequest(
    @SerializedName("height")
    val height: Int,
    @SerializedName("width")
    val width: Int,
    @SerializedName("macid")
    val macId: String,
    @SerializedName("ipAddress")
    val ipAddress: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("screendetails")
    val screenDetails: String,
    @SerializedName("installedAppVersion")
    val installedAppVersion: String
)
