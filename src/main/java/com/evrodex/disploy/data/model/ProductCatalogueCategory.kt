package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * A category with its items. Every field defaults to null, so a key missing from the data leaves
 * that field null.
 */
data class ProductCatalogueCategory(
    @rg2(
        value = "productCatalogueAppCategoryID",
        alternate = ["ProductCatalogueAppCategoryID"],
    )
    val categoryId: Long? = null,

    @rg2(value = "categoryName", alternate = ["CategoryName"])
    val categoryName: String? = null,

    @rg2(value = "productCatalogueItems", alternate = ["ProductCatalogueItems"])
    val productCatalogueItems: List<ProductCatalogueItem>? = null,
) : Serializable
