/*
 * Wraps a preview response whose apps key holds one details object, not a list.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class WallsIoPreviewResponse(
    @SerializedName("apps") val apps: WallsIoDetails? = null,
)
