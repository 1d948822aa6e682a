/*
 * Gson model of one app instance's settings: url, rating filter, item duration in seconds, user id
 * and the businesses listed under subtable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * userId is read only from the exact key userID, and ratingFilters arrives as one String.
 */
data class YelpDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName("url", alternate = ["URL", "Url"])
    val url: String? = null,

    @SerializedName("ratingFilters", alternate = ["RatingFilters", "ratingFilter", "RatingFilter"])
    val ratingFilters: String? = null,

    @SerializedName("itemDurationInSec", alternate = ["ItemDurationInSec", "itemDuration"])
    val itemDurationInSec: Int? = null,

    @SerializedName("userID")
    val userId: Int? = null,

    @SerializedName("subtable")
    val subtable: List<YelpBusiness>? = null
)
