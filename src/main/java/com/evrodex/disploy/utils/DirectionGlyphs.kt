package com.evrodex.disploy.utils

import android.graphics.Bitmap
import java.util.Locale

/**
 * Direction arrow glyphs, rendered from SVG path data (`viewBox 0 0 24 24`)
 * into cached [Bitmap]s by [GlyphRaster].
 *
 * The glyph key is the direction name normalised to lower-case alphanumerics
 * only (so "North-East" / "northeast" / "NORTH EAST" all become `northeast`).
 */
object DirectionGlyphs {

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 192

    /** SVG `viewBox 0 0 24 24` — the side every path is authored against. */
    private const val VIEW_BOX = 24

    /** Path per direction. */
    private val PATHS: Map<String, String> = mapOf(
        "north" to "M4 12l1.41 1.41L11 7.83V20h2V7.83l5.58 5.59L20 12l-8-8-8 8z",
        "south" to "M20 12l-1.41-1.41L13 16.17V4h-2v12.17l-5.58-5.59L4 12l8 8 8-8z",
        "east" to "M12 4l-1.41 1.41L16.17 11H4v2h12.17l-5.58 5.59L12 20l8-8-8-8z",
        "west" to "M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.41-1.41L7.83 13H20v-2z",
        "northeast" to "M9 5v2h6.59L4 18.59 5.41 20 17 8.41V15h2V5z",
        "northwest" to "M5 15h2V8.41L18.59 20 20 18.59 8.41 7H15V5H5z",
        "southeast" to "M19 9h-2v6.59L5.41 4 4 5.41 15.59 17H9v2h10z",
        "southwest" to "M15 19v-2H8.41L20 5.41 18.59 4 7 15.59V9H5v10z",
    )

    /** Normalise a direction label to a glyph key, or null when nothing matches. */
    fun key(raw: String?): String? = normalize(raw).takeIf { it in PATHS }

    /**
     * The rasterised glyph for [key] at ~[sizePx], filled with [color]. Returns null if the
     * size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? {
        val path = PATHS[key] ?: return null
        // Every request above 192 px maps to the same 192 px bitmap, so 200 px and 300 px share
        // one cache entry.
        return GlyphRaster.path(path, VIEW_BOX.toFloat(), sizePx.coerceAtMost(MAX_RASTER), color)
    }

    private fun normalize(raw: String?): String =
        raw.orEmpty().lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
