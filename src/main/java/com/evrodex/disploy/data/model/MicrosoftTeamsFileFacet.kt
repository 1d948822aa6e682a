package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Nested `file` facet; its mimeType is kept apart from the entry's own.
 */
data class MicrosoftTeamsFileFacet(
    @JsonField("mimeType")
    val mimeType: String? = null
) : Serializable
