package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * Direction arrow glyphs, rendered from SVG path data (`viewBox 0 0 24 24`)
 * with AndroidSVG into cached [Bitmap]s.
 *
 * The glyph key is the direction name normalised to lower-case alphanumerics
 * only (so "North-East" / "northeast" / "NORTH EAST" all become `northeast`).
 */
object DirectionGlyphs {

    private const val TAG = "DirectionGlyphs"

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

    /** "key@side@color" → rasterised glyph. */
    private val cache = LruCache<String, Bitmap>(24)

    /** Normalise a direction label to a glyph key, or null when nothing matches. */
    fun key(raw: String?): String? = normalize(raw).takeIf { it in PATHS }

    /**
     * The rasterised glyph for [key] at ~[sizePx], filled with [color]. Returns null if the
     * size is not positive, the key is unknown or rasterisation fails.
     */
    fun bitmap(key: String, sizePx: Int, color: Int): Bitmap? {
        // Invalid arguments are rejected before the cache lookup, so they never create cache
        // entries.
        if (sizePx <= 0) return null
        val path = PATHS[key] ?: return null
        // Every request above 192 px maps to the same 192 px bitmap, so 200 px and 300 px share
        // one cache entry.
        val side = sizePx.coerceAtMost(MAX_RASTER)
        // The colour is part of the key because the fill is baked into the pixels.
        val cacheKey = "$key@$side@$color"
        // A cached bitmap that was recycled is rendered again rather than returned.
        cache[cacheKey]?.takeIf { !it.isRecycled }?.let { return it }

        // Inline SVG → AndroidSVG. Fill is baked into the doc, so the rasterised
        // bitmap needs no further tint.
        val svg =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $VIEW_BOX $VIEW_BOX\">" +
                "<path fill=\"${hex(color)}\" d=\"$path\"/></svg>"
        val bmp = try {
            val svgObj = SVG.getFromString(svg).apply {
                // Scales the 24-unit viewBox to side × side pixels.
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
        // Only successful renders are cached; a failure is retried on the next call.
        cache.put(cacheKey, bmp)
        return bmp
    }

    /** `#RRGGBB` (SVG fill string) from a packed ARGB/RGB color int. */
    private fun hex(color: Int): String = "#%06X".format(Locale.ENGLISH, color and 0xFFFFFF)

    private fun normalize(raw: String?): String =
        raw.orEmpty().lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
