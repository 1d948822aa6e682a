package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Preview History response.
 * { "status": true }
 */
data class PreviewHistoryResponse(
    @SerializedName("status") val status: Boolean? = null
)
