/*
 * Auto-scroll settings read by Gson, where every field is nullable and stays null when its key is
 * missing.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class WallsIoAutoScroll(
    @SerializedName("isEnabled") val isEnabled: Boolean? = null,
    @SerializedName("pages") val pages: Int? = null,
    @SerializedName("speed") val speed: Int? = null
)
