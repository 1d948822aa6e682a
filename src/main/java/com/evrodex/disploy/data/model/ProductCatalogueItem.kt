/*
 * Maps one catalogue item from JSON through Gson; each field reads its camelCase key or a
 * PascalCase alternate, and a key that is absent leaves its field null.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Price, discount and discountedPrice are kept as strings, so no numeric parsing happens in this
 * class; bgAssetUrl accepts four spellings of its key, starting with bGAssetURL.
 */
data class ProductCatalogueItem(
    @SerializedName(
        value = "productCatalogueAppItemsID",
        alternate = ["ProductCatalogueAppItemsID"],
    )
    val itemId: Long? = null,

    @SerializedName(value = "itemName", alternate = ["ItemName"])
    val itemName: String? = null,

    @SerializedName(value = "description", alternate = ["Description"])
    val description: String? = null,

    @SerializedName(value = "price", alternate = ["Price"])
    val price: String? = null,

    @SerializedName(value = "discount", alternate = ["Discount"])
    val discount: String? = null,

    @SerializedName(value = "discountedPrice", alternate = ["DiscountedPrice"])
    val discountedPrice: String? = null,

    @SerializedName(value = "isNewArrival", alternate = ["IsNewArrival"])
    val isNewArrival: Boolean? = null,

    @SerializedName(value = "bGAssetURL", alternate = ["BGAssetURL", "bgAssetURL", "bgAssetUrl"])
    val bgAssetUrl: String? = null,

    @SerializedName(value = "imageAssetURL", alternate = ["ImageAssetURL"])
    val imageAssetUrl: String? = null,
) : Serializable
