/*
 * Gson model of the capture reply, where each field also accepts its capitalized key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * status and isAdded are nullable, so an omitted key reads as null rather than 0 or false.
 */
data class CaptureCurrentViewResponse(
    @SerializedName(value = "status", alternate = ["Status"])
    val status: Int? = null,
    @SerializedName(value = "isAdded", alternate = ["IsAdded"])
    val isAdded: Boolean? = null,
    @SerializedName(value = "message", alternate = ["Message"])
    val message: String? = null,
    @SerializedName(value = "s3Url", alternate = ["S3Url"])
    val s3Url: String? = null
)
