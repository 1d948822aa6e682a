/*
 * Maps one review from JSON snake_case keys onto camelCase properties through Gson, such as
 * relative_time_description onto relativeTime; every field is nullable, so absent keys stay null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class GoogleReview(
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("author_url") val authorUrl: String? = null,
    @SerializedName("profile_photo_url") val profilePhotoUrl: String? = null,
    @SerializedName("rating") val rating: Double? = null,
    @SerializedName("relative_time_description") val relativeTime: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("time") val time: Long? = null
)
