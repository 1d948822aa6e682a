/*
 * Wraps the WallsIoCheckin list under "cachedCheckins", which stays null when the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class WallsIoCachedCheckins(
    @SerializedName("cachedCheckins") val cachedCheckins: List<WallsIoCheckin>? = null
)
