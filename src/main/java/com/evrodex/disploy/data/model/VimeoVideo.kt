/*
 * Video metadata from the Vimeo config: title, duration and frame size, each null when omitted.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * duration is a Double, so fractional values from the JSON keep their decimals.
 */
data class VimeoVideo(
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration") val duration: Double? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null
) : Serializable
