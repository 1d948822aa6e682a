package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Holds a single BulletinboardDetails under apps, which defaults to null.
 */
data class BulletinboardPreviewResponse(
    @JsonKey("apps") val apps: BulletinboardDetails? = null
) : Serializable
