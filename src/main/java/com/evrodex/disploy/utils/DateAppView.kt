package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.min

/**
 * A calendar that fills its whole card: depending on [Config.todayOnly] it
 * shows just today (weekday, month + big date) or the month grid with an
 * accent panel for today. It re-checks the date once a minute and redraws
 * when the day has changed, so an already-on-screen view never goes stale.
 */
class DateAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Resolved visual recipe. [accent]/[onAccent] are the colors the view
     * draws the accent panel/disc and the text on it with.
     */
    data class Config(
        val mondayStart: Boolean,
        val todayOnly: Boolean,
        val accent: Int,
        val onAccent: Int,
    )

    companion object {
        private const val TAG = "DateAppView"
        // Re-checking the date once a minute is enough to catch midnight.
        private const val TICK_MS = 60_000L

        // Month layout: accent panel flush at the right of a white card,
        // both centered in the stage.
        private const val BLOCK_W = 0.74f                       // card + panel width / stage
        private const val CARD_H = 0.78f                        // card height / stage
        private const val PANEL_H = 0.92f                       // panel height / stage
        private const val PANEL_W = 0.41f                       // panel share of the block
        private const val STAGE_TINT = 0.86f                    // accent blended toward white behind the card

        // Grid padding inside the card.
        private const val GRID_PAD_X = 0.07f                    // × card width
        private const val GRID_PAD_TOP = 0.06f                  // × card height
        private const val GRID_PAD_BOTTOM = 0.08f               // × card height

        // Grid bands and font sizes.
        private const val TITLE_BAND = 0.18f                    // × grid height
        private const val TITLE_SIZE = 0.1f                     // × grid height
        private const val HEAD_BAND = 0.11f                     // × grid height
        private const val HEAD_SIZE = 0.38f                     // × cell width
        private const val DAY_SIZE = 0.58f                      // × smaller cell side
        private const val TODAY_RADIUS = 0.4f                   // × smaller cell side

        // Today-only layout: a centered accent panel.
        private const val TODAY_PANEL_H = 0.62f                 // × stage height
        private const val TODAY_PANEL_MAX_W = 0.5f              // × stage width
        private const val TODAY_PANEL_RATIO = 0.8f              // width / height

        val DEFAULT_ACCENT = "#F04D4E".toColorInt()
        // Ink on the white card.
        private val GRID_TEXT = "#111827".toColorInt()
        // Weekday header ink.
        private val HEAD_TEXT = "#4B5563".toColorInt()

        // Today-panel font sizes, as fractions of the panel height, clamped
        // by the measured width.
        private const val PANEL_MONTH = 0.08f     // × panel height
        private const val PANEL_DAY = 0.08f
        private const val PANEL_NUMBER = 0.38f    // × panel height: needs room
        /**
         * Month and weekday names are always English, matching the fixed WEEKDAYS labels.
         */
        private val MONTH_FMT = SimpleDateFormat("MMMM", Locale.ENGLISH)
        private val DAY_FMT = SimpleDateFormat("EEEE", Locale.ENGLISH) // full: "Wednesday"
        private val WEEKDAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    }

    private var config = Config(false, false, DEFAULT_ACCENT, Color.WHITE)
    private var renderedDay = -1

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val card = RectF()
    private val panel = RectF()
    private val bold = android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
    private val medium = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)

    private val dayTick = object : Runnable {
        override fun run() {
            // The tick only redraws when the calendar day differs from the one last drawn, then
            // reposts itself, so it keeps running while attached.
            if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != renderedDay) invalidate()
            postDelayed(this, TICK_MS)
        }
    }

    fun bind(cfg: Config) {
        config = cfg
        AppLogger.i(TAG, "bind → todayOnly=${cfg.todayOnly} mondayStart=${cfg.mondayStart} accent=#${Integer.toHexString(cfg.accent)} text=#${Integer.toHexString(cfg.onAccent)}")
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Clearing first keeps a second attach from starting a second tick chain.
        removeCallbacks(dayTick)
        postDelayed(dayTick, TICK_MS)

    }

    override fun onDetachedFromWindow() {
        // Stop the tick while detached so the posted runnable does not keep rescheduling itself.
        removeCallbacks(dayTick)

        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size can be zero, and every fraction below would collapse.
        if (w <= 0f || h <= 0f) return
        val cal = Calendar.getInstance()
        // Record the day being drawn so the tick can tell when it goes stale.
        renderedDay = cal.get(Calendar.DAY_OF_YEAR)

        // Backdrop: the accent tinted toward white.
        fill.color = ColorUtils.blendARGB(config.accent, Color.WHITE, STAGE_TINT)
        canvas.drawRect(0f, 0f, w, h, fill)

        // Pick the layout from the selected Date options
        if (config.todayOnly) {
            drawTodayOnly(canvas,w,h,cal) // Today only
        } else {
            drawMonth(canvas,w,h,cal) // Complete month view (with today date)
        }
    }

    /** Today only: a mid-sized accent panel with the three stacked lines. */

    private fun drawTodayOnly(canvas: Canvas,w : Float,h :Float,cal : Calendar) {
        val panelH = h * TODAY_PANEL_H
        // The panel keeps its width-to-height ratio unless that would exceed half the stage width.
        val panelW = min(w * TODAY_PANEL_MAX_W, panelH * TODAY_PANEL_RATIO)
        panel.set(
            (w - panelW) / 2f, (h - panelH) / 2f,
            (w + panelW) / 2f, (h + panelH) / 2f,
        )
        fill.color = config.accent
        canvas.drawRect(panel, fill)
        drawTodayBlock(canvas, panel, cal, withMonth = true)
    }

    /** Month mode: centered white card with the calendar grid, accent panel
     *  flush at its right. */
    private fun drawMonth(canvas: Canvas, w: Float, h: Float, cal: Calendar) {
        val blockW = w * BLOCK_W
        val panelW = blockW * PANEL_W
        val gridW = blockW - panelW
        val blockH = h * CARD_H
        val panelH = h * PANEL_H
        val left = (w - blockW) / 2f
        val cy = h / 2f
        card.set(left, cy - blockH / 2f, left + gridW, cy + blockH / 2f)
        // The panel starts exactly at the card's right edge. Being taller than the card, it
        // overhangs it above and below.
        panel.set(card.right, cy - panelH / 2f, left + blockW, cy + panelH / 2f)

        fill.color = Color.WHITE
        canvas.drawRect(card, fill)
        fill.color = config.accent
        canvas.drawRect(panel, fill)

        val padX = gridW * GRID_PAD_X
        val gLeft = card.left + padX
        val gRight = card.right - padX
        val gTop = card.top + blockH * GRID_PAD_TOP
        val gBottom = card.bottom - blockH * GRID_PAD_BOTTOM
        // On very small views the padding can leave no room, and the grid is skipped then.
        if (gRight > gLeft && gBottom > gTop) drawGrid(canvas, cal, gLeft, gTop, gRight, gBottom)

        drawTodayBlock(canvas, panel, cal, withMonth = false) // compact panel
    }

    /**
     * Title + weekday header + the month's day grid inside (left..right ×
     * top..bottom). Band heights are fractions of the grid height and every
     * font is fit to its band, so the grid scales with the view.
     */
    private fun drawGrid(canvas: Canvas, cal: Calendar, left: Float, top: Float, right: Float, bottom: Float) {
        val gw = right - left
        val gh = bottom - top

        // 1. Month + year centered at the top.
        val title = MONTH_FMT.format(cal.time) + " " + cal.get(Calendar.YEAR)
        val titleBand = gh * TITLE_BAND
        var size = fitted(title, bold, gh * TITLE_SIZE, gw * 0.94f)
        drawCentered(canvas, title, (left + right) / 2f, top + titleBand / 2f, size, GRID_TEXT, bold)

        // 2. Weekday header, then numbered days — aligned to the same columns.
        val first = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so (dow + 5) % 7 maps Monday (2) to column
        // 0 and Sunday (1) to column 6. A month starting on a Wednesday (4) gets offset 2.
        val startOffset = if (config.mondayStart) (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
        else (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) // 0..6
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Rows cover the leading blanks plus the days. For example, offset 6 with 31 days gives 37
        // slots, which rounds up to 6 rows. The lower bound keeps the row-height divisor positive.
        val rows = Math.ceil((startOffset + daysInMonth) / 7.0).toInt().coerceAtLeast(1)

        val cellW = gw / 7f
        val headBand = gh * HEAD_BAND
        var y = top + titleBand
        // For a Monday start, rotate Sunday to the end so the headers match the shifted columns.
        val labels = if (config.mondayStart) WEEKDAYS.drop(1) + WEEKDAYS.first() else WEEKDAYS
        size = min(cellW * HEAD_SIZE, headBand * 0.62f)
        for (col in 0 until 7) {
            val cx = left + (col + 0.5f) * cellW
            drawCentered(canvas, labels[col], cx, y + headBand / 2f, size, HEAD_TEXT, bold)
        }
        y += headBand

        val cellH = (bottom - y) / rows
        val numberSize = min(cellH, cellW) * DAY_SIZE
        val circleR = min(cellW, cellH) * TODAY_RADIUS
        val today = cal.get(Calendar.DAY_OF_MONTH)
        for (day in 1..daysInMonth) {
            // The slot index counts from the grid's first cell. With offset 2, day 10 is slot 11,
            // which is row 1, column 4.
            val slot = startOffset + day - 1
            val cx = left + (slot % 7 + 0.5f) * cellW
            val cy = y + (slot / 7 + 0.5f) * cellH
            if (day == today) {
                fill.color = config.accent
                canvas.drawCircle(cx, cy, circleR, fill)
                drawCentered(canvas, day.toString(), cx, cy, numberSize, config.onAccent, bold)
            } else {
                drawCentered(canvas, day.toString(), cx, cy, numberSize, GRID_TEXT, medium)
            }
        }
    }

    /**
     * The month (optional) + weekday + big-date stack, centered in the
     * supplied rect: font sizes track the rect height and are clamped so no
     * line is wider than the rect's inner width.
     */
    private fun drawTodayBlock(canvas: Canvas, r: RectF, cal: Calendar, withMonth: Boolean) {
        val width = r.width() * 0.88f
        val month = MONTH_FMT.format(cal.time)
        val day = DAY_FMT.format(cal.time)
        val number = cal.get(Calendar.DAY_OF_MONTH).toString()

        var sMonth = 0f
        if (withMonth) sMonth = fitted(month, medium, r.height() * PANEL_MONTH, width)
        val sDay = fitted(day, bold, r.height() * PANEL_DAY, width)
        val sNumber = fitted(number, medium, r.height() * PANEL_NUMBER, width)

        // The small lines get 1.6× their font size as line height and the big number 1.1×. The
        // whole stack is centered on the rect.
        val hMonth = if (withMonth) sMonth * 1.6f else 0f
        val hDay = sDay * 1.6f
        val hNumber = sNumber * 1.1f
        var y = r.centerY() - (hMonth + hDay + hNumber) / 2f

        val cx = r.centerX()

        if (withMonth) {
            drawCentered(canvas, month, cx, y + hMonth / 2f, sMonth, config.onAccent, medium)
            y += hMonth
        }
        drawCentered(canvas, day, cx, y + hDay / 2f, sDay, config.onAccent, bold)
        y += hDay
        drawCentered(canvas, number, cx, y + hNumber / 2f, sNumber, config.onAccent, medium)
    }

    private fun drawCentered(
        canvas: Canvas, s: String, cx: Float, cy: Float,
        size: Float, color: Int, tf: android.graphics.Typeface,
    ) {
        // fitted returns 0 for a degenerate rect, and such text is skipped rather than drawn.
        if (size <= 0f) return
        label.typeface = tf; label.textSize = size; label.color = color
        val fm = label.fontMetrics
        // Ascent is negative and descent positive, so shifting the baseline by minus half their
        // sum puts the glyphs' vertical middle on cy.
        canvas.drawText(s, cx, cy - (fm.ascent + fm.descent) / 2f, label)
    }

    /** Largest size ≤ [maxSize] at which [s] fits [maxWidth]. */
    private fun fitted(s: String, tf: android.graphics.Typeface, maxSize: Float, maxWidth: Float): Float {
        if (maxSize <= 0f || maxWidth <= 0f) return 0f
        // Both helpers share the label paint, so each call sets typeface and size again before
        // measuring or drawing.
        label.typeface = tf; label.textSize = maxSize
        val measured = label.measureText(s)
        // Text width scales linearly with size, so the size shrinks by the overflow ratio. For
        // example, a 40px max measuring 200px against a 150px limit gives 30px.
        return if (measured <= maxWidth) maxSize else maxSize * (maxWidth / measured)
    }
}
