/*
 * Wraps the apps JSON as a Gson tree, null when absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class WorldClockPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null,
)
