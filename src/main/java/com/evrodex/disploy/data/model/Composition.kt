package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key "compositionPossition" must keep that spelling, or positions would always
 * deserialize as null.
 */
data class Composition(
    @SerializedName("noofBox") val noofBox: Int? = null,
    @SerializedName("layoutID") val layoutId: Int? = null,
    @SerializedName("screenType") val screenType: String? = null,
    @SerializedName("id") val id: Int? = null,
    @SerializedName("screenCount") val screenCount: Int? = null,
    @SerializedName("compositionPossition") val positions: List<CompositionPosition>? = null
) : Serializable {
    /**
     * True when any position of this composition is a Screen Group (also returned as "Merge Screen").
     */
    val isScreenGroup: Boolean
        get() = positions?.any {
            // Trimmed so values padded with spaces still match; a null type stays null and never
            // matches.
            val t = it.type?.trim()
            t.equals("Screen Group", ignoreCase = true) ||
                    t.equals("Merge Screen", ignoreCase = true)
        } ?: false

    /** The single MediaItem for a Screen Group composition. */
    fun screenGroupItem(): MediaItem? =
        positions?.firstOrNull()?.schedules?.firstOrNull()
}
