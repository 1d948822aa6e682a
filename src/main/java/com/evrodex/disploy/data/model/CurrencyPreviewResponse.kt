package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wraps the payload inside "apps".
 * The full detail (with subtable) lives here.
 */
data class CurrencyPreviewResponse(
    @SerializedName("apps") val apps: CurrencyDetails? = null
) : Serializable
