package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Preview API response for Dropbox Gallery.
 * Response: { "apps": { ...dropbox gallery fields... } }
 */
data class DropboxGalleryPreviewResponse(
    @SerializedName("apps")
    val apps: DropboxGalleryDetails? = null
) : Serializable
