/*
 * Gson model of one business with its name, address, image link, rating and reviews.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the exact lowercase keys map here; reviewsCount stays a String while rating is a Double.
 */
data class YelpBusiness(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("reviewsCount")
    val reviewsCount: String? = null,

    @SerializedName("address")
    val address: String? = null,

    @SerializedName("seeAllImagesLink")
    val seeAllImagesLink: String? = null,

    @SerializedName("rating")
    val rating: Double? = null,

    @SerializedName("reviews")
    val reviews: List<YelpReview>? = null
)
