/*
 * Wraps the files block of the config's request part; a missing key leaves files null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VimeoRequest(
    @SerializedName("files") val files: VimeoFiles? = null
) : Serializable
