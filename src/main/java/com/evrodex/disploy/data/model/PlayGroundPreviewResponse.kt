package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * Wrapper that holds the [PlayGroundDetails] found under the `"apps"` key.
 */
data class PlayGroundPreviewResponse(
    @rg2("apps")
    val apps: PlayGroundDetails? = null,
)
