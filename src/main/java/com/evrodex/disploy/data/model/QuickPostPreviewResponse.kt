/*
 * Wraps the quick-post details found under the JSON key apps, which stay null when that key is
 * absent.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class QuickPostPreviewResponse(
    @field:SerializedName("apps")
    val apps: QuickPostDetails? = null
) : Serializable
