/*
 * Wraps one app's details under the JSON key apps, a single object rather than a list.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MeetTheTeamPreviewResponse(
    @SerializedName("apps") val apps: MeetTheTeamDetails? = null
) : Serializable
