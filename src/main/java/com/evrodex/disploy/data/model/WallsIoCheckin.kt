package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Every field is nullable and defaults to null, so a check-in with missing keys still builds and
 * callers must handle null. The is_pinned and is_video flags are read as Int, not Boolean, and the
 * timestamp as Long.
 */
data class WallsIoCheckin(
    @JsonKey("id") val id: String? = null,
    @JsonKey("type") val type: String? = null,
    @JsonKey("sub_type") val subType: String? = null,
    @JsonKey("comment") val comment: String? = null,
    @JsonKey("is_pinned") val isPinned: Int? = null,
    @JsonKey("is_video") val isVideo: Int? = null,
    @JsonKey("weight") val weight: Double? = null,
    @JsonKey("external_created_timestamp") val createdTimestamp: Long? = null,
    @JsonKey("external_name") val externalName: String? = null,
    @JsonKey("external_fullname") val externalFullName: String? = null,
    @JsonKey("external_image") val externalImage: String? = null,
    @JsonKey("external_image_unique_id") val externalImageUniqueId: String? = null,
    @JsonKey("external_user_id") val externalUserId: String? = null,
    @JsonKey("post_id") val postId: String? = null,
    @JsonKey("post_link") val postLink: String? = null,
    @JsonKey("post_image") val postImage: String? = null,
    @JsonKey("post_image_unique_id") val postImageUniqueId: String? = null,
    @JsonKey("post_image_width") val postImageWidth: Int? = null,
    @JsonKey("post_image_height") val postImageHeight: Int? = null,
    @JsonKey("post_image_alt_text") val postImageAltText: String? = null,
    @JsonKey("post_video") val postVideo: String? = null,
)
