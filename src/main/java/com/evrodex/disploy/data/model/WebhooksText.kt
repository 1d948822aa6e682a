/*
 * Holds one text value read from either content or Content, null if neither key appears.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksText(
    @SerializedName("content", alternate = ["Content"])
    val content: String? = null
) : Serializable
