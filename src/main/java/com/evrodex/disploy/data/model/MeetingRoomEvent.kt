/*
 * Describes one scheduled event shown for a meeting room, as Gson reads it from JSON.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Start and end times, status and type are kept as unparsed strings, so callers must interpret
 * them. The link field accepts uRL, URL or url as its key.
 */
data class MeetingRoomEvent(
    @SerializedName(value = "summary", alternate = ["Summary"])
    val summary: String? = null,
    @SerializedName(value = "startTime", alternate = ["StartTime"])
    val startTime: String? = null,
    @SerializedName(value = "endTime", alternate = ["EndTime"])
    val endTime: String? = null,
    @SerializedName(value = "uRL", alternate = ["URL", "url"])
    val url: String? = null,
    @SerializedName(value = "status", alternate = ["Status"])
    val status: String? = null,
    @SerializedName(value = "eventType", alternate = ["EventType"])
    val eventType: String? = null,
    @SerializedName(value = "displayName", alternate = ["DisplayName"])
    val displayName: String? = null
) : Serializable
