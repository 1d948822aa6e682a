package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Preview response payload for PosterMyWall API responses.
 *
 * "apps" is kept as a raw JsonObject so its content is not bound to a fixed schema.
 */
data class PosterMyWallPreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null
) : Serializable
