/*
 * Holds one Slack message from a subtable: its ts timestamp string, text, team and an optional
 * author profile, all nullable.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class SlackMessage(
    @SerializedName("ts")
    val ts: String? = null,

    @SerializedName("text")
    val text: String? = null,

    @SerializedName("team")
    val team: String? = null,

    @SerializedName("profile")
    val profile: SlackProfile? = null
) : Serializable
