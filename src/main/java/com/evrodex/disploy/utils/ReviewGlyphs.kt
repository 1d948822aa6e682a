package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * The review card's glyphs (full, half and empty stars, the phone handset and the Google "G"),
 * rendered from SVG path data (`viewBox 0 0 24 24`) with AndroidSVG into cached [Bitmap]s.
 */
object ReviewGlyphs {

    private const val TAG = "ReviewGlyphs"

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 192

    /** SVG `viewBox 0 0 24 24` — the side every path is authored against. */
    private const val VIEW_BOX = 24

    /** Path per glyph key. */
    private val PATHS: Map<String, String> = mapOf(
        "starfull" to "M12 17.27L18.18 21l-1.64-7.03L22 9.24l-7.19-.61L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21z",
        "starhalf" to "M22 9.24l-7.19-.62L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21 12 17.27 18.18 21l-1.63-7.03L22 9.24z" +
            "M12 15.4V6.1l1.71 4.04 4.38.38-3.32 2.88 1 4.28L12 15.4z",
        "starempty" to "M22 9.24l-7.19-.62L12 2 9.19 8.63 2 9.24l5.46 4.73L5.82 21 12 17.27 18.18 21l-1.63-7.03L22 9.24z" +
            "M12 15.4l-3.76 2.27 1-4.28-3.32-2.88 4.38-.38L12 6.1l1.71 4.04 4.38.38-3.32 2.88 1 4.28L12 15.4z",
        "phone" to "M6.62 10.79c1.44 2.83 3.76 5.14 6.59 6.59l2.2-2.2c.27-.27.67-.36 1.02-.24 1.12.37 2.33.57 " +
            "3.57.57.55 0 1 .45 1 1V20c0 .55-.45 1-1 1-9.39 0-17-7.61-17-17 0-.55.45-1 1-1h3.5c.55 0 1 .45 1 1 " +
            "0 1.25.2 2.45.57 3.57.11.35.03.74-.25 1.02l-2.2 2.2z",
        "google" to "M21.35 11.1h-9.17v2.73h6.51c-.33 3.81-3.5 5.44-6.5 5.44C8.36 19.27 5 16.25 5 12c0-4.1 3.2-7.27 " +
            "7.2-7.27 3.09 0 4.9 1.97 4.9 1.97L19 4.72S16.56 2 12.1 2C6.42 2 2.03 6.8 2.03 12c0 5.05 4.13 10 " +
            "10.22 10 5.35 0 9.25-3.67 9.25-9.09 0-1.15-.15-1.81-.15-1.81z",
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
