/*
 * cdns maps a name string to a VimeoCdn. defaultCdn is a separate plain string, and nothing here
 * checks that it matches a key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VimeoHls(
    @SerializedName("default_cdn") val defaultCdn: String? = null,
    @SerializedName("cdns") val cdns: Map<String, VimeoCdn>? = null
) : Serializable
