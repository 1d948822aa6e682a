/*
 * Draws a full-screen carousel that shows one follow item at a time over that item's colour: a
 * brand glyph, an optional title, the handle, a white card holding a QR code of the item's url,
 * and an optional footer. bind stores a Config. relayout turns the view size and item count into a
 * Laid geometry snapshot, and onDraw combines that snapshot with elapsed-realtime clocks to get
 * the entry fade, the rise and the vertical slide between items. With two or more items, a side
 * rail or bottom strip lists every item and marks the active one with a caret. schedule keeps one
 * ticker runnable posted only while the view is attached, visible and has data.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.LinkedHashMap
import kotlin.math.roundToInt

/** Custom-rendered "Follow us" template. Units are defined against a 1920×1080 reference and scaled by min(w/1920, h/1080). */
class FollowUsAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** hasData: there is a follow list to show; when false only the opaque black field is drawn. */
    data class Config(
        val hasData: Boolean = false,
        val title: String = "",
        val footer: String = "",
        val holdMs: Long = 5_000L,
        val items: List<Item> = emptyList(),
    )

    /**
     * Per item: glyph is the key passed to BrandGlyphs.bitmap, color fills its slide and its list
     * cell, handle is the shown text, and url is encoded into the QR card.
     */
    data class Item(val glyph: String, val color: Int, val account: String, val handle: String, val url: String)

    /**
     * Geometry snapshot written only by relayout and read by every draw method. list is null when
     * there is a single item; stacked chooses the bottom strip over the side rail; contentTop is
     * where the vertically centred content stack begins; the row* values size the list cells.
     */
    private class Laid(
        val unit: Float,
        val slide: RectF, val list: RectF?, val stacked: Boolean, val contentTop: Float,
        val iconSize: Float, val titleSize: Float, val titleLine: Float,
        val handleSize: Float, val handleLine: Float,
        val card: Float, val cardPad: Float, val cardRadius: Float,
        val footerSize: Float, val footerLine: Float,
        val textMax: Float,
        val rowIcon: Float, val rowText: Float, val rowCaret: Float, val rowSlot: Float, val rowGap: Float, val rowPad: Float,
        val border: Float,
    )

    // Carousel state.
    private var config = Config()
    /**
     * Position of the item currently on screen; onDraw advances it modulo the item count as whole
     * hold-plus-slide cycles elapse.
     */
    private var index = 0
    /**
     * Start of the entry fade-and-rise animation, on the elapsedRealtime clock.
     */
    private var animStartedAt = 0L
    /**
     * Start of the current hold-plus-slide cycle; onDraw moves it forward by whole cycles so that
     * the remainder stays below one cycle.
     */
    private var cycleStartedAt = 0L
    /**
     * Null until the view has a size and items; onDraw retries relayout when it is null.
     */
    private var laid: Laid? = null

    /**
     * The Paint objects below are shared by all draw methods, which set colour, alpha and size on
     * each use and put alpha back to 255 afterwards, so no drawing step inherits a fade from
     * another.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val block = Paint()
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val image = Paint(Paint.FILTER_BITMAP_FLAG)
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangles and the Path are reused on every frame instead of being allocated in
     * onDraw.
     */
    private val rect = RectF()
    private val dst = RectF()
    private val cardRect = RectF()
    private val caret = Path()
    /**
     * Regular-weight sans-serif, used for every text in the view.
     */
    private val regular = weight(400)

    companion object {
        private const val TAG = "FollowUsAppView"

        // Reference resolution.
        private const val BASE_W = 1920f
        // With a 1920×1080 view the unit u0 is 1; a 960×1080 view gives min(0.5, 1) = 0.5.
        private const val BASE_H = 1080f

        // Card
        private const val CARD = 360f
        private const val SIDE_PAD = 22f
        private const val CARD_MT = 31f
        private const val FOOTER_MT = 24f
        // Card padding and corner radius scale with the card side, not with u. A 318.6 px card
        // gets about 28.4 px of padding and a 14.3 px radius.
        private const val CARD_PAD_RATIO = 0.089f
        private const val CARD_RADIUS_RATIO = 0.045f
        // The shadow is the card shape shifted down by 1.8% of the card side, about 5.7 px for a
        // 318.6 px card.
        private const val SHADOW_DROP = 0.018f

        // Vertical content budget
        private const val ICON = 124f
        private const val ICON_MB = 12f
        private const val TITLE_SIZE = 46f
        private const val TITLE_LINE = 62f
        private const val HANDLE_SIZE = 70f
        private const val HANDLE_LINE = 82f
        private const val FOOTER_SIZE = 32f
        private const val FOOTER_LINE = 46f
        private const val PAD = 46f
        private const val CARD_MAX_W_PCT = 0.52f
        private const val CARD_MAX_H_PCT = 0.46f
        // A width/height ratio below 1.05 puts the list in a bottom strip. Portrait and
        // near-square views are stacked.
        private const val STACK_ASPECT = 1.05f

        // Side strip
        private const val STRIP_H = 132f
        private const val STRIP_MIN_PCT = 0.07f
        private const val STRIP_MAX_PCT = 0.16f

        // Side rail (landscape): fixed 1/4-width band, metrics grown by up to 1.5× on tall rows.
        private const val LIST_PCT = 0.25f
        private const val SIDE_ICON = 40f
        private const val SIDE_TEXT = 28f
        private const val SIDE_CARET = 38f
        private const val SIDE_SLOT_RATIO = 2f
        private const val SIDE_GAP = 23f
        private const val SIDE_ROW_REF = 180f
        private const val SIDE_GROW_MAX = 1.5f
        // Smallest fraction an over-wide text may shrink to before it is ellipsised.
        private const val MIN_FIT = 0.45f
        // Glyph bitmaps may be up to 1.125 times as wide as they are tall; the rail reserves that
        // much width for the icon.
        private const val GLYPH_MAX_ASPECT = 1.125f
        private const val BORDER = 2f
        private const val CARET_W = 0.62f
        // Entry animation
        private const val OVERSHOOT = 1.25f
        private const val ENTER_DY = 42f
        private const val ENTER_MS = 760f
        // Alpha reaches full after a third of ENTER_MS, about 253 ms, while the rise keeps easing
        // for the whole 760 ms.
        private const val FADE_RATE = 3f
        // Vertical slide between items, separated by a gap in reference units.
        private const val SLIDE_MS = 340f
        private const val SLIDE_GAP = 19f
        private const val SLIDE_UNIT_BOOST = 1.18f
        // Upper bound on the shrink passes in relayout; the card term does not scale linearly with
        // u, so one pass can fall short.
        private const val SHRINK_PASSES = 4

        // QR bitmap cache size.
        private const val QR_CACHE = 8
        private const val ELLIPSIS = "…"

        private val SHADOW_COLOR = Color.argb(64, 0, 0, 0)
    }

    // LRU of rendered QR bitmaps keyed by url@side.
    private val qrCache = object : LinkedHashMap<String, Bitmap>(QR_CACHE, 0.75f, true) {
        // Access-ordered LinkedHashMap: each get moves its entry to the end, and a put that grows
        // the map past 8 entries drops the least recently used bitmap.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean = size > QR_CACHE
    }
    // Redraws and re-arms the next frame or hold wake-up.
    private val ticker = object : Runnable {
        // schedule decides whether to post again and how: on the next frame, after a delay, or not
        // at all.
        override fun run() { invalidate(); schedule() }
    }
    // onVisibilityChanged can fire from the View constructor before this class is initialised.
    private var ready = false

    /**
     * Runs after the superclass constructor, so any visibility callback that arrives earlier sees
     * ready == false.
     */
    init { ready = true }

    /** Rebinding an equal [Config] while a layout exists keeps the animation clocks and cached QR codes; anything else restarts from the first item. */
    fun bind(cfg: Config) {
        // Data-class equality compares every field, including the item list element by element.
        val kept = cfg == config && laid != null
        config = cfg
        if (!kept) {
            qrCache.clear()
            // Resetting both clocks to the same instant replays the entry animation and begins the
            // first hold.
            index = 0
            animStartedAt = SystemClock.elapsedRealtime()
            cycleStartedAt = animStartedAt
        }
        // The title is cut to 60 characters in the log line only.
        AppLogger.i(TAG, "bind → title='${cfg.title.take(60)}' items=${cfg.items.size} hold=${cfg.holdMs}ms hasData=${cfg.hasData}")
        // relayout must run before the invalidate so that onDraw sees geometry for the new config.
        relayout(); schedule(); invalidate()
    }

    /**
     * Removes any pending ticker post; schedule posts it again.
     */
    fun stopAnimations() { removeCallbacks(ticker) }

    /**
     * Resumes ticking on reattach; without this the carousel stays frozen after the view returns
     * to a window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (config.hasData && visibility == View.VISIBLE) schedule() }

    override fun onDetachedFromWindow() { stopAnimations(); super.onDetachedFromWindow() }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        // Hidden views stop ticking; showing the view again re-arms the ticker only if there is
        // data.
        if (visibility != View.VISIBLE) stopAnimations() else if (config.hasData) schedule()
    }

    /**
     * Card and icon sizes depend on the new size, so the cached QR bitmaps are dropped along with
     * the old layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); qrCache.clear(); relayout() }

    private fun schedule() {
        // Removing first keeps at most one ticker post pending, whatever path called schedule.
        removeCallbacks(ticker)
        if (!config.hasData || visibility != View.VISIBLE || !isAttachedToWindow) return
        val now = SystemClock.elapsedRealtime()
        // Redraw every frame during the entry animation.
        if (now - animStartedAt < ENTER_MS) { postOnAnimation(ticker); return }
        // With fewer than two items nothing moves after the entry animation, so no more wake-ups
        // are posted.
        if (config.items.size < 2) return
        val cycle = config.holdMs + SLIDE_MS.toLong()
        // Sleep through the rest of the hold, then animate frame by frame through the slide.
        val within = maxOf(0L, now - cycleStartedAt) % cycle
        // Example with holdMs 5000: the cycle is 5340 ms. At 12000 ms since cycleStartedAt, within
        // = 1320, so the ticker sleeps 3680 ms. At within = 5100 it is mid-slide and redraws every
        // frame.
        if (within < config.holdMs) postDelayed(ticker, config.holdMs - within) else postOnAnimation(ticker)
    }

    private fun relayout() {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f || config.items.isEmpty()) { laid = null; return }
        // Unit for the list metrics and border; the slide content later gets its own unit u.
        val u0 = minOf(w / BASE_W, h / BASE_H)
        // Narrow or portrait views put the item list in a bottom strip; wider ones use a side rail.
        val stacked = w / h < STACK_ASPECT
        val count = config.items.size
        var list: RectF? = null
        var slide = RectF(0f, 0f, w, h)
        // Defaults fit a single item, which has no list. Gap and padding still get a value because
        // Laid carries them.
        var rowIcon = 0f; var rowText = 0f; var rowCaret = 0f; var rowSlot = 0f; var rowGap = u0 * SIDE_GAP; var rowPad = u0 * SIDE_PAD
        if (count > 1) {
            if (stacked) {
                // The strip height is clamped to 7–16% of the height. A 1080×1920 view gives u0 =
                // 0.5625, so 132 × 0.5625 = 74.25 is raised to the 134.4 px minimum.
                val stripH = (u0 * STRIP_H).coerceIn(h * STRIP_MIN_PCT, h * STRIP_MAX_PCT)
                val cellW = w / count
                // Icon and caret are capped by both cell width and strip height. Four items on
                // that 1080-wide strip give cellW 270, rowIcon min(129.6, 64.5) = 64.5 and
                // rowCaret min(81, 32.3) = 32.3.
                rowIcon = minOf(cellW * 0.48f, stripH * 0.48f)
                rowCaret = minOf(cellW * 0.30f, stripH * 0.24f)
                list = RectF(0f, h - stripH, w, h)
                slide = RectF(0f, 0f, w, h - stripH)
            } else {
                val listW = w * LIST_PCT
                val rowH = h / count
                // Rows taller than the 180-unit reference grow metrics by up to 1.5×. With
                // 1920×1080 and 3 items, rowH = 360, the ratio is 2 and is clamped to 1.5.
                val grow = (rowH / (u0 * SIDE_ROW_REF)).coerceIn(1f, SIDE_GROW_MAX)
                // Each metric is also capped by a fraction of the row height so that short rows
                // stay inside their bounds. The 3-item example gives icon 60, text 42, caret 57,
                // slot 114.
                rowIcon = minOf(u0 * SIDE_ICON * grow, rowH * 0.52f)
                rowText = minOf(u0 * SIDE_TEXT * grow, rowH * 0.34f)
                rowCaret = minOf(u0 * SIDE_CARET * grow, rowH * 0.42f)
                rowSlot = rowCaret * SIDE_SLOT_RATIO
                rowGap = u0 * SIDE_GAP * grow
                rowPad = u0 * SIDE_PAD * grow
                // Shrink the handle text (down to MIN_FIT) when the widest handle would not fit beside the caret slot and icon.
                val allowance = listW - rowSlot - GLYPH_MAX_ASPECT * rowIcon - rowGap - rowPad
                if (allowance > 0f) {
                    measure.typeface = regular; measure.textSize = rowText; measure.letterSpacing = 0f
                    var widest = 0f
                    for (item in config.items) widest = maxOf(widest, measure.measureText(item.handle))
                    // Handles that are still too wide at the MIN_FIT floor are ellipsised later by
                    // clip in drawRail.
                    if (widest > allowance) rowText = maxOf(rowText * (allowance / widest), MIN_FIT * rowText)
                }
                list = RectF(w - listW, 0f, w, h)
                slide = RectF(0f, 0f, w - listW, h)
            }
        }
        // Scale against the slide area (slightly boosted, never above u0), then shrink until the content stack fits.
        var u = minOf(u0, minOf(slide.width() / BASE_W, slide.height() / BASE_H) * SLIDE_UNIT_BOOST)
        var stack = stackHeight(u, slide)
        for (guard in 0 until SHRINK_PASSES) {
            // Vertical room for the stack after PAD above and below. At u = 0.885: 1080 − 81.4 =
            // 998.6 px.
            val available = slide.height() - u * PAD * 2f
            if (available <= 0f || stack <= available) break
            // Scales u by the overshoot ratio, then measures again, because the card may be capped
            // by slide percentages rather than by u.
            u *= available / stack
            stack = stackHeight(u, slide)
        }
        val card = cardSide(u, slide)
        laid = Laid(
            u, slide, list, stacked, slide.top + maxOf(u * PAD, (slide.height() - stack) / 2f),
            u * ICON, u * TITLE_SIZE, u * TITLE_LINE, u * HANDLE_SIZE, u * HANDLE_LINE,
            card, card * CARD_PAD_RATIO, card * CARD_RADIUS_RATIO,
            u * FOOTER_SIZE, u * FOOTER_LINE,
            slide.width() - u * PAD * 2f,
            rowIcon, rowText, rowCaret, rowSlot, rowGap, rowPad,
            maxOf(1f, u0 * BORDER),
        )
    }

    /**
     * Sum of the slide content heights from top to bottom, matching the advances drawSlide makes.
     * At u = 0.885 with a title and a footer: 381 units × 0.885 = 337.2, plus a 318.6 card, gives
     * 655.8 px.
     */
    private fun stackHeight(u: Float, slide: RectF): Float =
        ICON * u + ICON_MB * u + HANDLE_LINE * u + CARD_MT * u + cardSide(u, slide) +
            (if (config.title.isNotEmpty()) TITLE_LINE * u else 0f) +
            (if (config.footer.isNotEmpty()) FOOTER_MT * u + FOOTER_LINE * u else 0f)

    /**
     * The card side is the smallest of 360 units, 52% of the slide width and 46% of the slide
     * height. At u = 0.885 on 1440×1080 that is min(318.6, 748.8, 496.8) = 318.6.
     */
    private fun cardSide(u: Float, slide: RectF) = minOf(CARD * u, slide.width() * CARD_MAX_W_PCT, slide.height() * CARD_MAX_H_PCT)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // The black base is painted on every frame, so an empty or unbound view still shows an
        // opaque field.
        fill.shader = null
        fill.color = Color.BLACK
        canvas.drawRect(0f, 0f, w, h, fill)
        val cfg = config
        if (!cfg.hasData || cfg.items.isEmpty()) return
        // Covers a first draw that comes before a relayout with usable size; when even that gives
        // no layout, only the black field is drawn.
        val l = laid ?: run { relayout(); laid ?: return }

        val now = SystemClock.elapsedRealtime()
        val enter = ((now - animStartedAt) / ENTER_MS).coerceIn(0f, 1f)
        // The fade runs three times faster than the entry. At 100 ms: enter 0.132, times 3 is
        // 0.395, alpha 101.
        val alpha = (enter * FADE_RATE).coerceIn(0f, 1f).let { (it * 255f).roundToInt().coerceIn(0, 255) }
        if (alpha == 0) return
        // Rise begins at 42 units below the final position, since backOut(0) = 0, and reaches 0 at
        // the end. Near enter 0.8, backOut is about 1.032, so content overshoots slightly above
        // its resting place before settling.
        val rise = (1f - backOut(enter)) * ENTER_DY * l.unit

        val count = cfg.items.size
        var shift = 0f
        if (count > 1) {
            val cycle = cfg.holdMs + SLIDE_MS.toLong()
            // clamp at 0: now() before cycleStartedAt must read as 0, not a negative remainder.
            var advanceAt = maxOf(0L, now - cycleStartedAt)
            // Index advancing happens here in onDraw, so items move on only when frames are drawn.
            // With a 5340 ms cycle and 12000 ms elapsed, steps = 2 and 1320 ms remain.
            if (advanceAt >= cycle) {
                // Skip ahead by every whole cycle that has passed.
                val steps = (advanceAt / cycle).toInt()
                index = (index + steps) % count
                cycleStartedAt += steps * cycle
                advanceAt -= steps * cycle
            }
            // Progress after the hold ends. At 5170 ms into a 5000 ms hold, shift = 170 / 340 =
            // 0.5.
            if (advanceAt > cfg.holdMs) shift = ((advanceAt - cfg.holdMs) / SLIDE_MS).coerceIn(0f, 1f)
        }
        // The current slide moves up and out while the next one slides in from below.
        val cur = index
        // With a single item next equals cur, although shift stays 0 and the second slide is never
        // drawn.
        val next = (cur + if (count > 1) 1 else 0) % count
        val e = ease(shift)
        // The incoming slide starts one slide height plus a gap below, so both slides stay
        // separated by SLIDE_GAP while they move together.
        val travel = l.slide.height() + SLIDE_GAP * l.unit
        canvas.save()
        // Clipping keeps the moving slides out of the rail or strip.
        canvas.clipRect(l.slide)
        drawSlide(canvas, l, cfg.items[cur], -e * travel, rise, alpha)
        if (shift > 0f) drawSlide(canvas, l, cfg.items[next], (1f - e) * travel, rise, alpha)
        canvas.restore()
        l.list?.let {
            // The caret moves to the incoming item as soon as the slide starts.
            val idx = if (shift > 0f) next else cur
            if (l.stacked) drawStrip(canvas, l, it, idx, alpha) else drawRail(canvas, l, it, idx, alpha)
        }
    }

    private fun drawSlide(canvas: Canvas, l: Laid, item: Item, dy: Float, rise: Float, alpha: Int) {
        rect.set(l.slide.left, l.slide.top + dy, l.slide.right, l.slide.bottom + dy)
        // Skips a slide that is shifted completely outside the visible slide area.
        if (rect.bottom < l.slide.top || rect.top > l.slide.bottom) return
        fill.shader = null
        // The background colour is faded with the rest of the slide, so during entry it rises out
        // of the black base.
        fill.color = item.color; fill.alpha = alpha; canvas.drawRect(rect, fill); fill.alpha = 255
        val cx = l.slide.centerX()
        var y = l.contentTop + dy + rise

        BrandGlyphs.bitmap(item.glyph, l.iconSize.roundToInt(), Color.WHITE)?.let {
            // The glyph keeps its aspect ratio at the icon height and is centred horizontally.
            val w = l.iconSize * it.width / it.height
            // The null source rectangle draws the whole bitmap scaled into dst.
            dst.set(cx - w / 2f, y, cx + w / 2f, y + l.iconSize); image.alpha = alpha; canvas.drawBitmap(it, null, dst, image); image.alpha = 255
        }
        y += l.iconSize + ICON_MB * l.unit
        // y advances in the same order and amounts that stackHeight sums, which keeps the stack
        // centred as relayout computed it.
        if (config.title.isNotEmpty()) { drawFitted(canvas, config.title, cx, y, l.titleLine, l.titleSize, regular, l.textMax, alpha); y += l.titleLine }
        drawFitted(canvas, item.handle, cx, y, l.handleLine, l.handleSize, regular, l.textMax, alpha)
        y += l.handleLine + CARD_MT * l.unit

        val side = l.card
        // drawCard reads the card position from the shared cardRect field rather than from a
        // parameter.
        cardRect.set(cx - side / 2f, y, cx + side / 2f, y + side)
        drawCard(canvas, l, item, alpha)
        y += side
        if (config.footer.isNotEmpty()) { y += FOOTER_MT * l.unit; drawFitted(canvas, config.footer, cx, y, l.footerLine, l.footerSize, regular, l.textMax, alpha) }
    }

    private fun drawCard(canvas: Canvas, l: Laid, item: Item, alpha: Int) {
        val r = cardRect
        if (r.width() <= 0f) return
        // The shadow rectangle is drawn first and shifted down, so only its lower edge shows
        // beneath the white card.
        val drop = r.height() * SHADOW_DROP
        dst.set(r.left, r.top + drop, r.right, r.bottom + drop)
        fill.shader = null
        // Shadow alpha is its own 64 scaled by the fade: at fade alpha 128 it is round(64 × 128 /
        // 255) = 32.
        fill.color = SHADOW_COLOR; fill.alpha = (Color.alpha(SHADOW_COLOR) * alpha / 255f).roundToInt().coerceIn(0, 255)
        canvas.drawRoundRect(dst, l.cardRadius, l.cardRadius, fill)
        fill.color = Color.WHITE; fill.alpha = alpha; canvas.drawRoundRect(r, l.cardRadius, l.cardRadius, fill); fill.alpha = 255
        // QR pixel size is the card side minus padding on both sides. A 318.6 card with 28.4
        // padding gives 262 px.
        val side = (r.width() - l.cardPad * 2f).roundToInt()
        if (side <= 0) return
        val qr = qr(item.url, side) ?: return
        image.alpha = alpha
        canvas.drawBitmap(qr, r.left + l.cardPad, r.top + l.cardPad, image)
        image.alpha = 255
    }

    private fun drawRail(canvas: Canvas, l: Laid, list: RectF, active: Int, alpha: Int) {
        fill.shader = null; fill.color = Color.WHITE; fill.alpha = alpha; canvas.drawRect(list, fill); fill.alpha = 255
        val count = config.items.size
        // Row edges are rounded to whole pixels, and the last row ends exactly at the list bottom.
        // With 7 rows in 1080 px, rowH = 154.29 gives boundaries 154, 309, 463 and so on.
        val rowH = list.height() / count
        stroke.strokeWidth = l.border; stroke.color = Color.BLACK; stroke.alpha = alpha
        for (i in 0 until count) {
            val item = config.items[i]
            rect.set(list.left, list.top + (rowH * i).roundToInt(), list.right, if (i == count - 1) list.bottom else list.top + (rowH * (i + 1)).roundToInt())
            fill.color = item.color; fill.alpha = alpha; canvas.drawRect(rect, fill); fill.alpha = 255
            // The outline rectangle is inset by half the stroke width, so the whole border lies
            // inside the row.
            dst.set(rect.left + l.border / 2f, rect.top + l.border / 2f, rect.right - l.border / 2f, rect.bottom - l.border / 2f)
            canvas.drawRect(dst, stroke)
            val cy = rect.centerY()
            // The caret has its own slot left of the icon.
            if (i == active) drawCaret(canvas, rect.left + l.rowSlot / 2f, cy, l.rowCaret, right = true, alpha = alpha)
            var x = rect.left + l.rowSlot
            BrandGlyphs.bitmap(item.glyph, l.rowIcon.roundToInt(), Color.WHITE)?.let {
                val w = l.rowIcon * it.width / it.height
                dst.set(x, cy - l.rowIcon / 2f, x + w, cy + l.rowIcon / 2f); image.alpha = alpha; canvas.drawBitmap(it, null, dst, image); image.alpha = 255
                x += w
            } ?: run { x += l.rowIcon }
            x += l.rowGap
            val room = rect.right - l.rowPad - x
            // Narrow rows with no room left after the icon show no text.
            if (room <= 0f) continue
            label.typeface = regular; label.textSize = l.rowText; label.color = Color.WHITE; label.alpha = alpha; label.letterSpacing = 0f; label.textAlign = Paint.Align.LEFT
            val fm = label.fontMetrics
            // Ellipsise handles wider than the room left in the row.
            canvas.drawText(clip(item.handle, regular, l.rowText, room), x, cy - (fm.ascent + fm.descent) / 2f, label)
            label.alpha = 255
        }
        stroke.alpha = 255
    }

    private fun drawStrip(canvas: Canvas, l: Laid, list: RectF, active: Int, alpha: Int) {
        val count = config.items.size
        val cellW = list.width() / count
        stroke.strokeWidth = l.border; stroke.color = Color.BLACK; stroke.alpha = alpha
        for (i in 0 until count) {
            val item = config.items[i]
            // Cell edges are rounded the same way as the rail rows, with the last cell ending at
            // the list's right edge.
            rect.set(list.left + (cellW * i).roundToInt(), list.top, if (i == count - 1) list.right else list.left + (cellW * (i + 1)).roundToInt(), list.bottom)
            fill.shader = null; fill.color = item.color; fill.alpha = alpha; canvas.drawRect(rect, fill); fill.alpha = 255
            dst.set(rect.left + l.border / 2f, rect.top + l.border / 2f, rect.right - l.border / 2f, rect.bottom - l.border / 2f)
            canvas.drawRect(dst, stroke)
            // In the strip the caret points down from the top of the active cell.
            if (i == active) drawCaret(canvas, rect.centerX(), rect.top + l.rowCaret * 0.9f, l.rowCaret, right = false, alpha = alpha)
            BrandGlyphs.bitmap(item.glyph, l.rowIcon.roundToInt(), Color.WHITE)?.let {
                val w = l.rowIcon * it.width / it.height
                // The icon sits 0.35 caret heights below the cell centre, which leaves room for
                // the caret above it.
                val cy = rect.centerY() + l.rowCaret * 0.35f
                dst.set(rect.centerX() - w / 2f, cy - l.rowIcon / 2f, rect.centerX() + w / 2f, cy + l.rowIcon / 2f); image.alpha = alpha; canvas.drawBitmap(it, null, dst, image); image.alpha = 255
            }
        }
        stroke.alpha = 255
    }

    /** Filled triangle pointing right ([right]) or down, centred on ([x], [y]). */
    private fun drawCaret(canvas: Canvas, x: Float, y: Float, size: Float, right: Boolean, alpha: Int) {
        if (size <= 0f) return
        caret.reset()
        // Half the short dimension. A right-pointing caret of size 57 is 35.3 px wide and 57 px
        // tall; a down-pointing one is 57 wide and 35.3 tall.
        val dx = size * CARET_W / 2f
        if (right) { caret.moveTo(x - dx, y - size / 2f); caret.lineTo(x + dx, y); caret.lineTo(x - dx, y + size / 2f) }
        else { caret.moveTo(x, y - dx); caret.lineTo(x + size / 2f, y + dx); caret.lineTo(x - size / 2f, y + dx) }
        caret.close()
        fill.shader = null; fill.color = Color.WHITE; fill.alpha = alpha
        canvas.drawPath(caret, fill); fill.alpha = 255
    }

    /**
     * Returns null when there is no url, the size is not positive, the module grid is empty or
     * QrCode.modules gives null.
     */
    private fun qr(url: String, side: Int): Bitmap? {
        if (side <= 0 || url.isEmpty()) return null
        // Size is part of the key so different card sizes are cached separately.
        val key = "$url@$side"
        // A recycled bitmap is treated as a miss and rebuilt under the same key.
        qrCache[key]?.let { if (!it.isRecycled) return it }
        val m = QrCode.modules(url) ?: return null
        val rows = m.size; if (rows == 0) return null
        val cols = m[0].size; if (cols == 0) return null
        // Allocation failure is logged and the card is drawn without a code instead of crashing
        // the frame.
        val bmp = try { Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888) } catch (e: OutOfMemoryError) { AppLogger.w(TAG, "out of memory building a ${side}px QR"); return null }
        val canvas = Canvas(bmp)
        // Module edges are rounded once so neighbouring modules share exact pixel boundaries.
        val cellW = side.toFloat() / cols
        val cellH = side.toFloat() / rows
        // Precomputed rounded edges. For 262 px and 25 columns the cell width is 10.48, giving
        // edges 0, 10, 21, 31, so cells are 10 or 11 px wide with no gaps between them.
        val gx = IntArray(cols + 1) { (it * cellW).roundToInt() }
        val gy = IntArray(rows + 1) { (it * cellH).roundToInt() }
        block.color = Color.BLACK; block.alpha = 255
        for (r in 0 until rows) {
            val row = m[r]
            val top = gy[r]; val bottom = gy[r + 1]
            var c = 0
            while (c < cols) {
                if (row[c]) {
                    // Draw each horizontal run of dark modules as one rectangle.
                    val start = c
                    // Leaves c on the first light module or at cols, which is the exclusive end of
                    // the run.
                    do { c++ } while (c < cols && row[c])
                    canvas.drawRect(gx[start].toFloat(), top.toFloat(), gx[c].toFloat(), bottom.toFloat(), block)
                } else c++
            }
        }
        // Insertion may evict the least recently used bitmap.
        qrCache[key] = bmp
        return bmp
    }

    /** Centres [text] on [cx], shrinking it to no less than 45% of the requested size and ellipsising what still overflows. */
    private fun drawFitted(canvas: Canvas, text: String, cx: Float, top: Float, lineHeight: Float, textSize: Float, tf: Typeface, maxWidth: Float, alpha: Int) {
        if (text.isEmpty() || textSize <= 0f || maxWidth <= 0f) return
        measure.typeface = tf; measure.textSize = textSize; measure.letterSpacing = 0f
        val width = measure.measureText(text)
        // The size shrinks in proportion to the overflow but not below 45%. A 1000 px text in 800
        // px at size 70 drops to 56. In 200 px it would be 14, so the 31.5 floor applies and clip
        // cuts the rest.
        val fitted = if (width <= maxWidth) textSize else maxOf(textSize * (maxWidth / width), textSize * 0.45f)
        label.typeface = tf; label.textSize = fitted; label.color = Color.WHITE; label.alpha = alpha; label.letterSpacing = 0f; label.textAlign = Paint.Align.CENTER
        val fm = label.fontMetrics
        // The baseline is placed so that the text's vertical middle sits at the centre of its line
        // box.
        canvas.drawText(clip(text, tf, fitted, maxWidth), cx, top + lineHeight / 2f - (fm.ascent + fm.descent) / 2f, label)
        // Restores the shared label to left alignment after drawing centred text.
        label.alpha = 255; label.textAlign = Paint.Align.LEFT
    }

    private fun clip(text: String, tf: Typeface, textSize: Float, maxWidth: Float): String {
        measure.typeface = tf; measure.textSize = textSize; measure.letterSpacing = 0f
        // Fitting text is returned unchanged and gets no ellipsis.
        if (measure.measureText(text) <= maxWidth) return text
        var body = text
        // Drops one character at a time and trims trailing whitespace, so the ellipsis never
        // follows a space.
        while (body.isNotEmpty() && measure.measureText(body + ELLIPSIS) > maxWidth) body = body.dropLast(1).trimEnd()
        // When not even one character fits beside the ellipsis, nothing is drawn.
        return if (body.isEmpty()) "" else body + ELLIPSIS
    }

    // easeInOutCubic.
    private fun ease(t: Float): Float { val c = t.coerceIn(0f, 1f); return if (c < 0.5f) 4f * c * c * c else 1f - (-2f * c + 2f).let { it * it * it } / 2f }

    // easeOutBack with c1 = 1.25.
    private fun backOut(t: Float): Float { val c = t.coerceIn(0f, 1f) - 1f; return 1f + 2.25f * c * c * c + OVERSHOOT * c * c }

    /**
     * From API 28 the numeric weight is used directly. Earlier versions map 600 and above to bold,
     * 500 and above to the medium family, and anything lower to plain sans-serif.
     */
    private fun weight(w: Int): Typeface =
        if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.SANS_SERIF, w, false)
        else when { w >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); w >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL); else -> Typeface.SANS_SERIF }
}
