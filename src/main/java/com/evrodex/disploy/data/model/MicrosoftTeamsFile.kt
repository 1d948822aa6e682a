package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Representation of an entry in the file list.
 * Graph's `@microsoft.graph.downloadUrl` is stored separately from a plain `downloadUrl`.
 */
data class MicrosoftTeamsFile(
    @SerializedName("@microsoft.graph.downloadUrl")
    val graphDownloadUrl: String? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("mimeType")
    val mimeType: String? = null,
    @SerializedName("file")
    val file: MicrosoftTeamsFileFacet? = null
) : Serializable
