/*
 * Wraps the gallery details found under the "apps" key of a preview response, leaving them null
 * when the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InstagramBusinessGalleryPreviewResponse(
    @SerializedName("apps")
    val apps: InstagramBusinessGalleryDetails? = null
) : Serializable
