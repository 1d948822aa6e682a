/*
 * Holds one attachment's content type and URL as Gson reads them, accepting several key casings.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksAttachment(
    @SerializedName("contentType",alternate = ["ContentType"])
    val contentType: String? = null,

    @SerializedName("url",alternate = ["Url","URL"])
    val url: String? = null
) : Serializable
