/*
 * Describes a wall app's settings as Gson reads them, accepting several spellings of most keys.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * When reading, Gson takes the primary name or any alternate (wallUrl fills url). When writing, it
 * uses only the primary name. Every field defaults to null.
 */
data class WallsIoDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(
        "url",
        alternate = ["URL", "Url", "wallUrl", "WallUrl"],
    ) val url: String? = null,
    @SerializedName(
        "theme",
        alternate = ["Theme", "layout", "Layout"],
    ) val theme: String? = null,
    @SerializedName(
        "showHeader",
        alternate = ["ShowHeader", "showheader"],
    ) val showHeader: Boolean? = null,
    @SerializedName(
        "autoScroll",
        alternate = ["AutoScroll", "autoscroll"],
    ) val autoScroll: Boolean? = null,
    @SerializedName(
        "userID",
        alternate = ["UserID", "userId"],
    ) val userId: Int? = null,
)
