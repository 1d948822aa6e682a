package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Every field defaults to null when its key is absent; the rg2 entries pair snake_case and
 * camelCase spellings of one key.
 */
data class MicrosoftYammerMessage(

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
) : Serializable
