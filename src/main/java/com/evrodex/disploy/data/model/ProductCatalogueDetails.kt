package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Full catalogue configuration / styling.
 */
data class ProductCatalogueDetails(
    @rg2("appName")            val appName: String? = null,
    @rg2("instanceName")       val instanceName: String? = null,
    @rg2(value = "productCatalogueAppID", alternate = ["ProductCatalogueAppID"]) val productCatalogueAppId: Int? = null,

    // ── Header / Title ──
    @rg2(value = "title",         alternate = ["Title"])         val title: String? = null,
    @rg2(value = "subTitle",      alternate = ["SubTitle"])      val subTitle: String? = null,
    @rg2(value = "type",          alternate = ["Type"])          val type: String? = null,
    @rg2(value = "titleColor",    alternate = ["TitleColor"])    val titleColor: String? = null,
    @rg2(value = "titleFontStyle",alternate = ["TitleFontStyle"])val titleFontStyle: String? = null,
    @rg2(value = "titleFontSize", alternate = ["TitleFontSize"]) val titleFontSize: String? = null,

    // ── Subtitle styling ──
    @rg2(value = "subTitleColor",    alternate = ["SubTitleColor"])    val subTitleColor: String? = null,
    @rg2(value = "subTitleFontStyle",alternate = ["SubTitleFontStyle"])val subTitleFontStyle: String? = null,
    @rg2(value = "subTitleFontSize", alternate = ["SubTitleFontSize"]) val subTitleFontSize: String? = null,

    // ── Top Bar ──
    @rg2(value = "topBarIsShow",  alternate = ["TopBarIsShow"])  val topBarIsShow: Boolean? = null,
    @rg2(value = "topBarBGColor", alternate = ["TopBarBGColor"]) val topBarBgColor: String? = null,
    @rg2(value = "logoAssetURL",  alternate = ["LogoAssetURL"])  val logoAssetUrl: String? = null,

    // ── Category styling ──
    @rg2(value = "categoryColor",    alternate = ["CategoryColor"])    val categoryColor: String? = null,
    @rg2(value = "categoryFontStyle",alternate = ["CategoryFontStyle"])val categoryFontStyle: String? = null,
    @rg2(value = "categoryFontSize", alternate = ["CategoryFontSize"]) val categoryFontSize: String? = null,

    // ── Item styling ──
    @rg2(value = "itemColor",    alternate = ["ItemColor"])    val itemColor: String? = null,
    @rg2(value = "itemFontStyle",alternate = ["ItemFontStyle"])val itemFontStyle: String? = null,
    @rg2(value = "itemFontSize", alternate = ["ItemFontSize"]) val itemFontSize: String? = null,

    // ── Item description styling ──
    @rg2(value = "itemDescriptionColor",    alternate = ["ItemDescriptionColor"])    val itemDescriptionColor: String? = null,
    @rg2(value = "itemDescriptionFontStyle",alternate = ["ItemDescriptionFontStyle"])val itemDescriptionFontStyle: String? = null,
    @rg2(value = "itemDescriptionFontSize", alternate = ["ItemDescriptionFontSize"]) val itemDescriptionFontSize: String? = null,

    // ── Price styling ──
    @rg2(value = "itemPriceColor",    alternate = ["ItemPriceColor"])    val itemPriceColor: String? = null,
    @rg2(value = "itemPriceFontStyle",alternate = ["ItemPriceFontStyle"])val itemPriceFontStyle: String? = null,
    @rg2(value = "itemPriceFontSize", alternate = ["ItemPriceFontSize"]) val itemPriceFontSize: String? = null,

    // ── Discount styling ──
    @rg2(value = "discountColor",    alternate = ["DiscountColor"])    val discountColor: String? = null,
    @rg2(value = "discountFontStyle",alternate = ["DiscountFontStyle"])val discountFontStyle: String? = null,
    @rg2(value = "discountFontSize", alternate = ["DiscountFontSize"]) val discountFontSize: String? = null,

    // ── Background ──
    @rg2(value = "bodyBarBGColor", alternate = ["BodyBarBGColor"]) val bodyBarBgColor: String? = null,
    @rg2(value = "bGOpacity",      alternate = ["BGOpacity"])      val bgOpacity: String? = null,
    @rg2(value = "bBgOpacity",     alternate = ["BBgOpacity"])     val bBgOpacity: String? = null,
    @rg2(value = "bGImageOpacity", alternate = ["BGImageOpacity"]) val bgImageOpacity: String? = null,

    // ── Asset URL ──
    @rg2(value = "assetURL", alternate = ["AssetURL"]) val assetUrl: String? = null,

    // ── Visibility toggles ──
    @rg2(value = "isShowQRCode",           alternate = ["IsShowQRCode"])           val isShowQrCode: Boolean? = null,
    @rg2(value = "isShowItemImage",        alternate = ["IsShowItemImage"])        val isShowItemImage: Boolean? = null,
    @rg2(value = "isShowPrice",            alternate = ["IsShowPrice"])            val isShowPrice: Boolean? = null,
    @rg2(value = "isShowDiscountedPrice",  alternate = ["IsShowDiscountedPrice"])  val isShowDiscountedPrice: Boolean? = null,
    @rg2("IsShowDiscount")                                                        val isShowDiscountPascal: Boolean? = null,
    @rg2("isShowDiscount")                                                        val isShowDiscountCamel: Boolean? = null,

    // ── Misc ──
    @rg2(value = "currency",           alternate = ["Currency"])           val currency: String? = null,
    @rg2(value = "slideDurationInSec", alternate = ["SlideDurationInSec"]) val slideDurationInSec: String? = null,
    @rg2("userID") val userId: Int? = null,
    @rg2("isChildTable") val isChildTable: Boolean = false,

    @rg2(value = "subtable", alternate = ["ProductCatalogueCategory", "productCatalogueCategory"])
    val subtable: List<ProductCatalogueCategory>? = null
) : Serializable
