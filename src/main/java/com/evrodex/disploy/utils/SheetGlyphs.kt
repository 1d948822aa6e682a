package com.evrodex.disploy.utils

import android.graphics.Bitmap

/**
 * Glyphs of the Google Sheets view, rendered from SVG with AndroidSVG into cached [Bitmap]s:
 * the title-bar logo (a placeholder green page, `viewBox 0 0 48 48`) and the icons a
 * published sheet embeds in its cells (one path in the cell's own viewBox).
 */
object SheetGlyphs {

    /** The logo: the art is missing here, so a plain placeholder, one solid green page. */
    private const val LOGO_SVG =
        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 48 48\">" +
            "<path fill=\"#0F9D58\" d=\"M8 2h32v44H8z\"/></svg>"

    /** The logo at ~[sizePx]; null if the size is not positive or rasterisation fails. */
    fun logo(sizePx: Int): Bitmap? = GlyphRaster.svg("sheet-logo", LOGO_SVG, sizePx)

    /**
     * A cell icon: [path] drawn in [color] on a `viewBox 0 0 box box`, at ~[sizePx]. Returns null
     * if the size or box is not positive, the path is empty or rasterisation fails.
     */
    fun cellIcon(path: String, sizePx: Int, box: Float, color: Int): Bitmap? = GlyphRaster.path(path, box, sizePx, color)
}
