package com.evrodex.disploy.utils

import android.graphics.Bitmap

object TrendGlyphs {

    const val TRENDING_UP = "trendingup"

    /** SVG `viewBox 0 0 512 512` — the side every path is authored against. */
    private const val VIEW_BOX = 512f

    /** The artwork glyphs we know how to draw, as SVG path data on a 512×512 view box. */
    private val GLYPHS = mapOf(
        TRENDING_UP to "M345.6 128l51.3 51.3-109.3 109.4-89.6-89.6L32 365.4 63.6 397 198 262.5l89.6 89.7 141.1-141 51.3 51.3V128H345.6z",
    )

    /** Requests above 256 px get a 256 px bitmap ([GlyphRaster]'s bound), so callers must scale it up themselves. */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? =
        GLYPHS[key]?.let { GlyphRaster.path(it, VIEW_BOX, sizePx, color) }
}
