package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Response wrapper holding the raw "apps" JSON object for ask-question previews.
 */
data class AskQuestionPreviewResponse(
    @SerializedName("apps")
    val apps: JsonObject? = null
) : Serializable
