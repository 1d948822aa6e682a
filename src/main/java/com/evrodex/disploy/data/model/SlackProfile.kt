package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Slack user profile.
 */
data class SlackProfile(
    @SerializedName("title") val title: String? = null,
    @SerializedName(value = "display_name", alternate = ["displayName"]) val displayName: String? = null,
    @SerializedName(value = "real_name", alternate = ["realName"]) val realName: String? = null,
    @SerializedName(value = "image_original", alternate = ["imageOriginal"]) val imageOriginal: String? = null
) : Serializable
