/*
 * One progressive file, with its URL, pixel width and height, and a quality label as plain text.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Any of these fields may be null when the JSON leaves it out.
 */
data class VimeoProgressive(
    @SerializedName("url") val url: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("quality") val quality: String? = null
) : Serializable
