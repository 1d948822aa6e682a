/*
 * Gson target for wall settings. The url, themeId, noOfPost and userId fields accept several key
 * spellings, while appName and instanceName match one exact key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills a field from whichever listed key appears. If several appear, the last one read wins.
 */
data class TaggboxDetails(
    @SerializedName("appName")
    val appName: String? = null,

    @SerializedName("instanceName")
    val instanceName: String? = null,

    @SerializedName(value = "url", alternate = ["URL", "Url", "wallUrl", "WallUrl"])
    val url: String? = null,

    @SerializedName(value = "themeId", alternate = ["ThemeId", "ThemeID", "themeID"])
    val themeId: String? = null,

    @SerializedName(value = "noOfPost", alternate = ["NoOfPost", "noOfPosts", "NoOfPosts"])
    val noOfPost: Int? = null,

    @SerializedName(value = "userID", alternate = ["UserID", "userId"])
    val userId: Int? = null
)
