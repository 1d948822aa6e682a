package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Pièce jointe dans un message Teams
 */
data class MicrosoftTeamsAttachment(
    @SerializedName("id")
    val id: String? = null,

    @SerializedName("contentType")
    val contentType: String? = null,

    @SerializedName("contentUrl")
    val contentUrl: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("thumbnailUrl")
    val thumbnailUrl: String? = null,

    @SerializedName("previewUrl")
    val previewUrl: String? = null,

    @SerializedName("mimeType")
    val mimeType: String? = null
) : Serializable
