/*
 * Wraps the JSON "apps" object as StocksDetails, which is null if the key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class StocksPreviewResponse(
    @SerializedName("apps")
    val apps: StocksDetails? = null
) : Serializable
