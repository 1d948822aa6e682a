/*
 * Wraps the single QuoteDetails object found under the "apps" key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class QuotePreviewResponse(
    @SerializedName("apps")
    val apps: QuoteDetails? = null
) : Serializable
