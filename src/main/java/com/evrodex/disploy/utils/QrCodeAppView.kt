/*
 * Draws a QR template screen: a page background, a gradient stage, a bordered white card holding a
 * QR module grid, a centered column with a wrapped title, a hairline rule and a line-clamped
 * description, and a logo bitmap in the bottom-right corner. bind stores the Config, builds the
 * module grid, starts the logo fetch, and lays out again. relayout, which also runs on size
 * changes, turns width-driven sizes into one Laid snapshot. onDraw and the draw helpers only read
 * that snapshot. The measure paint is shared state: wrap and clampLines set its font before
 * fitCount and ellipsize measure with it.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The QR code template, as a View: a bordered card holding the QR code beside a
 * centered column with the title, a hairline rule, and a description that clamps
 * to a fixed number of lines with an ellipsis. Sizes follow the view width; the
 * logo sits in the bottom-right corner.
 */
class QrCodeAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * hasData gates everything past the page background. schema picks the gradient through
     * fromColor and toColor. An empty url means no QR, and an empty logoUrl means no logo fetch.
     */
    data class Config(
        val hasData: Boolean = false,
        val title: String = "",
        val url: String = "",
        val description: String = "",
        val schema: Int = 0,
        val logoUrl: String = "",
    )

    /**
     * Replaced whole by bind. grid is null when the url is empty. laid is null when the view has
     * no size or no data, or when padding leaves no content area.
     */
    private var config = Config()
    private var grid: Array<BooleanArray>? = null
    private var laid: Laid? = null

    /**
     * fill is reused for backgrounds, shadow, card and rule, so its shader and alpha are reset
     * wherever they were changed.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val block = Paint()
    private val image = Paint(Paint.FILTER_BITMAP_FLAG)
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * box and dst are scratch rects reused during drawing, so draw calls allocate no rects.
     */
    private val box = RectF()
    private val dst = RectF()
    private val regular = weight(400)
    private val bold = weight(700)

    /**
     * The order matters: config is set before prefetch and relayout, because both read it, and
     * invalidate comes last so the next frame sees the new layout.
     */
    fun bind(cfg: Config) {
        config = cfg
        grid = if (cfg.url.isNotEmpty()) QrCode.modules(cfg.url) else null
        // The title is cut to 60 characters in the log only.
        AppLogger.i(TAG, "bind → title='${cfg.title.take(60)}' url=${cfg.url} " +
                "schema=${cfg.schema} qr=${grid != null} hasData=${cfg.hasData}")
        prefetch()
        relayout()
        invalidate()
    }

    fun stopAnimations() { /* nothing loops */ }

    /**
     * Every size is derived from the width, so any size change needs a new layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
    }

    /**
     * Skips the load when the bitmap is already cached. The first callback invalidates, so
     * drawLogo picks the bitmap up on a later frame.
     */
    private fun prefetch() {
        val url = config.logoUrl
        if (url.isNotEmpty() && SvgLoader.get(url) == null) {
            SvgLoader.load(url, { invalidate() }, {
                AppLogger.w(TAG, "logo unreachable → $url")
            })
        }
    }

    /**
     * At W=800 the padding is 16 and the gap 32, so the content is 768 wide. The QR size is 150,
     * and title and body are 20px with 30px lines.
     */
    private fun relayout() {
        val W = width.toFloat()
        val H = height.toFloat()
        if (W <= 0f || H <= 0f || !config.hasData) { laid = null; return }
        val pad = padFor(W)
        val gap = gapFor(W)
        val content = RectF(pad, pad, W - pad, H - pad)
        if (content.width() <= 0f || content.height() <= 0f) { laid = null; return }

        val qrSize = qrSizeFor(W)
        val tSize = titleSizeFor(W)
        val tLine = tSize * LINE_RATIO
        val dSize = bodySizeFor(W)
        val dLine = dSize * LINE_RATIO

        // card and text column shrink in proportion when the row overflows
        val cardBasis = cardWidthFor(W).takeIf { it > 0f } ?: (qrSize + SVG_PAD)
        // From width 1024 up the text column takes half the content. Below that it wants the
        // single-line width of the longer text.
        val textBasis = if (W >= BP_LG) content.width() * TEXT_COLUMN
        else intrinsicWidth(tSize, dSize)
        var cardTrack = cardBasis
        var textTrack = textBasis
        // The overflow is shared in proportion to each track. At W=800, with a 700px text basis,
        // the excess is 192+32+700-768=156. The card becomes about 158.4 and the text about 577.6,
        // which together fill 768-32.
        val excess = cardTrack + gap + textTrack - content.width()
        if (excess > 0f) {
            val sum = cardTrack + textTrack
            if (sum > 0f) {
                cardTrack -= excess * cardTrack / sum
                textTrack -= excess * textTrack / sum
            }
        }
        // A track can still go negative when the gap alone is wider than the content, so both are
        // floored at zero.
        cardTrack = max(cardTrack, 0f)
        textTrack = max(textTrack, 0f)

        // Only the width shrinks with the track. cardH keeps the full qrSize, so the card height
        // stays fixed.
        val svgW = min(qrSize, cardTrack - SVG_PAD)
        val cardH = qrSize + SVG_PAD
        val descLines = clampLines(
            config.description.trim(),
            dSize, regular, textTrack, clampFor(W)
        )
        // Caps the description box at 241px, and descClip uses this height. With ten clamped lines
        // of 30px (300px), the text past 241 is clipped.
        val dH = min(241f, descLines.size * dLine).coerceAtLeast(0f)
        val tLines = wrap(config.title, tSize, bold, textTrack)
        val tH = tLines.size * tLine
        val colH = tH + BLOCK_GAP + BODY_RULE + BLOCK_GAP + dH

        val trackW = cardTrack + gap + textTrack
        // Centers the row when it is narrower than the content. Otherwise it starts at the
        // content's left edge.
        var x = content.left + max(0f, (content.width() - trackW) / 2f)
        // The card and the text column are centered vertically on their own, so their tops differ.
        val cardY = content.top + (content.height() - cardH) / 2f
        val colY = content.top + (content.height() - colH) / 2f

        val card = RectF(x, cardY, x + cardTrack, cardY + cardH)
        val svgX = card.centerX() - svgW / 2f
        val contentLeft = svgX + SVG_PAD
        val contentTop = card.top + CARD_BORDER + SVG_PAD
        val contentW = svgW - SVG_PAD * 2f
        val contentH = qrSize - SVG_PAD * 2f
        // The QR area is a square of the smaller inner side. With svgW=150 and qrSize=150, both
        // sides are 134, so side is 134.
        val side = max(0f, min(contentW, contentH))
        val qr = RectF(
            contentLeft + (contentW - side) / 2f, contentTop + (contentH - side) / 2f,
            contentLeft + (contentW - side) / 2f + side, contentTop + (contentH - side) / 2f + side
        )

        // x moves to the text column, which the title, the rule and the description all start
        // from.
        x += cardTrack + gap
        val titleTop = colY
        val ruleY = titleTop + tH + BLOCK_GAP
        val descTop = ruleY + BODY_RULE + BLOCK_GAP
        val descClip = RectF(x, descTop, x + textTrack, descTop + dH)

        val logoSize = LOGO
        // The logo box is a fixed 48px square, 16px from the bottom. It sits 16 or 32px from the
        // right, depending on the width breakpoint.
        val logoRight = logoRightFor(W)
        val logo = RectF(
            W - logoRight - logoSize, H - LOGO_BOTTOM - logoSize,
            W - logoRight, H - LOGO_BOTTOM
        )

        laid = Laid(fromColor(config.schema), toColor(config.schema),
            card, qr, tLines, x, titleTop, tSize, tLine, ruleY,
            x + textTrack, descLines, descTop, descClip, dSize, dLine, logo)
    }

    /**
     * Measures the trimmed title (bold) and description (regular) each as a single line and
     * returns the wider one. This changes the shared measure paint.
     */
    private fun intrinsicWidth(tSize: Float, dSize: Float): Float {
        measure.letterSpacing = 0f
        measure.typeface = bold; measure.textSize = tSize
        val t = measure.measureText(config.title.trim())
        measure.typeface = regular; measure.textSize = dSize
        val d = measure.measureText(config.description.trim())
        return max(t, d)
    }

    /**
     * PAGE_BG is always painted. Only with data does it add STAGE_BG and a left-to-right gradient,
     * then the card, the text and finally the logo on top.
     */
    override fun onDraw(canvas: Canvas) {
        val W = width.toFloat()
        val H = height.toFloat()
        if (W <= 0f || H <= 0f) return
        fill.shader = null
        fill.color = PAGE_BG
        canvas.drawRect(0f, 0f, W, H, fill)
        if (!config.hasData) return
        // Builds the layout lazily if it is missing. If it is still null, only the page background
        // stays drawn.
        val s = laid ?: run { relayout(); laid ?: return }

        fill.color = STAGE_BG
        canvas.drawRect(0f, 0f, W, H, fill)
        fill.shader = LinearGradient(0f, 0f, W, 0f, s.from, s.to, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, W, H, fill)
        // Clears the shader so the later fill uses in drawCard and drawText paint solid colors.
        fill.shader = null

        drawCard(canvas, s)
        drawText(canvas, s)
        drawLogo(canvas, s)
    }

    /**
     * A black rounded rect with a white rect inset by CARD_BORDER forms the frame. The QR is drawn
     * only when a grid exists and its area has width.
     */
    private fun drawCard(canvas: Canvas, s: Laid) {
        val c = s.card
        if (c.width() <= 0f || c.height() <= 0f) return
        drawCardShadow(canvas, c)
        // border-4 ring framing a 4px-inset white surface
        fill.shader = null
        fill.color = Color.BLACK
        canvas.drawRoundRect(c, CARD_RADIUS, CARD_RADIUS, fill)
        box.set(
            c.left + CARD_BORDER, c.top + CARD_BORDER,
            c.right - CARD_BORDER, c.bottom - CARD_BORDER
        )
        fill.color = Color.WHITE
        canvas.drawRoundRect(box, INNER_RADIUS, INNER_RADIUS, fill)
        val m = grid ?: return
        if (s.qr.width() <= 0f) return
        drawQr(canvas, m, s.qr)
    }

    // soft drop shadow faked with stacked, widening translucent round rects per layer
    private fun drawCardShadow(canvas: Canvas, c: RectF) {
        fill.shader = null
        fill.color = Color.BLACK
        for (l in SHADOW_LAYERS) {
            val steps = SHADOW_STEPS
            val step = l.blur / 2f / steps
            val alpha = (SHADOW_ALPHA * 255f / steps).roundToInt().coerceAtLeast(1)
            fill.alpha = alpha
            for (k in steps downTo 1) {
                val d = k * step
                box.set(
                    c.left + l.inset - d,
                    c.top + l.inset - d + l.dy,
                    c.right - l.inset + d,
                    c.bottom - l.inset + d + l.dy
                )
                // The corner radius grows with the spread, so each shadow ring stays concentric
                // with the card corners.
                val rad = max(0f, CARD_RADIUS - l.inset + d)
                canvas.drawRoundRect(box, rad, rad, fill)
            }
        }
        // Restores full alpha, because fill is then used for the opaque card.
        fill.alpha = 255
    }

    // each row's runs of dark modules drawn as one bar on whole-pixel edges, so no seams
    private fun drawQr(canvas: Canvas, m: Array<BooleanArray>, area: RectF) {
        val modules = m.size
        if (modules == 0) return
        val cols = m[0].size
        if (cols == 0) return
        val cw = area.width() / cols
        val ch = area.height() / modules
        val left = IntArray(cols + 1) { (area.left + it * cw).roundToInt() }
        val top = IntArray(modules + 1) { (area.top + it * ch).roundToInt() }
        block.color = Color.BLACK
        for (r in 0 until modules) {
            var c = 0
            while (c < cols) {
                if (!m[r][c]) { c++; continue }
                var e = c
                // Extends e across the run of dark modules, so the run becomes one rect ending at
                // left[e+1].
                while (e + 1 < cols && m[r][e + 1]) e++
                canvas.drawRect(
                    left[c].toFloat(), top[r].toFloat(),
                    left[e + 1].toFloat(), top[r + 1].toFloat(), block
                )
                c = e + 1
            }
        }
    }

    /**
     * Each line is placed at a baseline centered in its line box. The description draws inside
     * save and restore, so its clip does not leak to drawLogo.
     */
    private fun drawText(canvas: Canvas, s: Laid) {
        label.letterSpacing = 0f
        label.textAlign = Paint.Align.LEFT
        var y = s.titleTop
        label.typeface = bold; label.textSize = s.titleSize; label.color = Color.BLACK
        for (line in s.titleLines) {
            canvas.drawText(line, s.titleX, baseline(y, s.titleLine, s.titleSize, bold), label)
            y += s.titleLine
        }
        // the hairline divider under the title
        fill.shader = null; fill.color = Color.BLACK
        canvas.drawRect(s.titleX, s.ruleY, s.ruleRight, s.ruleY + BODY_RULE, fill)

        if (s.descLines.isEmpty()) return
        canvas.save()
        canvas.clipRect(s.descClip)
        label.typeface = regular; label.textSize = s.descSize; label.color = BODY_COLOR
        y = s.descTop
        for (line in s.descLines) {
            canvas.drawText(line, s.titleX, baseline(y, s.descLine, s.descSize, regular), label)
            y += s.descLine
        }
        canvas.restore()
    }

    /**
     * Fits the bitmap into the logo box and keeps its aspect. A 96x48 bitmap gets w=48 and h=24,
     * centered vertically. If the bitmap is not cached yet, nothing is drawn until the prefetch
     * callback invalidates.
     */
    private fun drawLogo(canvas: Canvas, s: Laid) {
        val svg: Bitmap = SvgLoader.get(config.logoUrl) ?: return
        if (svg.width <= 0 || svg.height <= 0) return
        val aspect = svg.width.toFloat() / svg.height
        var w = s.logo.width()
        var h = w / aspect
        if (h > s.logo.height()) { h = s.logo.height(); w = h * aspect }
        dst.set(
            s.logo.centerX() - w / 2f, s.logo.centerY() - h / 2f,
            s.logo.centerX() + w / 2f, s.logo.centerY() + h / 2f
        )
        canvas.drawBitmap(svg, null, dst, image)
    }

    // ---- wrapping ----

    private fun wrap(text: String, size: Float, tf: Typeface, maxW: Float): List<String> {
        // Greedy wrapping: words split on whitespace and are rejoined with single spaces. A word
        // too wide for an empty line is hard-split through fitCount. If not even one character
        // fits, the word goes out whole, so the loop always ends. Blank text or a width of zero or
        // less gives no lines.
        val t = text.trim()
        if (t.isEmpty() || maxW <= 0f) return emptyList()
        measure.typeface = tf; measure.textSize = size; measure.letterSpacing = 0f
        val out = ArrayList<String>()
        var line = ""
        for (word in t.split(Regex("\\s+"))) {
            var w = word
            while (w.isNotEmpty()) {
                val cand = if (line.isEmpty()) w else "$line $w"
                if (measure.measureText(cand) <= maxW) { line = cand; w = ""; continue }
                // Ends the current line and retries the same word on a fresh line.
                if (line.isNotEmpty()) { out.add(line); line = ""; continue }
                val fit = fitCount(w, maxW)
                if (fit <= 0) { out.add(w); w = ""; continue }
                out.add(w.substring(0, fit))
                w = w.substring(fit)
            }
        }
        if (line.isNotEmpty()) out.add(line)
        return out
    }

    /**
     * A limit of zero or less returns every line. Otherwise, 12 lines with a limit of 6 keeps 6
     * and ellipsizes the sixth. The font is set again so ellipsize measures with it.
     */
    private fun clampLines(text: String, size: Float, tf: Typeface, maxW: Float, limit: Int): List<String> {
        val all = wrap(text, size, tf, maxW)
        if (all.size <= limit || limit <= 0) return all
        measure.typeface = tf; measure.textSize = size
        val out = ArrayList(all.subList(0, limit))
        out[limit - 1] = ellipsize(out[limit - 1], maxW)
        return out
    }

    /**
     * Drops one character at a time, trimming trailing spaces, until the line plus the ellipsis
     * fits. If nothing fits, only the ellipsis remains.
     */
    private fun ellipsize(line: String, maxW: Float): String {
        var s = line
        while (s.isNotEmpty() && measure.measureText(s + ELLIPSIS) > maxW) {
            s = s.dropLast(1).trimEnd()
        }
        return s + ELLIPSIS
    }

    /**
     * Counts how many leading characters fit in width, measured as growing prefixes with whatever
     * font the caller left on measure.
     */
    private fun fitCount(text: String, width: Float): Int {
        var i = 0
        while (i < text.length && measure.measureText(text, 0, i + 1) <= width) i++
        return i
    }

    /**
     * Centers the font's ascent-to-descent box in the line. ascent is negative, so subtracting it
     * moves down to the baseline. A 30px line with a 24px box puts the baseline at top+3+|ascent|.
     */
    private fun baseline(top: Float, line: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val fm = label.fontMetrics
        return top + (line - (fm.descent - fm.ascent)) / 2f - fm.ascent
    }

    /**
     * From API 28 the exact weight is used. Before that, 600 and up maps to bold and anything
     * lighter to plain sans-serif.
     */
    private fun weight(w: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.SANS_SERIF, w, false)
        else if (w >= 600) Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        else Typeface.SANS_SERIF

    /**
     * dy shifts a layer down, blur sets its total outward spread, and inset shrinks its start rect
     * from the card edge.
     */
    private class ShadowLayer(val dy: Float, val blur: Float, val inset: Float)

    /**
     * Positions in view pixels, computed once per relayout and only read by the draw helpers.
     */
    private class Laid(
        val from: Int,
        val to: Int,
        val card: RectF,
        val qr: RectF,
        val titleLines: List<String>,
        val titleX: Float,
        val titleTop: Float,
        val titleSize: Float,
        val titleLine: Float,
        val ruleY: Float,
        val ruleRight: Float,
        val descLines: List<String>,
        val descTop: Float,
        val descClip: RectF,
        val descSize: Float,
        val descLine: Float,
        val logo: RectF,
    )

    companion object {
        private const val TAG = "QrCodeAppView"

        // breakpoint-driven sizes, in px of the view width
        private fun padFor(w: Float) = when {
            // Padding is 16 only between 200 and 1024 wide. It is zero at both ends.
            w >= BP_LG -> 0f
            w >= BP_XS -> PAD
            else -> 0f
        }
        private fun gapFor(w: Float) = if (w >= BP_MD) GAP_MD else GAP
        private fun cardWidthFor(w: Float) = when {
            w >= BP_SM -> CARD_SM
            w >= BP_XS -> CARD_XS
            else -> 0f
        }
        /**
         * The QR size steps through 120, 130, 150 and 180 as the width crosses 640, 768 and 1024.
         */
        private fun qrSizeFor(w: Float) = when {
            w < 640f -> 120f
            w < BP_MD -> 130f
            w < BP_LG -> 150f
            else -> 180f
        }
        /**
         * At 800 wide the title is 2*800/100*1.25=20px. Below 400 it is 16*1.25, also 20.
         */
        private fun titleSizeFor(w: Float) =
            (if (w >= BP_SM) TITLE_VW * w / 100f else DEFAULT_FONT) * TEXT_SCALE
        /**
         * The body size drops at 1024. At 1023 it is 2% of the width (about 25.6px), while at 1024
         * it falls to 1% (12.8px).
         */
        private fun bodySizeFor(w: Float) =
            (if (w >= BP_LG) BODY_VW_WIDE * w / 100f
             else if (w >= BP_XS) BODY_VW_MID * w / 100f
             else BODY_VW_WIDE * w / 100f) * TEXT_SCALE
        /**
         * Narrower views allow 10 description lines, widths from 768 allow 6.
         */
        private fun clampFor(w: Float) = if (w >= BP_MD) CLAMP_MD else CLAMP_BASE
        private fun logoRightFor(w: Float) = if (w >= BP_SM) LOGO_RIGHT_SM else LOGO_RIGHT

        // the schema picks the background gradient
        private fun fromColor(s: Int) = if (s == 2) PINK_500 else BLUE_500
        private fun toColor(s: Int) = when (s) { 2, 3 -> PURPLE_500; else -> BLUE_500_FADE }

        private val PAD = 16f
        private val GAP = 16f
        private val GAP_MD = 32f
        private val CARD_SM = 192f
        private val CARD_XS = 96f
        private val SVG_PAD = 8f
        private val BODY_RULE = 1f
        private val BLOCK_GAP = 8f
        private val BODY_BOX = 200f
        private val CARD_RADIUS = 8f
        private val CARD_BORDER = 4f
        private val INNER_RADIUS = 4f
        private val TEXT_SCALE = 1.25f
        private val TITLE_VW = 2f
        private val BODY_VW_WIDE = 1f
        private val BODY_VW_MID = 2f
        private val DEFAULT_FONT = 16f
        private val LINE_RATIO = 1.5f
        private val CLAMP_BASE = 10
        private val CLAMP_MD = 6
        private val LOGO = 48f
        private val LOGO_RIGHT = 16f
        private val LOGO_RIGHT_SM = 32f
        private val LOGO_BOTTOM = 16f
        private val BP_SM = 400f
        private val BP_MD = 768f
        private val BP_LG = 1024f
        private val BP_XS = 200f
        private val TEXT_COLUMN = 0.5f
        private val ELLIPSIS = "…"

        private val SHADOW_LAYERS = listOf(
            ShadowLayer(dy = 4f, blur = 6f, inset = 1f),
            ShadowLayer(dy = 2f, blur = 4f, inset = 2f)
        )
        /**
         * The alpha for each shadow step is split from this total across the step count.
         */
        private const val SHADOW_STEPS = 6
        private const val SHADOW_ALPHA = 0.10f

        private val PAGE_BG = Color.parseColor("#E0F2FE")
        private val STAGE_BG = Color.parseColor("#F9FAFB")
        private val BODY_COLOR = Color.parseColor("#374151")
        private val BLUE_500 = Color.parseColor("#3B82F6")
        private val BLUE_500_FADE = Color.parseColor("#003B82F6")
        private val PINK_500 = Color.parseColor("#EC4899")
        private val PURPLE_500 = Color.parseColor("#A855F7")
    }
}
