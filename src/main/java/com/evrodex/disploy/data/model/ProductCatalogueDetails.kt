package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Full catalogue configuration / styling.
 */
data class ProductCatalogueDetails(
    @SerializedName("appName")            val appName: String? = null,
    @SerializedName("instanceName")       val instanceName: String? = null,
    @SerializedName(value = "productCatalogueAppID", alternate = ["ProductCatalogueAppID"]) val productCatalogueAppId: Int? = null,

    // ── Header / Title ──
    @SerializedName(value = "title",         alternate = ["Title"])         val title: String? = null,
    @SerializedName(value = "subTitle",      alternate = ["SubTitle"])      val subTitle: String? = null,
    @SerializedName(value = "type",          alternate = ["Type"])          val type: String? = null,
    @SerializedName(value = "titleColor",    alternate = ["TitleColor"])    val titleColor: String? = null,
    @SerializedName(value = "titleFontStyle",alternate = ["TitleFontStyle"])val titleFontStyle: String? = null,
    @SerializedName(value = "titleFontSize", alternate = ["TitleFontSize"]) val titleFontSize: String? = null,

    // ── Subtitle styling ──
    @SerializedName(value = "subTitleColor",    alternate = ["SubTitleColor"])    val subTitleColor: String? = null,
    @SerializedName(value = "subTitleFontStyle",alternate = ["SubTitleFontStyle"])val subTitleFontStyle: String? = null,
    @SerializedName(value = "subTitleFontSize", alternate = ["SubTitleFontSize"]) val subTitleFontSize: String? = null,

    // ── Top Bar ──
    @SerializedName(value = "topBarIsShow",  alternate = ["TopBarIsShow"])  val topBarIsShow: Boolean? = null,
    @SerializedName(value = "topBarBGColor", alternate = ["TopBarBGColor"]) val topBarBgColor: String? = null,
    @SerializedName(value = "logoAssetURL",  alternate = ["LogoAssetURL"])  val logoAssetUrl: String? = null,

    // ── Category styling ──
    @SerializedName(value = "categoryColor",    alternate = ["CategoryColor"])    val categoryColor: String? = null,
    @SerializedName(value = "categoryFontStyle",alternate = ["CategoryFontStyle"])val categoryFontStyle: String? = null,
    @SerializedName(value = "categoryFontSize", alternate = ["CategoryFontSize"]) val categoryFontSize: String? = null,

    // ── Item styling ──
    @SerializedName(value = "itemColor",    alternate = ["ItemColor"])    val itemColor: String? = null,
    @SerializedName(value = "itemFontStyle",alternate = ["ItemFontStyle"])val itemFontStyle: String? = null,
    @SerializedName(value = "itemFontSize", alternate = ["ItemFontSize"]) val itemFontSize: String? = null,

    // ── Item description styling ──
    @SerializedName(value = "itemDescriptionColor",    alternate = ["ItemDescriptionColor"])    val itemDescriptionColor: String? = null,
    @SerializedName(value = "itemDescriptionFontStyle",alternate = ["ItemDescriptionFontStyle"])val itemDescriptionFontStyle: String? = null,
    @SerializedName(value = "itemDescriptionFontSize", alternate = ["ItemDescriptionFontSize"]) val itemDescriptionFontSize: String? = null,

    // ── Price styling ──
    @SerializedName(value = "itemPriceColor",    alternate = ["ItemPriceColor"])    val itemPriceColor: String? = null,
    @SerializedName(value = "itemPriceFontStyle",alternate = ["ItemPriceFontStyle"])val itemPriceFontStyle: String? = null,
    @SerializedName(value = "itemPriceFontSize", alternate = ["ItemPriceFontSize"]) val itemPriceFontSize: String? = null,

    // ── Discount styling ──
    @SerializedName(value = "discountColor",    alternate = ["DiscountColor"])    val discountColor: String? = null,
    @SerializedName(value = "discountFontStyle",alternate = ["DiscountFontStyle"])val discountFontStyle: String? = null,
    @SerializedName(value = "discountFontSize", alternate = ["DiscountFontSize"]) val discountFontSize: String? = null,

    // ── Background ──
    @SerializedName(value = "bodyBarBGColor", alternate = ["BodyBarBGColor"]) val bodyBarBgColor: String? = null,
    @SerializedName(value = "bGOpacity",      alternate = ["BGOpacity"])      val bgOpacity: String? = null,
    @SerializedName(value = "bBgOpacity",     alternate = ["BBgOpacity"])     val bBgOpacity: String? = null,
    @SerializedName(value = "bGImageOpacity", alternate = ["BGImageOpacity"]) val bgImageOpacity: String? = null,

    // ── Asset URL ──
    @SerializedName(value = "assetURL", alternate = ["AssetURL"]) val assetUrl: String? = null,

    // ── Visibility toggles ──
    @SerializedName(value = "isShowQRCode",           alternate = ["IsShowQRCode"])           val isShowQrCode: Boolean? = null,
    @SerializedName(value = "isShowItemImage",        alternate = ["IsShowItemImage"])        val isShowItemImage: Boolean? = null,
    @SerializedName(value = "isShowPrice",            alternate = ["IsShowPrice"])            val isShowPrice: Boolean? = null,
    @SerializedName(value = "isShowDiscountedPrice",  alternate = ["IsShowDiscountedPrice"])  val isShowDiscountedPrice: Boolean? = null,
    @SerializedName("IsShowDiscount")                                                        val isShowDiscountPascal: Boolean? = null,
    @SerializedName("isShowDiscount")                                                        val isShowDiscountCamel: Boolean? = null,

    // ── Misc ──
    @SerializedName(value = "currency",           alternate = ["Currency"])           val currency: String? = null,
    @SerializedName(value = "slideDurationInSec", alternate = ["SlideDurationInSec"]) val slideDurationInSec: String? = null,
    @SerializedName("userID") val userId: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,

    @SerializedName(value = "subtable", alternate = ["ProductCatalogueCategory", "productCatalogueCategory"])
    val subtable: List<ProductCatalogueCategory>? = null
) : Serializable
