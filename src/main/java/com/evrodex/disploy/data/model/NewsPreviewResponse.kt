package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

// Raw "apps" object of a news preview response.
data class NewsPreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null,
)
