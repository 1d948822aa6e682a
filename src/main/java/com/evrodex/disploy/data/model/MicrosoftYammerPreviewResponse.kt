package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * apps holds a single details object, not a list, and stays null when absent.
 */
data class MicrosoftYammerPreviewResponse(

    @rg2("apps")
    val apps: MicrosoftYammerDetails? = null

) : Serializable
