/*
 * Wraps a JSON response, keeping its apps object as an untyped Gson tree.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmbedPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
) : Serializable
