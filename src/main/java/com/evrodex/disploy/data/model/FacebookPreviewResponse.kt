/*
 * Holds a JSON response's apps object as an untyped Gson tree, null when absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FacebookPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
) : Serializable
