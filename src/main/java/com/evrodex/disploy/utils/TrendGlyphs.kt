package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale
import kotlin.math.min

object TrendGlyphs {

    const val TRENDING_UP = "trendingup"

    private const val TAG = "TrendGlyphs"

    /** Bound on a single rasterised glyph's edge — never raster larger than this. */
    private const val MAX_RASTER = 256

    /** Rendered glyphs, keyed by name, size and colour. */
    private const val CACHE_ENTRIES = 8
    private val cache = LruCache<String, Bitmap>(CACHE_ENTRIES)

    /** The artwork glyphs we know how to draw, as SVG path data on a 512×512 view box. */
    private val GLYPHS = mapOf(
        TRENDING_UP to "M345.6 128l51.3 51.3-109.3 109.4-89.6-89.6L32 365.4 63.6 397 198 262.5l89.6 89.7 141.1-141 51.3 51.3V128H345.6z",
    )

    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? {
        if (sizePx <= 0) return null
        val path = GLYPHS[key] ?: return null
        // Requests above MAX_RASTER get a 256 px bitmap, so callers must scale it up themselves.
        val px   = min(sizePx, MAX_RASTER)

        // The key holds the clamped size, so every request above 256 shares one entry.
        val cacheKey = "$key@$px@$color"
        // A recycled bitmap is ignored, drawn again and replaces the stale entry.
        cache.get(cacheKey)?.takeIf { !it.isRecycled }?.let { return it }

        val svg = SVG_HEAD +
            "<path fill=\"${hex(color)}\" d=\"$path\"/>" +
            "</svg>"

        val bmp = try {
            val renderer = SVG.getFromString(svg)
            // The document size scales the 512 view box down to px.
            renderer.setDocumentWidth(px.toFloat())
            renderer.setDocumentHeight(px.toFloat())
            val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            renderer.renderToCanvas(Canvas(out))
            out
        } catch (e: Exception) {
            // Log and skip; the caller gets no bitmap.
            AppLogger.w(TAG, "could not rasterise '$key': ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            AppLogger.w(TAG, "out of memory rasterising '$key' at ${px}px")
            null
        }
        if (bmp != null) cache.put(cacheKey, bmp)
        return bmp
    }

    /**
     * Alpha is dropped, so the fill is always opaque. Colours that differ only in alpha still
     * cache separately.
     */
    private fun hex(color: Int): String = String.format(Locale.ENGLISH, "#%06X", 0x00FFFFFF and color)

    private const val SVG_HEAD =
        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 512 512\">"
}
