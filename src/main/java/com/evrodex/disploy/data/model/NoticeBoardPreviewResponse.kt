/*
 * Gson reads the top-level "apps" object into NoticeBoardDetails, and leaves apps null when the
 * key is missing.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NoticeBoardPreviewResponse(
    @SerializedName("apps")
    val apps: NoticeBoardDetails? = null
) : Serializable
