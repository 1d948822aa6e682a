package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Response wrapper holding the raw "apps" JSON object for building directory previews.
 */
data class BuildingDirectoryPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
)
