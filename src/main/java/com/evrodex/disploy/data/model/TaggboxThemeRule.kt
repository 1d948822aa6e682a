package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

// ── Theme rule ──
data class TaggboxThemeRule(
    @SerializedName("numberOfPosts")    val numberOfPosts: Int?           = null,
    @SerializedName("numberOfCoumn")    val numberOfColumn: Int?          = null,
    @SerializedName("mobileColumn")     val mobileColumn: Int?            = null,
    @SerializedName("cardColor")        val cardColor: String?            = null,
    @SerializedName("fontColor")        val fontColor: String?            = null,
    @SerializedName("authorColor")      val authorColor: String?          = null,
    @SerializedName("iconColor")        val iconColor: String?            = null,
    @SerializedName("backgroundColor")  val backgroundColor: String?      = null,
    @SerializedName("fontSize")         val fontSize: Float?              = null,
    @SerializedName("borderRadius")     val borderRadius: Float?          = null,
    @SerializedName("padding")          val padding: Float?               = null,
    @SerializedName("spacing")          val spacing: Float?               = null,
    @SerializedName("lineTrim")         val lineTrim: Int?                = null,
    @SerializedName("trimcontent")      val trimContent: Int?             = null,
    @SerializedName("hideContent")      val hideContent: Int?             = null,
    @SerializedName("postAuthor")       val postAuthor: Int?              = null,
    @SerializedName("postTime")         val postTime: Int?                = null,
    @SerializedName("textAlignment")    val textAlignment: String?        = null
)
