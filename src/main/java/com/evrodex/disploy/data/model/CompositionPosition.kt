/*
 * Holds one placed section of a composition as Gson reads it from JSON. Composition checks each
 * section's trimmed type to detect a Screen Group and takes the first schedule of the first
 * section as its media item.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable and defaults to null, so any key may be missing from the JSON.
 */
data class CompositionPosition(
    @SerializedName("originX") val originX: String? = null,
    @SerializedName("originY") val originY: String? = null,
    @SerializedName("left") val leftPercent: Double? = null,
    @SerializedName("top") val topPercent: Double? = null,
    @SerializedName("width") val widthPercent: Double? = null,
    @SerializedName("height") val heightPercent: Double? = null,
    @SerializedName("sectionID") val sectionId: Int? = null,
    @SerializedName("screenType") val screenType: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("schedules") val schedules: List<MediaItem>? = null
) : Serializable
