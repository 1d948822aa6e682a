package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Holds one QuickPostDetails under apps. apps may be null, so check it before reading any details.
 */
data class QuickPostPreviewResponse(
    @field:rg2("apps")
    val apps: QuickPostDetails? = null
) : Serializable
