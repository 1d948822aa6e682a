/*
 * One subtable row, read as an ordered list of string values.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MeetTheTeamRow(
    @SerializedName("rowValues") val rowValues: List<String>? = null
) : Serializable
