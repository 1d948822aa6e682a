/*
 * Wraps one batch of gallery posts, taking the list from "data", "Data", "instagramData" or
 * "InstagramData".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InstagramBusinessGalleryGroup(
    @SerializedName(value = "data", alternate = ["Data", "instagramData", "InstagramData"])
    val data: List<InstagramBusinessGalleryPost>? = null
) : Serializable
