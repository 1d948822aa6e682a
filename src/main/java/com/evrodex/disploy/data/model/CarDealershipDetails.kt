package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Implements java.io.Serializable, so every CarDealershipCategory in subtable must also be
 * serializable, or serializing an instance fails at runtime. Every parameter has a default, so
 * Kotlin also generates a no-argument constructor, and any field can be left out when an instance
 * is built. Apart from isChildTable, which is non-nullable and falls back to false, each field may
 * be null, and callers must handle that. Colors, font sizes, opacities and slideDurationInSec are
 * kept as strings, so any parsing into numbers is left to callers.
 */
data class CarDealershipDetails(

    @rg2("appName") val appName: String? = null,
    @rg2("instanceName") val instanceName: String? = null,

    @rg2(value = "carDealershipAppID", alternate = ["CarDealershipAppID"])
    val carDealershipAppId: Int? = null,

    @rg2(value = "type", alternate = ["Type"])
    val type: String? = null,

    @rg2(value = "categoryColor", alternate = ["CategoryColor"])
    val categoryColor: String? = null,

    @rg2(value = "categoryFontStyle", alternate = ["CategoryFontStyle"])
    val categoryFontStyle: String? = null,

    @rg2(value = "categoryFontSize", alternate = ["CategoryFontSize"])
    val categoryFontSize: String? = null,

    @rg2(value = "itemColor", alternate = ["ItemColor"])
    val itemColor: String? = null,

    @rg2(value = "itemFontStyle", alternate = ["ItemFontStyle"])
    val itemFontStyle: String? = null,

    @rg2(value = "itemFontSize", alternate = ["ItemFontSize"])
    val itemFontSize: String? = null,

    @rg2(value = "itemDescriptionColor", alternate = ["ItemDescriptionColor"])
    val itemDescriptionColor: String? = null,

    @rg2(value = "itemDescriptionFontStyle", alternate = ["ItemDescriptionFontStyle"])
    val itemDescriptionFontStyle: String? = null,

    @rg2(value = "itemDescriptionFontSize", alternate = ["ItemDescriptionFontSize"])
    val itemDescriptionFontSize: String? = null,

    @rg2(value = "itemPriceColor", alternate = ["ItemPriceColor"])
    val itemPriceColor: String? = null,

    @rg2(value = "itemPriceFontStyle", alternate = ["ItemPriceFontStyle"])
    val itemPriceFontStyle: String? = null,

    @rg2(value = "itemPriceFontSize", alternate = ["ItemPriceFontSize"])
    val itemPriceFontSize: String? = null,

    @rg2(value = "discountColor", alternate = ["DiscountColor"])
    val discountColor: String? = null,

    @rg2(value = "discountFontStyle", alternate = ["DiscountFontStyle"])
    val discountFontStyle: String? = null,

    @rg2(value = "discountFontSize", alternate = ["DiscountFontSize"])
    val discountFontSize: String? = null,

    @rg2(value = "bodyBarBGColor", alternate = ["BodyBarBGColor"])
    val bodyBarBgColor: String? = null,

    @rg2(value = "bGOpacity", alternate = ["BGOpacity"])
    val bgOpacity: String? = null,

    @rg2(value = "bGImageOpacity", alternate = ["BGImageOpacity"])
    val bgImageOpacity: String? = null,

    @rg2(value = "assetURL", alternate = ["AssetURL"])
    val assetUrl: String? = null,

    @rg2(value = "isShowQRCode", alternate = ["IsShowQRCode"])
    val isShowQrCode: Boolean? = null,

    @rg2(value = "isShowItemImage", alternate = ["IsShowItemImage"])
    val isShowItemImage: Boolean? = null,

    @rg2(value = "isShowPrice", alternate = ["IsShowPrice"])
    val isShowPrice: Boolean? = null,

    @rg2(value = "isShowDiscountedPrice", alternate = ["IsShowDiscountedPrice"])
    val isShowDiscountedPrice: Boolean? = null,

    @rg2(value = "currency", alternate = ["Currency"])
    val currency: String? = null,

    @rg2(value = "slideDurationInSec", alternate = ["SlideDurationInSec"])
    val slideDurationInSec: String? = null,

    @rg2(value = "userID")
    val userId: Int? = null,

    @rg2(value = "isChildTable")
    val isChildTable: Boolean = false, // Not nullable; default is false

    /** Sub-table (list of categories). */
    @rg2(
        value = "subtable",
        alternate = ["CarDealershipCategory", "carDealershipCategory"]
    )
    val subtable: List<CarDealershipCategory>? = null
) : Serializable
