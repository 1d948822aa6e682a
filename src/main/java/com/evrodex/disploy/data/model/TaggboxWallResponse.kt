/*
 * Gson model for a Taggbox wall reply. Every field is nullable and defaults to null, so any key
 * missing from the JSON simply stays null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Posts can arrive under either "postData" or "posts"; Gson's alternate name lets either key fill
 * postData.
 */
data class TaggboxWallResponse(
    @SerializedName("status")         val status: String? = null,
    @SerializedName("response_code")  val responseCode: Int? = null,
    @SerializedName("error_code")     val errorCode: Int? = null,
    @SerializedName("message")        val message: String? = null,
    @SerializedName("planLimit")      val planLimit: Boolean? = null,
    @SerializedName("error")          val error: TaggboxWallError? = null,
    @SerializedName("wall")           val wall: TaggboxWall? = null,
    @SerializedName(value = "postData", alternate = ["posts"])
    val postData: List<TaggboxPost>? = null
)
