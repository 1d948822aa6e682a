package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * The review card's glyphs (full, half and empty stars, the phone and the Google mark), rendered
 * from SVG path data (`viewBox 0 0 24 24`) with AndroidSVG into cached [Bitmap]s. The art is
 * missing here: each is a plain placeholder, one solid shape (a star, its left half, a dot, a bar,
 * a disc).
 */
object ReviewGlyphs {

    private const val TAG = "ReviewGlyphs"

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 192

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

    /** "key@side@color" → rasterised glyph. */
    private val cache = LruCache<String, Bitmap>(24)

    /**
     * The rasterised glyph for [key] at ~[sizePx], filled with [color]. Returns null if the
     * size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? {
        if (sizePx <= 0) return null
        val path = PATHS[key] ?: return null
        val side = sizePx.coerceAtMost(MAX_RASTER)
        // The colour is part of the key because the fill is baked into the pixels.
        val cacheKey = "$key@$side@$color"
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
            AppLogger.w(TAG, "could not rasterise '$key': ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            AppLogger.w(TAG, "out of memory rasterising '$key' at ${side}px")
            null
        } ?: return null
        cache.put(cacheKey, bmp)
        return bmp
    }

    /** `#RRGGBB` (SVG fill string) from a packed ARGB/RGB color int. */
    private fun hex(color: Int): String = "#%06X".format(Locale.ENGLISH, color and 0xFFFFFF)
}
