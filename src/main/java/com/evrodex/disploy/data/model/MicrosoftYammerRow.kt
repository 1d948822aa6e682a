/*
 * Describes one row of a Yammer subtable: the same fields as MicrosoftYammerMessage, plus an
 * optional nested messages list.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null when its key is absent, and the date and excerpt keys accept
 * both snake_case and camelCase.
 */
data class MicrosoftYammerRow(

    @SerializedName("messages")
    val messages: List<MicrosoftYammerMessage>? = null,

    @SerializedName("id")
    val id: Long? = null,

    @SerializedName(
        value = "created_at",
        alternate = ["createdAt"]
    )
    val createdAt: String? = null,

    @SerializedName(
        value = "published_at",
        alternate = ["publishedAt"]
    )
    val publishedAt: String? = null,

    @SerializedName(
        value = "content_excerpt",
        alternate = ["contentExcerpt"]
    )
    val contentExcerpt: String? = null,

    @SerializedName("body")
    val body: MicrosoftYammerBody? = null,

    @SerializedName("user")
    val user: MicrosoftYammerUser? = null
) : Serializable {

    /**
     * Copies the six shared fields into a new message and leaves out messages, so a nested list is
     * lost.
     */
    fun asMessage(): MicrosoftYammerMessage =
        MicrosoftYammerMessage(
            id             = id,
            createdAt      = createdAt,
            publishedAt    = publishedAt,
            contentExcerpt = contentExcerpt,
            body           = body,
            user           = user
        )
}
