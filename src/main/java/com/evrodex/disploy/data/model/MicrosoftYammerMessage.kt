package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null when its key is absent; the SerializedName entries pair snake_case and
 * camelCase spellings of one key.
 */
data class MicrosoftYammerMessage(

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
) : Serializable
