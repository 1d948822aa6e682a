/*
 * Groups a video's sources: a list of progressive files and one HLS block, either of which may be
 * null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VimeoFiles(
    @SerializedName("progressive") val progressive: List<VimeoProgressive>? = null,
    @SerializedName("hls") val hls: VimeoHls? = null
) : Serializable
