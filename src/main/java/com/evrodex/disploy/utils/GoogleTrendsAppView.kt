package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * An on-screen preview of the "Google Trends" app. It draws the bound [Config]'s heading and a
 * card holding the widget: a line chart, or ranked rows for charts of kind 1.
 *
 * While it has a query and is attached and visible, the view re-polls [GoogleTrendsApp.refresh]
 * (a quick retry while no chart exists, hourly thereafter). A failed refresh keeps the last good
 * chart on screen. Polling stops while detached or hidden.
 */
class GoogleTrendsAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** A read-only view of the same data the [GoogleTrendsApp] widget would show. */
    data class Config(
        val hasData: Boolean = false,
        val title: String = "",
        val query: GoogleTrendsApp.Query? = null,
        val chart: GoogleTrendsApp.Chart? = null,
    )

    private var config = Config()
    /**
     * Kotlin runs field initialisers only after the View superclass constructor returns. A
     * callback that arrives during that constructor sees ready as false and refresher as still
     * null, and the guards on ready skip those calls.
     */
    private var ready = true
    private var refreshing = false

    // page-to-view scale of the last frame
    private var pageScale = 1f

    // ── paints & paths (allocated in field initialisers) ────────────────

    private val block = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rule = Paint()
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = RectF()
    private val card = RectF()
    private val line = Path()

    // ── auto-refresh for live data ──────────────────────────────────────

    private val refresher = Runnable { requestRefresh() }

    fun bind(cfg: Config) {
        config = cfg
        AppLogger.i(TAG, "bind → title='${cfg.title}' widget=${cfg.query?.widgetType} " +
            "points=${cfg.chart?.axis?.size ?: 0} rows=${cfg.chart?.rows?.size ?: 0}")
        scheduleRefresh()
        invalidate()
    }

    /** Cancels the pending automatic refresh. */
    fun stopAnimations() {
        if (!ready) return
        removeCallbacks(refresher)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (config.hasData && visibility == View.VISIBLE) scheduleRefresh()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != View.VISIBLE) stopAnimations()
        else if (config.hasData) scheduleRefresh()
    }

    /**
     * (Re)schedule the next automatic refresh: a quick retry while no chart has arrived yet,
     * hourly once one exists. Only runs while the view has a query and is visible and attached.
     */
    private fun scheduleRefresh() {
        // Always cancel first, so repeated binds or visibility changes leave at most one pending
        // refresh.
        removeCallbacks(refresher)
        if (config.query == null) return
        if (visibility != View.VISIBLE || !isAttachedToWindow) return
        // Until the first chart is in hand, check the live source often.
        val interval = if (config.chart == null) RETRY_MS else REFRESH_MS
        postDelayed(refresher, interval)
    }

    /**
     * Run one refresh through [GoogleTrendsApp.refresh]. A null result is dropped so the last good
     * chart stays, and a result for a query that is no longer bound is ignored. The next refresh
     * is scheduled either way.
     */
    private fun requestRefresh() {
        val query = config.query
        // Only one request runs at a time. A timer that fires mid-request just re-arms instead of
        // starting a second one.
        if (refreshing || query == null) { scheduleRefresh(); return }
        refreshing = true
        GoogleTrendsApp.refresh(query) { result ->
            refreshing = false
            // A bind made while the request was in flight changes config.query, so a result for
            // the earlier query is dropped rather than pasted over the new one. A null result
            // leaves the last chart in place.
            if (result != null && config.query == query) {
                config = config.copy(chart = result)
                invalidate()
            }
            // Runs whether or not the result was used. Once a chart is present, the next interval
            // is REFRESH_MS.
            scheduleRefresh()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        var viewScale = height / BASE_H
        if (viewScale <= 0f) return

        // Minimum-page-width rule of thumb: hold the desktop proportions no matter how small the
        // host gives the view, so the chart reads at a legible size inside a narrow cell/panel.
        if (width / viewScale < MIN_PAGE_W) viewScale = width / MIN_PAGE_W
        // Page size in page units. A 300×560 px view gives viewScale 1, but 300 < MIN_PAGE_W, so
        // the scale becomes 300/420 ≈ 0.714. The page is then 420 wide and 784 tall.
        val pageW = width / viewScale
        val pageH = height / viewScale
        // Kept for drawHeading, which sizes the icon bitmap in device pixels.
        this.pageScale = viewScale

        canvas.save()
        canvas.scale(viewScale, viewScale)
        block.color = Color.BLACK
        canvas.drawRect(0f, 0f, pageW, pageH, block)

        block.color = PANE
        canvas.drawRect(FRAME, FRAME, pageW - FRAME, pageH - FRAME, block)

        val contentLeft = FRAME + PAD
        val contentTop = FRAME + PAD
        val contentRight = pageW - FRAME - PAD
        val contentBottom = pageH - FRAME - PAD
        // Too small for content, so only the frame and pane are drawn. Every exit restores the
        // canvas saved above.
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            canvas.restore(); return
        }
        val chartTop = drawHeading(canvas, contentLeft, contentTop, contentRight) + HEADING_GAP

        // draw the card only when there is room left below the heading
        val contentH = contentBottom - chartTop
        // The card needs more than CHART_BOTTOM of height, since the widget reserves that much at
        // its foot.
        if (contentH > CHART_BOTTOM) {
            drawCard(canvas, contentLeft, chartTop, contentRight, contentBottom)
        }
        canvas.restore()
    }

    // MARK: heading

    private fun drawHeading(canvas: Canvas, left: Float, top: Float, right: Float): Float {
        // The bitmap is requested at device-pixel size (ICON × pageScale) and then drawn into the
        // ICON-sized page box, so it is not upscaled by the canvas scale.
        val icon = TrendGlyphs.bitmap("trendingup", (pageScale * ICON).roundToInt(), ACCENT)
        if (icon != null && !icon.isRecycled) {
            src.set(0, 0, icon.width, icon.height)
            dst.set(left, top, left + ICON, top + ICON)
            canvas.drawBitmap(icon, src, dst, glyph)
        }
        val title = config.title
        if (title.isNotEmpty()) {
            text.typeface = MEDIUM
            text.textSize = HEADING_SIZE
            text.color = ACCENT
            text.textAlign = Paint.Align.LEFT
            val x = left + ICON + ICON_GAP
            canvas.drawText(clip(title, right - x), x, baseline(top, ICON), text)
        }
        return top + ICON
    }

    // MARK: floating card

    private fun drawCard(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        card.set(left, top, right, bottom)
        // soft shadow from stacked translucent layers
        block.color = Color.BLACK
        // Six black layers at alpha 0x08, each SHADOW_SPREAD wider and shifted down by
        // SHADOW_DROP. They overlap most near the card edge, so the shadow is darkest there. The
        // outermost layer spreads 9.6 page units.
        for (step in SHADOW_STEPS downTo 1) {
            val spread = step * SHADOW_SPREAD
            // Set after block.color = BLACK, which resets alpha to opaque.
            block.alpha = SHADOW_ALPHA
            dst.set(card.left - spread, card.top - spread + SHADOW_DROP,
                card.right + spread, card.bottom + spread + SHADOW_DROP)
            canvas.drawRoundRect(dst, CARD_RADIUS + spread, CARD_RADIUS + spread, block)
        }
        block.alpha = 255
        block.color = Color.WHITE
        canvas.drawRoundRect(card, CARD_RADIUS, CARD_RADIUS, block)

        val pad = CARD_PAD
        val innerLeft = left + pad
        val innerTop = top + pad
        val innerRight = right - pad
        val innerBottom = bottom - pad
        if (innerRight <= innerLeft || innerBottom <= innerTop) return
        canvas.save()
        // Keeps everything the widget draws inside the card's padding.
        canvas.clipRect(innerLeft, innerTop, innerRight, innerBottom)
        drawWidget(canvas, innerLeft, innerTop, innerRight, innerBottom)
        canvas.restore()
    }

    // MARK: one widget (header + legend + plot)

    private fun drawWidget(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        val query = config.query
        val chart = config.chart
        // Prefer the chart's own title, then the default for the query's widget type, else
        // nothing.
        val title = chart?.widgetTitle ?: query?.let { GoogleTrendsApp.defaultTitle(it.widgetType) } ?: ""
        val subtitle = chart?.subtitle ?: query?.let { GoogleTrendsApp.subtitleOf(it) } ?: ""

        val pad = HEAD_PAD_LEFT

        // ── Top strip: logo on the right of the header ────────
        val logo = GoogleTrendsApp.logo({ invalidate() })
        if (logo != null && !logo.isRecycled && logo.height > 0) {
            // Keeps the aspect ratio at a fixed height. A 300×60 bitmap is drawn 75 wide and 15
            // tall, centred in the LOGO_BOX_W × LOGO_BOX_H box.
            val logoW = logo.width * LOGO_IMAGE_H / logo.height
            val cx = right - LOGO_RIGHT - LOGO_BOX_W / 2f
            val cy = top + LOGO_TOP + LOGO_BOX_H / 2f
            src.set(0, 0, logo.width, logo.height)
            dst.set(cx - logoW / 2f, cy - LOGO_IMAGE_H / 2f,
                cx + logoW / 2f, cy + LOGO_IMAGE_H / 2f)
            canvas.drawBitmap(logo, src, dst, glyph)
        }

        // ── Title block: widget title + subtitle, clipped short of the logo box
        val titleRoom = right - left - pad - LOGO_RIGHT - LOGO_BOX_W - HEAD_TEXT_GAP
        var y = top + HEAD_PAD_TOP
        text.typeface = REGULAR
        text.textAlign = Paint.Align.LEFT
        if (title.isNotEmpty()) {
            text.textSize = HEAD_TITLE_SIZE
            text.color = HEAD_TITLE_INK
            val titleTop = y + HEAD_TITLE_PAD_TOP
            canvas.drawText(clip(title, titleRoom), left + pad, baseline(titleTop, HEAD_TITLE_LINE), text)
            y = titleTop + HEAD_TITLE_LINE + HEAD_TITLE_PAD_BOTTOM
        }
        if (subtitle.isNotEmpty()) {
            text.textSize = HEAD_SUB_SIZE
            text.color = HEAD_SUB_INK
            canvas.drawText(clip(subtitle, titleRoom), left + pad, baseline(y, HEAD_SUB_LINE), text)
            y += HEAD_SUB_LINE + HEAD_SUB_MARGIN
        }
        // The header is never shorter than HEAD_MIN_H, even with no title or subtitle.
        val headerH = maxOf(HEAD_MIN_H, y + HEAD_PAD_BOTTOM - top)

        // divider between header and plot
        rule.color = RULE
        canvas.drawRect(left, top + headerH - RULE_W, right, top + headerH, rule)

        val legendH = drawLegend(canvas, left, top + headerH, right)
        val plotLeft = left + pad
        val plotRight = right - pad
        val plotTop = top + headerH + legendH
        val plotBottom = bottom - CHART_BOTTOM
        // Below 40 page units in either direction, the widget shows only its header and legend.
        if (plotRight - plotLeft < 40f || plotBottom - plotTop < 40f) return
        // kind 1 is a ranked list; everything else is a line chart
        if (chart != null && chart.kind == 1) {
            drawRanked(canvas, chart, plotLeft, plotTop, plotRight, plotBottom)
        } else {
            drawPlot(canvas, chart, plotLeft, plotTop, plotRight, plotBottom)
        }
    }

    private fun drawLegend(canvas: Canvas, left: Float, top: Float, right: Float): Float {
        val chart = config.chart ?: return 0f
        val names = chart.legend.filter { it.isNotEmpty() }
        if (names.isEmpty()) return 0f
        text.typeface = REGULAR
        text.textSize = LEGEND_TEXT_SIZE
        text.textAlign = Paint.Align.LEFT
        val startX = left + LEGEND_LEFT
        val limit = right - CHART_INSET
        var x = startX
        var rowTop = top
        var row = 1
        for ((i, name) in chart.legend.withIndex()) {
            if (name.isEmpty()) continue
            val itemW = LEGEND_DOT + LEGEND_TEXT_PAD + text.measureText(name) + LEGEND_GAP
            // Wrap only when something is already on the row. An item wider than the whole row is
            // still drawn at the row start and ellipsised, rather than wrapping forever. A skipped
            // entry leaves x unchanged.
            if (x > startX && x + itemW - LEGEND_GAP > limit) {
                // out of rows: skip this entry, a shorter later one may still fit
                if (row >= LEGEND_MAX_ROWS) continue
                row++; rowTop += LEGEND_ROW; x = startX
            }
            val cy = rowTop + LEGEND_DOT_TOP + LEGEND_DOT / 2f
            block.color = chart.colors.getOrElse(i) { chart.colors.firstOrNull() ?: SERIES }
            canvas.drawCircle(x + LEGEND_DOT / 2f, cy, LEGEND_DOT / 2f, block)
            text.color = LEGEND_INK
            val tx = x + LEGEND_DOT + LEGEND_TEXT_PAD
            canvas.drawText(clip(name, limit - tx), tx, centred(cy), text)
            x += itemW
        }
        // Height taken by the legend. Two rows give 12 + 2 × 28 = 68.
        return LEGEND_MARGIN + row * LEGEND_ROW
    }

    // MARK: plot (grid always; lines once a chart exists)

    private fun drawPlot(
        canvas: Canvas, chart: GoogleTrendsApp.Chart?, left: Float, top: Float, right: Float, bottom: Float
    ) {
        val plotLeft = left + PLOT_LEFT
        val plotRight = right - PLOT_RIGHT
        val plotTop = top + PLOT_TOP
        val plotBottom = bottom - PLOT_BOTTOM
        if (plotRight <= plotLeft || plotBottom <= plotTop) return
        val height = plotBottom - plotTop

        // gridlines + Y labels
        text.typeface = REGULAR
        text.textSize = AXIS_TEXT_SIZE
        text.textAlign = Paint.Align.RIGHT
        text.color = V_AXIS_INK
        for (tick in TICKS) {
            // Maps a value onto 0..1 of the plot height. Because AXIS_MIN is 0.01, 100 maps to 1
            // and 25 maps to about 0.2499.
            val t = (tick - AXIS_MIN) / (AXIS_MAX - AXIS_MIN)
            val y = plotBottom - t * height
            rule.color = RULE
            canvas.drawRect(plotLeft, y - RULE_W / 2f, plotRight, y + RULE_W / 2f, rule)
            canvas.drawText(tick.toInt().toString(), plotLeft - AXIS_TEXT_GAP,
                centred(y), text)
        }
        rule.color = BASELINE
        canvas.drawRect(plotLeft, plotBottom - RULE_W, plotRight, plotBottom, rule)

        if (chart == null || chart.axis.isEmpty()) return
        val points = chart.axis.size
        val width = plotRight - plotLeft
        val step = if (points > 1) width / (points - 1) else 0f

        canvas.save()
        // The clip widens the plot by its left, top and right margins so strokes at the edges keep
        // their full width. It stops at plotBottom, so any part of a stroke below the baseline is
        // cut off.
        canvas.clipRect(plotLeft - PLOT_LEFT, plotTop - PLOT_TOP, plotRight + PLOT_RIGHT,
            plotBottom)

        // series — round joins for smooth continuous lines
        stroke.strokeWidth = if (chart.series.size > 2) LINE_THIN else LINE_THICK
        stroke.strokeJoin = Paint.Join.ROUND
        stroke.strokeCap = Paint.Cap.BUTT
        for ((i, values) in chart.series.withIndex()) {
            line.reset()
            var pen = false
            // Points beyond the axis length are ignored.
            for ((idx, value) in values.take(points).withIndex()) {
                // A NaN lifts the pen, so the series breaks into separate segments. A lone point
                // between NaNs only moves the pen and draws nothing.
                if (value.isNaN()) { pen = false; continue }
                val x = when {
                    points <= 1 -> (plotLeft + plotRight) / 2f
                    else -> plotLeft + idx * step
                }
                // Out-of-range values are pinned to the axis. A value of 0 still lands a hair
                // below plotBottom, because the axis starts at AXIS_MIN.
                val clamped = value.coerceIn(0f, AXIS_MAX)
                val y = plotBottom - ((clamped - AXIS_MIN) / (AXIS_MAX - AXIS_MIN)) * height
                if (pen) line.lineTo(x, y) else line.moveTo(x, y)
                pen = true
            }
            stroke.color = chart.colors.getOrElse(i) { SERIES }
            canvas.drawPath(line, stroke)
        }
        canvas.restore()

        // X labels, at least MIN_TEXT_SPACING apart, centred on their point and kept inside the
        // plot; vertical placement from the font metrics so the glyphs sit AXIS_TEXT_DROP below it
        text.textAlign = Paint.Align.CENTER
        text.color = H_AXIS_INK
        // Label stride. A 600-unit plot with 61 points has step 10, so every is 25 and labels fall
        // at indices 0, 25 and 50. With a single point step is 0, so only index 0 is labelled.
        val every = if (step > 0f) maxOf(1, ceil(MIN_TEXT_SPACING / step).toInt()) else points
        var idx = 0
        while (idx < points) {
            val label = chart.axis[idx]
            if (label.isNotEmpty()) {
                val labelW = text.measureText(label)
                val x = (if (points <= 1) (plotLeft + plotRight) / 2f else plotLeft + idx * step)
                    .coerceIn(plotLeft + labelW / 2f, plotRight - labelW / 2f)
                // The ascent is negative, so subtracting it puts the glyph tops AXIS_TEXT_DROP
                // below the baseline.
                canvas.drawText(label, x, plotBottom + AXIS_TEXT_DROP - text.fontMetrics.ascent,
                    text)
            }
            idx += every
        }
    }

    private fun drawRanked(
        canvas: Canvas, chart: GoogleTrendsApp.Chart, left: Float, top: Float, right: Float,
        bottom: Float,
    ) {
        val rows = chart.rows
        // Bars are scaled against the largest value. With no positive value the peak is 1, and
        // zero or negative rows draw no bar.
        val peak = rows.maxOfOrNull { it.value }?.takeIf { it > 0f } ?: 1f
        // Only whole rows that fit are drawn. A 170-unit plot shows 4 rows at most, and the rest
        // are omitted.
        val visible = minOf(rows.size, ((bottom - top) / ROW_HEIGHT).toInt())
        if (visible <= 0) return
        text.typeface = REGULAR
        text.textSize = ROW_TEXT_SIZE

        for (index in 0 until visible) {
            val row = rows[index]
            val rowTop = top + index * ROW_HEIGHT
            val midY = rowTop + ROW_HEIGHT / 2f

            // value — right-aligned at the card's edge
            text.textAlign = Paint.Align.RIGHT
            text.color = ROW_VALUE_INK
            val value = row.formatted
            val valueW = text.measureText(value)
            canvas.drawText(value, right, centred(midY), text)
            // The bar and the label share the space left of the value text, minus ROW_VALUE_GAP.
            val valueLeft = right - valueW - ROW_VALUE_GAP

            val bar = ((row.value / peak) * (valueLeft - left)).coerceAtLeast(0f)
            if (bar > 0f) {
                block.color = chart.colors.firstOrNull() ?: SERIES
                // Alpha is set after the colour because setting an opaque colour resets alpha to
                // 255.
                block.alpha = ROW_BAR_ALPHA
                dst.set(left, rowTop + ROW_BAR_INSET, left + bar, rowTop + ROW_HEIGHT - ROW_BAR_INSET)
                canvas.drawRect(dst, block)
                block.alpha = 255
            }

            // label, drawn on top of the bar
            text.textAlign = Paint.Align.LEFT
            text.color = ROW_INK
            val queryX = left + ROW_TEXT_PAD
            // The label is limited to the bar area, less ROW_TEXT_PAD on each side.
            canvas.drawText(clip(row.label, valueLeft - left - 2 * ROW_TEXT_PAD), queryX,
                centred(midY), text)

            rule.color = RULE
            canvas.drawRect(left, rowTop + ROW_HEIGHT - RULE_W, right, rowTop + ROW_HEIGHT, rule)
        }
    }

    // MARK: helpers

    /** Baseline so text of height [lineHeight] starting at [top] is vertically centred. */
    private fun baseline(top: Float, lineHeight: Float): Float {
        val m = text.fontMetrics
        // The block [top, top + lineHeight] is centred on the font's ascent-to-descent height.
        // With lineHeight 20 and a font height of 16, the text top sits 2 below top.
        return top + (lineHeight - (m.descent - m.ascent)) / 2f - m.ascent
    }

    /** Baseline that vertically centres the current text on [cy]. */
    private fun centred(cy: Float): Float {
        val m = text.fontMetrics
        // The ascent is negative, so this shifts the baseline down by half the font's visible
        // height.
        return cy - (m.ascent + m.descent) / 2f
    }

    /** Trims [s] to fit [width]px, appending an ellipsis (…) when it overflows. */
    private fun clip(s: String, width: Float): String {
        // No room at all yields an empty string, not even the ellipsis.
        if (width <= 0f) return ""
        if (text.measureText(s) <= width) return s
        val ellipsis = "…"
        val room = width - text.measureText(ellipsis)
        if (room <= 0f) return ellipsis
        // breakText counts the chars that fit in the room left after the ellipsis. Trailing spaces
        // are trimmed so the ellipsis follows the last word.
        val fit = text.breakText(s, true, room, null)
        return if (fit <= 0) ellipsis else s.substring(0, fit).trimEnd() + ellipsis
    }

    companion object {
        private const val TAG = "GoogleTrendsAppView"
        /** Hourly re-poll once a chart exists. */
        private const val REFRESH_MS = 60L * 60_000L
        /** Quick retry while no chart exists yet. */
        private const val RETRY_MS = 60L * 1_000L
        // layout, in page units (the page is BASE_H tall)
        private const val BASE_H = 560f
        private const val FRAME = 5f
        private const val PAD = 40f
        private const val ICON = 35f
        private const val ICON_GAP = 24f
        private const val HEADING_GAP = 12f
        private const val HEADING_SIZE = 24f
        private const val CARD_PAD = 2.5f
        private const val CARD_RADIUS = 2f
        private const val CHART_INSET = 24f
        private const val HEAD_PAD_LEFT = 24f
        private const val HEAD_PAD_TOP = 8f
        private const val HEAD_TITLE_PAD_TOP = 5f
        private const val HEAD_TITLE_SIZE = 14f
        private const val HEAD_TITLE_LINE = 20f
        private const val HEAD_TITLE_PAD_BOTTOM = 7f
        private const val HEAD_SUB_SIZE = 12f
        private const val HEAD_SUB_LINE = 15f
        private const val HEAD_SUB_MARGIN = 10f
        private const val HEAD_PAD_BOTTOM = 8f
        private const val HEAD_MIN_H = 72f
        private const val LOGO_RIGHT = 16f
        private const val LOGO_TOP = 8f
        private const val LOGO_BOX_W = 112f
        private const val LOGO_BOX_H = 32f
        private const val LOGO_IMAGE_H = 15f
        private const val ROW_HEIGHT = 40f
        private const val ROW_BAR_INSET = 4f
        private const val ROW_TEXT_PAD = 8f
        private const val ROW_TEXT_SIZE = 14f
        private const val ROW_VALUE_GAP = 16f
        private const val ROW_BAR_ALPHA = 38
        private const val LEGEND_LEFT = 31f
        private const val LEGEND_DOT_TOP = 3f
        private const val LEGEND_MAX_ROWS = 3
        private const val LEGEND_MARGIN = 12f
        private const val HEAD_TEXT_GAP = 20f
        private const val LEGEND_ROW = 28f
        private const val LEGEND_DOT = 10f
        private const val LEGEND_TEXT_PAD = 8f
        private const val LEGEND_TEXT_SIZE = 14f
        private const val LEGEND_GAP = 16f
        private const val PLOT_TOP = 20f
        private const val PLOT_RIGHT = 6f
        private const val PLOT_BOTTOM = 26f
        private const val PLOT_LEFT = 30f
        private const val CHART_BOTTOM = 10f
        private const val AXIS_TEXT_GAP = 6f
        private const val AXIS_TEXT_SIZE = 12f
        private const val AXIS_TEXT_DROP = 8f
        private const val LINE_THIN = 3f
        private const val LINE_THICK = 4f
        private const val RULE_W = 1f
        /** Narrowest page width; narrower views scale the page down instead. */
        private const val MIN_PAGE_W = 420f
        private const val MIN_TEXT_SPACING = 250f
        private val PANE = Color.parseColor("#F9FAFB")
        private val ACCENT = Color.parseColor("#4688F1")
        private val RULE = Color.parseColor("#E0E0E0")
        private val BASELINE = Color.parseColor("#9E9E9E")
        private val V_AXIS_INK = Color.parseColor("#BDBDBD")
        private val H_AXIS_INK = Color.parseColor("#9E9E9E")
        private val SERIES = Color.parseColor("#4285F4")
        private val HEAD_TITLE_INK = Color.argb(222, 0, 0, 0)
        private val HEAD_SUB_INK = Color.parseColor("#757575")
        private val LEGEND_INK = Color.argb(138, 0, 0, 0)
        private val ROW_INK = Color.argb(222, 0, 0, 0)
        private val ROW_VALUE_INK = Color.parseColor("#757575")
        private const val AXIS_MIN = 0.01f
        private val TICKS = floatArrayOf(25f, 50f, 75f, 100f)
        private const val AXIS_MAX = 100f
        private const val SHADOW_STEPS = 6
        private const val SHADOW_ALPHA = 0x08
        private const val SHADOW_SPREAD = 1.6f
        private const val SHADOW_DROP = 2f
        // typefaces
        private val MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        private val REGULAR = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
