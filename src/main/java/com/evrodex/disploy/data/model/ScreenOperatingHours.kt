/*
 * Holds one screen's hours read from JSON; startTime and endTime come from the cStartDate and
 * cEndDate keys, and dayName accepts four key spellings.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ScreenOperatingHours(
    @SerializedName("cStartDate") val startTime: String? = null,
    @SerializedName("cEndDate") val endTime: String? = null,
    @SerializedName("screenID") val screenId: Int? = null,
    @SerializedName("timeZoneName") val timeZoneName: String? = null,
    @SerializedName(value = "dayname", alternate = ["dayName", "DayName", "days"]) val dayName: String? = null
) : Serializable
