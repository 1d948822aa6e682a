/*
 * One CDN entry in a Vimeo HLS block, carrying only its URL.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VimeoCdn(
    @SerializedName("url") val url: String? = null
) : Serializable
