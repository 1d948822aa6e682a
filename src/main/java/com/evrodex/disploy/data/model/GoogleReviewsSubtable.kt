/*
 * Pairs one lookup's status string with the place it returned, if any.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class GoogleReviewsSubtable(
    @SerializedName("status") val status: String? = null,
    @SerializedName("result") val result: GoogleReviewsPlace? = null
)
