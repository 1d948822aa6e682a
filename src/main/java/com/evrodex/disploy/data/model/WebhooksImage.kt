/*
 * Wraps a single optional image URL, read from url, Url or URL.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksImage(
    @SerializedName(value = "url", alternate = ["Url","URL"])
    val url: String? = null
) : Serializable
