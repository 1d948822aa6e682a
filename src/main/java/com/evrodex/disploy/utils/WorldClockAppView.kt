package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The world-clock app.
 *
 * Renders every saved location as one tile, all tiles the same size, laid out
 * left-to-right and wrapping onto more rows until every location is shown.
 * Any number of locations is supported: when they do not all fit on screen
 * they are split across screens and the screens crossfade.
 *
 * Analog redraws once a second, digital once a minute. bind() takes an
 * already-built Config, so it does no parsing.
 */
class WorldClockAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Invoked once the zone offsets have been trusted for RESYNC_MS, asking the
     * host for fresh readings; the answer arrives through retime().
     */
    var onResync: (() -> Unit)? = null

    enum class Style { ANALOG, DIGITAL24, DIGITAL12 }

    /** One location — the place name, and the offset of its zone from this tablet's now. */
    data class Zone(val location: String = "", val offsetMs: Long = 0L)

    // ---- configuration --------------------------------------------------

    /**
     * A configuration ready to lay out. Nothing is drawn beyond the background
     * unless hasData is set.
     */
    data class Config(
        val hasData: Boolean = false,
        val style: Style = Style.DIGITAL12,
        val portrait: Boolean = false,
        val zones: List<Zone> = emptyList()
    )

    private var config = Config()

    // ---- layout ---------------------------------------------------------

    /** One row of tiles, its total width and the height of its tallest tile. */
    private class Row(val tiles: List<Tile>, val width: Float, val height: Float)
    /**
     * zone is an index into config.zones, which nowMs() uses to look up the offset.
     */
    private class Tile(val zone: Int, val height: Float, val lines: List<String>)

    /** Everything measured once for surface size, style and scale, so onDraw does no maths. */
    private class Metrics(
        val vw: Float,
        val vmin: Float,
        val px: Float,            // resolution-independent pixel
        val gap: Float,
        val padY: Float,
        val tileW: Float,
        val box: Float,           // analog clock face square
        val radius: Float,
        val ring: Float,
        val numberSize: Float,
        val numberDistance: Float,
        val timeSize: Float,
        val timeLine: Float,
        val ampmSize: Float,
        val ampmLine: Float,
        val ampmDrop: Float,      // AM/PM baseline below the time's centre
        val rowHeight: Float,     // height of the 12h time with its AM/PM
        val captionSize: Float,
        val captionLine: Float,
        val captionGap: Float,
        val captionWidth: Float   // longest the caption may grow before it wraps
    )

    private var metrics: Metrics? = null

    /** One screen's worth of rows. */
    private var pages: List<List<Row>> = emptyList()
    private var pageIndex = 0
    private var pageShownAt = 0L

    // ---- drawing --------------------------------------------------------

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept in UTC on purpose: nowMs() has already added the zone's offset to the epoch time, so
     * the UTC fields read back are that zone's wall-clock time. All tiles share this one instance,
     * so every draw sets timeInMillis before reading fields.
     */
    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH)

    private val regular = Typeface.SANS_SERIF
    private val semibold = weight(600)
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    /** When the zone offsets were last refreshed; after RESYNC_MS the host is asked for fresh ones. */
    private var syncedAt = 0L

    /**
     * Each tick only invalidates. onDraw then schedules the next tick, which keeps the loop going
     * while visible and attached.
     */
    private val ticker = Runnable { invalidate() }

    // ---- public API -----------------------------------------------------

    /**
     * Adopts a new configuration and lays it out again.
     */
    fun bind(cfg: Config) {
        config = cfg
        // A new configuration restarts paging and the resync timer.
        pageIndex = 0
        pageShownAt = 0L
        syncedAt = SystemClock.elapsedRealtime()
        AppLogger.i(TAG, "bind → ${cfg.style} portrait=${cfg.portrait} " +
            "zones=${cfg.zones.size} [${cfg.zones.joinToString { it.location }}] hasData=${cfg.hasData}")
        relayout()
        invalidate()
    }

    /**
     * A resync asked earlier has been answered: adopt the fresh zone offsets, which
     * move every hand and digit along with them. The locations themselves never
     * change — only how far their time is from this tablet's.
     */
    fun retime(offsets: List<Long>) {
        // Without data or readings, the current offsets stay in place.
        if (!config.hasData || offsets.isEmpty()) return
        AppLogger.i(TAG, "retime → ${offsets.size} fresh readings")
        // Offsets are matched to zones by position. A shorter list leaves the remaining zones on
        // their old offset, and extra readings are ignored.
        config = config.copy(zones = config.zones.mapIndexed { i, z ->
            offsets.getOrNull(i)?.let { z.copy(offsetMs = it) } ?: z
        })
        syncedAt = SystemClock.elapsedRealtime()
        invalidate()
    }

    fun stopAnimations() {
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
        // Hidden views stop ticking. Becoming visible again redraws, and that restarts the loop.
        if (visibility != VISIBLE) stopAnimations() else invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
    }

    // ---- layout ---------------------------------------------------------

    /**
     * Lay the locations out in the largest uniform size that shows them all on one
     * screen, shrinking until they fit. At MIN_SCALE it stops shrinking: the rows
     * no longer fit, so they are split across screens instead.
     */
    private fun relayout() {
        // This clears first, so an early return leaves onDraw painting only the background.
        metrics = null
        pages = emptyList()
        pageIndex = 0
        pageShownAt = 0L

        val w = width.toFloat()
        val h = height.toFloat()
        // A zero size, no data or no zones gives no layout. onSizeChanged and bind() lay out again
        // later.
        if (w <= 0f || h <= 0f || !config.hasData || config.zones.isEmpty()) return

        var scale = 1f
        // The scale steps down from 1 by 0.02, about 28 tries from 1.00 to 0.46, and the first
        // scale whose rows fit one screen wins. If none fit, MIN_SCALE is used below and the rows
        // are paged.
        while (scale > MIN_SCALE) {
            val m = metricsFor(w, h, scale)
            val laid = paginate(m, h, rowsFor(m))
            // Everything fits on one screen, so there is no paging.
            if (laid.size == 1) { metrics = m; pages = laid; return }
            scale -= SCALE_STEP
        }
        val m = metricsFor(w, h, MIN_SCALE)
        metrics = m
        pages = paginate(m, h, rowsFor(m))
        AppLogger.i(TAG, "${config.zones.size} locations do not fit at 45% — " +
            "paging ${pages.size} screens")
    }

    private fun metricsFor(w: Float, h: Float, scale: Float): Metrics {
        // vw and vmin are 1% of the width and of the shorter side, scaled. On a 1080-wide portrait
        // screen at scale 1, vmin is 10.8, so px is 1.
        val vw = w / 100f * scale
        val vmin = minOf(w, h) / 100f * scale
        val px = vmin / BASE_VMIN         // resolution-indie pixel

        // Portrait tiles are wider.
        val tileW = when (config.style) {
            Style.ANALOG -> (if (config.portrait) ANALOG_W_PORTRAIT else ANALOG_W) * vw
            else -> (if (config.portrait) DIGITAL_W_PORTRAIT else DIGITAL_W) * vw
        }.coerceAtMost(w)   // never wider than the screen

        val box = vmin * ANALOG_SIZE
        // The border ring takes BORDER px out of the half-box. A face that comes out at 0 is
        // skipped by drawAnalog.
        val radius = maxOf(0f, (box / 2f) - (px * BORDER))

        val timeSize = vw * TIME_VW
        val ampmSize = vw * AMPM_VW
        val ampmLine = ampmSize * LINE

        // The caption is the end of the tile on every style, so wrapping it is wrapping
        // the tile. 12h wears its AM/PM to the time's right, so a long location has
        // less room left than 24h does beneath it.
        val captionSize = if (config.style == Style.ANALOG) vmin * CAPTION_VMIN
                          else vw * CAPTION_VW
        val captionWidth = when (config.style) {
            Style.ANALOG -> tileW * CAPTION_MAX_PCT
            Style.DIGITAL24 -> tileW
            // 32 px is reserved for the AM/PM beside the time.
            Style.DIGITAL12 -> tileW - px * 32f   // the AM/PM and its margin sit to the time's right
        }.coerceAtLeast(0f)

        return Metrics(
            vw = vw, vmin = vmin, px = px, gap = GAP_VW * vw, padY = PADDING_Y * px,
            tileW = tileW, box = box, radius = radius, ring = maxOf(1f, px),
            numberSize = vmin * NUMBER_VMIN,
            numberDistance = maxOf(0f, (radius * NUMBER_RADIUS_PCT) - (3f * vmin / 2f)),
            timeSize = timeSize, timeLine = timeSize * LINE,
            ampmSize = ampmSize, ampmLine = ampmLine, ampmDrop = (AMPM_MARGIN * px) / 2f,
            rowHeight = maxOf(timeSize * LINE, AMPM_MARGIN * px + ampmLine),
            captionSize = captionSize, captionLine = captionSize * LINE,
            captionGap = (if (config.style == Style.DIGITAL12) CAPTION_GAP_TIGHT else CAPTION_GAP) * px,
            captionWidth = captionWidth)
    }

    /** Wrap each location into lines no wider than the tile, then group the tiles into rows. */
    private fun rowsFor(m: Metrics): List<Row> {
        // Adding one gap to the width accounts for the last tile having no gap after it. For
        // example, at 1920 wide and scale 1, floor(1929.6 / 585.6) gives 3 tiles per row. At least
        // 1 is kept because chunked() rejects 0.
        val perRow = maxOf(1, floor(((width + m.gap) / (m.tileW + m.gap)).toDouble()).toInt())
        val tiles = config.zones.mapIndexed { i, zone ->
            val text = zone.location.ifBlank { FALLBACK_LOCATION }
            val raw = wrap(text, m.captionSize,
                if (config.style == Style.ANALOG) regular else semibold, m.captionWidth)
            val lines = when (config.style) {
                Style.ANALOG ->
                    clampLines(raw, ANALOG_CAPTION_LINES, m.captionSize, regular, m.captionWidth)
                Style.DIGITAL24 ->
                    clampLines(raw, DIGITAL24_CAPTION_LINES, m.captionSize, semibold, m.captionWidth)
                // 12h captions are not clamped, so a long location adds as many lines as it needs.
                Style.DIGITAL12 -> raw
            }
            val faceH = when (config.style) {
                Style.ANALOG -> m.box
                Style.DIGITAL24 -> m.timeLine
                Style.DIGITAL12 -> m.rowHeight
            }
            // Tile height is face plus gap plus caption lines. With no lines it is face plus gap.
            Tile(i, faceH + m.captionGap + (lines.size * m.captionLine), lines)
        }.chunked(perRow)

        return tiles.map { rowTiles ->
            Row(rowTiles, rowTiles.size * m.tileW + (rowTiles.size - 1) * m.gap,
                rowTiles.maxOf { it.height })
        }
    }

    /** Group rows into screens, filling each to what actually fits. */
    private fun paginate(m: Metrics, h: Float, rows: List<Row>): List<List<Row>> {
        val usable = h - 2f * m.padY
        if (rows.isEmpty()) return emptyList()
        val pages = mutableListOf<MutableList<Row>>()
        var used = 0f
        for (row in rows) {
            // Placement is greedy. The first row always opens a page, even when it is taller than
            // usable, so a row that is too tall gets a screen to itself.
            val need = if (pages.isEmpty()) row.height else used + m.gap + row.height
            if (pages.isEmpty() || need > usable) {
                pages.add(mutableListOf(row))
                used = row.height
            } else {
                pages.last().add(row)
                used = need
            }
        }
        return pages
    }

    // ---- drawing --------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // fill is shared across draws. The last frame may have left a faded alpha or a shader, so
        // both are reset before the background.
        fill.shader = null
        fill.color = BACKGROUND
        fill.alpha = 255
        canvas.drawRect(0f, 0f, w, h, fill)

        val m = metrics ?: return
        if (!config.hasData || pages.isEmpty()) return

        // This must run before pages[pageIndex] is read, because it may move to the next screen.
        // On the swap frame it returns 0, so nothing is drawn for that frame.
        val alpha = advancePage()
        if (alpha > 0f) drawPage(canvas, m, w, h, pages[pageIndex], alpha)

        // Analog carries its own motion; digital only the page advance, so it can sleep
        // until the next minute instead of waking sixty times for the same pixels.
        scheduleNext(m)
    }

    /**
     * Advance to the next screen once this one has been fully shown, and report how
     * visible the current one is: 0 while the screens swap.
     */
    private fun advancePage(): Float {
        if (pages.size < 2) return 1f
        val now = SystemClock.elapsedRealtime()
        // Zero marks a screen not yet shown, so fade-in is timed from its first draw rather than
        // from bind().
        if (pageShownAt == 0L) pageShownAt = now

        val elapsed = now - pageShownAt
        return when {
            // The timeline per screen is 0–400 ms fading in, 400–10,400 ms fully shown,
            // 10,400–10,800 ms fading out, then the next screen starts. One full cycle takes 10.8
            // s.
            elapsed < FADE_MS -> elapsed.toFloat() / FADE_MS
            elapsed < FADE_MS + PAGE_MS -> 1f
            elapsed < FADE_MS + PAGE_MS + FADE_MS ->
                1f - (elapsed - FADE_MS - PAGE_MS).toFloat() / FADE_MS
            else -> {
                pageIndex = (pageIndex + 1) % pages.size
                pageShownAt = now
                0f
            }
        }
    }

    private fun drawPage(canvas: Canvas, m: Metrics, w: Float, h: Float, rows: List<Row>, alpha: Float) {
        val usable = h - 2f * m.padY
        val totalH = rows.sumOf { it.height.toDouble() }.toFloat() + (rows.size - 1) * m.gap

        // Spread the slack between the rows so the clocks sit in the middle of the
        // screen instead of chasing the top edge.
        val spare = maxOf(0f, usable - totalH) / rows.size
        var y = m.padY
        for (row in rows) {
            val rowH = row.height + spare
            // Each row is centred horizontally. A short last row sits in the middle.
            var x = (w - row.width) / 2f
            for (tile in row.tiles) {
                val ty = y + (rowH - tile.height) / 2f
                when (config.style) {
                    Style.ANALOG -> drawAnalog(canvas, m, tile, x, ty, alpha)
                    Style.DIGITAL24 -> drawDigital24(canvas, m, tile, x, ty, alpha)
                    Style.DIGITAL12 -> drawDigital12(canvas, m, tile, x, ty, alpha)
                }
                x += m.tileW + m.gap
            }
            y += rowH + m.gap
        }
    }

    // ---- analog ----------------------------------------------------------

    private fun drawAnalog(canvas: Canvas, m: Metrics, tile: Tile, x: Float, y: Float, alpha: Float) {
        val cx = x + m.tileW / 2f
        val cy = y + m.box / 2f
        val r = m.radius
        if (r <= 0f) return

        tint(fill, BORDER_COLOR, alpha); fill.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, m.box / 2f, fill)

        tint(fill, FACE_COLOR, alpha)
        canvas.drawCircle(cx, cy, r, fill)

        tint(fill, Color.BLACK, alpha); fill.style = Paint.Style.STROKE
        fill.strokeWidth = m.ring
        canvas.drawCircle(cx, cy, r - m.ring / 2f, fill)

        // Sixty minute ticks, with every fifth replaced by a longer, thicker hour mark.
        fill.style = Paint.Style.FILL
        val minLen = MINUTE_MARK_PCT * r
        val hourLen = HOUR_MARK_PCT * r
        val minW = maxOf(1f, m.px)
        val hourW = HOUR_MARK_WIDTH * m.px
        // There are 48 minute ticks at 6° each. Multiples of 5 are skipped because the hour marks
        // below cover them.
        for (second in 1..60) {
            if (second % 5 == 0) continue
            mark(canvas, cx, cy, r, second * 6f, minLen, minW)
        }
        for (hour in 1..12) mark(canvas, cx, cy, r, hour * 30f, hourLen, hourW)

        label.typeface = bold
        label.textSize = m.numberSize
        tint(label, Color.BLACK, alpha)
        val numbers = label.fontMetrics
        for (hour in 1..12) {
            val a = Math.toRadians(hour * 30.0)
            val nx = cx + m.numberDistance * sin(a).toFloat()
            val ny = cy - m.numberDistance * cos(a).toFloat()
            // ascent is negative, so this shift puts the glyphs' vertical middle on ny.
            canvas.drawText(hour.toString(), nx, ny - (numbers.ascent + numbers.descent) / 2f, label)
        }

        calendar.timeInMillis = nowMs(tile.zone)
        // HOUR runs 0–11. The hour hand moves 30° per hour, 0.5° per minute and 1/120° per second,
        // so 3:30:00 points at 105°.
        val hour = calendar.get(Calendar.HOUR)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)

        tint(fill, Color.BLACK, alpha)
        hand(canvas, cx, cy, hour * 30f + minute / 2f + second / 120f,
            HOUR_HAND_PCT * r, HAND_TAIL_PCT * r, HOUR_HAND_WIDTH * m.px)
        // 6° per minute plus 0.1° per second.
        hand(canvas, cx, cy, minute * 6f + second / 10f,
            MINUTE_HAND_PCT * r, HAND_TAIL_PCT * r, MINUTE_HAND_WIDTH * m.px)

        tint(fill, SECOND_HAND_COLOR, alpha)
        // The second hand reaches less far in portrait.
        val tip = if (config.portrait) SECOND_HAND_PORTRAIT_PCT else SECOND_HAND_PCT
        // This width is in vmin, unlike the other hands, which are in px.
        hand(canvas, cx, cy, second * 6f, tip * r, SECOND_TAIL_PCT * r, SECOND_HAND_WIDTH * m.vmin)

        // Analog captions use the regular face.
        caption(canvas, m, tile, cx, y + m.box + m.captionGap, regular, CAPTION_COLOR, alpha)
    }

    private fun mark(canvas: Canvas, cx: Float, cy: Float, r: Float, angle: Float, length: Float, width: Float) {
        canvas.save()
        canvas.rotate(angle, cx, cy)
        canvas.drawRect(cx - width / 2f, cy - r, cx + width / 2f, cy - r + length, fill)
        canvas.restore()
    }

    /** Drawn from the centre out to [tip], with only [tail] hanging past it behind the hub. */
    private fun hand(canvas: Canvas, cx: Float, cy: Float, angle: Float, tip: Float, tail: Float, width: Float) {
        canvas.save()
        canvas.rotate(angle, cx, cy)
        canvas.drawRect(cx - width / 2f, cy - tip, cx + width / 2f, cy + tail, fill)
        canvas.restore()
    }

    // ---- digital ---------------------------------------------------------

    private fun drawDigital24(canvas: Canvas, m: Metrics, tile: Tile, x: Float, y: Float, alpha: Float) {
        val cx = x + m.tileW / 2f
        calendar.timeInMillis = nowMs(tile.zone)
        label.typeface = semibold
        label.textSize = m.timeSize
        tint(label, TIME_COLOR, alpha)
        canvas.drawText("${two(calendar.get(Calendar.HOUR_OF_DAY))}:${two(calendar.get(Calendar.MINUTE))}",
            cx, baselineIn(y, m.timeLine, label), label)
        caption(canvas, m, tile, cx, y + m.timeLine + m.captionGap, semibold, CAPTION_COLOR, alpha)
    }

    private fun drawDigital12(canvas: Canvas, m: Metrics, tile: Tile, x: Float, y: Float, alpha: Float) {
        val cx = x + m.tileW / 2f
        calendar.timeInMillis = nowMs(tile.zone)
        // Calendar.HOUR reports 12 o'clock as 0. It is shown as 12.
        val hour = calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        val time = "${two(hour)}:${two(calendar.get(Calendar.MINUTE))}"
        val ampm = if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"

        measure.typeface = semibold
        measure.textSize = m.timeSize
        val timeW = measure.measureText(time)
        measure.textSize = m.ampmSize
        val ampmW = measure.measureText(ampm)

        // The time and its AM/PM are centred as one unit on the tile centre.
        val left = cx - (timeW + ampmW) / 2f
        val mid = y + m.rowHeight / 2f

        label.typeface = semibold
        label.textSize = m.timeSize
        tint(label, TIME_COLOR, alpha)
        val t = label.fontMetrics
        canvas.drawText(time, left + timeW / 2f, mid - (t.ascent + t.descent) / 2f, label)

        label.textSize = m.ampmSize
        tint(label, TIME_COLOR, alpha)
        val a = label.fontMetrics
        canvas.drawText(ampm, left + timeW + ampmW / 2f,
            mid + m.ampmDrop - (a.ascent + a.descent) / 2f, label)

        caption(canvas, m, tile, cx, y + m.rowHeight + m.captionGap, semibold, CAPTION_COLOR, alpha)
    }

    /** The lines of a (possibly wrapped) location string, stacked and centred under the clock. */
    private fun caption(canvas: Canvas, m: Metrics, tile: Tile, cx: Float, top: Float,
                        face: Typeface, color: Int, alpha: Float) {
        if (tile.lines.isEmpty()) return
        label.typeface = face
        label.textSize = m.captionSize
        tint(label, color, alpha)
        val metrics = label.fontMetrics
        tile.lines.forEachIndexed { i, line ->
            val baseline = top + i * m.captionLine + m.captionLine / 2f -
                (metrics.ascent + metrics.descent) / 2f
            canvas.drawText(line, cx, baseline, label)
        }
    }

    private fun baselineIn(top: Float, lineHeight: Float, paint: Paint): Float {
        val f = paint.fontMetrics
        return top + lineHeight / 2f - (f.ascent + f.descent) / 2f
    }

    private fun tint(paint: Paint, color: Int, alpha: Float) {
        paint.color = color
        // setColor also sets alpha from the colour, so the colour must be set first and the fade
        // applied after. At alpha 1 the colour's own opaque alpha stands. For example, alpha 0.5
        // gives 128.
        if (alpha < 1f) paint.alpha = (255f * alpha).roundToInt().coerceIn(0, 255)
    }

    // ---- scheduling ------------------------------------------------------

    private fun scheduleNext(m: Metrics) {
        // Any pending tick is dropped first, so at most one is ever queued.
        removeCallbacks(ticker)
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return

        // The zone offsets were fixed when they were last delivered, so after RESYNC_MS
        // ask the host for fresh ones rather than run on old readings forever.
        val age = SystemClock.elapsedRealtime() - syncedAt
        // A zero syncedAt means nothing was ever bound. Resetting syncedAt before invoking means
        // the host is asked once per RESYNC_MS, not on every frame.
        if (syncedAt > 0 && age >= RESYNC_MS) {
            syncedAt = SystemClock.elapsedRealtime()
            AppLogger.i(TAG, "world clock has run ${age / 60_000}min — asking for fresh readings")
            onResync?.invoke()
        }

        // Analog wakes once a second (the hands have to move), digital once a minute.
        // Each zone's reading has its own offset, so the earliest boundary of any zone is taken.
        val unit = if (config.style == Style.ANALOG) SECOND_MS else MINUTE_MS
        var next = config.zones.indices.minOfOrNull { unit - (nowMs(it) % unit) } ?: (unit - (nowMs(0) % unit))

        // Do not sleep past the page advance.
        if (pages.size > 1) {
            val shown = SystemClock.elapsedRealtime() - pageShownAt
            // Outside the fully shown window a fade is running, so frames come every MIN_TICK_MS.
            // Inside it, the view sleeps no later than the moment fade-out must begin.
            next = if (shown >= FADE_MS && shown < FADE_MS + PAGE_MS) minOf(next, FADE_MS + PAGE_MS - shown) else MIN_TICK_MS
        }
        // The 16 ms floor stops a zero or negative delay from turning into a busy loop.
        postDelayed(ticker, next.coerceAtLeast(MIN_TICK_MS))
    }

    private fun nowMs(zone: Int): Long {
        val offset = config.zones.getOrNull(zone)?.offsetMs ?: 0L
        // The offset is added to this tablet's wall time. An index with no zone gets offset 0.
        return System.currentTimeMillis() + offset
    }

    // ---- text -----------------------------------------------------------

    /**
     * Wrap a location string into lines no wider than [maxWidth], never breaking a word
     * unless the word is itself too wide to fit. The caption grows downward, so every
     * tile's total height — and the paginator built on it — accounts for the lines.
     */
    private fun wrap(text: String, size: Float, face: Typeface, maxWidth: Float): List<String> {
        val words = text.trim().split(WHITESPACE).filter { it.isNotEmpty() }
        // Blank text or no room yields no lines, and the tile then has no caption.
        if (words.isEmpty() || maxWidth <= 0f) return emptyList()

        measure.typeface = face
        measure.textSize = size
        measure.letterSpacing = 0f

        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val joined = if (current.isEmpty()) word else "$current $word"
            if (measure.measureText(joined) <= maxWidth) { current = joined; continue }
            if (current.isNotEmpty()) lines.add(current)

            // A single word wider than the tile would wrap into nothing and be clipped;
            // hard-break it across lines instead.
            var remainder = word
            while (measure.measureText(remainder) > maxWidth) {
                // breakText may return 0 when not even one character fits. Forcing at least 1
                // makes every pass shorten the remainder, so the loop always ends.
                val fit = measure.breakText(remainder, true, maxWidth, null).coerceAtLeast(1)
                lines.add(remainder.substring(0, fit))
                remainder = remainder.substring(fit)
            }
            // The last piece of a hard-broken word stays open, so the following words can still
            // join its line.
            current = remainder
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines
    }

    /** Keep at most [keep] lines, ending the last one in an ellipsis if anything was lost. */
    private fun clampLines(lines: List<String>, keep: Int, size: Float, face: Typeface, maxWidth: Float): List<String> {
        if (keep <= 0) return emptyList()
        // Lines are only touched, and the ellipsis added, when some line is actually dropped.
        if (lines.size <= keep) return lines
        measure.typeface = face
        measure.textSize = size
        measure.letterSpacing = 0f
        val kept = lines.take(keep).toMutableList()
        var last = kept[keep-1]
        // Characters are dropped until the line plus the ellipsis fits. If nothing fits, the line
        // is the ellipsis alone.
        while (last.isNotEmpty() && measure.measureText("$last$ELLIPSIS") > maxWidth) last = last.dropLast(1).trimEnd()
        kept[keep-1] = "$last$ELLIPSIS"
        return kept
    }

    private fun weight(value: Int): Typeface {
        // Numeric weights need API 28. Older versions fall back to bold at 600 and above, medium
        // at 500 and above, and regular otherwise.
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(Typeface.SANS_SERIF, value, false)
        return when { value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL); else -> Typeface.SANS_SERIF }
    }

    /**
     * This pads to two digits, so 7 becomes "07".
     */
    private fun two(value: Int): String = if (value < 10) "0$value" else value.toString()

    companion object {
        private const val TAG = "WorldClockAppView"

        /** After this long the zone offsets are asked for again. Six hours. */
        private const val RESYNC_MS = 21_600_000L

        /** Splits a location into words for wrapping. */
        private val WHITESPACE = Regex("\\s+")
        /** Caption substituted when a zone arrives with no location name. */
        private const val FALLBACK_LOCATION = "Local time"
        private const val ELLIPSIS = "…"

        private const val SECOND_MS = 1000L
        private const val MINUTE_MS = 60_000L
        private const val MIN_TICK_MS = 16L

        /** How long each screen of locations stays up before the next one fades in. */
        private const val PAGE_MS = 10_000L
        private const val FADE_MS = 400L

        /** Once the locations are this far below their natural size they stop
         *  shrinking and start paginating. */
        private const val MIN_SCALE = 0.45f
        private const val SCALE_STEP = 0.02f

        private val BACKGROUND = Color.parseColor("#F9FAFB")
        private val FACE_COLOR = Color.parseColor("#F4F4F4")
        private val BORDER_COLOR = Color.parseColor("#E5E7EB")
        private val CAPTION_COLOR = Color.parseColor("#4B5563")
        private val TIME_COLOR = Color.parseColor("#222222")
        private val SECOND_HAND_COLOR = Color.parseColor("#FF0000")

        /**
         * Converts vmin into the px unit several component sizes are given in.
         * Changing it rescales every px-based component together.
         */
        private const val BASE_VMIN = 10.8f

        // Analog component sizes.
        private const val ANALOG_SIZE = 20f
        private const val ANALOG_W = 30f
        private const val ANALOG_W_PORTRAIT = 45f
        private const val NUMBER_VMIN = 2f
        private const val CAPTION_VMIN = 2f
        private const val NUMBER_RADIUS_PCT = 0.90f
        private const val HOUR_MARK_PCT = 0.10f
        private const val HOUR_MARK_WIDTH = 3f
        private const val MINUTE_MARK_PCT = 0.06f
        private const val HOUR_HAND_PCT = 0.50f
        private const val MINUTE_HAND_PCT = 0.70f
        /** Fraction of the face radius the portrait second hand reaches. */
        private const val SECOND_HAND_PORTRAIT_PCT = 0.864f
        /** Fraction of the face radius the landscape second hand reaches. */
        private const val SECOND_HAND_PCT = 0.972f
        private const val HAND_TAIL_PCT = 0.10f
        /** The tail fraction of the face radius, so it scales with the clock. */
        private const val SECOND_TAIL_PCT = 0.324f
        private const val HOUR_HAND_WIDTH = 4f
        private const val MINUTE_HAND_WIDTH = 2f
        private const val SECOND_HAND_WIDTH = 0.3f
        private const val BORDER = 4f

        // Digital component sizes.
        private const val DIGITAL_W = 30f
        private const val DIGITAL_W_PORTRAIT = 43f
        private const val TIME_VW = 3f
        private const val AMPM_VW = 0.8f
        private const val CAPTION_VW = 1f
        private const val AMPM_MARGIN = 12f

        private const val GAP_VW = 0.5f
        private const val PADDING_X = 16f
        private const val PADDING_Y = 16f
        private const val LINE = 1.5f

        /** Share of the tile width the analog caption may take before it wraps. */
        private const val CAPTION_MAX_PCT = 0.90f

        /** Gap between the clock and its caption; the 12h style uses the tighter one. */
        private const val CAPTION_GAP = 8f
        private const val CAPTION_GAP_TIGHT = 4f

        /** The most caption lines a 24h tile shows; longer locations are ellipsised. */
        private const val DIGITAL24_CAPTION_LINES = 2

        /** The most caption lines an analog tile shows before it is ellipsised. */
        private const val ANALOG_CAPTION_LINES = 4
    }
}
