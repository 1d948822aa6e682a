/*
 * Gson target for an author with display name, username and picture, each null when absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxAuthor(
    @SerializedName("name")
    val name: String? = null,

    @SerializedName("username")
    val username: String? = null,

    @SerializedName("picture")
    val picture: String? = null
)
