/*
 * Gson target for background image and color strings, plus a transparent value held as a nullable
 * Int.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxBackground(
    @SerializedName("image")
    val image: String? = null,

    @SerializedName("color")
    val color: String? = null,

    @SerializedName("transparent")
    val transparent: Int? = null
)
