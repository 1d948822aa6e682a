package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A news feed JSON payload: a title, a description and a list of items.
 */
data class NewsFeed(
    @SerializedName("title")       val title       : String? = null,
    @SerializedName("description") val description : String? = null,
    @SerializedName("items")       val items       : List<NewsFeedItem>? = null,
) : Serializable
