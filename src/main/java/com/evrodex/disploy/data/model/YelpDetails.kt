package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * itemDurationInSec counts seconds. ratingFilters is a single string despite the plural, and
 * subtable holds the businesses.
 */
data class YelpDetails(
    @rg2("appName")
    val appName: String? = null,

    @rg2("instanceName")
    val instanceName: String? = null,

    @rg2("url", alternate = ["URL", "Url"])
    val url: String? = null,

    @rg2("ratingFilters", alternate = ["RatingFilters", "ratingFilter", "RatingFilter"])
    val ratingFilters: String? = null,

    @rg2("itemDurationInSec", alternate = ["ItemDurationInSec", "itemDuration"])
    val itemDurationInSec: Int? = null,

    @rg2("userID")
    val userId: Int? = null,

    @rg2("subtable")
    val subtable: List<YelpBusiness>? = null
)
