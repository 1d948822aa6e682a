package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.content.res.AppCompatResources

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

/**
 * Weather screen rendered on a [Canvas], in one of two layouts:
 *
 *  - **Sky** — a flat panel on the left (place, time, date, current
 *    temperature and icon) and up to five forecast columns beside it.
 *  - **Pacific blue** — an optional remote backdrop over black with a
 *    gradient and scrim; a centred current-conditions block (location,
 *    icon, temperature, description, humidity/wind) and a forecast card
 *    below it, the first day filled with the accent colour.
 *
 * ## Sizing
 *
 * Everything is authored against a 1920x1080 stage and scaled by
 * `min(width/1920, height/1080)`.
 *
 * ## The clock ticks itself
 *
 * [Config.clockBaseMs] is anchored to [SystemClock.elapsedRealtime] at bind
 * time and advanced locally; the view redraws every 20 s while it has data.
 * Rebinding replaces the anchor.
 *
 * ## Icons
 *
 * Remote icons are fetched with Glide; until one arrives, or when it fails,
 * the icon's local fallback drawable is drawn instead.
 *
 * ## Logging
 *
 * Logs [AppLogger.i]/[AppLogger.w] under tag `WeatherAppView`.
 */
class WeatherAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Everything a weather response determines about the slide. */
    data class Config(
        /** `true` → Sky template, `false` → Pacific blue. */
        val sky: Boolean = false,
        /** `false` draws the empty screen. */
        val hasData: Boolean = false,
        val location: String = "",
        val unit: String = "°C",
        val temp: String = "--",
        val description: String = "—",
        val humidity: String = "--",
        val wind: String = "--",
        val icon: Icon = Icon(null, 0),
        val days: List<Day> = emptyList(),
        /** Epoch ms the clock starts from, formatted in UTC. */
        val clockBaseMs: Long = 0,
        /** Pacific blue remote backdrop; null → gradient over black only. */
        val backgroundUrl: String? = null,
        val textPrimary: Int = -0x1,
        val textSecondary: Int = -0x1,
        val bgPrimary: Int = Color.parseColor("#0B51B0"),
        val bgSecondary: Int = Color.parseColor("#1E6DE0"),
        val bgAccent: Int = Color.parseColor("#4DA3FF")
    )

    /** One forecast column / card. The unit is appended from [Config.unit]. */
    data class Day(val shortLabel: String, val longLabel: String, val high: String, val low: String, val icon: Icon)

    /** Remote render (when [url] is non-null and fetched) with local fallback. */
    data class Icon(val url: String?, val fallback: Int)

    /**
     * The default has no data, so the empty screen shows until the first bind.
     */
    private var config = Config()

    // ----- clock ------------------------------------------------------------

    /** See class doc — server tick + uptime at bind, advanced every 20 s. */
    private var clockBase = 0L
    private var clockOrigin = 0L

    /**
     * The tick reposts itself even while there is no data, so a later bind with data is redrawn on
     * the next tick without restarting the loop.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            if (config.hasData) invalidate() // empty screens don't redraw
            postDelayed(this, TICK_MS)
        }
    }

    // ----- paints, reused across frames -------------------------------------

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused rectangles avoid allocating on every frame.
     */
    private val box = RectF()
    private val dst = RectF()
    private val pin = Path()

    // ----- images -----------------------------------------------------------

    private val bitmaps = HashMap<String, Bitmap>()
    /**
     * Holds every URL handed to Glide while attached, whether or not it loaded. Each URL is
     * requested at most once per attachment; if it fails, its icon keeps showing the fallback.
     */
    private val requested = HashSet<String>()
    private val targets = ArrayList<CustomTarget<Bitmap>>()
    private val icons = HashMap<Int, Drawable>()


    // ----- typefaces — resolved once

    private val light = weight(300)
    private val regular = weight(400)
    private val medium = weight(500)
    private val semibold = weight(600)
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    // -------------------------------------------------------------------------
    // API
    // -------------------------------------------------------------------------

    fun bind(cfg: Config) {
        // Config is replaced before prefetch, which reads its URLs.
        config = cfg
        clockBase = cfg.clockBaseMs
        // The anchor is reset on every bind, so the clock restarts from the new base.
        clockOrigin = SystemClock.elapsedRealtime()
        AppLogger.i(
            TAG, "bind → ${if (cfg.sky) "Sky" else "PacificBlue"} " +
                    "location='${cfg.location}' temp=${cfg.temp}${cfg.unit} " +
                    "days=${cfg.days.size} hasData=${cfg.hasData}"
        )
        prefetch()
        invalidate()
    }

    /**
     * The URLs are deduplicated and anything already loaded is skipped. requested.add runs only
     * for URLs not yet in bitmaps, and it is false for URLs already queued, so a rebind with the
     * same URLs starts no new loads.
     */
    private fun prefetch() {
        buildList {
            config.backgroundUrl?.let { add(it) }
            config.icon.url?.let { add(it) }
            config.days.forEach { day -> day.icon.url?.let { add(it) } }
        }.distinct()
            .filter { it !in bitmaps && requested.add(it) }
            .forEach { url ->
                GlideNetwork.ensureRegistered(context)
                // The application context ties these loads to the app's lifetime rather than to an
                // activity's, so they are not cleared when the hosting screen stops, only at detach.
                targets += Glide.with(context.applicationContext).asBitmap().load(url)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // The bitmap is kept keyed by URL. postInvalidate may be called from
                            // any thread and queues a redraw that picks up the bitmap.
                            bitmaps[url] = resource
                            postInvalidate()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) = Unit

                        // On failure the local fallback keeps being drawn.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            AppLogger.w(TAG, "image failed → $url")
                        }
                    })
            }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing first keeps a detach and reattach from leaving two tick loops queued.
        removeCallbacks(clockTick)
        postDelayed(clockTick, TICK_MS)
        prefetch()
    }

    override fun onDetachedFromWindow() {
        // The tick is removed before the view leaves the window, so it cannot fire on a detached
        // view.
        removeCallbacks(clockTick)
        // The app-wide Glide would keep these targets, and this view with them; attaching loads
        // the images again.
        targets.forEach { Glide.with(context.applicationContext).clear(it) }
        targets.clear()
        requested.clear()
        bitmaps.clear()
        super.onDetachedFromWindow()
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero; drawing is skipped rather than scaling by 0.
        if (w <= 0f || h <= 0f) return
        // The stage is scaled uniformly to fit. Example: 1280x720 gives 0.667, and 1920x1200 gives
        // 1.0 with 120 left over vertically.
        val s = minOf(w / BASE_W, h / BASE_H)

        if (!config.hasData) {
            drawEmpty(canvas, w, h, s)
            return
        }
        if (config.sky) drawSky(canvas, w, h, s) else drawPacific(canvas, w, h, s)
    }

    // ----- empty ------------------------------------------------------------

    private fun drawEmpty(canvas: Canvas, w: Float, h: Float, s: Float) {
        // The fill paint is shared, and a leftover shader would override the flat colour.
        fill.shader = null
        fill.color = EMPTY_BG
        canvas.drawRect(0f, 0f, w, h, fill)

        val fs = EMPTY_TEXT_SIZE * s
        // The box is centred on h / 2, so the message sits in the middle of the view.
        val line = fs * LINE
        drawText(
            canvas, EMPTY_MESSAGE, w / 2f,
            baseline(h / 2f - line / 2f, line, fs, regular), fs,
            EMPTY_TEXT, regular, align = Paint.Align.CENTER
        )
    }

    // ----- shared parts -----------------------------------------------------

    /**
     * The full-bleed backdrop: black, the photo once it has arrived, then a
     * vertical gradient into [Config.bgSecondary] and a diagonal scrim.
     */
    private fun drawStage(canvas: Canvas, w: Float, h: Float) {
        fill.shader = null
        fill.color = Color.BLACK
        canvas.drawRect(0f, 0f, w, h, fill)

        config.backgroundUrl?.let { url ->
            bitmaps[url]?.let { drawCover(canvas, it, w, h) }
        }

        // Same RGB as bgSecondary at zero alpha, so the backdrop shows fully at the top and is
        // covered by the opaque colour at the bottom.
        fill.shader = LinearGradient(
            0f, 0f, 0f, h,
            config.bgSecondary and 0x00FFFFFF, config.bgSecondary, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w, h, fill)

        // Diagonal scrim, darkest in the middle.
        fill.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(SCRIM_EDGE, SCRIM_CENTER, SCRIM_EDGE),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        // The shader is cleared so later flat fills on the shared paint use their colour.
        fill.shader = null
    }

    // -------------------------------------------------------------------------
    // Pacific blue
    // -------------------------------------------------------------------------

    private fun drawPacific(canvas: Canvas, w: Float, h: Float, s: Float) {
        drawStage(canvas, w, h)

        // Conditions block: location row, icon, temperature, description and
        // the humidity/wind row, ten apart.
        val location = LOC_SIZE * s * LINE
        // The icon row is the icon's own size, without a line-height factor.
        val glyph = CURRENT_ICON * s
        val temp = TEMP_SIZE * s * LINE
        val desc = DESC_SIZE * s * LINE
        val stats = STATS_SIZE * s * LINE
        val statsGap = STATS_MARGIN_TOP * s
        val gap = STACK_GAP * s

        // Forecast card: padding, header line, header gap and the cell row.
        val header = HEADER_SIZE * s * LINE
        // At s = 1 this is 24 + 33 + 16 + 220 + 30 = 323.
        val card = CARD_PAD_TOP * s + header + HEADER_PAD_BOTTOM * s + CELL_HEIGHT * s + CARD_PAD_BOTTOM * s
        val cardTop = CARD_MARGIN_TOP * s

        // The four stack gaps are the ones after location, icon, temperature and description in
        // drawCurrent. At s = 1 the conditions total 416 and the forecast block 20 + 323 = 343.
        val rules = floatArrayOf(
            location + glyph + temp + desc + statsGap + stats + 4 * gap, // conditions
            cardTop + card // forecast, which has its own margin-top
        )
        val tops = spaceAround(h, rules, 0f)

        drawCurrent(canvas, w, tops[0], s, location, glyph, temp, desc, statsGap, stats, gap)

        // The forecast rule includes its top margin, so the card itself starts that margin below
        // its slot.
        drawCard(canvas, w, tops[1] + cardTop, card, header, s)
    }

    /**
     * Location pin + name, condition icon, temperature with unit, condition
     * text, then humidity/wind — all centred horizontally.
     */
    private fun drawCurrent(
        canvas: Canvas,
        w: Float,
        top: Float,
        s: Float,
        rLocation: Float,
        rIcon: Float,
        rTemp: Float,
        rDesc: Float,
        rStatsTop: Float,
        rStats: Float,
        stack: Float
    ) {
        val ink = config.textPrimary
        val cx = w / 2f
        var y = top

        // Location row — the pin beside the upper-cased name, both centred
        // on the line.
        run {
            val ts = LOC_SIZE * s
            val ps = LOC_PIN * s
            // Upper-casing follows the device locale's case rules.
            val text = config.location.uppercase(Locale.getDefault())
            val tw = widthOf(text, ts, semibold, LOC_TRACKING)
            // The pin, the gap and the tracked text are measured together so the whole row is
            // centred. The width uses the same tracking the text is drawn with.
            val rowW = LOC_GAP * s + ps + tw
            val left = cx - rowW / 2f
            drawPin(canvas, left, y + (rLocation - ps) / 2f, ps, ink)
            drawText(
                canvas, text, left + ps + LOC_GAP * s,
                baseline(y, rLocation, ts, semibold), ts, ink, semibold, LOC_TRACKING
            )
            y += rLocation
        }

        y += stack
        drawIcon(canvas, config.icon, cx, y + rIcon / 2f, rIcon)
        y += rIcon + stack

        // Temperature and unit, centred as a pair.
        run {
            val bigFs = TEMP_SIZE * s
            val unitFs = TEMP_UNIT_SIZE * s
            val tw = widthOf(config.temp, bigFs, light)
            val uw = widthOf(config.unit, unitFs, light)
            val gap = TEMP_UNIT_GAP * s
            // Number and unit are centred as one run and share the big text's baseline.
            val left = cx - (tw + gap + uw) / 2f
            val base = baseline(y, rTemp, bigFs, light)
            drawText(canvas, config.temp, left, base, bigFs, ink, light)
            drawText(canvas, config.unit, left + tw + gap, base, unitFs, ink, light)
        }
        y += rTemp + stack

        run {
            val fs = DESC_SIZE * s
            drawText(
                canvas, config.description, cx, baseline(y, rDesc, fs, regular), fs,
                ink, regular, align = Paint.Align.CENTER
            )
        }
        // The stats row also gets its own top margin on top of the stack gap.
        y += rDesc + stack + rStatsTop

        // Humidity and wind with a 30 gap, centred as a pair.
        run {
            val fs = STATS_SIZE * s
            val hum = "$HUMIDITY_GLYPH ${config.humidity}%"
            val wnd = "$WIND_GLYPH ${config.wind} $WIND_UNIT"
            val hw = widthOf(hum, fs, medium)
            val ww = widthOf(wnd, fs, medium)
            val gap = STATS_GAP * s
            val left = cx - (hw + gap + ww) / 2f
            val base = baseline(y, rStats, fs, medium)
            val colour = fade(ink, STATS_ALPHA)
            drawText(canvas, hum, left, base, fs, colour, medium)
            drawText(canvas, wnd, left + hw + gap, base, fs, colour, medium)
        }
    }

    /**
     * The forecast card — a clock header and equal columns, the first day
     * on the accent colour.
     */
    private fun drawCard(canvas: Canvas, w: Float, top: Float, card: Float, header: Float, s: Float) {
        // The card width is a share of the view, not scaled by s.
        val cardW = w * CARD_WIDTH
        val left = (w - cardW) / 2f
        val corner = CARD_RADIUS * s

        box.set(left, top, left + cardW, top + card)
        fill.shader = null
        fill.color = config.bgPrimary
        canvas.drawRoundRect(box, corner, corner, fill)

        // Header — `time DATE`, upper-cased, in white, flush right.
        run {
            val fs = HEADER_SIZE * s
            val text = ("${clockText(TIME_FMT)} ${clockText(DATE_FMT)}").uppercase(Locale.getDefault())
            drawText(
                canvas, text, box.right - CARD_PAD_X * s, baseline(top + CARD_PAD_TOP * s, header, fs, medium),
                fs, Color.WHITE, medium, HEADER_TRACKING, Paint.Align.RIGHT
            )
        }

        val days = config.days
        // The header is drawn even with no forecast days. Only the cells are skipped, and an empty
        // list would otherwise divide by zero.
        if (days.isEmpty()) return

        val gap = CELL_GAP * s
        val start = left + CARD_PAD_X * s
        val end = left + cardW - CARD_PAD_X * s
        // Equal columns after the padding and inter-cell gaps. At 1920 wide with five days: (1476
        // - 64) / 5 = 282.4.
        val cell = (end - start - gap * (days.size - 1)) / days.size
        val cellTop = top + CARD_PAD_TOP * s + header + HEADER_PAD_BOTTOM * s

        days.forEachIndexed { i, day ->
            val cx = start + i * (cell + gap) + cell / 2f
            val cellLeft = start + i * (cell + gap)
            // Only the first day gets the accent cell behind it.
            if (i == 0) {
                box.set(cellLeft, cellTop, cellLeft + cell, cellTop + CELL_HEIGHT * s)
                fill.color = config.bgAccent
                canvas.drawRoundRect(box, CELL_RADIUS * s, CELL_RADIUS * s, fill)
            }
            drawCell(canvas, day, cx, cellTop, CELL_HEIGHT * s, s)
        }
    }

    private fun drawCell(canvas: Canvas, day: Day, cx: Float, top: Float, height: Float, s: Float) {
        val ink = config.textSecondary

        val rDay = CELL_LABEL_SIZE * s * LINE
        val rIcon = CELL_ICON * s
        val rTemps = CELL_TEMP_SIZE * s * LINE
        val gap = CELL_ICON_MARGIN * s

        val pad = CELL_PAD_V * s
        // The icon rule includes its margin on both sides, so the margin is kept even when there
        // is no slack.
        val rules = floatArrayOf(rDay, gap * 2f + rIcon, rTemps)
        // Vertical padding is taken off first. At s = 1 there are 180 for 120 of content, so each
        // row gets 20 of slack, 10 above and 10 below.
        val tops = spaceAround(height - pad * 2f, rules, 0f)
        val y = top + pad

        run {
            val fs = CELL_LABEL_SIZE * s
            drawText(
                canvas, day.shortLabel, cx, baseline(y + tops[0], rDay, fs, bold), fs, ink, bold,
                align = Paint.Align.CENTER
            )
        }

        drawIcon(canvas, day.icon, cx, y + tops[1] + gap + rIcon / 2f, rIcon)

        // High, dash, low — measured as one run and centred.
        run {
            val ts = CELL_TEMP_SIZE * s
            val ds = CELL_DASH_SIZE * s
            val margin = CELL_DASH_MARGIN * s
            val high = "${day.high}${config.unit} "
            val low = "${day.low}${config.unit}"
            val hw = widthOf(high, ts, semibold)
            val dw = widthOf(DASH, ds, semibold)
            val lw = widthOf(low, ts, semibold)
            // high already ends with a space, and the dash has a margin on each side, so total
            // must match the x advances below.
            val total = hw + margin * 2f + dw + lw
            var x = cx - total / 2f
            val base = baseline(y + tops[2], rTemps, ts, semibold)
            drawText(canvas, high, x, base, ts, ink, semibold)
            x += hw + margin
            drawText(canvas, DASH, x, base, ds, ink, semibold)
            x += dw + margin
            drawText(canvas, low, x, base, ts, ink, semibold)
        }
    }

    // -------------------------------------------------------------------------
    // Sky
    // -------------------------------------------------------------------------

    private fun drawSky(canvas: Canvas, w: Float, h: Float, s: Float) {
        val panel = w * SKY_PANEL_WIDTH

        // Left panel — flat main colour.
        fill.shader = null
        fill.color = config.bgPrimary
        canvas.drawRect(0f, 0f, panel, h, fill)

        // Forecast band — flat accent colour.
        fill.color = config.bgAccent
        canvas.drawRect(panel, 0f, w, h, fill)

        drawSkyPanel(canvas, panel, h, s)

        // Up to five cells over the band.
        val days = config.days.take(SKY_DAYS)
        if (days.isEmpty()) return
        // At 1920 wide, the 1152-wide band gives five columns of 230.4.
        val cellW = (w - panel) / days.size
        days.forEachIndexed { i, day ->
            val cellLeft = panel + i * cellW
            if (i == 0) {
                // First column is highlighted with the secondary colour.
                fill.shader = null
                fill.color = config.bgSecondary
                canvas.drawRect(cellLeft, 0f, cellLeft + cellW, h, fill)
            }
            drawSkyCell(canvas, day, cellLeft, cellW, h, s)
        }
    }

    /** Place, time and date at the top; temperature and icon at the bottom. */
    private fun drawSkyPanel(canvas: Canvas, panel: Float, h: Float, s: Float) {
        val pad = SKY_PAD * s
        val ink = config.textPrimary
        val soft = fade(config.textSecondary, SKY_META_ALPHA)
        val left = pad
        val width = panel - pad * 2f

        // Location.
        run {
            val fs = SKY_PLACE_SIZE * s
            val line = fs * LINE
            val text = ellipsized(config.location, fs, semibold, width)
            drawText(canvas, text, left, baseline(pad, line, fs, semibold), fs, ink, semibold)
        }

        // Time — and the date 10 under it.
        run {
            val fs = SKY_META_SIZE * s
            val line = fs * LINE
            val top = pad + SKY_PLACE_SIZE * s * LINE + SKY_PLACE_MARGIN * s
            drawText(canvas, clockText(TIME_FMT), left, baseline(top, line, fs, regular), fs, soft, regular)
            drawText(
                canvas, clockText(DATE_FMT), left,
                baseline(top + line + SKY_META_GAP * s, line, fs, regular), fs, soft, regular
            )
        }

        // Temperature row — digits plus unit on the left, the icon flush
        // right, both centred on the row at the bottom of the panel.
        run {
            val fs = SKY_TEMP_SIZE * s
            val uf = SKY_UNIT_SIZE * s
            val gap = SKY_UNIT_GAP * s
            // The row is as tall as the taller of icon and digits. At s = 1 that is the 230 icon,
            // and the digits centre on it.
            val rowH = maxOf(SKY_ICON * s, fs)
            val top = h - pad - rowH

            val base = baseline(top, rowH, fs, light)
            val tw = widthOf(config.temp, fs, light)
            drawText(canvas, config.temp, pad, base, fs, ink, light)
            drawText(canvas, config.unit, pad + tw + gap, base, uf, ink, light)

            val icon = SKY_ICON * s
            // The icon's right edge sits one padding in from the panel edge.
            drawIcon(canvas, config.icon, panel - pad - icon / 2f, top + rowH / 2f, icon)
        }
    }

    /** One forecast column — weekday, icon, high, low. */
    private fun drawSkyCell(canvas: Canvas, day: Day, cellLeft: Float, cellW: Float, h: Float, s: Float) {
        val ink = config.textPrimary
        val cx = cellLeft + cellW / 2f

        val rDay = SKY_LABEL_SIZE * s * LINE
        val rIcon = SKY_CELL_ICON * s
        val rTemp = SKY_CELL_TEMP_SIZE * s * LINE
        // Two temperature lines with the gap between them.
        val rTemps = rTemp * 2f + SKY_CELL_TEMP_GAP * s
        // Fixed 38 gap between the rules, the rest spread around them.
        val gap = SKY_CELL_GAP * s
        val pad = SKY_CELL_PAD_V * s
        // The 38 gaps are fixed, and the remaining height is spread around the three rules. At s =
        // 1 and 1080 high: 1004 available, 340.5 used, about 221 of slack per rule.
        val offsets = spaceAround(h - pad * 2f, floatArrayOf(rDay, rIcon, rTemps), gap)
        val top = pad

        drawText(
            canvas, day.longLabel, cx, baseline(top + offsets[0], rDay, SKY_LABEL_SIZE * s, semibold),
            SKY_LABEL_SIZE * s, ink, semibold, align = Paint.Align.CENTER
        )

        drawIcon(canvas, day.icon, cx, top + offsets[1] + rIcon / 2f, rIcon)

        run {
            val fs = SKY_CELL_TEMP_SIZE * s
            val high = top + offsets[2]
            // High, then the low one line and a 10 gap below it.
            drawText(
                canvas, "${day.high}${config.unit}", cx, baseline(high, rTemp, fs, semibold), fs, ink,
                semibold, align = Paint.Align.CENTER
            )
            drawText(
                canvas, "${day.low}${config.unit}", cx,
                baseline(high + rTemp + SKY_CELL_TEMP_GAP * s, rTemp, fs, regular), fs, ink, regular,
                align = Paint.Align.CENTER
            )
        }
    }

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    /**
     * Top offsets of [sizes] stacked in [available] space: a fixed [gap]
     * between every pair, and the leftover space split equally, half before
     * and half after each item.
     */
    private fun spaceAround(available: Float, sizes: FloatArray, gap: Float): FloatArray {
        // With no sizes an empty array comes back. Slack never goes negative, so content taller
        // than the space stacks from 0 and runs past the end instead of overlapping. Example:
        // available 1080, sizes 416 and 343, gap 0 gives slack 321 and 160.5 per item, so the tops
        // are 80.25 and 656.75.
        val used = sizes.sum() + gap * (sizes.size - 1)
        val slack = (available - used).coerceAtLeast(0f)
        val per = slack / sizes.size
        var y = 0f
        return FloatArray(sizes.size) { i ->
            if (i > 0) y += gap
            y += per / 2f
            val top = y
            y += sizes[i] + per / 2f
            top
        }
    }

    // -------------------------------------------------------------------------
    // Painting primitives
    // -------------------------------------------------------------------------

    /** The baseline that centres a line of text vertically in a box of height [line]. */
    private fun baseline(top: Float, line: Float, ts: Float, font: Typeface): Float {
        label.typeface = font
        label.textSize = ts
        val fm = label.fontMetrics
        // Ascent is negative and descent positive, so their mean is the glyph box centre relative
        // to the baseline. Example: ascent -20 and descent 5 put the baseline 7.5 below the box's
        // middle.
        return top + line / 2f - (fm.ascent + fm.descent) / 2f
    }

    /** The advance width of [text] at [ts]. */
    private fun widthOf(text: String, ts: Float, font: Typeface, tracking: Float = 0f): Float {
        label.typeface = font
        label.textSize = ts
        // Tracking stays set on the shared paint after measuring. drawText sets it again before
        // drawing, and ellipsized clears it.
        label.letterSpacing = tracking
        return label.measureText(text)
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        ts: Float,
        colour: Int,
        font: Typeface,
        tracking: Float = 0f,
        align: Paint.Align = Paint.Align.LEFT
    ) {
        // Empty text or a non-positive size draws nothing.
        if (text.isEmpty() || ts <= 0f) return
        label.typeface = font
        label.textSize = ts
        label.color = colour
        label.letterSpacing = tracking
        label.textAlign = align
        canvas.drawText(text, x, y, label)
        // The shared paint is put back to left alignment and no tracking, so the next user starts
        // from defaults.
        label.textAlign = Paint.Align.LEFT
        label.letterSpacing = 0f
    }

    /** [text] truncated with an ellipsis to fit [width]. */
    private fun ellipsized(text: String, ts: Float, font: Typeface, width: Float): String {
        label.typeface = font
        label.textSize = ts
        label.letterSpacing = 0f
        // A non-positive width returns the text whole.
        if (width <= 0f || label.measureText(text) <= width) return text
        return TextUtils.ellipsize(text, label, width, TextUtils.TruncateAt.END).toString()
    }

    /**
     * Scales the colour's existing alpha. Example: opaque 255 at 0.9 becomes 229.
     */
    private fun fade(colour: Int, factor: Float): Int =
        Color.argb(
            (Color.alpha(colour) * factor).toInt().coerceIn(0, 255),
            Color.red(colour), Color.green(colour), Color.blue(colour)
        )

    /** Cover scaling, centred horizontally and aligned to the bottom. */
    private fun drawCover(canvas: Canvas, bmp: Bitmap, w: Float, h: Float) {
        if (bmp.width <= 0 || bmp.height <= 0) return
        // Cover scaling with the bottom edge pinned, so any crop comes off the top. Example: a
        // 1000x1000 image on 1920x1080 scales by 1.92 to 1920x1920 and starts at y = -840.
        val scale = maxOf(w / bmp.width, h / bmp.height)
        val dw = bmp.width * scale
        val dh = bmp.height * scale
        val sx = (w - dw) / 2f
        dst.set(sx, h - dh, sx + dw, h)
        canvas.drawBitmap(bmp, null, dst, image)
    }

    /** Remote glyph when fetched, otherwise the local fallback if there is one. */
    private fun drawIcon(canvas: Canvas, icon: Icon, cx: Float, cy: Float, size: Float) {
        if (size <= 0f) return
        val bmp = icon.url?.let { bitmaps[it] }
        if (bmp != null && bmp.width > 0 && bmp.height > 0) {
            // Contain scaling inside the square slot.
            val scale = minOf(size / bmp.width, size / bmp.height)
            val dw = bmp.width * scale
            val dh = bmp.height * scale
            dst.set(cx - dw / 2f, cy - dh / 2f, cx + dw / 2f, cy + dh / 2f)
            canvas.drawBitmap(bmp, null, dst, image)
            return
        }
        // Resource id 0 means no fallback.
        if (icon.fallback == 0) return
        // Drawables are cached by resource id. One instance is shared by every icon using that id,
        // so its bounds are set right before each draw.
        val d = icons[icon.fallback]
            ?: AppCompatResources.getDrawable(context, icon.fallback)?.also { icons[icon.fallback] = it }
        d ?: return
        d.setBounds(
            (cx - size / 2f).toInt(), (cy - size / 2f).toInt(),
            (cx + size / 2f).toInt(), (cy + size / 2f).toInt()
        )
        d.draw(canvas)
    }

    /** A location pin on a 24-unit viewport, stroked. */
    private fun drawPin(canvas: Canvas, left: Float, top: Float, size: Float, colour: Int) {
        if (size <= 0f) return
        // The path is built once on first use, in 24-unit viewport coordinates, and reused for
        // every draw.
        if (pin.isEmpty) {
            pin.moveTo(20f, 10f)
            pin.cubicTo(20f, 16f, 12f, 22f, 12f, 22f)
            pin.cubicTo(12f, 22f, 4f, 16f, 4f, 10f)
            // The upper half of the circle centred at (12, 10) with radius 8, from (4, 10) round
            // to (20, 10), closing the teardrop.
            pin.arcTo(RectF(4f, 2f, 20f, 18f), 180f, 180f)
            pin.close()
            pin.addCircle(12f, 10f, 3f, Path.Direction.CW)
        }
        val k = size / PIN_VIEWPORT
        stroke.color = colour
        stroke.strokeWidth = PIN_STROKE * k
        // Save and restore keep the translate and scale from reaching later drawing.
        canvas.save()
        canvas.translate(left, top)
        canvas.scale(k, k)
        canvas.drawPath(pin, stroke)
        canvas.restore()
    }

    // -------------------------------------------------------------------------
    // Clock
    // -------------------------------------------------------------------------

    private fun clockText(pattern: SimpleDateFormat): String {
        // The shown time is the bind-time base plus uptime elapsed since bind. Example: 90 000 ms
        // after bind, a base of 12:00:00 UTC shows 12:01 PM. Uptime keeps counting through deep
        // sleep, so the clock does not stall.
        val ms = clockBase + (SystemClock.elapsedRealtime() - clockOrigin)
        return pattern.format(Date(ms))
    }

    /**
     * A sans-serif [Typeface] of the given weight. From API 28 the weight is
     * used directly; below that it maps to light, regular, medium or bold by
     * threshold.
     */
    private fun weight(value: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The weight overload exists from API 28 only.
            Typeface.create(Typeface.SANS_SERIF, value, false)
        } else {
            when {
                value <= 300 -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                // The 600 check must stay ahead of the 500 one, or semibold would resolve to
                // medium below API 28.
                value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                else -> Typeface.SANS_SERIF
            }
        }

    companion object {
        private const val TAG = "WeatherAppView"

        /** The authored stage. Both templates are built against this size. */
        private const val BASE_W = 1920f
        private const val BASE_H = 1080f

        /** Redraw interval of the clock. */
        private const val TICK_MS = 20_000L

        /** Forecast card width as a share of the view. */
        private const val CARD_WIDTH = 0.8f

        private const val CELL_HEIGHT = 220f
        private const val CELL_RADIUS = 20f
        private const val CARD_MARGIN_TOP = 20f

        private const val CARD_PAD_TOP = 24f
        private const val CARD_PAD_BOTTOM = 30f
        private const val CARD_PAD_X = 30f
        private const val CARD_RADIUS = 30f
        private const val HEADER_SIZE = 22f
        private const val HEADER_PAD_BOTTOM = 16f
        private const val HEADER_TRACKING = 0.025f

        private const val CELL_GAP = 16f

        private const val CELL_PAD_V = 20f
        private const val CELL_LABEL_SIZE = 20f
        private const val CELL_TEMP_SIZE = 20f

        private const val CELL_DASH_SIZE = 16f
        private const val CELL_DASH_MARGIN = 4f

        private const val CELL_ICON = 40f
        private const val CELL_ICON_MARGIN = 10f

        /** At most this many Sky forecast columns. */
        private const val SKY_DAYS = 5
        private const val SKY_PAD = 58f

        private const val SKY_PLACE_SIZE = 48f
        private const val SKY_META_SIZE = 29f
        private const val SKY_META_GAP = 10f
        private const val SKY_META_ALPHA = 0.9f

        private val SKY_PLACE_MARGIN: Float = 38f

        private val SKY_TEMP_SIZE: Float = 100f

        private const val SKY_UNIT_SIZE = 30f
        private const val SKY_UNIT_GAP = 5f

        private const val SKY_ICON = 230f

        /** Sky left panel width as a share of the view. */
        private const val SKY_PANEL_WIDTH = 0.4f

        private const val SKY_CELL_PAD_V = 38f

        private const val SKY_CELL_GAP = 38f
        private val SKY_CELL_TEMP_SIZE: Float = 31f
        private const val SKY_CELL_ICON = 115f

        private const val SKY_CELL_TEMP_GAP = 10f

        private const val SKY_LABEL_SIZE: Float = 31f

        /** Line height as a multiple of the text size. */
        private const val LINE = 1.5f

        private const val DESC_SIZE = 24f

        private const val STATS_SIZE = 20f
        private const val STATS_MARGIN_TOP = 10f
        private const val STATS_GAP = 30f
        private const val STATS_ALPHA = 0.9f

        private const val LOC_PIN = 28f
        private const val LOC_GAP = 10f
        private const val LOC_SIZE = 20f
        private const val LOC_TRACKING = 0.3f

        private val CURRENT_ICON = 150f
        private val TEMP_SIZE = 80f
        private val TEMP_UNIT_SIZE = 40f
        private val TEMP_UNIT_GAP = 10f

        private const val STACK_GAP = 10f

        /** Pin stroke width in viewport units. */
        private const val PIN_STROKE = 2.6f

        /** The pin path is authored on a 24-unit grid. */
        private const val PIN_VIEWPORT = 24f

        /** Pacific-blue scrim: black at 20 % in the middle, 10 % at the edges. */
        private const val SCRIM_CENTER = 0x33000000

        private const val SCRIM_EDGE = 0x1A000000

        private const val EMPTY_TEXT = 0xFF475569.toInt()

        private const val EMPTY_MESSAGE = "No weather data available"

        private const val EMPTY_TEXT_SIZE = 28f

        private const val EMPTY_BG = 0xFFE2E8F0.toInt()

        /**
         * Only clockText uses these formatters, and it runs from onDraw on the UI thread, so the
         * shared SimpleDateFormat instances are never used concurrently. English and UTC make the
         * text depend on clockBaseMs alone, not on the device's language or zone.
         */
        private val DATE_FMT = SimpleDateFormat("EEEE, MMMM dd", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        private val TIME_FMT = SimpleDateFormat("hh:mm a", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        private const val HUMIDITY_GLYPH = "💧"
        private const val WIND_GLYPH = "💨"
        private const val WIND_UNIT = "mph"
        private const val DASH = "–"
    }
}
