/*
 * Describes one place as Gson reads it, mapping snake_case JSON keys to camelCase properties;
 * because every field has a null default, a missing key leaves null rather than failing.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class GoogleReviewsPlace(
    @SerializedName("name") val name: String? = null,
    @SerializedName("formatted_address") val formattedAddress: String? = null,
    @SerializedName("formatted_phone_number") val formattedPhoneNumber: String? = null,
    @SerializedName("international_phone_number") val internationalPhoneNumber: String? = null,
    @SerializedName("rating") val rating: Double? = null,
    @SerializedName("user_ratings_total") val userRatingsTotal: Int? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("website") val website: String? = null,
    @SerializedName("reviews") val reviews: List<GoogleReview>? = null
)
