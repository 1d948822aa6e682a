/*
 * Carries one screen's Gson-parsed schedule entry; every field defaults to null when its JSON key
 * is missing.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Property names differ from the JSON keys, so only the SerializedName values govern parsing.
 */
data class AdsExtraWorkingHours(
    @SerializedName("cStartDate") val startTime: String? = null,
    @SerializedName("cEndDate") val endTime: String? = null,
    @SerializedName("screenID") val screenId: Int? = null,
    @SerializedName("timeZoneName") val timeZoneName: String? = null,
    // Accepts both capitalized and lowercase keys
    @SerializedName(value = "Date", alternate = ["date"]) val date: String? = null,
    @SerializedName(value = "IsClose", alternate = ["isClose"]) val isClose: Boolean? = null
) : Serializable
