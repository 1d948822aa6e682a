package com.evrodex.disploy.data.model

import unnamed.JsonKey

/**
 * "apps" holds one details object, not a list. It stays null when absent.
 */
data class WallsIoPreviewResponse(
    @JsonKey("apps") val apps: WallsIoDetails? = null,
)
