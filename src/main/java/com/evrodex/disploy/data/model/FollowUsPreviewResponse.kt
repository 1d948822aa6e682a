package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Top-level response shape; the details sit under the "apps" field.
 */
data class FollowUsPreviewResponse(
    @SerializedName("apps")
    val apps: FollowUsDetails? = null
) : Serializable
