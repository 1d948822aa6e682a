/*
 * Reply to the coordinates time lookup. The time list is read from any of seven key spellings, and
 * times stays null when none of them is present.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WorldClockResponse(
    @SerializedName(
        value = "timeFromCordinates",
        alternate = [
            "timeFromCoordinates",
            "TimeFromCordinates",
            "result",
            "Result",
            "data",
            "Data"
        ]
    )
    val times: List<WorldClockStamp>? = null
) : Serializable
