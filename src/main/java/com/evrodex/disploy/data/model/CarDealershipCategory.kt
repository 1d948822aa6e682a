package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * The category ID is a Long, unlike the Int IDs in the bulletin board models. The item list may be
 * null.
 */
data class CarDealershipCategory(
    @JsonKey("carDealershipAppCategoryID", alternate = ["CarDealershipAppCategoryID"]) val categoryId: Long? = null,
    @JsonKey("categoryName",  alternate = ["CategoryName"]) val categoryName: String? = null,
    @JsonKey("carDealershipItems", alternate = ["CarDealershipItems"]) val carDealershipItems: List<CarDealershipItem>? = null
) : Serializable
