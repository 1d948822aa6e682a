package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Serializable as an element of QuickPostEntry.quickPostImages. Both the id and the URL may be
 * null.
 */
data class QuickPostImage(
    @field:rg2("quickPostImagesID", alternate = ["QuickPostImagesID"])
    val imageId: Long? = null,
    @field:rg2("imageURL", alternate = ["ImageURL"])
    val imageUrl: String? = null
) : Serializable
