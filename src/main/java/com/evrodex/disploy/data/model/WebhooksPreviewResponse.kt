package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2
import java.io.Serializable

/**
 * Wraps a single WebhooksDetails under "apps", which must also be Serializable.
 */
data class WebhooksPreviewResponse(
    @rg2("apps")
    val apps: WebhooksDetails? = null
) : Serializable
