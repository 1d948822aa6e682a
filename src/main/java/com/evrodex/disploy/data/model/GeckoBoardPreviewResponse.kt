package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import com.google.gson.annotations.SerializedName as y41

/**
 * Gson leaves apps null when the key is absent or null.
 */
data class GeckoBoardPreviewResponse(
    @SerializedName("apps")
    val apps: y41? = null
) : Serializable
