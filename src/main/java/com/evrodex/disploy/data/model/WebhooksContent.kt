/*
 * Pairs an optional title and body, each parsed as a nested WebhooksText object.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksContent(

    @SerializedName("title",alternate = ["Title"])
    val title: WebhooksText? = null,

    @SerializedName("body",alternate = ["Body"])
    val body: WebhooksText? = null
) : Serializable
