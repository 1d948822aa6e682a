/*
 * Wraps one TransportDetails read from the "apps" key, which stays null when the key is absent.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class TransportPreviewResponse(
    @SerializedName("apps")
    val apps: TransportDetails? = null
) : Serializable
