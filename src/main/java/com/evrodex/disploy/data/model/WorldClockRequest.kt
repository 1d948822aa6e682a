/*
 * Request body for getTimeByCoordinates; the point list is serialized under the key
 * "cordinatesInfo".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WorldClockRequest(
    @SerializedName("cordinatesInfo") val coordinates: List<WorldClockPoint>
) : Serializable
