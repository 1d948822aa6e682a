/*
 * Wraps the apps key of a Gson reply; null when absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AppPreviewResponse(
    @SerializedName("apps") val apps: AppPreviewDetails? = null
) : Serializable
