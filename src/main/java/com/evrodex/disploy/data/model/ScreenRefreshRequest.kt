/*
 * Wraps the MAC id, sent under the JSON key "macid".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ScreenRefreshRequest(
    @SerializedName("macid") val macId: String
)
