package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * Rasterises SVG glyphs with AndroidSVG into cached square [Bitmap]s, for [DirectionGlyphs],
 * [TrendGlyphs], [BrandGlyphs], [ReviewGlyphs] and [SheetGlyphs].
 */
internal object GlyphRaster {

    private const val TAG = "GlyphRaster"

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 256

    /** Cache key → rasterised glyph. */
    private val cache = LruCache<String, Bitmap>(48)

    /**
     * [path] drawn in [color] on a `viewBox 0 0 box box`, at ~[sizePx]. Returns null if the size
     * or box is not positive, the path is empty or rasterisation fails.
     */
    fun path(path: String, box: Float, sizePx: Int, color: Int): Bitmap? {
        if (box <= 0f || path.isEmpty()) return null
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $box $box\">" +
            "<path fill=\"${hex(color)}\" d=\"$path\"/></svg>"
        // The colour is part of the key because the fill is baked into the pixels.
        return svg("$path@$box@$color", svg, sizePx)
    }

    /** The whole [svg] document at ~[sizePx], cached under [key]; null if it cannot be drawn. */
    fun svg(key: String, svg: String, sizePx: Int): Bitmap? {
        if (sizePx <= 0) return null
        val side = sizePx.coerceAtMost(MAX_RASTER)
        val cacheKey = "$key@$side"
        // A cached bitmap that was recycled is rendered again rather than returned.
        cache[cacheKey]?.takeIf { !it.isRecycled }?.let { return it }
        val bmp = try {
            val svgObj = SVG.getFromString(svg).apply {
                documentWidth = side.toFloat()
                documentHeight = side.toFloat()
            }
            val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            svgObj.renderToCanvas(Canvas(out))
            out
        } catch (e: Exception) {
            AppLogger.w(TAG, "could not rasterise a ${side}px glyph: ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            AppLogger.w(TAG, "out of memory rasterising a ${side}px glyph")
            null
        } ?: return null
        // Only successful renders are cached; a failure is retried on the next call.
        cache.put(cacheKey, bmp)
        return bmp
    }

    /** `#RRGGBB` (SVG fill string) from a packed ARGB/RGB color int. */
    private fun hex(color: Int): String = "#%06X".format(Locale.ENGLISH, color and 0xFFFFFF)
}
