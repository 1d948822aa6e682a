package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Preview API response for car dealership.
 * Response: { "apps": { ...fields... } }
 */
data class CarDealershipPreviewResponse(
    @SerializedName("apps")
    val apps: CarDealershipDetails? = null
) : Serializable
