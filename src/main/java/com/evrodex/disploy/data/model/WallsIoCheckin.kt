/*
 * Holds one check-in record as Gson parses it from JSON. Each property is bound to a snake_case
 * key through @SerializedName, so Kotlin names can differ from the wire names; for example,
 * external_created_timestamp is read into createdTimestamp.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves its
 * property null instead of failing the parse. isPinned and isVideo are read as numbers, not
 * booleans, so callers must compare them as Int.
 */
data class WallsIoCheckin(
    @SerializedName("id") val id: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("sub_type") val subType: String? = null,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("is_pinned") val isPinned: Int? = null,
    @SerializedName("is_video") val isVideo: Int? = null,
    @SerializedName("weight") val weight: Double? = null,
    @SerializedName("external_created_timestamp") val createdTimestamp: Long? = null,
    @SerializedName("external_name") val externalName: String? = null,
    @SerializedName("external_fullname") val externalFullName: String? = null,
    @SerializedName("external_image") val externalImage: String? = null,
    @SerializedName("external_image_unique_id") val externalImageUniqueId: String? = null,
    @SerializedName("external_user_id") val externalUserId: String? = null,
    @SerializedName("post_id") val postId: String? = null,
    @SerializedName("post_link") val postLink: String? = null,
    @SerializedName("post_image") val postImage: String? = null,
    @SerializedName("post_image_unique_id") val postImageUniqueId: String? = null,
    @SerializedName("post_image_width") val postImageWidth: Int? = null,
    @SerializedName("post_image_height") val postImageHeight: Int? = null,
    @SerializedName("post_image_alt_text") val postImageAltText: String? = null,
    @SerializedName("post_video") val postVideo: String? = null,
)
