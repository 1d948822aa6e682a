package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * contentText may hold HTML when it arrives as content_html. datePublished stays unparsed text in
 * whatever format the feed used. No alternate key may repeat a name already used by another field
 * here, or Gson rejects the class.
 */
data class NewsFeedItem(
    @SerializedName("id") val id: String? = null,

    /** Item link – supports common RSS field names. */
    @SerializedName(value = "url",         alternate = ["link", "URL", "Link", "permalink", "external_url"])
    val url: String? = null,

    /** Headline. */
    @SerializedName(value = "title",       alternate = ["Title", "heading", "headline", "name"])
    val title: String? = null,

    /** Optional long-form description (RSS <description>). */
    @SerializedName(
        value = "content_text",
        // snake_case is the canonical key; common alternative spellings are
        // accepted so text under a non-canonical key is not lost.
        alternate = [
            "contentText", "description", "Description",
            "content", "summary", "text", "content_html"
        ]
    )
    val contentText: String? = null,

    /** Image URL. */
    @SerializedName(value = "image",       alternate = ["image_url", "imageURL", "imageUrl", "Image", "thumbnail", "thumbnailURL", "banner", "enclosure"])
    val image: String? = null,

    /**
     * Publish timestamp as sent by the feed.
     */
    @SerializedName(value = "date_published", alternate = ["datePublished", "pubDate", "published"])
    val datePublished: String? = null,
) : Serializable
