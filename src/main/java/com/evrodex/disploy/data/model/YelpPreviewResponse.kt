package com.evrodex.disploy.data.model

import unnamed.rg2

/**
 * Unlike the webhook responses, this is not Serializable, so Java serialization throws.
 */
data class YelpPreviewResponse(
    @rg2("apps")
    val apps: YelpDetails? = null
)
