package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/** A single game row. */
data class SportsGame(
    @SerializedName("gameID") val gameId: Int? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("awayTeam") val awayTeam: String? = null,
    @SerializedName("homeTeam") val homeTeam: String? = null,
    @SerializedName("awayTeamScore") val awayTeamScore: Int? = null,
    @SerializedName("homeTeamScore") val homeTeamScore: Int? = null,
    @SerializedName("dateTimeUTC") val dateTimeUtc: String? = null,
    @SerializedName("teamData") val teamData: List<SportsTeam>? = null,
    @SerializedName("stadium") val stadium: SportsStadium? = null
) : Serializable
