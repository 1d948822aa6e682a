/*
 * Holds four optional URL strings that Gson reads from the JSON keys of the same names, each null
 * when missing.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class WallsIoUrls(
    @SerializedName("basePath") val basePath: String? = null,
    @SerializedName("appBase") val appBase: String? = null,
    @SerializedName("imageBase") val imageBase: String? = null,
    @SerializedName("cachedCheckins") val cachedCheckins: String? = null
)
