package com.evrodex.disploy.data.model

import java.io.Serializable
import unnamed.rg2

/**
 * Wrapper that holds the [ProductCatalogueDetails] found under the `"apps"` key.
 */
data class ProductCataloguePreviewResponse(
    @rg2("apps")
    val apps: ProductCatalogueDetails? = null,
) : Serializable
