package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Corps du message Teams
 */
data class MicrosoftTeamsBody(
    @SerializedName("contentType")
    val contentType: String? = null,

    @SerializedName("content")
    val content: String? = null
) : Serializable
