/*
 * Wraps the preview JSON, whose "apps" key holds a single SlackDetails object or null.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class SlackPreviewResponse(
    @SerializedName("apps")
    val apps: SlackDetails? = null
) : Serializable
