package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * Java serialization of this response requires MicrosoftOneDriveDetails to be Serializable too.
 */
data class MicrosoftOneDrivePreviewResponse(
    @rg2("apps")
    val apps: MicrosoftOneDriveDetails? = null
) : Serializable
