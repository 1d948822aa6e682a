/*
 * Renders a calendar screen entirely with Canvas calls, in one of four modes chosen by the bound
 * Config: a month grid, a week of two-hour slots, today's event cards, or upcoming events grouped
 * by date. bind stores the config, rebuild splits the events into pages of four, and
 * restartAutoplay starts the timers; onDraw then dispatches to the drawing routine for the mode.
 * Posted runnables and the draw code share the animation state, meaning the month index, the slide
 * index and the transition start times. The runnables start transitions and request frames, while
 * the draw calls advance the month or finish a slide once its time has passed. Two Calendar
 * instances are reused by every date helper, so each helper's result must be read before the next
 * helper runs.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a Google Calendar app (month, week, day or upcoming view) straight
 * onto a canvas.
 *
 * The layout is laid out on a 1152x664 base and scaled by one uniform factor.
 * Everything is derived from [config]. Nothing is loaded from disk.
 */
class GoogleCalendarAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Selects both the draw routine in onDraw and the timer in restartAutoplay. MONTH pages months
     * with a per-frame ticker, DAY and UPCOMING page event slides, and WEEK has no paging.
     */
    enum class Mode { MONTH, WEEK, DAY, UPCOMING }

    /**
     * Everything the view needs to draw, stated outright by the caller.
     * The view does no I/O; [events] are already the events to show.
     */
    data class Config(
        val hasData: Boolean = false,
        val mode: Mode = Mode.MONTH,
        val monthCount: Int = 1,
        val monthSpeedMs: Long = 10_000L,
        val eventLimit: Int = 0,
        val firstDay: Int = 0,
        val eventColor: Int = DEFAULT_EVENT,
        val eventInk: Int = Color.WHITE,
        val fontSize: Float = 15f,
        val events: List<Event> = emptyList(),
    )

    /**
     * start and end are epoch milliseconds, compared against System.currentTimeMillis. end is
     * treated as exclusive: segmentsFor uses end - 1 to find an event's last day.
     */
    data class Event(
        val title: String = "",
        val start: Long = 0L,
        val end: Long = 0L,
        val allDay: Boolean = false,
    )

    /**
     * Replaced only through bind, which also rebuilds the pages derived from it.
     */
    private var config: Config = Config()

    /**
     * Paging state is reset before rebuild, and rebuild runs before restartAutoplay, because
     * restartAutoplay reads slideCount from the freshly built pages.
     */
    fun bind(cfg: Config) {
        config = cfg
        monthIndex = 0
        monthStartedAt = 0L
        slideIndex = 0
        previousSlide = -1
        slideStartedAt = 0L
        rebuild()
        AppLogger.i(TAG, "bind → mode=${cfg.mode} events=${cfg.events.size} " +
            "months=${cfg.monthCount} daySlides=${daySlides.size} " +
            "upcomingSlides=${upcomingSlides.size} hasData=${cfg.hasData}")
        restartAutoplay()
        invalidate()
    }

    /**
     * Removes all three runnables. restartAutoplay calls this first, so repeated restarts never
     * leave two copies of a runnable queued.
     */
    fun stopAnimations() {
        removeCallbacks(ticker)
        removeCallbacks(advance)
        removeCallbacks(dayWatch)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Timers are not started while detached (restartAutoplay checks isAttachedToWindow), so
        // attaching is where they begin.
        restartAutoplay()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // restartAutoplay checks this view's own visibility too, so a change reported for an
        // ancestor does not start timers while this view is hidden.
        if (visibility == VISIBLE) restartAutoplay() else stopAnimations()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a redraw is needed, because onDraw recomputes the scale factor from the current
        // size on every pass.
        invalidate()
    }

    // ── measure ─────────────────────────────────────────────────────────────

    private var unit = 1f

    // ── month ───────────────────────────────────────────────────────────────

    private var monthIndex = 0
    /**
     * elapsedRealtime when the current month began showing; 0 means month paging is not running
     * and the dash progress stays at 0.
     */
    private var monthStartedAt = 0L

    // ── events lists paged into pages ───────────────────────────────────────

    private var daySlides: List<List<Event>> = emptyList()
    /**
     * Each page holds up to EVENTS_PER_SLIDE events, grouped into runs that share a calendar day.
     */
    private var upcomingSlides: List<List<Group>> = emptyList()

    /**
     * Index into whichever page list the current mode uses (see slideCount).
     */
    private var slideIndex = 0
    /**
     * Page sliding out during a transition; -1 means none, which getOrNull turns into no drawing.
     */
    private var previousSlide = -1
    /**
     * elapsedRealtime when a slide transition began; 0 means no transition is in progress.
     */
    private var slideStartedAt = 0L
    /**
     * Date key from today() at the last rebuild; dayWatch compares against it to detect a new day.
     */
    private var renderedDay = Int.MIN_VALUE

    // ── rebuild ─────────────────────────────────────────────────────────────

    /**
     * Splits the events into the day and upcoming pages. Runs on bind and when
     * the date changes, not on every draw.
     */
    private fun rebuild() {
        // Records the date first, so dayWatch will not rebuild again on the same day.
        renderedDay = today()
        daySlides = emptyList()
        upcomingSlides = emptyList()
        // Without data both page lists stay empty, so slideCount is 0 and no paging is scheduled.
        if (!config.hasData) return

        val now = System.currentTimeMillis()
        val todayStart = startOfDay(now)
        val todayEnd = addDays(todayStart, 1)

        // Day pages hold only events that start today, inside [midnight, next midnight); an event
        // that began yesterday and is still running is not included.
        daySlides = config.events
            .filter { it.start in todayStart until todayEnd }
            .chunked(EVENTS_PER_SLIDE)

        // Upcoming includes events starting at or after the current instant, so one that started a
        // minute ago has already dropped out.
        var upcoming = config.events.filter { it.start >= now }
        // An eventLimit of 0 or less means no cap; the cap is applied before paging, so a limit of
        // 6 gives pages of 4 and 2.
        if (config.eventLimit > 0) upcoming = upcoming.take(config.eventLimit)

        // Only adjacent events merge into a group, so the caller's event order decides grouping:
        // two same-day events split by another day's event produce two headers on the page.
        upcomingSlides = upcoming.chunked(EVENTS_PER_SLIDE).map { page ->
            val groups = ArrayList<Group>()
            for (event in page) {
                val day = startOfDay(event.start)
                val last = groups.lastOrNull()
                if (last != null && last.day == day) {
                    groups[groups.size - 1] = Group(day, last.events + event)
                } else {
                    groups.add(Group(day, listOf(event)))
                }
            }
            groups
        }

        // Keeps the index in range when a rebuild produces fewer pages.
        if (slideIndex >= slideCount()) slideIndex = 0
    }

    /**
     * day is the local midnight shared by all of the group's events; it is drawn as the group's
     * header.
     */
    private class Group(val day: Long, val events: List<Event>)

    // ── timing ──────────────────────────────────────────────────────────────

    private fun restartAutoplay() {
        /**
         * Clears any pending runnables before scheduling, so this can be called from bind and from
         * each lifecycle callback without duplicates.
         */
        stopAnimations()
        if (!config.hasData) return
        /**
         * Timers only run while the view is attached and visible; the lifecycle overrides call
         * back in when either changes.
         */
        if (visibility != VISIBLE || !isAttachedToWindow) return
        /**
         * The date watch runs in every mode once data is present, so the pages and the highlights
         * follow the clock past midnight.
         */
        postDelayed(dayWatch, DAY_WATCH_MS)
        when (config.mode) {
            // A single month has nothing to page. With several months, the ticker redraws every
            // frame and drawMonth advances the index on elapsed time.
            Mode.MONTH -> if (config.monthCount > 1) {
                monthStartedAt = SystemClock.elapsedRealtime()
                postOnAnimation(ticker)
            }
            // A single page has nothing to slide, so advance is only scheduled when there are at
            // least two pages.
            Mode.DAY, Mode.UPCOMING -> if (slideCount() > 1) postDelayed(advance, PAGE_MS)
            Mode.WEEK -> Unit
        }
    }

    /**
     * Only DAY and UPCOMING page their contents; the other modes report 0, which stops startSlide
     * and the advance scheduling.
     */
    private fun slideCount(): Int = when (config.mode) {
        Mode.DAY -> daySlides.size
        Mode.UPCOMING -> upcomingSlides.size
        else -> 0
    }

    /**
     * Requests a redraw every animation frame and reposts itself until removed by stopAnimations,
     * startSlide or endSlide.
     */
    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            postOnAnimation(this)
        }
    }

    /**
     * Fires after PAGE_MS of a static page to begin the next transition.
     */
    private val advance = Runnable { startSlide() }

    /** Rebuilds the pages when the date changes. */
    private val dayWatch = object : Runnable {
        override fun run() {
            // Every DAY_WATCH_MS, compares the date key. On a change it rebuilds and restarts the
            // page timer, and only then redraws.
            if (today() != renderedDay) {
                rebuild()
                removeCallbacks(advance)
                // During a transition nothing is reposted here, because endSlide posts advance
                // itself when the slide finishes.
                if (slideStartedAt == 0L && slideCount() > 1) postDelayed(advance, PAGE_MS)
                invalidate()
            }
            // Always reschedules, so the watch keeps running until stopAnimations removes it.
            postDelayed(this, DAY_WATCH_MS)
        }
    }

    private fun startSlide() {
        val count = slideCount()
        // With fewer than two pages there is nothing to slide to.
        if (count < 2) return
        previousSlide = slideIndex
        // Wraps around: with 3 pages the index goes 0, 1, 2, 0.
        slideIndex = (slideIndex + 1) % count
        slideStartedAt = SystemClock.elapsedRealtime()
        // The ticker drives the transition frames; the draw routines call endSlide once SLIDE_MS
        // has elapsed.
        removeCallbacks(ticker)
        postOnAnimation(ticker)
        invalidate()
    }

    private fun endSlide() {
        // Called from the draw code once the transition time is up: it clears the transition
        // state, stops per-frame redraws and schedules the next page after PAGE_MS.
        slideStartedAt = 0L
        previousSlide = -1
        removeCallbacks(ticker)
        removeCallbacks(advance)
        postDelayed(advance, PAGE_MS)
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Default Paint style is fill, so the grid lines are drawn as thin filled rectangles of width
     * dividerW.
     */
    private val stroke = Paint()
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Separate from label so that width measuring never disturbs the drawing paint. clip and the
     * width checks read whatever typeface and size were last set here, so callers set them first.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * drawEventCard draws into this rectangle, so callers must set it before each call.
     */
    private val box = RectF()
    /**
     * Shared by drawMonthChip and drawWeekChip, which read it as their bounds.
     */
    private val chip = RectF()

    /**
     * Both typefaces are built once, at construction, through weight() below.
     */
    private val regular = weight(400)
    private val bold = weight(700)

    /**
     * calendar is used by addDays, startOfDay and the formatters; scratch is used by the month and
     * week range builders and by inMonth. Each call overwrites the shared state.
     */
    private val calendar = Calendar.getInstance()
    private val scratch = Calendar.getInstance()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // fill is shared by every routine, so each draw resets shader and alpha before setting the
        // colour.
        fill.shader = null
        fill.alpha = 255
        fill.color = PAGE_BG
        canvas.drawRect(0f, 0f, w, h, fill)

        // With no data or no events, only the page background is drawn; even the empty Day message
        // needs at least one event in config.
        if (!config.hasData || config.events.isEmpty()) return
        // The smaller ratio keeps the whole base box on screen: for a 1920x1080 view the ratios
        // are 1.667 and 1.627, so unit is 1.627.
        unit = minOf(w / BASE_W, h / BASE_H)

        when (config.mode) {
            Mode.MONTH -> drawMonth(canvas, w, h)
            Mode.WEEK -> drawWeek(canvas, w, h)
            Mode.DAY -> drawDay(canvas, w, h)
            Mode.UPCOMING -> drawUpcoming(canvas, w, h)
        }
    }

    // ── month ───────────────────────────────────────────────────────────────

    /**
     * Month title with the grid below it. With more than one month, the view
     * pages through them and shows one progress dash per month at the top-right.
     */
    private fun drawMonth(canvas: Canvas, w: Float, h: Float) {
        // Month paging advances here, during a draw, rather than in a timer. The ticker's
        // per-frame redraws make this check run often enough.
        val s = unit
        var top = 0f
        if (config.monthCount > 1) {
            // Once monthSpeedMs has passed, the index moves on and wraps; with 3 months it runs 0,
            // 1, 2, 0.
            if (monthStartedAt != 0L &&
                SystemClock.elapsedRealtime() - monthStartedAt >= config.monthSpeedMs) {
                monthIndex = (monthIndex + 1) % config.monthCount
                monthStartedAt = SystemClock.elapsedRealtime()
            }
            // The dash row takes vertical space, so the title and the grid start below the height
            // it returns.
            top = drawMonthDots(canvas, w)
        }

        // monthIndex counts months forward from the current one, so index 0 is always the present
        // month.
        val first = monthStart(monthIndex)
        val title = "${MONTHS[monthOf(first)]} ${yearOf(first)}"
        drawText(canvas, title, w / 2f, baseline(top, TITLE_LINE * s, TITLE_SIZE * s, bold),
            TITLE_SIZE * s, bold, Color.WHITE, Paint.Align.CENTER)

        // Title line height plus its bottom margin; if the view is too short for any grid, nothing
        // more is drawn.
        val gridTop = top + TITLE_LINE * s + TITLE_MB * s
        if (gridTop >= h) return
        drawMonthGrid(canvas, 0f, gridTop, w, h, first)
    }

    /**
     * One dash per month, right-aligned at the top. The return value is the vertical space used:
     * pad + height + pad, which is 20 when unit is 1.
     */
    private fun drawMonthDots(canvas: Canvas, w: Float): Float {
        val s = unit
        val pad = DOT_PAD * s
        val dw = DOT_W * s
        val dh = DOT_H * s
        val gap = DOT_MX * s
        // Each dash is followed by 2 gaps except the last: for 3 dashes at unit 1, that is 3*24 +
        // 4*2 = 80 wide.
        val total = config.monthCount * dw + (config.monthCount * 2 - 2) * gap
        var x = w - pad - total
        val y = pad

        // Fraction of monthSpeedMs elapsed, clamped to 0..1; for example, 2500 ms of 10000 gives
        // 0.25 of the current dash filled.
        val progress = if (monthStartedAt == 0L) 0f
        else ((SystemClock.elapsedRealtime() - monthStartedAt).toFloat() /
            config.monthSpeedMs).coerceIn(0f, 1f)

        for (i in 0 until config.monthCount) {
            box.set(x, y, x + dw, y + dh)
            fill.shader = null
            fill.alpha = 255

            fill.color = DOT_TRACK
            canvas.drawRoundRect(box, dh / 2f, dh / 2f, fill)

            // Earlier months show full, the current month shows its progress, and later months
            // show only the track.
            val fraction = when {
                i < monthIndex -> 1f
                i == monthIndex -> progress
                else -> 0f
            }
            if (fraction > 0f) {
                // Fill from the left edge.
                canvas.save()
                // Clipping a full rounded shape keeps the round left cap while the right edge is
                // cut straight at the progress point.
                val right = x + dw * fraction
                canvas.clipRect(x, y, right, y + dh)
                fill.color = Color.WHITE
                canvas.drawRoundRect(box, dh / 2f, dh / 2f, fill)
                canvas.restore()
            }
            // Advances by the dash width plus two gaps, matching the total computed above.
            x += dw + gap * 2
        }
        return pad + dh + pad
    }

    /**
     * Six rows, always, so the layout does not change with the number of weeks
     * the month happens to need.
     */
    private fun drawMonthGrid(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float,
                              monthStart: Long) {
        // Cells are laid out from the grid array: cell i sits in row i / 7, column i % 7.
        val s = unit
        val fontSize = config.fontSize * s
        val dividerW = max(1f, s)
        val weeks = 6

        val grid = monthGrid(monthStart)
        // Header row height: one text line plus HEADER_PAD above and below.
        val headerH = fontSize * LINE_RATIO + HEADER_PAD * s * 2
        val colW = (right - left) / 7f
        // The six rows share whatever height is left below the header; if none is left, the grid
        // is skipped.
        val rowH = (bottom - top - headerH) / weeks
        if (rowH <= 0f) return

        // Eight column edges and seven row edges, so the cell at (col, row) spans
        // cols[col]..cols[col+1] and rows[row]..rows[row+1].
        val cols = FloatArray(8) { left + colW * it }
        val rows = FloatArray(weeks + 1) { top + headerH + rowH * it }

        val month = monthOf(monthStart)
        val year = yearOf(monthStart)
        // Grid entries are local midnights, so comparing against today's midnight marks exactly
        // one cell, or none when today is outside the displayed six weeks.
        val todayStart = startOfDay(System.currentTimeMillis())

        // Highlight and grid first, type second.
        for (cell in 0 until 42) {
            val day = grid[cell]
            if (day == todayStart) {
                val row = cell / 7
                val col = cell % 7
                box.set(cols[col], rows[row], cols[col + 1], rows[row + 1])
                fill.shader = null
                fill.alpha = 255
                fill.color = TODAY_BG
                canvas.drawRect(box, fill)
            }
        }
        // Outer border, header divider, then the inner row and column lines.
        stroke.color = BORDER
        stroke.alpha = 255
        canvas.drawRect(left, top, right, top + dividerW, stroke)
        canvas.drawRect(left, bottom - dividerW, right, bottom, stroke)
        canvas.drawRect(left, top, left + dividerW, bottom, stroke)
        canvas.drawRect(right - dividerW, top, right, bottom, stroke)
        canvas.drawRect(left, top + headerH, right, top + headerH + dividerW, stroke)
        for (row in 1 until weeks) {
            canvas.drawRect(left, rows[row], right, rows[row] + dividerW, stroke)
        }
        for (col in 1 until 7) {
            canvas.drawRect(cols[col], top, cols[col] + dividerW, bottom, stroke)
        }

        for (col in 0 until 7) {
            // Header labels rotate with firstDay: with firstDay 1, the columns read Mon through
            // Sun.
            val label = DAYS_SHORT[(config.firstDay + col) % 7]
            drawText(canvas, label, (cols[col] + cols[col + 1]) / 2f,
                baseline(top + HEADER_PAD * s, fontSize * LINE_RATIO, fontSize, bold),
                fontSize, bold, Color.WHITE, Paint.Align.CENTER)
        }

        // The day number lives at the right of the cell's first line.
        val numberBand = fontSize * LINE_RATIO + NUMBER_PAD * s * 2
        // Chip height holds one line at 85% of the font size plus padding and both borders. At
        // font size 15 and unit 1 that is 15.3 + 2 + 2 = 19.3, so chipPitch is 20.3.
        val chipH = fontSize * CHIP_RATIO * LINE_RATIO + CHIP_TEXT_PAD * s + dividerW * 2
        val chipPitch = chipH + CHIP_PAD * s

        for (cell in 0 until 42) {
            val row = cell / 7
            val col = cell % 7
            scratch.timeInMillis = grid[cell]
            // Days from neighbouring months are drawn in the dimmed ink.
            val outside = scratch[Calendar.MONTH] != month || scratch[Calendar.YEAR] != year
            drawText(canvas, scratch[Calendar.DATE].toString(),
                cols[col + 1] - NUMBER_PAD * s - dividerW, baseline(rows[row] + NUMBER_PAD * s,
                fontSize * LINE_RATIO, fontSize, regular), fontSize, regular,
                if (outside) OTHER_INK else Color.WHITE, Paint.Align.RIGHT)
        }

        // Chips, per week band.
        val all = config.events.filter { inMonth(it.start, month, year) }
        // Only events starting in the displayed month become chips, so an event that begins in the
        // previous month does not appear even if it runs into this one.
        if (all.isEmpty()) return

        for (row in 0 until weeks) {
            val bandTop = rows[row] + numberBand
            val bandBottom = rows[row + 1] - dividerW
            // Number of chip lanes that fit under the day number: a band 70 tall with a pitch of
            // 20.3 holds 3.
            val capacity = floor((bandBottom - bandTop) / chipPitch).toInt()
            if (capacity <= 0) continue

            val segments = segmentsFor(all, grid, row)
            if (segments.isEmpty()) continue

            // On overflow the last lane is given up to the "+N more" line. With capacity 3 and a
            // segment on lane 3, lanes 0 and 1 draw chips, and segments on lanes 2 and above are
            // counted per column.
            val overflow = segments.any { it.level >= capacity }
            val levels = if (overflow) capacity - 1 else capacity

            val hidden = IntArray(7)
            for (seg in segments) {
                if (seg.level < levels) {
                    val cy = bandTop + seg.level * chipPitch
                    chip.set(cols[seg.from] + CHIP_INSET * s, cy,
                        cols[seg.to + 1] - CHIP_INSET * s, cy + chipH)
                    drawMonthChip(canvas, seg.event, fontSize, dividerW)
                } else {
                    // A hidden multi-day segment counts once in each column it covers.
                    for (d in seg.from..seg.to) hidden[d]++
                }
            }
            if (levels >= 0) {
                for (col in 0 until 7) {
                    if (hidden[col] > 0) {
                        // The count is drawn on the first lane that is not drawn, in the left of
                        // the column it belongs to.
                        drawText(canvas, "+${hidden[col]} more",
                            cols[col] + CHIP_INSET * s + CHIP_TEXT_PAD * s,
                            baseline(bandTop + levels * chipPitch, chipH, fontSize * CHIP_RATIO, bold),
                            fontSize * CHIP_RATIO, bold, Color.WHITE, Paint.Align.LEFT)
                    }
                }
            }
        }
    }

    private fun drawMonthChip(canvas: Canvas, event: Event, fontSize: Float, dividerW: Float) {
        val s = unit
        val size = fontSize * CHIP_RATIO
        fill.shader = null
        fill.alpha = 255
        // The chip rectangle must already be set by the caller.
        fill.color = config.eventColor
        canvas.drawRoundRect(chip, CHIP_RADIUS * s, CHIP_RADIUS * s, fill)

        // Horizontal padding keeps the text off the colour edge.
        var x = chip.left + CHIP_TEXT_PAD * s + dividerW
        // The text area excludes the padding and the border width on both sides.
        val limit = chip.right - CHIP_TEXT_PAD * s - dividerW
        val y = baseline(chip.top, chip.height(), size, regular)

        // Start time in bold, then the title in regular. Whether the time fits is
        // decided on the width left, before anything is drawn, so the title never
        // runs over it.
        if (!event.allDay && !isFullDay(event)) {
            // The start time appears only for timed events that do not start at midnight;
            // isFullDay treats a midnight start as a full day.
            val time = narrowTime(event.start)
            measure.typeface = bold
            measure.textSize = size
            val timeW = measure.measureText(time)
            // If the time does not fit, it is skipped entirely rather than clipped, and the title
            // gets the full width.
            if (x + timeW <= limit) {
                drawText(canvas, time, x, y, size, bold, config.eventInk, Paint.Align.LEFT)
                x += timeW + size * 0.3f
            }
        }
        // When the time fills the chip, no title is drawn.
        if (x >= limit) return
        measure.typeface = regular
        measure.textSize = size
        drawText(canvas, clip(event.title, limit - x), x, y, size, regular,
            config.eventInk, Paint.Align.LEFT)
    }

    /** A slice of one event that falls in one week of the month grid. */
    private class Segment(val event: Event, val from: Int, val to: Int) {
        /**
         * Lane index, set by segmentsFor. 0 is the top chip position in the week band.
         */
        var level = 0
    }

    /**
     * One lane per row, assigned greedily: the longest, then the all-day, then
     * the earliest, take the first lane their columns are free on. A multi-day
     * event is therefore one chip across every cell it touches in the row, which
     * is what makes it read as a span.
     */
    private fun segmentsFor(events: List<Event>, grid: LongArray, row: Int): List<Segment> {
        // Row r covers grid cells 7r to 7r + 6.
        val first = row * 7
        val last = first + 6
        val out = ArrayList<Segment>()
        for (event in events) {
            val a = columnOf(grid, startOfDay(event.start))
            // end - 1 keeps an event that ends exactly at midnight out of the next day: Mon 00:00
            // to Wed 00:00 covers Mon and Tue. max with start handles zero-length events.
            val b = columnOf(grid, startOfDay(max(event.start, event.end - 1)))
            // columnOf clamps days before or after the grid to cells 0 and 41, and returns -1 only
            // for a day inside the range that matches no cell, which skips the event.
            if (a < 0 || b < 0) continue
            // Clips the span to this row. For an event in cells 5..9, row 1 (cells 7..13) gets a
            // segment over columns 0..2.
            val from = max(a, first)
            val to = min(b, last)
            if (from > to) continue
            out.add(Segment(event, from - first, to - first))
        }
        out.sortWith(compareByDescending<Segment> { it.to - it.from }
            .thenByDescending { it.event.allDay }
            .thenBy { it.event.start }
            .thenBy { it.event.title })

        // Lanes, and within a row: a day can hold many chips and a lane can hold
        // many days, so the grid tracks occupancy per (lane, day).
        val lanes = ArrayList<BooleanArray>()
        for (seg in out) {
            var lane = 0
            while (true) {
                if (lane == lanes.size) lanes.add(BooleanArray(7))
                val occupied = lanes[lane]
                // First fit: a segment takes the lowest lane whose columns are all free. A lane is
                // appended when every existing lane clashes, so the loop always ends.
                if ((seg.from..seg.to).all { !occupied[it] }) {
                    for (day in seg.from..seg.to) occupied[day] = true
                    seg.level = lane
                    break
                }
                lane++
            }
        }
        return out
    }

    // ── week ────────────────────────────────────────────────────────────────

    private fun drawWeek(canvas: Canvas, w: Float, h: Float) {
        val s = unit
        val fontSize = config.fontSize * s
        val dividerW = max(1f, s)

        measure.typeface = regular
        measure.textSize = fontSize
        var labelW = 0f
        for (slot in 0 until SLOTS) {
            // The label column is as wide as the widest slot label plus padding on both sides.
            labelW = max(labelW, measure.measureText(slotLabel(slot * SLOT_HOURS)))
        }
        labelW += NUMBER_PAD * s * 2

        val headerH = fontSize * LINE_RATIO + HEADER_PAD * s * 2
        val left = labelW
        val colW = (w - left) / 7f
        // SLOTS rows of SLOT_HOURS each cover 24 hours under the header.
        val rowH = (h - headerH) / SLOTS

        val cols = FloatArray(8) { left + colW * it }
        val rows = FloatArray(SLOTS + 1) { headerH + rowH * it }
        // Columns run from the configured first weekday of the current week.
        val weekStart = weekStart()

        stroke.color = BORDER
        stroke.alpha = 255
        canvas.drawRect(0f, 0f, w, dividerW, stroke)
        canvas.drawRect(0f, h - dividerW, w, h, stroke)
        canvas.drawRect(0f, 0f, dividerW, h, stroke)
        canvas.drawRect(w - dividerW, 0f, w, h, stroke)
        canvas.drawRect(0f, headerH, w, headerH + dividerW, stroke)
        // Divider between the time labels and the day columns.
        canvas.drawRect(left, 0f, left + dividerW, h, stroke)
        for (row in 1 until SLOTS) {
            canvas.drawRect(left, rows[row], w, rows[row] + dividerW, stroke)
        }
        for (col in 1 until 7) {
            canvas.drawRect(cols[col], headerH, cols[col] + dividerW, h, stroke)
        }

        for (col in 0 until 7) {
            val day = addDays(weekStart, col)
            drawText(canvas, weekHeader(day), (cols[col] + cols[col + 1]) / 2f,
                baseline(HEADER_PAD * s, fontSize * LINE_RATIO, fontSize, bold), fontSize, bold,
                Color.WHITE, Paint.Align.CENTER)
        }

        for (slot in 0 until SLOTS) {
            // Each label is centred vertically in its slot row and right-aligned against the label
            // column's edge.
            drawText(canvas, slotLabel(slot * SLOT_HOURS), left - NUMBER_PAD * s,
                baseline(rows[slot], rows[slot + 1] - rows[slot], fontSize, regular),
                fontSize, regular, Color.WHITE, Paint.Align.RIGHT)
        }

        // Event positions are measured from just below the header divider down to the bottom
        // border.
        val gridTop = headerH + dividerW
        val gridH = h - dividerW - gridTop
        // Positions use a fixed 24-hour day length, as a fraction of the grid height.
        val dayMs = DAY_MS.toFloat()

        for (col in 0 until 7) {
            val dayStart = addDays(weekStart, col)
            val dayEnd = addDays(dayStart, 1)
            // Any timed event overlapping the day is included, so a timed event spanning days
            // shows in each day's column. The sort puts earlier starts first, and longer events
            // first on a tie, which place() relies on.
            val events = config.events
                .filter { it.end > dayStart && it.start < dayEnd && !it.allDay }
                .sortedWith(compareBy<Event> { it.start }.thenByDescending { it.end })
            if (events.isEmpty()) continue

            for (placed in place(events)) {
                val ev = placed.event
                // The event is clipped to this day. For 9:00 to 10:30 with gridH 600, topFrac is
                // 0.375 and botFrac is 0.4375, so the chip spans 225 to 262.5 below gridTop.
                val topFrac = (max(ev.start, dayStart) - dayStart) / dayMs
                // Short events are stretched to MIN_SPAN_MS, so a 9:00 to 9:05 event is drawn as
                // if it ended at 9:15.
                val botFrac = (min(max(ev.end, ev.start + MIN_SPAN_MS), dayEnd) - dayStart) / dayMs
                val cellW = cols[col + 1] - cols[col] - dividerW
                // The cell width is divided evenly by the number of columns in the event's overlap
                // cluster.
                val chipW = cellW / placed.slots
                val cx = cols[col] + dividerW + placed.slot * chipW

                chip.set(cx + CHIP_INSET * s, gridTop + gridH * topFrac,
                    cx + chipW - CHIP_INSET * s, gridTop + gridH * botFrac)
                // A minimum height of two divider widths keeps very short chips visible.
                if (chip.height() < 2 * dividerW) chip.bottom = chip.top + 2 * dividerW
                drawWeekChip(canvas, ev, fontSize, dividerW)
            }
        }
    }

    private fun drawWeekChip(canvas: Canvas, event: Event, fontSize: Float, dividerW: Float) {
        val s = unit
        val size = fontSize * CHIP_RATIO
        fill.shader = null
        fill.alpha = 255
        fill.color = config.eventColor
        canvas.drawRoundRect(chip, CHIP_RADIUS * s, CHIP_RADIUS * s, fill)

        val pad = CHIP_TEXT_PAD * s + dividerW
        val inner = chip.width() - pad * 2
        // No text when the padding leaves no width.
        if (inner <= 0f) return

        val lineH = size * LINE_RATIO
        var y = chip.top + pad
        // The time range line is drawn only if a full line fits, and the title only if a second
        // line also fits.
        if (y + lineH > chip.bottom) return

        measure.typeface = regular
        measure.textSize = size
        drawText(canvas, clip(timeRange(event), inner), chip.left + pad,
            baseline(y, lineH, size, regular), size, regular, config.eventInk, Paint.Align.LEFT)
        y += lineH
        if (y + lineH > chip.bottom || event.title.isEmpty()) return
        drawText(canvas, clip(event.title, inner), chip.left + pad,
            baseline(y, lineH, size, regular), size, regular, config.eventInk, Paint.Align.LEFT)
    }

    /**
     * Columns within one run of overlapping events, and how many there are.
     * Width comes from the column count, which comes from the events
     * themselves. Each event keeps the column it held while it was live, so a
     * chip does not slide along when a neighbour ends.
     */
    private class Placed(val event: Event, val slot: Int, val slots: Int)

    /**
     * Expects events sorted by start, as drawWeek supplies them; the cluster test below depends on
     * that order.
     */
    private fun place(events: List<Event>): List<Placed> {
        val out = ArrayList<Placed>(events.size)
        var cluster = ArrayList<Event>()
        var clusterEnd = Long.MIN_VALUE

        /**
         * Assigns columns within the current cluster. columns holds each column's latest end time,
         * and every event in the cluster gets the same column count.
         */
        fun flush() {
            if (cluster.isEmpty()) return
            val columns = ArrayList<Long>()
            val slots = IntArray(cluster.size)
            for (k in cluster.indices) {
                val e = cluster[k]
                // Reuses the first column that is free by the event's start: for A 9–11, B 10–12,
                // C 11–13, A takes column 0, B takes 1, and C reuses 0, so each gets 2 columns.
                var col = columns.indexOfFirst { it <= e.start }
                if (col < 0) {
                    col = columns.size
                    columns.add(e.end)
                } else {
                    columns[col] = e.end
                }
                slots[k] = col
            }
            for (k in cluster.indices) out.add(Placed(cluster[k], slots[k], columns.size))
            cluster = ArrayList()
            clusterEnd = Long.MIN_VALUE
        }

        for (e in events) {
            // An event starting at or after every end in the cluster closes it, so unrelated
            // groups of events get full-width columns.
            if (cluster.isNotEmpty() && e.start >= clusterEnd) flush()
            cluster.add(e)
            // The cluster end is the maximum end seen, since a long event can outlast later,
            // shorter ones.
            clusterEnd = max(clusterEnd, e.end)
        }
        flush()
        return out
    }

    // ── day ─────────────────────────────────────────────────────────────────

    private fun drawDay(canvas: Canvas, w: Float, h: Float) {
        val s = unit
        val now = System.currentTimeMillis()

        // The sidebar is capped at 45% of the width so narrow views keep room for the cards.
        val sidebarW = min(DAY_SIDEBAR * s, w * SIDEBAR_MAX)
        fill.shader = null
        fill.alpha = 255
        fill.color = SIDEBAR_BG
        canvas.drawRect(0f, 0f, sidebarW, h, fill)

        val titleSize = DAY_TITLE * s
        val subSize = DAY_SUB * s
        val blockH = titleSize * LINE_RATIO + subSize * LINE_RATIO
        // The date and weekday lines are centred as one block vertically.
        val blockTop = (h - blockH) / 2f
        val innerW = sidebarW - SIDEBAR_PAD * s * 2

        measure.typeface = regular
        measure.textSize = titleSize
        drawText(canvas, clip(monthDay(now), innerW), sidebarW / 2f,
            baseline(blockTop, titleSize * LINE_RATIO, titleSize, regular), titleSize, regular,
            Color.WHITE, Paint.Align.CENTER)

        measure.textSize = subSize
        drawText(canvas, clip(WEEKDAYS[weekdayOf(now)], innerW), sidebarW / 2f,
            baseline(blockTop + titleSize * LINE_RATIO, subSize * LINE_RATIO, subSize, regular),
            subSize, regular, Color.WHITE, Paint.Align.CENTER)

        val stageLeft = sidebarW
        val stageW = w - sidebarW
        // Cards are at most CONTENT_W wide, keep CONTENT_PAD on both sides, and are centred in the
        // area right of the sidebar.
        val cardW = min(CONTENT_W * s, stageW - CONTENT_PAD * s * 2)
        val cardLeft = stageLeft + (stageW - cardW) / 2f

        // With no events starting today, the empty message is shown instead of cards.
        if (daySlides.isEmpty()) {
            drawDayEmpty(canvas, cardLeft, cardW, h)
            return
        }

        // The transition is finished here, during the draw, once SLIDE_MS has elapsed; the branch
        // below then draws the settled page.
        if (slideStartedAt != 0L &&
            SystemClock.elapsedRealtime() - slideStartedAt >= SLIDE_MS) endSlide()
        canvas.save()
        canvas.clipRect(stageLeft, 0f, w, h)
        if (slideStartedAt != 0L) {
            // The eased progress moves the old page up by h*t while the new one rises from below.
            // At t = 0.5 elapsed, the eased value is 0.875.
            val t = ease((SystemClock.elapsedRealtime() - slideStartedAt) / SLIDE_MS)
            daySlides.getOrNull(previousSlide)?.let {
                drawDaySlide(canvas, it, cardLeft, cardW, h, dy = -h * t)
            }
            daySlides.getOrNull(slideIndex)?.let {
                drawDaySlide(canvas, it, cardLeft, cardW, h, dy = h * (1f - t))
            }
        } else {
            daySlides.getOrNull(slideIndex)?.let { drawDaySlide(canvas, it, cardLeft, cardW, h, 0f) }
        }
        canvas.restore()
    }

    /** Shown in the Day view when today has no events. */
    private fun drawDayEmpty(canvas: Canvas, left: Float, cardW: Float, h: Float) {
        val s = unit
        val headSize = DAY_TITLE * s
        val bodySize = config.fontSize * s
        val headH = headSize * LINE_RATIO
        val bodyH = bodySize * LINE_RATIO
        // The heading, the gap and the body line are centred as one block.
        val top = (h - headH - CONTENT_PAD * s - bodyH) / 2f

        // The body line is clipped to the card width; the heading is drawn without clipping.
        drawText(canvas, HANDS, left, baseline(top, headH, headSize, regular),
            headSize, regular, Color.WHITE, Paint.Align.LEFT)
        measure.typeface = regular
        measure.textSize = bodySize
        drawText(canvas, clip(EMPTY_DAY, cardW), left,
            baseline(top + headH + CONTENT_PAD * s, bodyH, bodySize, regular),
            bodySize, regular, Color.WHITE, Paint.Align.LEFT)
    }

    private fun drawDaySlide(canvas: Canvas, events: List<Event>, left: Float, cardW: Float,
                             h: Float, dy: Float) {
        val s = unit
        val cardH = cardHeight()
        // Each card takes its top margin, its height and its bottom margin. At unit 1 and font 15,
        // cardH is 58 and pitch is 90, so four cards use 360 of 664 and start at y = 152.
        val pitch = CARD_MB * s + cardH + ITEM_MB * s
        val contentH = events.size * pitch
        var y = (h - contentH) / 2f + dy
        for (event in events) {
            box.set(left, y, left + cardW, y + cardH)
            drawEventCard(canvas, event)
            y += pitch
        }
    }

    // ── upcoming ─────────────────────────────────────────────────────────────

    private fun drawUpcoming(canvas: Canvas, w: Float, h: Float) {
        val s = unit
        val now = System.currentTimeMillis()
        val sidebarW = min(UPCOMING_SIDEBAR * s, w * SIDEBAR_MAX)

        fill.shader = null
        fill.alpha = 255
        fill.color = UPCOMING_BG
        // Layers three fills: the whole view, then the sidebar, then the area right of it.
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.color = SIDEBAR_BG
        canvas.drawRect(0f, 0f, sidebarW, h, fill)
        fill.color = PAGE_BG
        canvas.drawRect(sidebarW, 0f, w, h, fill)

        val titleSize = UPCOMING_TITLE * s
        val subSize = UPCOMING_SUB * s
        val blockH = titleSize * LINE_RATIO + subSize * LINE_RATIO + UPCOMING_GAP * s
        val blockTop = (h - blockH) / 2f
        val innerW = sidebarW - SIDEBAR_PAD * s * 2

        measure.typeface = regular
        measure.textSize = titleSize
        drawText(canvas, clip(monthDay(now), innerW), sidebarW / 2f,
            baseline(blockTop, titleSize * LINE_RATIO, titleSize, regular), titleSize, regular,
            Color.WHITE, Paint.Align.CENTER)

        measure.textSize = subSize
        drawText(canvas, "Upcoming", sidebarW / 2f,
            baseline(blockTop + titleSize * LINE_RATIO + UPCOMING_GAP * s,
                subSize * LINE_RATIO, subSize, regular), subSize, regular,
            Color.WHITE, Paint.Align.CENTER)

        // With no upcoming events, only the sidebar is drawn.
        if (upcomingSlides.isEmpty()) return

        val stageW = w - sidebarW
        val cardW = min(CONTENT_W * s, stageW - CONTENT_PAD * s * 2)
        val cardLeft = sidebarW + (stageW - cardW) / 2f

        // Same transition handling as drawDay, using the upcoming pages.
        if (slideStartedAt != 0L &&
            SystemClock.elapsedRealtime() - slideStartedAt >= SLIDE_MS) endSlide()
        canvas.save()
        canvas.clipRect(sidebarW, 0f, w, h)
        if (slideStartedAt != 0L) {
            val t = ease((SystemClock.elapsedRealtime() - slideStartedAt) / SLIDE_MS)
            upcomingSlides.getOrNull(previousSlide)?.let {
                drawUpcomingSlide(canvas, it, cardLeft, cardW, h, dy = -h * t)
            }
            upcomingSlides.getOrNull(slideIndex)?.let {
                drawUpcomingSlide(canvas, it, cardLeft, cardW, h, dy = h * (1f - t))
            }
        } else {
            upcomingSlides.getOrNull(slideIndex)?.let {
                drawUpcomingSlide(canvas, it, cardLeft, cardW, h, 0f)
            }
        }
        canvas.restore()
    }

    private fun drawUpcomingSlide(canvas: Canvas, groups: List<Group>, left: Float, cardW: Float,
                                  h: Float, dy: Float) {
        val s = unit
        val pad = CARD_MB * s
        val headerSize = config.fontSize * s
        val headerH = headerSize * LINE_RATIO
        val cardH = cardHeight()

        var contentH = 0f
        for (group in groups) {
            // Height is computed first so the page can be centred; each group adds its header, one
            // pitch per card and a trailing margin.
            contentH += headerH + pad + group.events.size * (cardH + pad) + ITEM_MB * s
        }
        var y = (h - contentH) / 2f + dy

        for (group in groups) {
            // Date header, right-aligned above its cards.
            measure.typeface = bold
            measure.textSize = headerSize
            // The header is right-aligned to the card's right edge and clipped to the card width.
            val text = clip(monthDay(group.day), cardW)
            drawText(canvas, text, left + cardW, baseline(y, headerH, headerSize, bold),
                headerSize, bold, Color.WHITE, Paint.Align.RIGHT)
            y += headerH + pad
            for (event in group.events) {
                box.set(left, y, left + cardW, y + cardH)
                drawEventCard(canvas, event)
                y += cardH + pad
            }
            y += ITEM_MB * s
        }
    }

    // ── event card ──────────────────────────────────────────────────────────

    private fun cardHeight(): Float = config.fontSize * unit * LINE_RATIO + CARD_PAD * unit * 2

    private fun drawEventCard(canvas: Canvas, event: Event) {
        val s = unit
        val fontSize = config.fontSize * s
        val pad = CARD_PAD * s
        fill.shader = null
        fill.alpha = 255
        fill.color = config.eventColor
        canvas.drawRoundRect(box, CARD_RADIUS * s, CARD_RADIUS * s, fill)

        // All-day events, and events starting at midnight, show the fixed full-day text instead of
        // their actual times.
        val time = if (isFullDay(event)) FULL_DAY_TEXT else timeRange(event)
        measure.typeface = regular
        measure.textSize = fontSize
        val timeW = measure.measureText(time)
        val y = baseline(box.top + pad, fontSize * LINE_RATIO, fontSize, regular)
        drawText(canvas, time, box.right - pad, y, fontSize, regular, config.eventInk,
            Paint.Align.RIGHT)

        // The title gets what remains after the padding, the time and an ITEM_MB gap; if nothing
        // remains, it is skipped.
        val titleW = box.width() - pad * 2 - timeW - ITEM_MB * s
        if (titleW <= 0f || event.title.isEmpty()) return
        measure.typeface = bold
        measure.textSize = fontSize
        drawText(canvas, clip(event.title, titleW), box.left + pad, y, fontSize, bold,
            config.eventInk, Paint.Align.LEFT)
    }

    // ── dates ────────────────────────────────────────────────────────────────

    private fun monthStart(forward: Int): Long {
        scratch.timeInMillis = System.currentTimeMillis()
        // Setting day 1 before adding months avoids the day-of-month clamping in Calendar.add, so
        // moving from the 31st still lands on the first of the target month.
        scratch[Calendar.DAY_OF_MONTH] = 1
        zero(scratch)
        scratch.add(Calendar.MONTH, forward)
        return scratch.timeInMillis
    }

    /** 42 days, starting at the configured first weekday of the month's first row. */
    private fun monthGrid(monthStart: Long): LongArray {
        scratch.timeInMillis = monthStart
        // Days back to the row's first weekday. A month starting on Wednesday (DAY_OF_WEEK 4) with
        // firstDay 0 gives (3 + 7) % 7 = 3, so the grid starts on the Sunday before.
        val offset = (scratch[Calendar.DAY_OF_WEEK] - 1 - config.firstDay + 7) % 7
        scratch.add(Calendar.DATE, -offset)
        // Each entry is read before the day advances, giving 42 consecutive midnights; stepping
        // with Calendar.add keeps them at local midnight across clock changes.
        return LongArray(42) { scratch.timeInMillis.also { scratch.add(Calendar.DATE, 1) } }
    }

    private fun weekStart(): Long {
        scratch.timeInMillis = System.currentTimeMillis()
        zero(scratch)
        // Same offset as monthGrid, applied to today's midnight.
        val offset = (scratch[Calendar.DAY_OF_WEEK] - 1 - config.firstDay + 7) % 7
        scratch.add(Calendar.DATE, -offset)
        return scratch.timeInMillis
    }

    /**
     * Steps by calendar days, so a day is not assumed to be exactly DAY_MS long.
     */
    private fun addDays(millis: Long, days: Int): Long {
        calendar.timeInMillis = millis
        calendar.add(Calendar.DATE, days)
        return calendar.timeInMillis
    }

    /**
     * Exact match against the grid's midnights; callers pass startOfDay values.
     */
    private fun columnOf(grid: LongArray, dayStart: Long): Int {
        for (i in grid.indices) if (grid[i] == dayStart) return i
        // Days before the grid clamp to the first cell and days after clamp to the last, so long
        // events still reach the grid edges.
        if (dayStart < grid[0]) return 0
        if (dayStart > grid[41]) return 41
        return -1
    }

    private fun inMonth(millis: Long, month: Int, year: Int): Boolean {
        scratch.timeInMillis = millis
        return scratch[Calendar.MONTH] == month && scratch[Calendar.YEAR] == year
    }

    private fun startOfDay(millis: Long): Long {
        calendar.timeInMillis = millis
        zero(calendar)
        return calendar.timeInMillis
    }

    private fun zero(cal: Calendar) {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
    }

    /**
     * Year times 1000 plus day of year is unique per date, since a day of year never exceeds 366;
     * for example, day 45 of 2024 gives 2024045.
     */
    private fun today(): Int {
        calendar.timeInMillis = System.currentTimeMillis()
        return calendar[Calendar.YEAR] * 1000 + calendar[Calendar.DAY_OF_YEAR]
    }

    private fun monthOf(millis: Long): Int { calendar.timeInMillis = millis; return calendar[Calendar.MONTH] }
    private fun yearOf(millis: Long): Int { calendar.timeInMillis = millis; return calendar[Calendar.YEAR] }
    /**
     * Returns 0 for Sunday, matching the WEEKDAYS and DAYS_SHORT order.
     */
    private fun weekdayOf(millis: Long): Int { calendar.timeInMillis = millis; return calendar[Calendar.DAY_OF_WEEK] - 1 }

    private fun monthDay(millis: Long): String {
        calendar.timeInMillis = millis
        return "${MONTHS[calendar[Calendar.MONTH]]} ${calendar[Calendar.DATE]}"
    }

    private fun weekHeader(millis: Long): String {
        calendar.timeInMillis = millis
        // Month is zero-based in Calendar, hence the +1: "Mon 3/4".
        return "${DAYS_SHORT[calendar[Calendar.DAY_OF_WEEK] - 1]} " +
            "${calendar[Calendar.MONTH] + 1}/${calendar[Calendar.DATE]}"
    }

    private fun isFullDay(event: Event): Boolean {
        // A timed event starting exactly at midnight is treated as full-day as well.
        if (event.allDay) return true
        calendar.timeInMillis = event.start
        return calendar[Calendar.HOUR_OF_DAY] == 0 && calendar[Calendar.MINUTE] == 0
    }

    /** "2:00 - 5:00 PM"; the start keeps its own AM/PM only when it differs
     *  from the end's. */
    private fun timeRange(event: Event): String {
        val from = clockTime(event.start)
        val to = clockTime(event.end)
        val fromAm = isAm(event.start)
        val toAm = isAm(event.end)
        // When the two halves differ: 11:00 to 13:00 gives "11:00 AM - 1:00 PM".
        return if (fromAm == toAm) "$from - $to ${if (toAm) "AM" else "PM"}"
        else "$from ${if (fromAm) "AM" else "PM"} - $to ${if (toAm) "AM" else "PM"}"
    }

    private fun clockTime(millis: Long): String {
        calendar.timeInMillis = millis
        // Calendar.HOUR is 0 for noon and midnight, and is shown as 12.
        val h = calendar[Calendar.HOUR].let { if (it == 0) 12 else it }
        val m = calendar[Calendar.MINUTE]
        return "$h:${two(m)}"
    }

    private fun isAm(millis: Long): Boolean {
        calendar.timeInMillis = millis
        return calendar[Calendar.AM_PM] == Calendar.AM
    }

    /** The month grid's in-chip time -- "2p", "9:30a". Drawn bold, so it needs
     *  to be short. */
    private fun narrowTime(millis: Long): String {
        calendar.timeInMillis = millis
        val h = calendar[Calendar.HOUR].let { if (it == 0) 12 else it }
        val m = calendar[Calendar.MINUTE]
        val ap = if (calendar[Calendar.AM_PM] == Calendar.AM) "a" else "p"
        // Minutes are dropped only when zero: 0:05 gives "12:05a".
        return if (m == 0) "$h$ap" else "$h:${two(m)}$ap"
    }

    private fun slotLabel(hour: Int): String {
        // Converts a 24-hour slot to 12-hour: 0 gives "12:00 AM", 12 gives "12:00 PM", 14 gives
        // "2:00 PM".
        val h = hour.let { if (it == 0) 12 else if (it > 12) it - 12 else it }
        val ap = if (hour < 12) "AM" else "PM"
        return "$h:00 $ap"
    }

    /**
     * Zero-pads to two digits: 5 gives "05".
     */
    private fun two(n: Int): String = if (n < 10) "0$n" else n.toString()

    // ── text primitives ─────────────────────────────────────────────────────

    /**
     * Centres a text line in a row by its real ascent and descent, not by the
     * baseline the font happens to put near the middle.
     */
    private fun baseline(top: Float, lineH: Float, size: Float, typeface: Typeface): Float {
        label.typeface = typeface
        label.textSize = size
        val m = label.fontMetrics
        // ascent is negative, so this shifts the line to its visual middle: with ascent -14 and
        // descent 4, the baseline is lineH/2 + 5 below top.
        return top + lineH / 2f - (m.ascent + m.descent) / 2f
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float, size: Float,
                         typeface: Typeface, color: Int, align: Paint.Align) {
        // Empty text or a non-positive size draws nothing.
        if (text.isEmpty() || size <= 0f) return
        label.typeface = typeface
        label.textSize = size
        label.color = color
        label.letterSpacing = 0f
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // Alignment is reset so that other uses of the shared label paint see left alignment.
        label.textAlign = Paint.Align.LEFT
    }

    /**
     * Measures with the measure paint, so the caller must set its typeface and size first. Returns
     * "" when even a single character plus the ellipsis does not fit.
     */
    private fun clip(value: String, maxWidth: Float): String {
        if (value.isEmpty()) return ""
        if (maxWidth <= 0f) return ""
        if (measure.measureText(value) <= maxWidth) return value
        var s = value
        while (s.isNotEmpty() && measure.measureText("$s$ELLIPSIS") > maxWidth) {
            // Drops one character at a time and trims trailing spaces, so the ellipsis never
            // follows a space.
            s = s.dropLast(1).trimEnd()
        }
        return if (s.isEmpty()) "" else "$s$ELLIPSIS"
    }

    /**
     * Cubic ease-out: fast at first, slowing to a stop at 1. Input is clamped, so overshoot past
     * SLIDE_MS settles at 1.
     */
    private fun ease(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return 1f - (1f - x) * (1f - x) * (1f - x)
    }

    private fun weight(w: Int): Typeface =
        if (Build.VERSION.SDK_INT >= 28) {
            // From API 28, Typeface.create takes a numeric weight directly. Older versions map 600
            // and up to bold, 500 and up to the medium family, and anything else to plain
            // sans-serif.
            Typeface.create(Typeface.SANS_SERIF, w, false)
        } else {
            if (w >= 600) Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        else if (w >= 500) Typeface.create("sans-serif-medium", Typeface.NORMAL)
        else Typeface.SANS_SERIF
        }

    companion object {
        private const val TAG = "GoogleCalendarAppView"

        // The whole layout is this box, scaled uniformly to the view.
        private const val BASE_W = 1152f
        private const val BASE_H = 664f

        /**
         * Sizes below are in base units and are multiplied by unit when drawn.
         */
        private const val CONTENT_W = 800f
        private const val CONTENT_PAD = 20f
        private const val CARD_PAD = 20f
        private const val CARD_RADIUS = 8f
        private const val CARD_MB = 12f
        private const val ITEM_MB = 20f
        private const val TITLE_SIZE = 18f
        private const val TITLE_LINE = 28f
        private const val TITLE_MB = 8f
        private const val CHIP_PAD = 1f
        private const val CHIP_INSET = 1f
        private const val CHIP_TEXT_PAD = 2f
        private const val CHIP_GAP = 1f
        private const val CHIP_RADIUS = 3f
        private const val CHIP_RATIO = 0.85f
        private const val DOT_W = 24f
        private const val DOT_H = 4f
        private const val DOT_MX = 2f
        private const val DOT_PAD = 8f
        private const val NUMBER_PAD = 4f
        private const val HEADER_PAD = 2f
        private const val DAY_SIDEBAR = 352f
        private const val DAY_TITLE = 32f
        private const val DAY_SUB = 19.2f
        private const val UPCOMING_SIDEBAR = 480f
        private const val UPCOMING_TITLE = 40f
        private const val UPCOMING_SUB = 24f
        private const val UPCOMING_GAP = 12f
        private const val SIDEBAR_PAD = 20f
        private const val SIDEBAR_MAX = 0.45f
        private const val LINE_RATIO = 1.2f

        /**
         * Cards per page in the Day and Upcoming views.
         */
        private const val EVENTS_PER_SLIDE = 4
        /**
         * Time a page stays still before advance fires.
         */
        private const val PAGE_MS = 10_000L
        /**
         * Transition length as a Float, so dividing a Long elapsed time by it gives a fractional
         * progress.
         */
        private const val SLIDE_MS = 300f
        private const val DAY_MS = 24L * 60 * 60 * 1000
        /**
         * Minimum drawn duration of a week chip, 15 minutes.
         */
        private const val MIN_SPAN_MS = 15L * 60 * 1000
        private const val HANDS = "\uD83D\uDE4C"
        private const val EMPTY_DAY = "It looks like there are no events for the rest of the day."
        private const val EMPTY_GAP = 20f
        private const val EMOJI_SIZE = 32f
        /**
         * How often dayWatch polls for a date change.
         */
        private const val DAY_WATCH_MS = 30_000L
        /**
         * Twelve two-hour rows cover the week view's 24 hours.
         */
        private const val SLOTS = 12
        private const val SLOT_HOURS = 2
        /**
         * Shown on cards in place of a time range for all-day and midnight-start events.
         */
        private const val FULL_DAY_TEXT = "12:01 AM - 11:59 PM"
        private const val ELLIPSIS = "…"

        private val PAGE_BG = Color.parseColor("#3C3C47")
        private val SIDEBAR_BG = Color.parseColor("#33333E")
        private val UPCOMING_BG = Color.parseColor("#2E2E38")
        private val BORDER = Color.parseColor("#DDDDDD")
        /**
         * About 15% alpha, so today's highlight tints the cell rather than hiding it.
         */
        private val TODAY_BG = Color.argb(38, 255, 220, 40)
        /**
         * About 30% white, used for day numbers outside the displayed month.
         */
        private val OTHER_INK = Color.argb(77, 255, 255, 255)
        private val DOT_TRACK = Color.parseColor("#9CA3AF")
        internal val DEFAULT_EVENT = Color.parseColor("#3174AD")

        /**
         * Indexed by Calendar.MONTH, which is zero-based.
         */
        private val MONTHS = arrayOf("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")
        /**
         * Indexed by DAY_OF_WEEK - 1, so index 0 is Sunday; firstDay uses the same numbering.
         */
        private val DAYS_SHORT = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val WEEKDAYS = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday")
    }
}
