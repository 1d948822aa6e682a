package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Car dealership item with its price, discount, features and asset URLs.
 */
data class CarDealershipItem(
    @SerializedName(value = "carDealershipAppItemsID", alternate = ["CarDealershipAppItemsID"])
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
    @SerializedName(value = "feature1", alternate = ["Feature1"])
    val feature1: String? = null,
    @SerializedName(value = "feature2", alternate = ["Feature2"])
    val feature2: String? = null,
    @SerializedName(value = "feature3", alternate = ["Feature3"])
    val feature3: String? = null,
    @SerializedName(value = "feature4", alternate = ["Feature4"])
    val feature4: String? = null,
    @SerializedName(value = "bGAssetURL", alternate = ["BGAssetURL", "bgAssetURL", "bgAssetUrl"])
    val bgAssetUrl: String? = null,
    @SerializedName(value = "imageAssetURL", alternate = ["ImageAssetURL"])
    val imageAssetUrl: String? = null
) : Serializable
