/*
 * Holds one content item that Gson parses from JSON, accepting both lowerCamel and PascalCase
 * keys. Any key missing from the JSON leaves its property null.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * If the JSON holds several of the asset URL key variants, Gson keeps the one it reads last for
 * assetUrl. When writing, it uses only bGAssetURL.
 */
data class PeopleSpaceContent(
    @SerializedName(value = "peopleSpaceAppContentID", alternate = ["PeopleSpaceAppContentID"])
    val contentId: Int? = null,

    @SerializedName(value = "contentName", alternate = ["ContentName"])
    val contentName: String? = null,

    @SerializedName(value = "contentMessage", alternate = ["ContentMessage"])
    val contentMessage: String? = null,

    @SerializedName(value = "bGAssetURL", alternate = ["BGAssetURL", "bgAssetURL", "bgAssetUrl", "assetURL", "AssetURL"])
    val assetUrl: String? = null,

    @SerializedName(value = "profileImage", alternate = ["ProfileImage"])
    val profileImage: String? = null
) : Serializable
