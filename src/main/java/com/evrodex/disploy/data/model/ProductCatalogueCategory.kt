/*
 * Maps one product catalogue category from JSON through Gson, accepting camelCase or PascalCase
 * keys and nesting its items as ProductCatalogueItem objects.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Java serialization of a category also serializes its item list, so ProductCatalogueItem has to
 * stay Serializable.
 */
data class ProductCatalogueCategory(
    @SerializedName(
        value = "productCatalogueAppCategoryID",
        alternate = ["ProductCatalogueAppCategoryID"],
    )
    val categoryId: Long? = null,

    @SerializedName(value = "categoryName", alternate = ["CategoryName"])
    val categoryName: String? = null,

    @SerializedName(value = "productCatalogueItems", alternate = ["ProductCatalogueItems"])
    val productCatalogueItems: List<ProductCatalogueItem>? = null,
) : Serializable
