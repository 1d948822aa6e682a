/*
 * Holds one playground app entry as Gson reads it, with its child sources in subtable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * appName, instanceName and isChildTable match only their exact camelCase key. The other fields
 * also accept the listed spellings, so UserID or userId fills userId. Unlike PeopleSpaceDetails,
 * this class is not Serializable.
 */
data class PlayGroundDetails(
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("instanceName") val instanceName: String? = null,
    @SerializedName(
        value = "playGroundAppID",
        alternate = ["PlayGroundAppID", "playGroundAppId", "PlayGroundAppId"]
    ) val playGroundAppId: Int? = null,
    @SerializedName(value = "userID", alternate = ["UserID", "userId"]) val userId: Int? = null,
    @SerializedName(value = "sortOrder", alternate = ["SortOrder"]) val sortOrder: Int? = null,
    @SerializedName("isChildTable") val isChildTable: Boolean = false,
    @SerializedName(value = "subtable", alternate = ["Subtable", "subTable"]) val subtable: List<PlayGroundSource>? = null,
)
