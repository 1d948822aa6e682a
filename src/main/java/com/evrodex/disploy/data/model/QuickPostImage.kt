/*
 * Models one image of a quick-post entry, an id and a URL, read by Gson from camelCase or
 * capitalised keys.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class QuickPostImage(
    @field:SerializedName("quickPostImagesID", alternate = ["QuickPostImagesID"])
    val imageId: Long? = null,
    @field:SerializedName("imageURL", alternate = ["ImageURL"])
    val imageUrl: String? = null
) : Serializable
