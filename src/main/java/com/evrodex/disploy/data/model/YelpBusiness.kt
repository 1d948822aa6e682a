package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * reviewsCount is kept as a string while rating is a Double. Neither is range-checked here.
 */
data class YelpBusiness(
    @rg2("name")
    val name: String? = null,

    @rg2("reviewsCount")
    val reviewsCount: String? = null,

    @rg2("address")
    val address: String? = null,

    @rg2("seeAllImagesLink")
    val seeAllImagesLink: String? = null,

    @rg2("rating")
    val rating: Double? = null,

    @rg2("reviews")
    val reviews: List<YelpReview>? = null
)
