/*
 * Wraps the reviews details object found under the top-level "apps" key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class GoogleReviewsPreviewResponse(
    @SerializedName("apps") val apps: GoogleReviewsDetails? = null
)
