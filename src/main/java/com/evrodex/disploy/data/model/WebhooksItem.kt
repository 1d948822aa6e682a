/*
 * Gson model of one webhook message with its id, timestamps, link, author, content and
 * attachments; keys absent from the JSON leave fields null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Alternate names accept capitalised key spellings such as ItemID or MessageUrl; Java
 * serialization needs the nested author, content and attachment types to be Serializable too.
 */
data class WebhooksItem(
    @SerializedName("itemId", alternate = ["ItemId", "itemID", "ItemID"])
    val itemId: String? = null,

    @SerializedName("dateCreated", alternate = ["DateCreated"])
    val dateCreated: String? = null,

    @SerializedName("lastEditedTime", alternate = ["LastEditedTime"])
    val lastEditedTime: String? = null,

    @SerializedName("messageURL", alternate = ["MessageURL", "messageUrl", "MessageUrl"])
    val messageUrl: String? = null,

    @SerializedName("author", alternate = ["Author"])
    val author: WebhooksAuthor? = null,

    @SerializedName("content", alternate = ["Content"])
    val content: WebhooksContent? = null,

    @SerializedName("attachments", alternate = ["Attachments"])
    val attachments: List<WebhooksAttachment>? = null
) : Serializable
