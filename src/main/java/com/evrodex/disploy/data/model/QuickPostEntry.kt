package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Serializable because QuickPostDetails holds a list of these. Every field may be null, including
 * quickPostImages.
 */
data class QuickPostEntry(
    @field:rg2("quickPostDetailsID", alternate = ["QuickPostDetailsID"])
    val entryId: Long? = null,
    @field:rg2("title", alternate = ["Title"])
    val title: String? = null,
    @field:rg2("body", alternate = ["Body"])
    val body: String? = null,
    @field:rg2("informationURL", alternate = ["InformationURL"])
    val informationUrl: String? = null,
    @field:rg2("isVisible", alternate = ["IsVisible"])
    val isVisible: Boolean? = null,
    @field:rg2("quickPostImages", alternate = ["QuickPostImages"])
    val quickPostImages: List<QuickPostImage>? = null
) : Serializable
