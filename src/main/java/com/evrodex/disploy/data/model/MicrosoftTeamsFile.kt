package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Representation of an entry in the file list.
 * Graph's `@microsoft.graph.downloadUrl` is stored separately from a plain `downloadUrl`.
 */
data class MicrosoftTeamsFile(
    @JsonField("@microsoft.graph.downloadUrl")
    val graphDownloadUrl: String? = null,
    @JsonField("downloadUrl")
    val downloadUrl: String? = null,
    @JsonField("name")
    val name: String? = null,
    @JsonField("mimeType")
    val mimeType: String? = null,
    @JsonField("file")
    val file: MicrosoftTeamsFileFacet? = null
) : Serializable
