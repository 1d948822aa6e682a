/*
 * Models one quick-post entry, with its title, body, information link, visibility flag and images,
 * as Gson reads it from camelCase or capitalised JSON keys.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so any key missing from the JSON leaves that field null.
 */
data class QuickPostEntry(
    @field:SerializedName("quickPostDetailsID", alternate = ["QuickPostDetailsID"])
    val entryId: Long? = null,
    @field:SerializedName("title", alternate = ["Title"])
    val title: String? = null,
    @field:SerializedName("body", alternate = ["Body"])
    val body: String? = null,
    @field:SerializedName("informationURL", alternate = ["InformationURL"])
    val informationUrl: String? = null,
    @field:SerializedName("isVisible", alternate = ["IsVisible"])
    val isVisible: Boolean? = null,
    @field:SerializedName("quickPostImages", alternate = ["QuickPostImages"])
    val quickPostImages: List<QuickPostImage>? = null
) : Serializable
