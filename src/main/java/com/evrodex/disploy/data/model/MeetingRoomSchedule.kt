/*
 * Groups a room's events under one items list.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * An absent key leaves items null, not empty.
 */
data class MeetingRoomSchedule(
    @SerializedName(value = "items", alternate = ["Items"])
    val items: List<MeetingRoomEvent>? = null
) : Serializable
