package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * One catalogue entry. It must stay Serializable because ProductCatalogueCategory holds a list of
 * these. Price, discount and discounted price are kept as unparsed strings. The background asset
 * key accepts four spellings.
 */
data class ProductCatalogueItem(
    @rg2(
        value = "productCatalogueAppItemsID",
        alternate = ["ProductCatalogueAppItemsID"],
    )
    val itemId: Long? = null,

    @rg2(value = "itemName", alternate = ["ItemName"])
    val itemName: String? = null,

    @rg2(value = "description", alternate = ["Description"])
    val description: String? = null,

    @rg2(value = "price", alternate = ["Price"])
    val price: String? = null,

    @rg2(value = "discount", alternate = ["Discount"])
    val discount: String? = null,

    @rg2(value = "discountedPrice", alternate = ["DiscountedPrice"])
    val discountedPrice: String? = null,

    @rg2(value = "isNewArrival", alternate = ["IsNewArrival"])
    val isNewArrival: Boolean? = null,

    @rg2(value = "bGAssetURL", alternate = ["BGAssetURL", "bgAssetURL", "bgAssetUrl"])
    val bgAssetUrl: String? = null,

    @rg2(value = "imageAssetURL", alternate = ["ImageAssetURL"])
    val imageAssetUrl: String? = null,
) : Serializable
