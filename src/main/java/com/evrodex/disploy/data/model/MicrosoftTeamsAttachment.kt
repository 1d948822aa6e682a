package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Pièce jointe dans un message Teams
 */
data class MicrosoftTeamsAttachment(
    @rg2("id")
    val id: String? = null,

    @rg2("contentType")
    val contentType: String? = null,

    @rg2("contentUrl")
    val contentUrl: String? = null,

    @rg2("name")
    val name: String? = null,

    @rg2("thumbnailUrl")
    val thumbnailUrl: String? = null,

    @rg2("previewUrl")
    val previewUrl: String? = null,

    @rg2("mimeType")
    val mimeType: String? = null
) : Serializable
