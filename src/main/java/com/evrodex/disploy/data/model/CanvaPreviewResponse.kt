package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Response wrapper holding the raw "apps" JSON object for Canva previews.
 */
data class CanvaPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
) : Serializable
