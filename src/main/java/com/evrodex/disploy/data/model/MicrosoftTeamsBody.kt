package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Corps du message Teams
 */
data class MicrosoftTeamsBody(
    @rg2("contentType")
    val contentType: String? = null,

    @rg2("content")
    val content: String? = null
) : Serializable
