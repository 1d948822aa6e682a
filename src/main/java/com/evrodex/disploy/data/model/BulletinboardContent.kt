package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * One content entry of a bulletin board app. Every field is nullable and defaults to null. Each
 * key also lists other casings, and the image URL has six accepted spellings.
 */
data class BulletinboardContent(
    @JsonKey(value = "bulletinboardAppContentID", alternate = ["BulletinboardAppContentID"]) val contentId: Int? = null,
    @JsonKey(value = "bulletinboardAppID",        alternate = ["BulletinboardAppID"]) val bulletinboardAppId: Int? = null,
    @JsonKey(value = "title",                     alternate = ["Title"]) val title: String? = null,
    @JsonKey(value = "description",               alternate = ["Description"]) val description: String? = null,
    @JsonKey(value = "image_AssetID",             alternate = ["Image_AssetID", "imageAssetID", "ImageAssetID"]) val imageAssetId: Int? = null,
    @JsonKey(value = "imageAssetUrl",             alternate = [
        "ImageAssetUrl",
        "imageAssetURL",
        "ImageAssetURL",
        "assetURL",
        "AssetURL"
    ]) val imageAssetUrl: String? = null
) : Serializable
