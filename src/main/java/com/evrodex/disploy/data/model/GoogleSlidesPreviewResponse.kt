/*
 * Holds a preview response whose "apps" payload is kept as an untyped Gson JsonObject, or null
 * when the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleSlidesPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
) : Serializable
