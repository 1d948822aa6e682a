/*
 * Holds one OneDrive item as Gson reads it from JSON. Every field is nullable and defaults to
 * null, so a key missing from the JSON leaves null. Children nest this same type to any depth.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Gson fills downloadUrl from whichever of its three listed JSON keys is present. Java
 * serialization also needs the facet types to be Serializable.
 */
data class MicrosoftOneDriveItem(
    @SerializedName("@microsoft.graph.downloadUrl", alternate = ["@content.downloadUrl", "downloadUrl"])
    val downloadUrl: String? = null,

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("size")
    val size: Long? = null,

    @SerializedName("webUrl")
    val webUrl: String? = null,

    @SerializedName("lastModifiedDateTime")
    val lastModifiedDateTime: String? = null,

    @SerializedName("createdDateTime")
    val createdDateTime: String? = null,

    @SerializedName("file")
    val file: MicrosoftOneDriveFileFacet? = null,

    @SerializedName("folder")
    val folder: MicrosoftOneDriveFolderFacet? = null,

    @SerializedName("image")
    val image: MicrosoftOneDriveImageFacet? = null,

    @SerializedName("children")
    val children: List<MicrosoftOneDriveItem>? = null
) : Serializable
