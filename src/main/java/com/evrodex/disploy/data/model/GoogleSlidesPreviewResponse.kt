package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import com.google.gson.annotations.SerializedName as y41

/**
 * Same shape as GeckoBoardPreviewResponse; a missing apps key leaves null.
 */
data class GoogleSlidesPreviewResponse(
    @SerializedName("apps")
    val apps: y41? = null
) : Serializable
