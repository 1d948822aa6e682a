package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * Every field is nullable and defaults to null, so callers must check each.
 */
data class WallsIoUrls(
    @rg2("basePath") val basePath: String? = null,
    @rg2("appBase") val appBase: String? = null,
    @rg2("imageBase") val imageBase: String? = null,
    @rg2("cachedCheckins") val cachedCheckins: String? = null
)
