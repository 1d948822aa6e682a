/*
 * Holds one menu item read by Gson, each property bound to its JSON key through SerializedName.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DigitalMenuEntry(
    @SerializedName("itemID") val itemId: Int? = null,
    @SerializedName("categoryID") val categoryId: Int? = null,
    @SerializedName("itemName") val itemName: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("calories") val calories: String? = null,
    @SerializedName("image") val image: String? = null,
    @SerializedName("isFeatured") val isFeatured: Boolean = false,
    @SerializedName("isSoldout") val isSoldOut: Boolean = false,
    @SerializedName("itemSort") val itemSort: Int? = null
) : Serializable
