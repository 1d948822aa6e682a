/*
 * Keeps the "apps" payload as a raw JsonObject, leaving its fields untyped.
 */
package com.evrodex.disploy.data.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class GoogleSheetsPreviewResponse(
    @SerializedName("apps") val apps: JsonObject? = null
)
