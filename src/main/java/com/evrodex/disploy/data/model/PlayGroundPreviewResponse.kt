package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Wrapper that holds the [PlayGroundDetails] found under the `"apps"` key.
 */
data class PlayGroundPreviewResponse(
    @SerializedName("apps")
    val apps: PlayGroundDetails? = null,
)
