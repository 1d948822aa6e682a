/*
 * Holds one bulletin board content entry parsed by Gson, accepting both camelCase and PascalCase
 * keys through each field's alternate names.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so a key missing from the JSON leaves its field
 * null; when several alternate keys for imageAssetUrl appear in one object, Gson keeps the last
 * one it reads.
 */
data class BulletinboardContent(
    @SerializedName(value = "bulletinboardAppContentID", alternate = ["BulletinboardAppContentID"]) val contentId: Int? = null,
    @SerializedName(value = "bulletinboardAppID",        alternate = ["BulletinboardAppID"]) val bulletinboardAppId: Int? = null,
    @SerializedName(value = "title",                     alternate = ["Title"]) val title: String? = null,
    @SerializedName(value = "description",               alternate = ["Description"]) val description: String? = null,
    @SerializedName(value = "image_AssetID",             alternate = ["Image_AssetID", "imageAssetID", "ImageAssetID"]) val imageAssetId: Int? = null,
    @SerializedName(value = "imageAssetUrl",             alternate = [
        "ImageAssetUrl",
        "imageAssetURL",
        "ImageAssetURL",
        "assetURL",
        "AssetURL"
    ]) val imageAssetUrl: String? = null
) : Serializable
