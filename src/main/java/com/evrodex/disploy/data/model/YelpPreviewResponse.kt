package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * Unlike the webhook responses, this is not Serializable, so Java serialization throws.
 */
data class YelpPreviewResponse(
    @rg2("apps")
    val apps: YelpDetails? = null
)
