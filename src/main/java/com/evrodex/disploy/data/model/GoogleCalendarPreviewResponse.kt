/*
 * Keeps the "apps" payload as an untyped Gson JsonObject, null when absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class GoogleCalendarPreviewResponse(
    @SerializedName("apps") val apps: JsonObject?      = null
)
