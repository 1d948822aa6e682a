package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

// ── Top-level wall information ──
data class TaggboxWallInfo(
    @SerializedName("id")     val id: Long? = null,
    @SerializedName("name")   val name: String? = null,
    @SerializedName("owner")  val owner: Long? = null,
    @SerializedName("status") val status: Int? = null
)
