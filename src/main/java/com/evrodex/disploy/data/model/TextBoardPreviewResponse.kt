/*
 * Wraps the JSON "apps" value as a TextBoardApps, which is null when the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import unnamed.TextBoardApps

data class TextBoardPreviewResponse(
    @SerializedName("apps") val apps: TextBoardApps? = null
) : Serializable
