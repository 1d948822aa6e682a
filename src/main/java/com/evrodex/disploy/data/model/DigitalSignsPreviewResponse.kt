/*
 * Wraps the sign details found under the JSON's top-level "apps" key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DigitalSignsPreviewResponse(
    @SerializedName("apps") val apps: DigitalSignsDetails? = null
) : Serializable
