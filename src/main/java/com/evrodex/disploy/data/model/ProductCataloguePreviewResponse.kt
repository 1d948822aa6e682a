package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Wrapper that holds the [ProductCatalogueDetails] found under the `"apps"` key.
 */
data class ProductCataloguePreviewResponse(
    @SerializedName("apps")
    val apps: ProductCatalogueDetails? = null,
) : Serializable
