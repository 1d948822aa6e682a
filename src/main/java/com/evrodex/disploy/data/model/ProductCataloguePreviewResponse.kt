package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Wrapper that holds the [ProductCatalogueDetails] found under the `"apps"` key.
 */
data class ProductCataloguePreviewResponse(
    @rg2("apps")
    val apps: ProductCatalogueDetails? = null,
) : Serializable
