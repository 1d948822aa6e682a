/*
 * Request body carrying a device's macID and a file value.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class CaptureCurrentViewRequest(
    @SerializedName("macID")
    val macId: String,
    @SerializedName("file")
    val file: String
)
