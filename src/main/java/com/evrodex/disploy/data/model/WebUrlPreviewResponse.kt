/*
 * Gson-mapped, Serializable preview response whose apps field stays null when the JSON omits it.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import unnamed.PreviewApps

data class WebUrlPreviewResponse(
    @SerializedName("apps")  val apps: PreviewApps? = null

):Serializable
