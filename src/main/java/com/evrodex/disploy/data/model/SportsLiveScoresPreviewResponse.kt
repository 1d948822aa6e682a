package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Preview response of the Sports Live Scores app, wrapping its details under "apps".
 */
data class SportsLiveScoresPreviewResponse(
    @SerializedName("apps") val apps: SportsLiveScoresDetails? = null
) : Serializable
