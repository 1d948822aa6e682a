/*
 * Holds one post parsed by Gson from JSON, with author, network and font mapped to nested model
 * classes; every field is nullable and defaults to null, so absent keys stay null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxPost(
    @SerializedName("id")
    val id: Long? = null,

    @SerializedName("type")
    val type: Int? = null,

    @SerializedName("createdAt")
    val createdAt: Long? = null,

    @SerializedName("content")
    val content: String? = null,

    @SerializedName("contentTitle")
    val contentTitle: String? = null,

    @SerializedName("hideContent")
    val hideContent: Int? = null,

    @SerializedName("rating")
    val rating: Double? = null,

    @SerializedName("link")
    val link: String? = null,

    @SerializedName("postFileNew")
    val postFileNew: String? = null,

    @SerializedName("postFile")
    val postFile: String? = null,

    @SerializedName("file")
    val file: String? = null,

    @SerializedName("optmizedImg")
    val optimizedImg: String? = null,

    @SerializedName("mediaUrl")
    val mediaUrl: String? = null,

    @SerializedName("mediaWidth")
    val mediaWidth: String? = null,

    @SerializedName("mediaHeight")
    val mediaHeight: String? = null,

    @SerializedName("postAuthor")
    val postAuthor: Int? = null,

    @SerializedName("timePost")
    val timePost: Int? = null,

    @SerializedName("author")
    val author: TaggboxAuthor? = null,

    @SerializedName("network")
    val network: TaggboxNetwork? = null,

    @SerializedName("font")
    val font: TaggboxPostFont? = null,
)
