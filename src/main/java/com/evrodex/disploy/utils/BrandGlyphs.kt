package com.evrodex.disploy.utils

import android.graphics.Bitmap
import java.util.Locale

/**
 * Social-network glyphs, rendered from SVG path data (`viewBox 0 0 24 24`) with AndroidSVG into
 * cached [Bitmap]s. The art is missing here: each network has a plain placeholder, one solid
 * shape of its own, so the networks can still be told apart.
 *
 * The glyph key is the network name normalised to lower-case alphanumerics only (so "LinkedIn" /
 * "linkedin" / "LINKED-IN" all become `linkedin`).
 */
object BrandGlyphs {

    /** SVG `viewBox 0 0 24 24` — the side every path is authored against. */
    private const val VIEW_BOX = 24

    /** Path per network. */
    private val PATHS: Map<String, String> = mapOf(
        "facebook" to "M4 4h16v16H4z",
        "twitter" to "M12 3L21 20H3z",
        "youtube" to "M6 4l14 8-14 8z",
        "vimeo" to "M12 2l10 10-10 10L2 12z",
        "instagram" to "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0z",
        "pinterest" to "M3 4h18L12 21z",
        "flickr" to "M2 9h20v6H2z",
        "skype" to "M9 2h6v20H9z",
        "snapchat" to "M7 3h10l5 9-5 9H7l-5-9z",
        "github" to "M9 2h6v7h7v6h-7v7H9v-7H2V9h7z",
        "medium" to "M18 4v16L4 12z",
        "dribbble" to "M8 2h8l6 6v8l-6 6H8l-6-6V8z",
        "linkedin" to "M4 3h5v13h11v5H4z",
    )

    /**
     * The rasterised glyph for the network [key] at ~[sizePx], filled with [color]. Returns null
     * if the size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? =
        PATHS[normalize(key)]?.let { GlyphRaster.path(it, VIEW_BOX.toFloat(), sizePx, color) }

    private fun normalize(raw: String): String =
        raw.lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
