/*
 * Holds one quote parsed by Gson from JSON, keeping files as an untyped JSON tree of any shape.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson accepts each alternate key, such as text or author, when reading, but writes only the first
 * name; absent keys leave null.
 */
data class DigitalSignsQuote(
    @SerializedName(value = "digitalSignsAppMasterID", alternate = ["digitalSignsAppMasterId"])
    val masterId: Int? = null,
    @SerializedName(value = "category", alternate = ["Category"])
    val category: String? = null,
    @SerializedName(value = "quote", alternate = ["Quote", "text", "description"])
    val quote: String? = null,
    @SerializedName(value = "authorName", alternate = ["AuthorName", "author", "quoteBy"])
    val authorName: String? = null,
    @SerializedName(value = "backgroundImage", alternate = ["BackgroundImage", "backGroundImage", "background", "image"])
    val backgroundImage: String? = null,
    @SerializedName("mode")
    val mode: String? = null,
    @SerializedName("files")
    val files: JsonElement? = null
) : Serializable
