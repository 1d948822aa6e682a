/*
 * Wraps the currencies widget details found under the JSON key "apps".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CurrenciesPreviewResponse(
    @SerializedName("apps") val apps: CurrenciesDetails? = null,
) : Serializable
