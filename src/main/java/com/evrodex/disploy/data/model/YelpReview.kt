/*
 * One review read by Gson; every field defaults to null, so any key missing from the JSON stays
 * null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class YelpReview(
    @SerializedName("position") val position: Int? = null,
    @SerializedName("userName") val userName: String? = null,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("rating") val rating: Double? = null
)
