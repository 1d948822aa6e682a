/*
 * Wraps the menu details that the JSON holds under its top-level "apps" key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DigitalMenuPreviewResponse(
    @SerializedName("apps") val apps: DigitalMenuDetails? = null
) : Serializable
