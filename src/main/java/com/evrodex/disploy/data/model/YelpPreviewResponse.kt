/*
 * Wraps the Yelp app details found under the JSON key apps, null when that key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class YelpPreviewResponse(
    @SerializedName("apps")
    val apps: YelpDetails? = null
)
