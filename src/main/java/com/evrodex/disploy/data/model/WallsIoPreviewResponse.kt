package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * "apps" holds one details object, not a list. It stays null when absent.
 */
data class WallsIoPreviewResponse(
    @JsonKey("apps") val apps: WallsIoDetails? = null,
)
