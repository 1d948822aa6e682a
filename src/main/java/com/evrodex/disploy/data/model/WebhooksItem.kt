package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2
import java.io.Serializable

/**
 * Every field is nullable and defaults to null. Java serialization of an instance needs
 * WebhooksAuthor, WebhooksContent and WebhooksAttachment to be Serializable whenever those fields
 * are set.
 */
data class WebhooksItem(
    @rg2("itemId", alternate = ["ItemId", "itemID", "ItemID"])
    val itemId: String? = null,

    @rg2("dateCreated", alternate = ["DateCreated"])
    val dateCreated: String? = null,

    @rg2("lastEditedTime", alternate = ["LastEditedTime"])
    val lastEditedTime: String? = null,

    @rg2("messageURL", alternate = ["MessageURL", "messageUrl", "MessageUrl"])
    val messageUrl: String? = null,

    @rg2("author", alternate = ["Author"])
    val author: WebhooksAuthor? = null,

    @rg2("content", alternate = ["Content"])
    val content: WebhooksContent? = null,

    @rg2("attachments", alternate = ["Attachments"])
    val attachments: List<WebhooksAttachment>? = null
) : Serializable
