/*
 * Holds one car dealership category parsed by Gson: its id, name and CarDealershipItem list.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * Each key also matches its PascalCase form; categoryId is a Long, unlike the Int ids in the
 * bulletin board models.
 */
data class CarDealershipCategory(
    @SerializedName("carDealershipAppCategoryID", alternate = ["CarDealershipAppCategoryID"]) val categoryId: Long? = null,
    @SerializedName("categoryName",  alternate = ["CategoryName"]) val categoryName: String? = null,
    @SerializedName("carDealershipItems", alternate = ["CarDealershipItems"]) val carDealershipItems: List<CarDealershipItem>? = null
) : Serializable
