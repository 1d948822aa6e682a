/*
 * Carries the mimeType string read by Gson; a missing key leaves null.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDriveFileFacet(
    @SerializedName("mimeType") val mimeType: String? = null
) : Serializable
