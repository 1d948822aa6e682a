/*
 * Models the nested "file" object of a file-list entry, holding its mimeType.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftTeamsFileFacet(
    @SerializedName("mimeType")
    val mimeType: String? = null
) : Serializable
