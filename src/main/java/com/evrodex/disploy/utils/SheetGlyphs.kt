package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import java.util.Locale

/**
 * Glyphs of the Google Sheets view, rendered from SVG with AndroidSVG into cached [Bitmap]s:
 * the title-bar logo (a placeholder green page, `viewBox 0 0 48 48`) and the icons a
 * published sheet embeds in its cells (one path in the cell's own viewBox).
 */
object SheetGlyphs {

    private const val TAG = "SheetGlyphs"

    /** Largest glyph side we rasterise, so the cache stays small. */
    private const val MAX_RASTER = 256

    /** The logo: the art is missing here, so a plain placeholder, one solid green page. */
    private const val LOGO_SVG =
        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 48 48\">" +
            "<path fill=\"#0F9D58\" d=\"M8 2h32v44H8z\"/></svg>"

    /** "logo@side" or "path@box@side@color" → rasterised glyph. */
    private val cache = LruCache<String, Bitmap>(32)

    /** The logo at ~[sizePx]; null if the size is not positive or rasterisation fails. */
    fun logo(sizePx: Int): Bitmap? {
        if (sizePx <= 0) return null
        val side = sizePx.coerceAtMost(MAX_RASTER)
        return render("logo@$side", LOGO_SVG, side)
    }

    /**
     * A cell icon: [path] drawn in [color] on a `viewBox 0 0 box box`, at ~[sizePx]. Returns null
     * if the size or box is not positive, the path is empty or rasterisation fails.
     */
    fun cellIcon(path: String, sizePx: Int, box: Float, color: Int): Bitmap? {
        if (sizePx <= 0 || box <= 0f || path.isEmpty()) return null
        val side = sizePx.coerceAtMost(MAX_RASTER)
        val svg =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $box $box\">" +
                "<path fill=\"${hex(color)}\" d=\"$path\"/></svg>"
        // The colour is part of the key because the fill is baked into the pixels.
        return render("$path@$box@$side@$color", svg, side)
    }

    private fun render(cacheKey: String, svg: String, side: Int): Bitmap? {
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
