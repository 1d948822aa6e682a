/*
 * Root of the Vimeo config tree. request leads through files to the streams, and video holds the
 * metadata; every type in this tree is Serializable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VimeoConfigResponse(
    @SerializedName("request") val request: VimeoRequest? = null,
    @SerializedName("video") val video: VimeoVideo? = null,
) : Serializable
