package com.evrodex.disploy.utils

import android.graphics.Bitmap

/**
 * The review card's glyphs (full, half and empty stars, the phone and the Google mark), rendered
 * from SVG path data (`viewBox 0 0 24 24`) with AndroidSVG into cached [Bitmap]s. The art is
 * missing here: each is a plain placeholder, one solid shape (a star, its left half, a dot, a bar,
 * a disc).
 */
object ReviewGlyphs {

    /** SVG `viewBox 0 0 24 24` — the side every path is authored against. */
    private const val VIEW_BOX = 24

    /** Path per glyph key. */
    private val PATHS: Map<String, String> = mapOf(
        "starfull" to "M12 2l2.9 6.9 7.1.6-5.4 4.7 1.6 7-6.2-3.8-6.2 3.8 1.6-7L2 9.5l7.1-.6z",
        "starhalf" to "M12 2v15.4l-6.2 3.8 1.6-7L2 9.5l7.1-.6z",
        "starempty" to "M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z",
        "phone" to "M8 2h8v20H8z",
        "google" to "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0z",
    )

    /**
     * The rasterised glyph for [key] at ~[sizePx], filled with [color]. Returns null if the
     * size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? =
        PATHS[key]?.let { GlyphRaster.path(it, VIEW_BOX.toFloat(), sizePx, color) }
}
