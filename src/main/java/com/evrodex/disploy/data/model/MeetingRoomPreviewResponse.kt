package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Top-level model wrapping the details of a single meeting room app.
 */
data class MeetingRoomPreviewResponse(
    @SerializedName("apps")
    val apps: MeetingRoomDetails? = null
) : Serializable
