/*
 * Wraps OneDrive details that Gson reads from the "apps" key, null if absent.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDrivePreviewResponse(
    @SerializedName("apps")
    val apps: MicrosoftOneDriveDetails? = null
) : Serializable
