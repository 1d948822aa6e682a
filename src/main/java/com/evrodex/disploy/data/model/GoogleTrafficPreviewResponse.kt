/*
 * Keeps the "apps" payload as a raw JsonObject; unlike the sheets and trends responses, it
 * implements Serializable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GoogleTrafficPreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null
) : Serializable
