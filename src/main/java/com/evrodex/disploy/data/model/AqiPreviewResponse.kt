package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper holding the AQI app details under "apps".
 */
data class AqiPreviewResponse(
    @SerializedName("apps")
    val apps: AqiDetails? = null
)
