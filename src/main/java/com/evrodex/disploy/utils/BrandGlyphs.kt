package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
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

    private const val TAG = "BrandGlyphs"

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 256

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

    /** "key@side@color" → rasterised glyph. */
    private val cache = LruCache<String, Bitmap>(32)

    /**
     * The rasterised glyph for the network [key] at ~[sizePx], filled with [color]. Returns null
     * if the size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? {
        if (sizePx <= 0) return null
        val name = normalize(key)
        val path = PATHS[name] ?: return null
        val side = sizePx.coerceAtMost(MAX_RASTER)
        // The colour is part of the key because the fill is baked into the pixels.
        val cacheKey = "$name@$side@$color"
        cache[cacheKey]?.takeIf { !it.isRecycled }?.let { return it }

        val svg =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $VIEW_BOX $VIEW_BOX\">" +
                "<path fill=\"${hex(color)}\" d=\"$path\"/></svg>"
        val bmp = try {
            val svgObj = SVG.getFromString(svg).apply {
                documentWidth = side.toFloat()
                documentHeight = side.toFloat()
            }
            val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            svgObj.renderToCanvas(Canvas(out))
            out
        } catch (e: Exception) {
            AppLogger.w(TAG, "could not rasterise '$name': ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            AppLogger.w(TAG, "out of memory rasterising '$name' at ${side}px")
            null
        } ?: return null
        // Only successful renders are cached; a failure is retried on the next call.
        cache.put(cacheKey, bmp)
        return bmp
    }

    /** `#RRGGBB` (SVG fill string) from a packed ARGB/RGB color int. */
    private fun hex(color: Int): String = "#%06X".format(Locale.ENGLISH, color and 0xFFFFFF)

    private fun normalize(raw: String): String =
        raw.lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
