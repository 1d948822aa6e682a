/*
 * Wraps the webhook details found under the JSON key apps, which stay null when that key is
 * absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksPreviewResponse(
    @SerializedName("apps")
    val apps: WebhooksDetails? = null
) : Serializable
