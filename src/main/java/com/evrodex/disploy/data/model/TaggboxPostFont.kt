/*
 * Carries per-post styling read from JSON; colors stay raw strings that callers must parse, and
 * any missing key leaves null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxPostFont(
    @SerializedName("fontsize")
    val fontSize: Float? = null,

    @SerializedName("cardColor")
    val cardColor: String? = null,

    @SerializedName("authorColor")
    val authorColor: String? = null,

    @SerializedName("fontColor")
    val fontColor: String? = null,

    @SerializedName("iconColor")
    val iconColor: String? = null,
)
