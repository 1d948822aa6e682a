/*
 * Holds a timer preview reply, keeping the "apps" object as raw, untyped Gson JSON.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TimerPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
)
