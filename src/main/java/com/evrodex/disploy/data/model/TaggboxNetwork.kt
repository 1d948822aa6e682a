/*
 * Gson target for a network entry: numeric id plus name, color and icon strings, all nullable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxNetwork(
    @SerializedName("id")
    val id: Int? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("color")
    val color: String? = null,

    @SerializedName("icon")
    val icon: String? = null
)
