/*
 * Holds personalization settings read from JSON through Gson's SerializedName key mapping, as one
 * immutable data class with no logic or shared state.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON stays null and
 * each reader must supply its own fallback. SerializedName maps the lowercase trimcontent key and
 * the snake_case hashtag_highlight and hashtag_color keys onto camelCase properties. Every setting
 * is an Int or a Float except hashtagColor, which is a String.
 */
data class TaggboxPersonalization(
    @SerializedName("widgetTheme")   val widgetTheme: Int?      = null,
    @SerializedName("signageTheme")  val signageTheme: Int?     = null,
    @SerializedName("themeType")     val themeType: Int?        = null,
    @SerializedName("padding")       val padding: Float?        = null,
    @SerializedName("columnCount")   val columnCount: Int?      = null,
    @SerializedName("minimumPostWidth") val minimumPostWidth: Float? = null,
    @SerializedName("postAuthor")    val postAuthor: Int?       = null,
    @SerializedName("postTime")      val postTime: Int?         = null,
    @SerializedName("postText")      val postText: Int?         = null,
    @SerializedName("trimcontent")   val trimContent: Int?      = null,
    @SerializedName("trimContentStatus")    val trimContentStatus: Int?    = null,
    @SerializedName("textDecorate")  val textDecorate: Int?     = null,
    @SerializedName("textDecorateStatus")   val textDecorateStatus: Int?   = null,
    @SerializedName("randomizePost") val randomizePost: Int?    = null,
    @SerializedName("scrollDelay")   val scrollDelay: Int?      = null,
    @SerializedName("slideDelay")    val slideDelay: Int?       = null,
    @SerializedName("hashtag_highlight") val hashtagHighlight: Int? = null,
    @SerializedName("hashtag_color") val hashtagColor: String?  = null,
    @SerializedName("fitRow")        val fitRow: Int?           = null,
)
