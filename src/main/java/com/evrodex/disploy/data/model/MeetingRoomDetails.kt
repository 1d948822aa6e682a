/*
 * Holds one meeting room app's settings as Gson reads them from JSON, with the room's schedule
 * tables nested in the subtable list.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Alternate keys let capitalised JSON names map to the same fields, and the schedule list may
 * arrive under any of three keys. Every parameter has a default, so a missing key leaves null or
 * false.
 */
data class MeetingRoomDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName(value = "roomName", alternate = ["RoomName"])
    val roomName: String? = null,
    @SerializedName(value = "timeFormat", alternate = ["TimeFormat"])
    val timeFormat: String? = null,
    @SerializedName(value = "meetingRoomAppID", alternate = ["MeetingRoomAppID"])
    val meetingRoomAppId: Int? = null,
    @SerializedName("userID")
    val userId: Int? = null,
    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedName(value = "subtable", alternate = ["MeetingRoomDetails", "meetingRoomDetails"])
    val subtable: List<MeetingRoomSchedule>? = null
) : Serializable
