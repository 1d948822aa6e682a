package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * A [View] that draws a live clock in one of three [Style]s, over the whole
 * canvas painted in the configured background.
 *
 * In [Style.DIGITAL] the numbers are drawn as seven-segment glyphs rather
 * than as font text.
 */
class ClockAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Everything one clock needs.
     *
     * While [hasData] is false there is no time to show, so the view only
     * paints the background.
     */
    data class Config(
        val hasData: Boolean = false,
        val style: Style = Style.DIGITAL,
        val is12Hour: Boolean = false,
        val showDate: Boolean = false,
        val showSeconds: Boolean = false,
        val portrait: Boolean = false,
        val background: Int = DEFAULT_BG,
        val location: String = "",
        /** Added to the device clock so it reads the configured timezone. */
        val offsetMs: Long = 0L,
    )

    enum class Style {
        DIGITAL,
        SIMPLE,
        FLIP,
    }

    private var config = Config()
    private var palette = Palette(dark = false)

    /** [android.os.SystemClock.elapsedRealtime] at the last bind or resync. */
    private var syncedAt = 0L

    /** How long the clock runs on its own before it asks for a fresh reading. */
    private val resyncAfterMs = 6L * 60 * 60 * 1000

    /** Fired when the clock has run unchecked long enough that its offset needs re-reading. */
    var onResync: (() -> Unit)? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    // ───── flip side ───────────────────────────────────────────────────────────
    //
    // Each changing card is rotated in 3D about its horizontal centreline, using
    // Camera's perspective matrix and a canvas concat.
    private val camera = Camera()
    private val flipMatrix = Matrix()

    /** The hexagonal segment bar being built, then drawn. */
    private val segment = Path()

    /**
     * The calendar must stay in UTC because nowMs() already adds the configured offset. A local
     * zone here would apply the device's own offset a second time.
     */
    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH)

    /** Flip state is tracked per card, so several cards flip independently. */
    private class Slot {
        var startedAt = 0L
        var current = ""
        var previous = ""
    }

    private val slots = HashMap<String, Slot>()
    private val ticker = Runnable { invalidate() }

    // ───── typefaces ───────────────────────────────────────────────────────────

    private val regular: Typeface = Typeface.SANS_SERIF
    private val medium = weight(500)
    private val semibold = weight(600)
    private val bold: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    // ───── public API ──────────────────────────────────────────────────────────

    /** Adopts [cfg] as the full set of things to show. */
    fun bind(cfg: Config) {
        config = cfg
        palette = Palette(isDark(cfg.background))
        // Forgetting every card means the first paint after a bind shows its values at rest,
        // rather than turning from the previous config's values.
        slots.clear()
        // A fresh reading was taken to deliver this, so the staleness clock restarts here.
        syncedAt = android.os.SystemClock.elapsedRealtime()
        AppLogger.i(TAG,
            "bind → ${cfg.style} 12h=${cfg.is12Hour} date=${cfg.showDate} " +
                "seconds=${cfg.showSeconds} portrait=${cfg.portrait} " +
                "bg=#${Integer.toHexString(cfg.background)} location='${cfg.location}' " +
                "offset=${cfg.offsetMs}ms hasData=${cfg.hasData}")
        invalidate()
    }

    /** Swaps the timezone offset; ignored until a config with data has been bound. */
    fun retime(offsetMs: Long) {
        if (!config.hasData) return
        AppLogger.i(TAG, "retime → offset ${config.offsetMs}ms → ${offsetMs}ms")
        // Slots are kept, so a new offset that changes a shown value turns that card like any
        // other change.
        config = config.copy(offsetMs = offsetMs)
        syncedAt = android.os.SystemClock.elapsedRealtime()
        invalidate()
    }

    /** Stops the live ticker. */
    fun stopAnimations() {
        // This only drops the pending tick. Any later invalidate() reaches onDraw, which schedules
        // ticking again.
        removeCallbacks(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        invalidate()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Not on screen → nothing to animate; visible again → repaint at once.
        if (visibility != VISIBLE) stopAnimations() else invalidate()
    }

    // ───── ticker ──────────────────────────────────────────────────────────────

    /**
     * Sleeps only until the next wall-clock second, or repaints every frame
     * while a flip card is turning.  Also asks for a fresh reading once the
     * clock has run long enough on its own.
     */
    private fun scheduleNext() {
        // onDraw calls this after every frame, so any pending tick is dropped first. Without this,
        // the callbacks would pile up and the view would repaint many times per second.
        removeCallbacks(ticker)
        // Only tick while there is something visible and attached to draw.
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return

        val running = android.os.SystemClock.elapsedRealtime() - syncedAt
        // A syncedAt of 0 means nothing has been bound yet, so the check never fires before the
        // first bind. resyncAfterMs is 6 × 60 × 60 × 1000 = 21,600,000 ms.
        if (syncedAt > 0L && running >= resyncAfterMs) {
            // Restarts the interval before invoking the callback. The callback therefore fires
            // once per interval even if the listener never calls retime().
            syncedAt = android.os.SystemClock.elapsedRealtime()
            AppLogger.i(TAG, "clock has run ${running / 60_000}min — asking for a fresh world-clock reading")
            onResync?.invoke()
        }

        // While a card is mid-turn, the view repaints every frame. Once no card is turning, it
        // falls back to one tick per second.
        if (config.style == Style.FLIP && flipping()) {
            postOnAnimation(ticker)
            return
        }
        // Waits until the next whole second of the configured zone's clock. For example, if
        // nowMs() % 1000 = 987, the wait would be 13 ms, which is raised to MIN_TICK_MS (16 ms).
        // If it is 200, the wait is 800 ms. The floor stops a near-zero delay from repainting
        // twice inside the same second.
        postDelayed(ticker, (1000L - nowMs() % 1000L).coerceAtLeast(MIN_TICK_MS))
    }

    /** Whether any card is still mid-turn and needs frames more often than a second. */
    private fun flipping(): Boolean {
        val now = nowMs()
        // A startedAt of 0 marks a card that has never turned, so it never keeps the frame loop
        // running.
        return slots.values.any { it.startedAt > 0L && now - it.startedAt < FLIP_MS }
    }

    // ───── drawing ─────────────────────────────────────────────────────────────

    /** The configured zone's present moment, not the device's own. */
    private fun nowMs(): Long = System.currentTimeMillis() + config.offsetMs

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // The whole canvas, from edge to edge, in the background colour.
        fill.shader = null
        fill.color = config.background
        canvas.drawRect(0f, 0f, w, h, fill)

        // No reading yet means no time at all: leave the frame empty.
        if (!config.hasData) return

        // `now` is the configured zone's present moment, reconstructed from a UTC
        // epoch — so every field is read in UTC and needs no further offset.
        calendar.timeInMillis = nowMs()

        when (config.style) {
            Style.DIGITAL -> drawDigital(canvas, w, h)
            Style.SIMPLE -> drawSimple(canvas, w, h)
            Style.FLIP -> drawFlip(canvas, w, h)
        }
        // Every draw with data schedules the next one. When hasData is false, onDraw returns
        // earlier and nothing ticks.
        scheduleNext()
    }

    // ───── clock readings ──────────────────────────────────────────────────────

    private fun hourText(): String {
        val h24 = calendar.get(Calendar.HOUR_OF_DAY)
        if (!config.is12Hour) return two(h24)
        // 0 and 12 both show as 12. For example, 13 becomes "01" after padding.
        val h = h24 % 12
        return two(if (h == 0) 12 else h)
    }

    private fun minuteText(): String = two(calendar.get(Calendar.MINUTE))

    private fun secondText(): String = two(calendar.get(Calendar.SECOND))

    private fun amPmText(): String =
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes DAY_NAMES.
     */
    private fun dayText(): String = DAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]

    private fun dateText(): String = two(calendar.get(Calendar.DAY_OF_MONTH))

    /**
     * Calendar.MONTH is zero-based; January is 0.
     */
    private fun monthText(): String = two(calendar.get(Calendar.MONTH) + 1)

    /** `HH:MM`, with `:SS` when seconds are shown. */
    private fun clockText(): String {
        val base = "${hourText()}:${minuteText()}"
        return if (config.showSeconds) "$base:${secondText()}" else base
    }

    // ───── digital ─────────────────────────────────────────────────────────────

    private fun drawDigital(canvas: Canvas, w: Float, h: Float) {
        val vw = w / 100f
        val captionSize = vw * DIGITAL_CAPTION_VW
        val valueSize = vw * DIGITAL_VALUE_VW
        val timeSize = vw * if (config.portrait) DIGITAL_TIME_PORTRAIT_VW else DIGITAL_TIME_VW
        val ampmSize = vw * DIGITAL_AMPM_VW

        val caption = captionSize * LINE
        val value = valueSize * LINE
        val timeLine = timeSize * LINE
        val ampmLine = ampmSize * LINE
        val ampmMargin = vw * DIGITAL_AMPM_MARGIN_VW

        val time = clockText()
        val ampm = amPmText()
        val timeW = segmentsWidth(time, timeSize)
        val ampmW = if (config.is12Hour) widthOf(ampm, ampmSize, regular) else 0f
        val rowW = timeW + ampmW
        val timeH = maxOf(timeLine, ampmLine + ampmMargin)

        // The week row measures each label in the weight it is drawn in.
        val today = dayText().uppercase(Locale.ENGLISH)
        // today is upper-cased with Locale.ENGLISH so that "Fri" becomes "FRI" and matches
        // WEEK_LABELS. A default locale with other casing rules, such as Turkish dotted İ, would
        // break the match.
        val weekWidths = FloatArray(WEEK_LABELS.size) { i ->
            widthOf(WEEK_LABELS[i], captionSize, if (WEEK_LABELS[i] == today) semibold else regular)
        }
        // Seven labels have six gaps, which adds 48 to the measured widths.
        val weekW = weekWidths.sum() + DIGITAL_WEEK_GAP * (WEEK_LABELS.size - 1)

        val clockW = maxOf(rowW, weekW)
        val clockH = timeH + DIGITAL_WEEK_MARGIN + caption

        // Calendar column on the left, clock column beside it.
        val month = monthText()
        val date = dateText()
        var calendarW = 0f
        var calendarH = 0f
        if (config.showDate) {
            calendarW = maxOf(
                widthOf(MONTH_CAPTION, captionSize, regular),
                runWidth(month, valueSize, semibold),
                widthOf(DAY_CAPTION, captionSize, regular),
                runWidth(date, valueSize, semibold))
            // Month caption, month value, day caption and day value, plus the bottom margin. The
            // column is then centred vertically in the block.
            calendarH = caption * 2 + value * 2 + DIGITAL_DATE_MARGIN_BOTTOM
        }

        val blockW = calendarW + clockW
        val blockH = maxOf(calendarH, clockH)
        val restore = openBlock(canvas, w, h, blockW, blockH, 0f)

        if (config.showDate) {
            val top = (blockH - calendarH) / 2f
            var y = top
            drawText(canvas, MONTH_CAPTION, 0f, baseline(y, caption, captionSize, regular), captionSize, palette.caption, regular); y += caption
            drawRun(canvas, month, 0f, baseline(y, value, valueSize, semibold), valueSize, palette.strong, semibold); y += value
            drawText(canvas, DAY_CAPTION, 0f, baseline(y, caption, captionSize, regular), captionSize, palette.caption, regular); y += caption
            drawRun(canvas, date, 0f, baseline(y, value, valueSize, semibold), valueSize, palette.strong, semibold)
        }

        // The time row is centred within the clock column, which begins after the calendar column.
        val clockLeft = calendarW + (clockW - rowW) / 2f
        val clockTop = (blockH - clockH) / 2f

        drawSegments(canvas, time, clockLeft, baseline(clockTop, timeLine, timeSize, regular), timeSize, palette.strong)
        if (config.is12Hour) drawText(canvas, ampm, clockLeft + timeW, baseline(clockTop, ampmLine, ampmSize, regular), ampmSize, palette.meta, regular)

        var x = calendarW + (clockW - weekW) / 2f
        val weekTop = clockTop + timeH + DIGITAL_WEEK_MARGIN
        WEEK_LABELS.forEachIndexed { i, label_ ->
            val active = label_ == today
            drawText(canvas, label_, x, baseline(weekTop, caption, captionSize, if (active) semibold else regular),
                captionSize, if (active) palette.accent else palette.strong, if (active) semibold else regular)
            x += weekWidths[i] + DIGITAL_WEEK_GAP
        }
        canvas.restoreToCount(restore)
    }

    // ───── simple ──────────────────────────────────────────────────────────────

    private fun drawSimple(canvas: Canvas, w: Float, h: Float) {
        val vw = w / 100f
        val ampmSize = vw * SIMPLE_AMPM_VW
        val timeSize = vw * SIMPLE_TIME_VW
        val dateSize = vw * SIMPLE_DATE_VW

        val ampmLine = ampmSize * LINE
        val timeLine = timeSize * LINE
        val dateLine = dateSize * LINE

        val time = clockText()
        val ampm = amPmText()
        val day = dayText()
        val date = dateText()

        val ampmW = if (config.is12Hour) widthOf(ampm, ampmSize, regular) else 0f
        val timeW = runWidth(time, timeSize, regular)
        // The rule between time and date is only drawn on wide canvases.
        val ruled = config.showDate && w >= LG_BREAKPOINT
        val ruleW = if (ruled) SIMPLE_RULE_WIDTH + SIMPLE_RULE_MARGIN * 2 else 0f
        val dateW = if (config.showDate)
            maxOf(widthOf(day, dateSize, regular), runWidth(date, dateSize, regular)) else 0f

        val blockW = ampmW + timeW + ruleW + dateW
        // The block is as tall as the tallest part: the time line, the AM/PM line plus its margin,
        // or two date lines.
        val blockH = maxOf(timeLine, maxOf(ampmLine + SIMPLE_AMPM_MARGIN_BOTTOM, dateLine * 2))
        val restore = openBlock(canvas, w, h, blockW, blockH, 0f)

        var x = 0f
        if (config.is12Hour) {
            drawText(canvas, ampm, x, baseline(0f, ampmLine, ampmSize, regular), ampmSize, palette.meta, regular)
            x += ampmW
        }
        drawRun(canvas, time, x, baseline(0f, timeLine, timeSize, regular), timeSize, palette.strong, regular)
        x += timeW

        if (ruled) {
            fill.shader = null
            fill.color = palette.rule
            canvas.drawRect(x + SIMPLE_RULE_MARGIN, 0f, x + SIMPLE_RULE_MARGIN + SIMPLE_RULE_WIDTH, blockH, fill)
            x += ruleW
        }
        if (config.showDate) {
            drawText(canvas, day, x, baseline(0f, dateLine, dateSize, regular), dateSize, palette.strong, regular)
            // The date sits on the second line, directly under the day name.
            drawRun(canvas, date, x, baseline(dateLine, dateLine, dateSize, regular), dateSize, palette.strong, regular)
        }
        canvas.restoreToCount(restore)
    }

    // ───── flip ────────────────────────────────────────────────────────────────

    private fun drawFlip(canvas: Canvas, w: Float, h: Float) {
        val columns = ArrayList<Float>(4)
        if (config.showDate) columns += FLIP_DATE_WIDTH
        columns += FLIP_CARD
        columns += FLIP_CARD
        if (config.showSeconds) columns += FLIP_CARD

        // A unit is its card, the label margin and the label line; the date is
        // two cards stacked.
        val unitH = FLIP_CARD + FLIP_LABEL_MARGIN + FLIP_LABEL_LINE
        val dateColH = FLIP_DATE_HEIGHT * 2 + FLIP_DATE_STACK_GAP
        // With date and seconds, the columns are 135 + 100 × 3 plus three 16-unit gaps, giving
        // 483. The block height is max(144, 75 × 2 + 8 = 158) = 158.
        val blockW = columns.sum() + (columns.size - 1) * FLIP_GAP
        val blockH = if (config.showDate) maxOf(unitH, dateColH) else unitH

        // The face fills a fixed share of the canvas, up to a maximum scale.
        val fit = minOf(w * FLIP_FILL / blockW, FLIP_FILL * h / blockH).coerceAtMost(FLIP_MAX_SCALE)
        // Example without date or seconds: blockW = 100 + 100 + 16 = 216 and blockH = 100 + 16 +
        // 28 = 144. On a 1000 × 600 canvas, fit = min(3.33, 3.0) = 3.0. The face is then moved
        // down by 20 × 3 = 60 px.
        val restore = openBlock(canvas, w, h, blockW, blockH, FLIP_ROW_MARGIN_TOP / 2f, fit)
        // The same instant the calendar fields were read from, so turn timing and displayed values
        // agree.
        val now = calendar.timeInMillis
        var x = 0f
        if (config.showDate) {
            drawFlipCard(canvas, x, 0f, FLIP_DATE_WIDTH, FLIP_DATE_HEIGHT, SLOT_DATE, dateText(), now, null)
            drawFlipCard(canvas, x, FLIP_DATE_HEIGHT + FLIP_DATE_STACK_GAP, FLIP_DATE_WIDTH, FLIP_DATE_HEIGHT,
                SLOT_DAY, dayText(), now, null)
            x += FLIP_DATE_WIDTH + FLIP_GAP
        }
        x += drawFlipUnit(canvas, x, SLOT_HOURS, hourText(), HOURS_LABEL, now,
            if (config.is12Hour) amPmText() else null)
        x += drawFlipUnit(canvas, x, SLOT_MINUTES, minuteText(), MINUTES_LABEL, now, null)
        if (config.showSeconds) {
            drawFlipUnit(canvas, x, SLOT_SECONDS, secondText(), SECONDS_LABEL, now, null)
        }
        canvas.restoreToCount(restore)
    }

    /** Draws one card and the label under it, returning the advance to the next unit. */
    private fun drawFlipUnit(canvas: Canvas, left: Float, slot: String, digit: String, label_: String,
                             now: Long, ampm: String?): Float {
        drawFlipCard(canvas, left, 0f, FLIP_CARD, FLIP_CARD, slot, digit, now, ampm)
        val labelY = FLIP_CARD + FLIP_LABEL_MARGIN
        drawText(canvas, label_, left + FLIP_CARD / 2f, baseline(labelY, FLIP_LABEL_LINE, FLIP_LABEL_SIZE, regular),
            FLIP_LABEL_SIZE, palette.label, regular, Paint.Align.CENTER)
        return FLIP_CARD + FLIP_GAP
    }

    /**
     * One value as a card, turned in 3D (see [camera]) when it changes.
     *
     * During the first half of the turn the upper flap, still showing the old
     * value, folds down to edge-on; during the second half the lower flap,
     * showing the new value, unfolds from edge-on.  A shade darkens the flap
     * the closer it is to edge-on.
     */
    private fun drawFlipCard(canvas: Canvas, left: Float, top: Float,
                             digitW: Float, digitH: Float,
                             slot: String, digit: String, now: Long, ampm: String?) {
        // Slots are keyed by name ("hours", "minutes", …). Each card remembers its own last value
        // and turn start.
        val s = slots.getOrPut(slot) { Slot() }
        if (s.current != digit) {
            // On a slot's first paint, current is empty. So previous takes the new value and no
            // stale text is shown.
            s.previous = s.current.ifEmpty { digit }
            // The first value a slot ever shows appears at rest. Only later changes start a turn,
            // timed from the instant of this frame.
            s.startedAt = if (s.current.isEmpty()) 0L else now  // no flip on first paint
            s.current = digit
        }
        // A card that never turned is treated as finished, so both halves show the current value.
        // A turn timed from a later instant than now (offset lowered or clock stepped back) is treated as finished.
        if (now < s.startedAt) s.startedAt = 0L
        val elapsed = if (s.startedAt == 0L) FLIP_MS else now - s.startedAt
        val turning = elapsed < FLIP_MS
        val digitSize = digitH * FLIP_DIGIT_RATIO

        // ── the resting card ───────────────────────────────────────────────────
        // The upper half switches to the new value at the midpoint of the turn,
        // the lower half at its end.
        val upper = if (elapsed >= FLIP_HALF_MS) s.current else s.previous
        val lower = if (elapsed >= FLIP_MS) s.current else s.previous
        drawFlipFace(canvas, left, top, digitW, digitH)
        clipHalf(canvas, left, top, digitW, digitH, upper = true) {
            drawFlipDigit(canvas, upper, left, top, digitW, digitH, digitSize)
        }
        clipHalf(canvas, left, top, digitW, digitH, upper = false) {
            drawFlipDigit(canvas, lower, left, top, digitW, digitH, digitSize)
        }

        // The seam and its pins, over both flaps.
        fill.shader = null
        fill.color = FLIP_SEAM
        canvas.drawRect(left, top + digitH / 2f - FLIP_LINE, left + digitW,
            top + digitH / 2f + FLIP_LINE, fill)
        fill.color = FLIP_PIN_COLOR
        canvas.drawCircle(left, top + digitH / 2f, FLIP_PIN, fill)
        canvas.drawCircle(left + digitW, top + digitH / 2f, FLIP_PIN, fill)

        if (ampm != null) {
            val ampmSize = digitH * FLIP_AMPM_RATIO
            drawText(canvas, ampm, left + FLIP_PAD, top + digitH - FLIP_PAD, ampmSize, FLIP_AMPM_COLOR, medium)
        }

        if (!turning) return

        // ── the turn ───────────────────────────────────────────────────────────
        val half = elapsed < FLIP_HALF_MS
        // p runs from 0 to 1 within each 400 ms half. Examples: at elapsed 200, p = 0.5 and eased
        // = 0.25, so the angle is −22.5° and the shade is 0.25. At elapsed 600, p = 0.5 and eased
        // = 0.75, so the angle is 22.5°.
        val p = if (half) elapsed / FLIP_HALF_MS.toFloat()
        else (elapsed - FLIP_HALF_MS) / FLIP_HALF_MS.toFloat()
        // Ease-in into the fold, ease-out out of it.
        val eased = if (half) p * p else 1f - (1f - p) * (1f - p)
        // The angle reaches ±90° (edge-on) at the midpoint. At elapsed 400 exactly, half is false
        // and p is 0, so the angle is 90° and the shade is at full strength.
        val angle = if (half) -90f * eased else 90f * (1f - eased)
        val shadow = if (half) eased else 1f - eased

        val legend = if (half) s.previous else s.current

        val save = canvas.save()
        camera.save()
        // Camera distance scales with the card height.
        camera.setLocation(0f, 0f, -(FLIP_PERSPECTIVE * digitH) / FLIP_CAMERA_UNIT)
        camera.rotateX(angle)
        camera.getMatrix(flipMatrix)
        camera.restore()

        // Rotate about the card's own centre, not the origin of the canvas.
        val cx = left + digitW / 2f
        val cy = top + digitH / 2f
        // The order matters. The card's centre is moved to the origin before the camera rotation
        // and moved back after it. Without this, the flap would swing about the canvas origin.
        flipMatrix.preTranslate(-cx, -cy)
        flipMatrix.postTranslate(cx, cy)
        canvas.concat(flipMatrix)

        // The flap: an opaque face with its own half of the value it carries.
        val faceSave = canvas.save()
        // The clip is applied after concat, so it is taken in the rotated space and follows the
        // flap. The first half moves the upper flap; the second half moves the lower one.
        if (half) canvas.clipRect(left, top, left + digitW, top + digitH / 2f)
        else canvas.clipRect(left, top + digitH / 2f, left + digitW, top + digitH)
        drawFlipFace(canvas, left, top, digitW, digitH)
        drawFlipDigit(canvas, legend, left, top, digitW, digitH, digitSize)

        // The shade: darkest when the flap is edge-on.
        fill.shader = null
        // Alpha is 46 × shadow, so the flap is darkened by at most 46/255, about 18%, when
        // edge-on.
        fill.color = Color.argb((FLIP_SHADE * shadow).toInt(), 0, 0, 0)
        canvas.drawRect(left, top, left + digitW, top + digitH, fill)
        canvas.restoreToCount(faceSave)

        canvas.restoreToCount(save)
    }

    /** Confines [body] to one half of the card. */
    private inline fun clipHalf(canvas: Canvas, left: Float, top: Float,
                                digitW: Float, digitH: Float, upper: Boolean, body: () -> Unit) {
        val save = canvas.save()
        if (upper) canvas.clipRect(left, top, left + digitW, top + digitH / 2f)
        else canvas.clipRect(left, top + digitH / 2f, left + digitW, top + digitH)
        body()
        canvas.restoreToCount(save)
    }

    /** The flip card's body and rim: flat colour, one anti-aliased rounded outline. */
    private fun drawFlipFace(canvas: Canvas, left: Float, top: Float, digitW: Float, digitH: Float) {
        box.set(left, top, left + digitW, top + digitH)
        fill.shader = null
        fill.color = FLIP_CARD_FILL
        canvas.drawRoundRect(box, FLIP_CARD_RADIUS, FLIP_CARD_RADIUS, fill)

        stroke.color = FLIP_CARD_BORDER
        stroke.strokeWidth = FLIP_CARD_LINE
        // Stroke is centred on the path, so it is inset by half a line to keep the outline inside
        // the card's bounds.
        box.inset(FLIP_CARD_LINE / 2f, FLIP_CARD_LINE / 2f)
        canvas.drawRoundRect(box, FLIP_CARD_RADIUS, FLIP_CARD_RADIUS, stroke)
    }

    /** One value centred on the whole card; callers clip it to a half. */
    private fun drawFlipDigit(canvas: Canvas, text: String,
                              left: Float, top: Float, digitW: Float, digitH: Float,
                              digitSize: Float) {
        val baseY = baseline(top, digitH, digitSize, bold)
        val centre = left + digitW / 2f
        drawRunCentered(canvas, text, centre, baseY, digitSize, FLIP_DIGIT_COLOR, bold)
    }

    // ───── seven-segment drawing ───────────────────────────────────────────────
    //
    // Each digit is seven hexagonal segments in a box sized from the font size;
    // colons are two rounded dots.

    private fun segmentsWidth(text: String, size: Float): Float {
        // This must advance exactly as drawSegments does (same glyphWidth, same gap), or the row
        // is centred off. Example at size 100: h = 78 and w = 43.68, so "12:34" is 4 × 43.68 +
        // 19.22 + 4 × 10.48 = 235.87.
        val w = DIGITAL_DIGIT_HEIGHT * size * DIGITAL_DIGIT_ASPECT
        var total = 0f
        text.forEachIndexed { i, c ->
            if (i > 0) total += w * DIGITAL_GAP
            total += glyphWidth(c, w)
        }
        return total
    }

    private fun glyphWidth(c: Char, w: Float): Float = when {
        c.isDigit() -> w
        c == ':' -> w * DIGITAL_COLON_RATIO
        else -> w * DIGITAL_SPACE_RATIO
    }

    /** Draws [text] with its digits' bottoms on [baseline] and its left edge at [left]. */
    private fun drawSegments(canvas: Canvas, text: String, left: Float, baseline: Float, size: Float, color: Int) {
        val h = DIGITAL_DIGIT_HEIGHT * size
        val w = h * DIGITAL_DIGIT_ASPECT
        val t = h * DIGITAL_DIGIT_THICKNESS
        val top = baseline - h
        var x = left
        text.forEachIndexed { i, c ->
            if (i > 0) x += w * DIGITAL_GAP
            val gw = glyphWidth(c, w)
            when {
                // Only digits reach this point, so c − '0' is always 0–9 and a valid SEGMENT_MASKS
                // index. Other characters advance by their width but draw nothing.
                c.isDigit() -> drawSegmentDigit(canvas, c - '0', x, top, w, h, t, color)
                c == ':' -> drawSegmentColon(canvas, x + gw / 2f, top, h, t, color)
            }
            x += gw
        }
    }

    /** One digit as seven hexagonal segments; unlit ones are drawn as faint ghosts. */
    private fun drawSegmentDigit(canvas: Canvas, digit: Int, left: Float, top: Float, w: Float, h: Float, t: Float, color: Int) {
        // Bit n of the mask lights the segment with index n, so a is bit 0 and g is bit 6.
        val mask = SEGMENT_MASKS[digit]
        // The unlit segments, kept faint.
        val ghost = Color.argb(
            (Color.alpha(color) * DIGITAL_GHOST_ALPHA).toInt().coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color))
        fill.shader = null
        for (seg in 0 until SEGMENT_COUNT) {
            val lit = (mask shr seg) and 1 == 1
            // Unlit segments are skipped outright when ghosting is off. Otherwise they are drawn
            // at the ghost alpha, which is 255 × 0.13 = 33 for an opaque colour.
            fill.color = if (DIGITAL_GHOSTING || lit) (if (lit) color else ghost) else continue
            buildSegment(seg, left, top, w, h, t)
            canvas.drawPath(segment, fill)
        }
    }

    /** One segment as a hexagonal bar, kept a fraction of the thickness off the joints. */
    private fun buildSegment(index: Int, left: Float, top: Float, w: Float, h: Float, t: Float) {
        // Each end is pulled in by 0.34 × t so neighbouring pointed ends leave a small gap. At
        // size 55: t ≈ 6.44 and seam ≈ 2.19, so the top bar is 24.02 − 4.38 = 19.65 long.
        val seam = t * DIGITAL_SEGMENT_SEAM   // kept off the joints
        val mid = top + h / 2f
        when (index) {
            SEG_A -> hexHorizontal(left + seam, left + w - seam, top + t / 2f, t)
            SEG_B -> hexVertical(left + w - t / 2f, top + seam, mid - seam, t)
            SEG_C -> hexVertical(left + w - t / 2f, mid + seam, top + h - seam, t)
            SEG_D -> hexHorizontal(left + seam, left + w - seam, top + h - t / 2f, t)
            SEG_E -> hexVertical(left + t / 2f, mid + seam, top + h - seam, t)
            SEG_F -> hexVertical(left + t / 2f, top + seam, mid - seam, t)
            else -> hexHorizontal(left + seam, left + w - seam, mid, t)                           // g
        }
    }

    /** A horizontal bar with pointed ends, centred on [yc]. */
    private fun hexHorizontal(x0: Float, x1: Float, yc: Float, t: Float) {
        // The pointed ends use bevels of t/2 on each side, so the bar needs x1 − x0 ≥ t to keep a
        // convex shape.
        val e = t / 2f
        segment.reset()
        segment.moveTo(x0, yc)
        segment.lineTo(x0 + e, yc - e)
        segment.lineTo(x1 - e, yc - e)
        segment.lineTo(x1, yc)
        segment.lineTo(x1 - e, yc + e)
        segment.lineTo(x0 + e, yc + e)
        segment.close()
    }

    /** A vertical bar with pointed ends, centred on [xc]. */
    private fun hexVertical(xc: Float, y0: Float, y1: Float, t: Float) {
        val e = t / 2f
        segment.reset()
        segment.moveTo(xc, y0)
        segment.lineTo(xc + e, y0 + e)
        segment.lineTo(xc + e, y1 - e)
        segment.lineTo(xc, y1)
        segment.lineTo(xc - e, y1 - e)
        segment.lineTo(xc - e, y0 + e)
        segment.close()
    }

    /** The colon: two rounded squares. */
    private fun drawSegmentColon(canvas: Canvas, centre: Float, top: Float, h: Float, t: Float, color: Int) {
        fill.shader = null
        fill.color = color
        val dot = t * DIGITAL_COLON_DOT
        val e = dot / 2f * DIGITAL_COLON_ROUNDING
        colonDot(canvas, centre, top + h * DIGITAL_COLON_UPPER, dot, e)
        colonDot(canvas, centre, top + h * DIGITAL_COLON_LOWER, dot, e)
    }

    private fun colonDot(canvas: Canvas, cx: Float, cy: Float, dot: Float, e: Float) {
        box.set(cx - dot / 2f, cy - dot / 2f, cx + dot / 2f, cy + dot / 2f)
        canvas.drawRoundRect(box, e, e, fill)
    }

    // ───── layout helpers ──────────────────────────────────────────────────────

    /**
     * Centres a content block of [blockW] x [blockH] on the canvas, scaled by
     * [fit] (by default shrunk just enough to fit) and shifted down by [shiftY].
     *
     * Returns a save-count the caller must restore.
     */
    private fun openBlock(canvas: Canvas, w: Float, h: Float, blockW: Float, blockH: Float, shiftY: Float,
                          fit: Float = minOf(1f, minOf(w / blockW, h / blockH))): Int {
        // A degenerate block or scale falls back to full size.
        val scale = if (blockW <= 0f || blockH <= 0f || fit.isNaN() || fit <= 0f) 1f else fit
        // When no fit is passed, the scale never exceeds 1, so the block is only ever shrunk. A
        // zero-size block would make the division infinite, so it falls back to 1.
        val save = canvas.save()
        // Translate, scale, then translate back by half the block. This lands the block's centre
        // on the canvas centre at any scale. shiftY is scaled so the offset grows with the face.
        canvas.translate(w / 2f, h / 2f + shiftY * scale)
        canvas.scale(scale, scale)
        canvas.translate(-blockW / 2f, -blockH / 2f)
        return save
    }

    /** The baseline that centres a line of font metrics in a [top]/[height] slot. */
    private fun baseline(top: Float, height: Float, size: Float, typeface: Typeface): Float {
        label.typeface = typeface
        label.textSize = size
        val fm = label.fontMetrics
        // Ascent is negative, so (ascent + descent) / 2 is the glyph centre's offset from the
        // baseline. Example: top 0, height 30, ascent −18, descent 5 gives a baseline of 15 + 6.5
        // = 21.5.
        return top + height / 2f - (fm.ascent + fm.descent) / 2f
    }

    private fun widthOf(text: String, size: Float, typeface: Typeface): Float {
        label.typeface = typeface
        label.textSize = size
        return label.measureText(text)
    }

    private fun drawText(
        canvas: Canvas, text: String, x: Float, baseline: Float,
        size: Float, color: Int, typeface: Typeface, align: Paint.Align = Paint.Align.LEFT,
    ) {
        if (text.isEmpty() || size <= 0f) return
        label.typeface = typeface
        label.textSize = size
        label.color = color
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // label is shared with measuring and run drawing, so it is left in its default alignment.
        label.textAlign = Paint.Align.LEFT
    }

    /**
     * The widest digit advance in [size]'s typeface.
     *
     * A numeric run is drawn one character per cell of this width, so every
     * digit owns the same width whichever one it is.
     */
    private fun digitCell(size: Float, typeface: Typeface): Float {
        label.typeface = typeface
        label.textSize = size
        var widest = 0f
        for (c in DIGITS) widest = maxOf(widest, label.measureText(c.toString()))
        return widest
    }

    /** Width of a time run under [digitCell]: its digits positional, the rest natural. */
    private fun runWidth(text: String, size: Float, typeface: Typeface): Float {
        // Every digit takes the width of the widest digit, so a run like "12:05" keeps the same
        // width as its digits change. Separators keep their natural width.
        val cell = digitCell(size, typeface)
        label.typeface = typeface
        label.textSize = size
        var total = 0f
        for (c in text) total += if (c.isDigit()) cell else label.measureText(c.toString())
        return total
    }

    /** Draws a time run with its digits on one advance, and everything else where it sits. */
    private fun drawRun(canvas: Canvas, text: String, left: Float, baseline: Float, size: Float, color: Int, typeface: Typeface) {
        if (text.isEmpty() || size <= 0f) return
        val cell = digitCell(size, typeface)
        label.typeface = typeface
        label.textSize = size
        label.color = color
        label.textAlign = Paint.Align.LEFT
        var x = left
        for (c in text) {
            val glyph = c.toString()
            val natural = label.measureText(glyph)
            if (c.isDigit()) {
                // Each digit is centred in its cell, so narrow digits such as 1 do not hug the
                // left edge.
                canvas.drawText(glyph, x + (cell - natural) / 2f, baseline, label)
                x += cell
            } else {
                canvas.drawText(glyph, x, baseline, label)
                x += natural
            }
        }
    }

    /** Centres a time run on [centre] by measuring the run, then draws it from the left edge. */
    private fun drawRunCentered(canvas: Canvas, text: String, centre: Float, baseline: Float, size: Float, color: Int, typeface: Typeface) {
        drawRun(canvas, text, centre - runWidth(text, size, typeface) / 2f, baseline, size, color, typeface)
    }

    /** Relative luminance decides which palette reads on [background]. */
    private fun isDark(background: Int): Boolean {
        // Alpha is ignored. DEFAULT_BG gives 0.2126 × 0.878 + 0.7152 × 0.949 + 0.0722 × 0.996 ≈
        // 0.94, so it uses the light palette.
        val r = Color.red(background) / 255f
        val g = Color.green(background) / 255f
        val b = Color.blue(background) / 255f
        val luminance = LUMA_R * r + LUMA_G * g + LUMA_B * b
        return luminance < DARK_THRESHOLD
    }

    private fun weight(value: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the exact weight is requested. Older levels snap 600 and above to bold
            // and 500 to the medium family.
            Typeface.create(Typeface.SANS_SERIF, value, false)
        } else {
            when {
                value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                else -> Typeface.SANS_SERIF
            }
        }

    private fun two(value: Int): String = if (value < 10) "0$value" else value.toString()

    /** Colours for one background. */
    private class Palette(dark: Boolean) {
        val strong = if (dark) Color.WHITE else Color.BLACK
        val caption = if (dark) GRAY_400 else GRAY_500
        val label = if (dark) GRAY_300 else GRAY_600
        val meta = if (dark) GRAY_200 else GRAY_700
        val accent = if (dark) BLUE_300 else BLUE_500
        val rule = if (dark) GRAY_500 else GRAY_300
    }

    companion object {
        private const val TAG = "ClockAppView"

        /** Line height as a multiple of the font size. */
        private const val LINE = 1.5f

        // ───── drawn geometry, in vw units (1vw = 1% canvas width) ─────────────

        private const val DIGITAL_CAPTION_VW = 1.2f
        private const val DIGITAL_VALUE_VW = 2.0f
        private const val DIGITAL_TIME_VW = 5.5f
        private const val DIGITAL_TIME_PORTRAIT_VW = 9.17f
        private const val DIGITAL_AMPM_VW = 1.5f
        private const val DIGITAL_AMPM_MARGIN_VW = 1.0f
        /**
         * The gaps and margins below are added as plain canvas units, not multiplied by vw.
         */
        private const val DIGITAL_WEEK_GAP = 8f
        private const val DIGITAL_WEEK_MARGIN = 4f
        private const val DIGITAL_DATE_MARGIN_BOTTOM = 12f

        private const val SIMPLE_TIME_VW = 5.5f
        private const val SIMPLE_AMPM_VW = 1.4f
        private const val SIMPLE_AMPM_MARGIN_BOTTOM = 28f
        private const val SIMPLE_DATE_VW = 1.4f
        private const val SIMPLE_RULE_WIDTH = 2f
        private const val SIMPLE_RULE_MARGIN = 16f

        /** The flip face, in block units before [openBlock] scales it. */
        private const val FLIP_GAP = 16f
        private const val FLIP_CARD = 100f
        private const val FLIP_DATE_WIDTH = 135f
        private const val FLIP_DATE_HEIGHT = 75f
        private const val FLIP_DATE_STACK_GAP = 8f
        private const val FLIP_LABEL_SIZE = 20f
        private const val FLIP_LABEL_LINE = 28f
        private const val FLIP_LABEL_MARGIN = 16f
        private const val FLIP_ROW_MARGIN_TOP = 40f

        /** Share of the canvas the flip face fills, and the largest scale it may reach. */
        private const val FLIP_FILL = 0.72f
        private const val FLIP_MAX_SCALE = 4f

        /** Camera distance, in card heights. */
        private const val FLIP_PERSPECTIVE = 3f

        /** Pixels per camera location unit. */
        private const val FLIP_CAMERA_UNIT = 72f
        private const val FLIP_MS = 800L
        /**
         * Must stay exactly half of FLIP_MS, because the two halves of the turn are timed against
         * it.
         */
        private const val FLIP_HALF_MS = 400L
        private const val FLIP_DIGIT_RATIO = 0.5f
        private const val FLIP_DIVIDER = 1.5f
        private const val FLIP_CARD_RADIUS = 8f
        /**
         * Half the divider thickness on each side of the centreline, so the seam is 1.5 units
         * tall.
         */
        private const val FLIP_LINE = FLIP_DIVIDER / 2f
        private const val FLIP_CARD_LINE = 1f
        private const val FLIP_PIN = 4f
        /** Inset of the AM/PM mark from the card's bottom-left corner. */
        private const val FLIP_PAD = 12f
        private const val FLIP_AMPM_RATIO = 0.18f
        private const val FLIP_SHADE = 46f

        // ───── colour ──────────────────────────────────────────────────────────

        private const val LUMA_R = 0.2126f
        private const val LUMA_G = 0.7152f
        private const val LUMA_B = 0.0722f
        private const val DARK_THRESHOLD = 0.5f

        private const val SLOT_DATE = "date"
        private const val SLOT_DAY = "day"
        private const val SLOT_HOURS = "hours"
        private const val SLOT_MINUTES = "minutes"
        private const val SLOT_SECONDS = "seconds"

        // ───── seven-segment construction (see drawSegments) ──────────────────

        /** Segment bits: a=top, b/c=right top/bottom, d=bottom, e/f=left bottom/top, g=middle. */
        private const val SEG_A = 0
        private const val SEG_B = 1
        private const val SEG_C = 2
        private const val SEG_D = 3
        private const val SEG_E = 4
        private const val SEG_F = 5
        /**
         * Bits 0–6 map to SEG_A…SEG_F, and index 6 (g) has no constant. buildSegment reaches it
         * through its else branch.
         */
        private const val SEGMENT_COUNT = 7

        /** Which segments light for 0–9, as the classic a..g bit pattern. */
        private val SEGMENT_MASKS = intArrayOf(
            0b0111111, // 0 a b c d e f
            0b0000110, // 1 b c
            0b1011011, // 2 a b d e g
            0b1001111, // 3 a b c d g
            0b1100110, // 4 b c f g
            0b1101101, // 5 a c d f g
            0b1111101, // 6 a c d e f g
            0b0000111, // 7 a b c
            0b1111111, // 8 a b c d e f g
            0b1101111, // 9 a b c d f g
        )

        /** Digit box as fractions of the font size: height, and width:height. */
        private const val DIGITAL_DIGIT_HEIGHT = 0.78f
        private const val DIGITAL_DIGIT_ASPECT = 0.56f
        private const val DIGITAL_DIGIT_THICKNESS = 0.15f

        /** How far a segment's ends stay off the joints, as a fraction of the thickness. */
        private const val DIGITAL_SEGMENT_SEAM = 0.34f

        /** Gap between glyphs, as a fraction of the digit width. */
        private const val DIGITAL_GAP = 0.24f

        /** Width of any glyph other than a digit or colon, as a fraction of the digit width. */
        private const val DIGITAL_SPACE_RATIO = 0.40f

        /**
         * The colon: its width as a fraction of the digit width, its dot size as
         * a multiple of the stroke, the dots' heights within the digit box, and
         * their corner rounding.
         */
        private const val DIGITAL_COLON_RATIO = 0.44f
        private const val DIGITAL_COLON_DOT = 1.05f
        private const val DIGITAL_COLON_UPPER = 0.31f
        private const val DIGITAL_COLON_LOWER = 0.69f
        private const val DIGITAL_COLON_ROUNDING = 0.35f

        /** Alpha of the unlit segments, relative to the lit colour. */
        private const val DIGITAL_GHOST_ALPHA = 0.13f

        /** Draw the unlit segments rather than leaving them empty. */
        private const val DIGITAL_GHOSTING = true

        /** Shortest delay before the next tick. */
        private const val MIN_TICK_MS = 16L

        /** Canvas width from which the simple style draws a rule between time and date. */
        private const val LG_BREAKPOINT = 1024f

        private val DAY_NAMES = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val WEEK_LABELS = arrayOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
        private const val DIGITS = "0123456789"
        private const val DAY_CAPTION = "DAY"
        private const val MONTH_CAPTION = "MONTH"
        private const val HOURS_LABEL = "Hours"
        private const val MINUTES_LABEL = "Minutes"
        private const val SECONDS_LABEL = "Seconds"
        private const val FLIP_DIGIT_COLOR = 0xFFFFFFFF.toInt()
        private const val FLIP_CARD_FILL = 0xFF111111.toInt()

        /** Background used when a config does not name one. */
        val DEFAULT_BG: Int = 0xFFE0F2FE.toInt()
        private val GRAY_200 = 0xFFE5E7EB.toInt()
        private val GRAY_300 = 0xFFD1D5DB.toInt()
        private val GRAY_400 = 0xFF9CA3AF.toInt()
        private val GRAY_500 = 0xFF6B7280.toInt()
        private val GRAY_600 = 0xFF4B5563.toInt()
        private val GRAY_700 = 0xFF374151.toInt()
        private val BLUE_300 = 0xFF93C5FD.toInt()
        private val BLUE_500 = 0xFF3B82F6.toInt()
        private val FLIP_CARD_BORDER = 0xFF2E2E2E.toInt()
        private val FLIP_SEAM = 0xFF000000.toInt()
        private val FLIP_PIN_COLOR = 0xFF4A4A4A.toInt()
        private val FLIP_AMPM_COLOR = 0xFFD1D5DB.toInt()
    }
}
