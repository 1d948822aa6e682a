package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

// ── Full wall object ──
data class TaggboxWall(
    @SerializedName("Wall")           val wall: TaggboxWallInfo? = null,
    @SerializedName("Background")     val background: TaggboxBackground? = null,
    @SerializedName("Personalization") val personalization: TaggboxPersonalization? = null,
    @SerializedName("ThemeRule")      val themeRule: TaggboxThemeRule? = null
)
