package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents a category in the digital menu
 */
data class DigitalMenuCategory(
    @SerializedName("categoryID") val categoryId: Int? = null,
    @SerializedName("categoryName") val categoryName: String? = null,
    @SerializedName("isShow") val isShow: Boolean = false,
    @SerializedName("categorySort") val categorySort: Int? = null,
    @SerializedName("items") val items: List<DigitalMenuEntry>? = null
) : Serializable
