package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The 'apps' field is kept as a raw JsonObject so nested app entries can be
 * inspected by key without a fixed model.
 */
data class QrCodePreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null
) : Serializable
