package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Carries the same fields as MicrosoftYammerMessage, plus a nested messages list.
 */
data class MicrosoftYammerRow(

    @rg2("messages")
    val messages: List<MicrosoftYammerMessage>? = null,

    @rg2("id")
    val id: Long? = null,

    @rg2(
        value = "created_at",
        alternate = ["createdAt"]
    )
    val createdAt: String? = null,

    @rg2(
        value = "published_at",
        alternate = ["publishedAt"]
    )
    val publishedAt: String? = null,

    @rg2(
        value = "content_excerpt",
        alternate = ["contentExcerpt"]
    )
    val contentExcerpt: String? = null,

    @rg2("body")
    val body: MicrosoftYammerBody? = null,

    @rg2("user")
    val user: MicrosoftYammerUser? = null
) : Serializable {

    /**
     * Builds a message from this row's own fields only. The nested messages list is dropped, and
     * body and user are shared by reference, not copied.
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
