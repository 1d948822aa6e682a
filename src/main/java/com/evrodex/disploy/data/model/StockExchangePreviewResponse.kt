/*
 * Wraps the JSON "apps" object as StockExchangeDetails, which is null if the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StockExchangePreviewResponse(
    @SerializedName("apps")
    val apps: StockExchangeDetails? = null
) : Serializable
