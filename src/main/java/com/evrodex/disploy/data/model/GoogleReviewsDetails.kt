/*
 * Holds the settings of one reviews app instance as Gson reads them, with the results of place
 * lookups attached in subtable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class GoogleReviewsDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(value = "location", alternate = ["Location"]) val location: String? = null,
    @SerializedName(value = "ratingFilter", alternate = ["RatingFilter", "ratingfilter"]) val ratingFilter: String? = null,
    @SerializedName(value = "placeID", alternate = ["PlaceID", "placeId", "placeid"]) val placeId: String? = null,
    @SerializedName(value = "userID") val userId: Int? = null,
    @SerializedName("subtable") val subtable: List<GoogleReviewsSubtable>? = null
)
