/*
 * Has the same shape as the sheets response, with "apps" held as an untyped JsonObject.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class GoogleTrendsPreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null
)
