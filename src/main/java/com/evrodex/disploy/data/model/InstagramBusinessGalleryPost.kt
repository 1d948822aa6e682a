/*
 * Holds one Instagram post within a gallery group. Each field accepts a snake_case, camelCase or
 * PascalCase key. All values, the timestamp included, stay raw strings with no parsing, and any
 * key that is missing leaves its field null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InstagramBusinessGalleryPost(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName(value = "media_type", alternate = ["mediaType", "MediaType"])
    val mediaType: String? = null,
    @SerializedName(value = "media_url", alternate = ["mediaUrl", "MediaUrl"])
    val mediaUrl: String? = null,
    @SerializedName(value = "thumbnail_url", alternate = ["thumbnailUrl", "ThumbnailUrl"])
    val thumbnailUrl: String? = null,
    @SerializedName(value = "caption", alternate = ["Caption"])
    val caption: String? = null,
    @SerializedName(value = "permalink", alternate = ["Permalink"])
    val permalink: String? = null,
    @SerializedName(value = "timestamp", alternate = ["Timestamp"])
    val timestamp: String? = null
) : Serializable
