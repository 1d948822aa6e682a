package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

// ── Error ──
data class TaggboxWallError(
    @SerializedName("errorHeading") val heading: String? = null,
    @SerializedName("errorMessage") val message: String? = null
)
