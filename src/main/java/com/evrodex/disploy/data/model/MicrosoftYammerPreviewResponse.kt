/*
 * Wraps a single MicrosoftYammerDetails under the JSON key apps.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftYammerPreviewResponse(

    @SerializedName("apps")
    val apps: MicrosoftYammerDetails? = null

) : Serializable
