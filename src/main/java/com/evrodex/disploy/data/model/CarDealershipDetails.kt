/*
 * Holds one dealership display setup as read from JSON by Gson: app and instance names, styling
 * for categories, items, descriptions, prices and discounts, background and asset settings,
 * display toggles, and a nested list of categories. Gson maps each JSON key to a constructor
 * property by its SerializedName, so renaming a Kotlin property does not change the key it reads.
 * Most properties also accept a capitalized alternate key, so the same class reads payloads in
 * either casing. The class also implements Serializable, so a parsed instance can pass through
 * Java serialization in one piece.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also emits a no-argument constructor; Gson can build
 * through it, and keys absent from the JSON keep these defaults (null, or false for isChildTable).
 * userId and isChildTable read only their exact key, with no capitalized alternate. Font sizes,
 * opacities and slide duration arrive as strings, so callers must parse them; for example, a
 * slideDurationInSec of "5" needs converting before timing use. subtable accepts three key
 * spellings, and Java serialization of a non-empty list also requires CarDealershipCategory to be
 * Serializable.
 */
data class CarDealershipDetails(

    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,

    @SerializedName(value = "carDealershipAppID", alternate = ["CarDealershipAppID"])
    val carDealershipAppId: Int? = null,

    @SerializedName(value = "type", alternate = ["Type"])
    val type: String? = null,

    @SerializedName(value = "categoryColor", alternate = ["CategoryColor"])
    val categoryColor: String? = null,

    @SerializedName(value = "categoryFontStyle", alternate = ["CategoryFontStyle"])
    val categoryFontStyle: String? = null,

    @SerializedName(value = "categoryFontSize", alternate = ["CategoryFontSize"])
    val categoryFontSize: String? = null,

    @SerializedName(value = "itemColor", alternate = ["ItemColor"])
    val itemColor: String? = null,

    @SerializedName(value = "itemFontStyle", alternate = ["ItemFontStyle"])
    val itemFontStyle: String? = null,

    @SerializedName(value = "itemFontSize", alternate = ["ItemFontSize"])
    val itemFontSize: String? = null,

    @SerializedName(value = "itemDescriptionColor", alternate = ["ItemDescriptionColor"])
    val itemDescriptionColor: String? = null,

    @SerializedName(value = "itemDescriptionFontStyle", alternate = ["ItemDescriptionFontStyle"])
    val itemDescriptionFontStyle: String? = null,

    @SerializedName(value = "itemDescriptionFontSize", alternate = ["ItemDescriptionFontSize"])
    val itemDescriptionFontSize: String? = null,

    @SerializedName(value = "itemPriceColor", alternate = ["ItemPriceColor"])
    val itemPriceColor: String? = null,

    @SerializedName(value = "itemPriceFontStyle", alternate = ["ItemPriceFontStyle"])
    val itemPriceFontStyle: String? = null,

    @SerializedName(value = "itemPriceFontSize", alternate = ["ItemPriceFontSize"])
    val itemPriceFontSize: String? = null,

    @SerializedName(value = "discountColor", alternate = ["DiscountColor"])
    val discountColor: String? = null,

    @SerializedName(value = "discountFontStyle", alternate = ["DiscountFontStyle"])
    val discountFontStyle: String? = null,

    @SerializedName(value = "discountFontSize", alternate = ["DiscountFontSize"])
    val discountFontSize: String? = null,

    @SerializedName(value = "bodyBarBGColor", alternate = ["BodyBarBGColor"])
    val bodyBarBgColor: String? = null,

    @SerializedName(value = "bGOpacity", alternate = ["BGOpacity"])
    val bgOpacity: String? = null,

    @SerializedName(value = "bGImageOpacity", alternate = ["BGImageOpacity"])
    val bgImageOpacity: String? = null,

    @SerializedName(value = "assetURL", alternate = ["AssetURL"])
    val assetUrl: String? = null,

    @SerializedName(value = "isShowQRCode", alternate = ["IsShowQRCode"])
    val isShowQrCode: Boolean? = null,

    @SerializedName(value = "isShowItemImage", alternate = ["IsShowItemImage"])
    val isShowItemImage: Boolean? = null,

    @SerializedName(value = "isShowPrice", alternate = ["IsShowPrice"])
    val isShowPrice: Boolean? = null,

    @SerializedName(value = "isShowDiscountedPrice", alternate = ["IsShowDiscountedPrice"])
    val isShowDiscountedPrice: Boolean? = null,

    @SerializedName(value = "currency", alternate = ["Currency"])
    val currency: String? = null,

    @SerializedName(value = "slideDurationInSec", alternate = ["SlideDurationInSec"])
    val slideDurationInSec: String? = null,

    @SerializedName(value = "userID")
    val userId: Int? = null,

    @SerializedName(value = "isChildTable")
    val isChildTable: Boolean = false, // Not nullable; default is false

    /** Sub-table (list of categories). */
    @SerializedName(
        value = "subtable",
        alternate = ["CarDealershipCategory", "carDealershipCategory"]
    )
    val subtable: List<CarDealershipCategory>? = null
) : Serializable
