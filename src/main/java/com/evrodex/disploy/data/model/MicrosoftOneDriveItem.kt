package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Every field defaults to null, so callers must handle absent values. Java serialization requires
 * the facet types and nested children to be Serializable as well.
 */
data class MicrosoftOneDriveItem(
    @rg2("@microsoft.graph.downloadUrl", alternate = ["@content.downloadUrl", "downloadUrl"])
    val downloadUrl: String? = null,

    @rg2("id")
    val id: String? = null,

    @rg2("name")
    val name: String? = null,

    @rg2("size")
    val size: Long? = null,

    @rg2("webUrl")
    val webUrl: String? = null,

    @rg2("lastModifiedDateTime")
    val lastModifiedDateTime: String? = null,

    @rg2("createdDateTime")
    val createdDateTime: String? = null,

    @rg2("file")
    val file: MicrosoftOneDriveFileFacet? = null,

    @rg2("folder")
    val folder: MicrosoftOneDriveFolderFacet? = null,

    @rg2("image")
    val image: MicrosoftOneDriveImageFacet? = null,

    @rg2("children")
    val children: List<MicrosoftOneDriveItem>? = null
) : Serializable
