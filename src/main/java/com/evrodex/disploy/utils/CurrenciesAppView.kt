/*
 * Draws a full-screen, paged currency board onto a Canvas and animates each page change. bind
 * stores the Config, asks SvgLoader for every flag, builds a cached Laid geometry snapshot, and
 * schedules two posted runnables: advance turns the page every PAGE_MS, and ticker redraws every
 * frame while the slide-in runs. onDraw draws only from laid, pageIndex and the time since
 * animStartedAt, so any change to config, size or flag bitmaps must go through relayout first. The
 * attach, detach and visibility callbacks cancel or restart both runnables so nothing stays posted
 * while the view is hidden or off-window.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.floor

/**
 * CurrenciesAppView — full-screen currency board.
 *
 * A title above a panel of currency cards (flag, code, name, amount), split into pages of up
 * to [ITEMS_PER_PAGE] cards and auto-paging every [PAGE_MS] with a slide-in fade, plus a footer
 * with the base-currency flag and label. Flags are loaded through `SvgLoader` and drawn via a
 * cached `BitmapShader`.
 *
 * Without data (`hasData == false`) only the black background is drawn.
 */
class CurrenciesAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Input for bind; pages holds one inner list per screen, and hasData false makes onDraw stop
     * after the black background.
     */
    data class Config(
        val hasData:     Boolean = false,
        val title:       String  = "",
        val unit:        String  = "",
        val baseCode:    String  = "",
        val baseName:    String  = "",
        val baseFlagUrl: String  = "",
        val pages:       List<List<Row>> = emptyList(),
    )
    /**
     * One card's content; amount is drawn verbatim, so any formatting must be done before it
     * arrives here.
     */
    data class Row(
        val code:    String = "",
        val name:    String = "",
        val flagUrl: String = "",
        val amount:  String = "",
    )

    /**
     * Replaced wholesale by bind, never mutated in place.
     */
    private var config = Config()
    /**
     * Shared by the background, card backgrounds and flag placeholders, so each user sets color
     * and shader itself and restores alpha to 255 afterwards.
     */
    private val fill    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val image   = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    /**
     * label serves baseline, widthOf and drawText; measure is kept separate and used only by fit.
     */
    private val label   = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val box     = RectF()
    private val shaderMatrix = Matrix()
    /**
     * Flag shader cache keyed by URL; the stored bitmap lets drawFlag detect that the loader now
     * returns a different bitmap for that URL.
     */
    private val shaders = HashMap<String, Pair<Bitmap, BitmapShader>>()

    private val regular  = weight(400)
    private val medium   = weight(500)
    private val semibold = weight(600)

    /**
     * pageIndex selects the entry of laid.pages to draw, and animStartedAt is the zero point of
     * the slide-in timing.
     */
    private var pageIndex    = 0
    private var animStartedAt = 0L
    /**
     * Null until the view has a non-zero size; rebuilt by every relayout call.
     */
    private var laid: Laid? = null

    /**
     * Reposts itself each frame only while animating() holds, so the frame loop ends about
     * PAGE_ANIM_MS after the last page change.
     */
    private val ticker  = object : Runnable {
        override fun run() { invalidate(); if (animating()) postOnAnimation(this) }
    }
    private val advance = Runnable { nextPage() }
    /**
     * Stays false until the property initializers above have run, so onVisibilityChanged does
     * nothing if it fires before config and the runnables exist.
     */
    private var ready = false
    init { ready = true }

    /**
     * Resetting pageIndex and animStartedAt makes every bind start on the first page with a fresh
     * slide-in; relayout runs after prefetch so flags that are already cached give correct widths
     * at once.
     */
    fun bind(cfg: Config) {
        config = cfg; pageIndex = 0; animStartedAt = SystemClock.elapsedRealtime()
        AppLogger.i(TAG, "bind → title='${cfg.title}' base=${cfg.unit} ${cfg.baseCode} " +
                "(${cfg.baseName}) pages=${cfg.pages.size} rows=${cfg.pages.sumOf { it.size }} " +
                "hasData=${cfg.hasData}")
        prefetch()
        relayout()
        restartAutoplay()
        startTicker()
        invalidate()
    }

    /**
     * Cancels both the frame loop and the pending page turn; callers can use it to pause the
     * board.
     */
    fun stopAnimations() { removeCallbacks(ticker); removeCallbacks(advance) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // startTicker also checks isAttachedToWindow, which is only true from this point on.
        if (config.hasData && visibility == VISIBLE) { restartAutoplay(); startTicker() }
    }
    override fun onDetachedFromWindow() { stopAnimations(); super.onDetachedFromWindow() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != VISIBLE) stopAnimations()
        else if (config.hasData) { restartAutoplay(); startTicker() }
    }
    /**
     * All geometry depends on width and height, so any resize discards the old layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh); relayout()
    }

    /** Pre-fetch every flag (base + rows) so the draw pass never decodes. */
    private fun prefetch() {
        // A newly loaded flag changes its width through flagAspect, which shrinks the card's text
        // area and widens the footer, so the layout is rebuilt before redrawing.
        val onReady = { relayout(); invalidate() }
        config.baseFlagUrl.ifEmpty { null }?.let { SvgLoader.load(it, onReady) }
        // distinct stops the same flag appearing on several pages from starting duplicate loads.
        config.pages.asSequence().flatten().map { it.flagUrl }
            .filter { it.isNotEmpty() }.distinct().forEach { SvgLoader.load(it, onReady) }
    }

    private fun startTicker() {
        // Removing first keeps at most one ticker chain posted, even after repeated calls.
        removeCallbacks(ticker)
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        postOnAnimation(ticker)
    }
    private fun restartAutoplay() {
        removeCallbacks(advance)
        // Every call restarts the full PAGE_MS countdown; with zero or one page nothing is
        // scheduled.
        if (config.pages.size >= 2 && visibility == VISIBLE) postDelayed(advance, PAGE_MS)
    }
    private fun nextPage() {
        val total = config.pages.size
        if (total < 2) return
        // Wraps around, e.g. with 3 pages index 2 goes back to 0.
        pageIndex = (pageIndex + 1) % total
        animStartedAt = SystemClock.elapsedRealtime()
        relayout(); restartAutoplay(); startTicker(); invalidate()
    }

    /** Slide transition still running → keep the ticker on until it settles. */
    private fun animating(): Boolean = SystemClock.elapsedRealtime() - animStartedAt < PAGE_ANIM_MS

    // ── Layout (design units × scale, centered, shrink to fit) ──────────────────────

    private fun relayout() {
        // Fits the 1000×520 design into the view by a single scale u, and shrinks u further when
        // the stacked title, panel and footer would not fit.
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) { laid = null; return }
        // E.g. 1920×1080 gives u = min(1.92, 2.077) = 1.92, so width decides the scale.
        var u = minOf(w / BASE_W, h / BASE_H)
        var m = metricsFor(u, w)
        val avail = h - 2f * PAD_Y * u
        // At u = 1 the stack is 393 high; with h = 520 the space left is 440, so no shrink
        // happens.
        if (avail > 0f && m.stackHeight > avail) {      // tiny views: scale instead of overflow
            u *= avail / m.stackHeight; m = metricsFor(u, w)
        }
        // Extra height is split into equal gaps above and below the panel; in the example above,
        // (440 − 393) / 2 = 23.5.
        val spread = maxOf(0f, h - 2f * PAD_Y * u - m.stackHeight) / 2f
        val titleTop = PAD_Y * u
        val panelTop = titleTop + (TITLE_LINE + TITLE_MB) * u + spread
        val footTop  = panelTop + m.panelHeight + spread

        val panelLeft = (w - m.panelWidth) / 2f
        val panel = RectF(panelLeft, panelTop, panelLeft + m.panelWidth, panelTop + m.panelHeight)
        // Every page is laid out now, so onDraw only needs to index into the result.
        val pages = config.pages.map { layoutPage(it, panel, m, u) }

        val footFlag = SvgLoader.get(config.baseFlagUrl)
        // Until the base flag loads, its width uses the default 4:3 aspect.
        val footFlagW = FOOT_H * u * flagAspect(footFlag)
        val footText  = footText()
        val footW = footFlagW + FOOT_FLAG_GAP * u + widthOf(footText, FOOT_SIZE * u, regular)

        laid = Laid(u, titleTop, panel, pages, footTop, footFlagW, footText, footW)
    }

    /**
     * Derives panel and card sizes for a given scale; the panel is clamped to the view width and
     * cards to its padded content. At u = 1 and w = 1000: content 744, columns floor(760 / 366) =
     * 2, rows 3, panel height 56 + 225 + 32 = 313.
     */
    private fun metricsFor(u: Float, w: Float): Metrics {
        val panelW = minOf(PANEL_W * u, w)
        val content = maxOf(0f, panelW - 2f * PANEL_PAD * u)
        val gap = CARD_GAP * u
        val colsByWidth = maxOf(1, floor((content + gap) / (CARD_W * u + gap)).toInt())
        val cardW = minOf(CARD_W * u, content)
        // Rows are counted for a full ITEMS_PER_PAGE, so the panel height stays the same on pages
        // with fewer cards.
        val rows = maxOf(1, ceil(ITEMS_PER_PAGE.toDouble() / colsByWidth).toInt())
        val panelH = 2f * PANEL_PAD * u + rows * CARD_H * u + (rows - 1) * gap
        val stackH = (TITLE_LINE + TITLE_MB) * u + panelH + FOOT_H * u
        return Metrics(panelW, panelH, colsByWidth, cardW, stackH)
    }

    /**
     * Places a page's cards in rows of m.columns, centering each row and the whole block inside
     * the panel; e.g. 5 cards in 2 columns give rows of 2, 2 and 1, with the last card centered
     * alone.
     */
    private fun layoutPage(page: List<Row>, panel: RectF, m: Metrics, u: Float): List<LaidCard> {
        if (page.isEmpty()) return emptyList()
        val gap = CARD_GAP * u
        val rows = page.chunked(m.columns)
        val blockH = rows.size * CARD_H * u + (rows.size - 1) * gap
        var y = panel.top + (panel.height() - blockH) / 2f
        val out = ArrayList<LaidCard>(page.size)
        for (row in rows) {
            val rowW = row.size * m.cardWidth + (row.size - 1) * gap
            var x = panel.left + (panel.width() - rowW) / 2f
            for (c in row) { out += layoutCard(c, x, y, m.cardWidth, u); x += m.cardWidth + gap }
            y += CARD_H * u + gap
        }
        return out
    }

    /**
     * The text area is what remains after padding, flag, gaps and the amount's own width; e.g.
     * width 350, 4:3 flag 42.67 and amount 60 at u = 1 leave 350 − 40 − 42.67 − 12 − 60 − 8 =
     * 187.33 for the ellipsized code and name.
     */
    private fun layoutCard(row: Row, left: Float, top: Float, width: Float, u: Float): LaidCard {
        val flag = SvgLoader.get(row.flagUrl)
        val flagW = FLAG_H * u * flagAspect(flag)
        val amountW = widthOf(row.amount, AMOUNT_SIZE * u, semibold)
        val textW = maxOf(0f, width - 2f * CARD_PAD * u - flagW - FLAG_GAP * u - amountW - TEXT_GAP * u)
        return LaidCard(row, left, top, width, flagW,
            fit(row.code, CODE_SIZE * u, semibold, textW),
            fit(row.name, NAME_SIZE * u, semibold, textW),
            row.amount)
    }

    /**
     * Width over height of the loaded bitmap, or DEFAULT_ASPECT when it is absent or has zero
     * height.
     */
    private fun flagAspect(bmp: Bitmap?): Float =
        if (bmp != null && bmp.height > 0) bmp.width.toFloat() / bmp.height else DEFAULT_ASPECT

    private fun footText(): String {
        val name = config.baseName.ifEmpty { "Unknown" }
        // trim drops the leading space when unit is empty, e.g. " USD (Unknown)" becomes "USD
        // (Unknown)".
        return "${config.unit} ${config.baseCode} ($name)".trim()
    }

    // ── Draw ────────────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // Setting color also resets alpha, so the background is always opaque black.
        fill.shader = null; fill.color = Color.BLACK
        canvas.drawRect(0f, 0f, w, h, fill)
        if (!config.hasData) return
        // Retries the layout once if none exists yet, and draws nothing more if the view still has
        // no usable size.
        val l = laid ?: run { relayout(); laid } ?: return
        val u = l.unit

        drawText(canvas, config.title, w / 2f,
            baseline(l.titleTop, TITLE_LINE * u, TITLE_SIZE * u, medium),
            TITLE_SIZE * u, Color.WHITE, medium, Paint.Align.CENTER)

        // getOrNull guards against a pageIndex past the laid-out pages, showing the empty message
        // instead.
        val page = l.pages.getOrNull(pageIndex).orEmpty()
        if (page.isEmpty()) {
            drawText(canvas, "No currencies available", l.panel.centerX(),
                baseline(l.panel.centerY() - EMPTY_LINE * u / 2f, EMPTY_LINE * u, EMPTY_SIZE * u, regular),
                EMPTY_SIZE * u, Color.WHITE, regular, Paint.Align.CENTER)
        } else {
            drawCards(canvas, page, u)
        }
        drawFooter(canvas, l, w, u)
    }

    /**
     * Two eased progress values drive one shared offset and fade. At t = 400 ms: panel 0.875, card
     * ≈0.963, so dy ≈ −(12.5 + 1.85)·u and alpha ≈ 214; at t = 0 alpha is 0 and nothing is drawn.
     */
    private fun drawCards(canvas: Canvas, page: List<LaidCard>, u: Float) {
        val t = (SystemClock.elapsedRealtime() - animStartedAt).toFloat()
        val panelP = emphasized((t / PAGE_ANIM_MS).coerceIn(0f, 1f))
        val cardP  = emphasized((t / CARD_ANIM_MS).coerceIn(0f, 1f))
        // Negative dy shifts the cards upward, so they slide down into place as both progress
        // values reach 1.
        val dy = -((1f - panelP) * PAGE_DY + (1f - cardP) * CARD_DY) * u
        val alpha = (panelP * cardP * 255f).toInt().coerceIn(0, 255)
        if (alpha == 0) return
        canvas.save(); canvas.translate(0f, dy)
        for (card in page) drawCard(canvas, card, u, alpha)
        canvas.restore()
    }

    private fun drawCard(canvas: Canvas, card: LaidCard, u: Float, alpha: Int) {
        val h = CARD_H * u
        box.set(card.left, card.top, card.left + card.width, card.top + h)
        // Alpha is set after color because setting the color overwrites it.
        fill.shader = null; fill.color = SLATE_600; fill.alpha = alpha
        canvas.drawRoundRect(box, CARD_RADIUS * u, CARD_RADIUS * u, fill)
        fill.alpha = 255

        val midY = card.top + h / 2f
        val flagH = FLAG_H * u
        box.set(card.left + CARD_PAD * u, midY - flagH / 2f,
            card.left + CARD_PAD * u + card.flagWidth, midY + flagH / 2f)
        drawFlag(canvas, card.row.flagUrl, box, u, alpha)

        val textX = card.left + CARD_PAD * u + card.flagWidth + FLAG_GAP * u
        // Centers the 28 + 16 high code-and-name block on the card's middle.
        val textBlockTop = midY - (CODE_LINE + NAME_LINE) * u / 2f
        drawText(canvas, card.code, textX,
            baseline(textBlockTop, CODE_LINE * u, CODE_SIZE * u, semibold),
            CODE_SIZE * u, Color.WHITE, semibold, Paint.Align.LEFT, alpha)
        drawText(canvas, card.name, textX,
            baseline(textBlockTop + CODE_LINE * u, NAME_LINE * u, NAME_SIZE * u, semibold),
            NAME_SIZE * u, GRAY_300, semibold, Paint.Align.LEFT, alpha)
        // Right-aligned at the card's inner edge and vertically centered in a FOOT_LINE-high box.
        drawText(canvas, card.amount, card.left + card.width - CARD_PAD * u,
            baseline(midY - FOOT_LINE * u / 2f, FOOT_LINE * u, AMOUNT_SIZE * u, semibold),
            AMOUNT_SIZE * u, Color.WHITE, semibold, Paint.Align.RIGHT, alpha)
    }

    private fun drawFooter(canvas: Canvas, l: Laid, w: Float, u: Float) {
        val blockW = l.footWidth
        // footWidth from relayout covers flag, gap and text, so the whole footer is centered as
        // one block.
        val left = (w - blockW) / 2f
        val midY = l.footTop + FOOT_H * u / 2f
        val flagH = FOOT_H * u
        box.set(left, midY - flagH / 2f, left + l.footFlagWidth, midY + flagH / 2f)
        drawFlag(canvas, config.baseFlagUrl, box, u, 255)
        drawText(canvas, l.footText, left + l.footFlagWidth + FOOT_FLAG_GAP * u,
            baseline(midY - FOOT_LINE * u / 2f, FOOT_LINE * u, FOOT_SIZE * u, regular),
            FOOT_SIZE * u, Color.WHITE, regular, Paint.Align.LEFT, 255)
    }

    /** Cached-shader flag blit; plain placeholder block while the bitmap is missing. */
    private fun drawFlag(canvas: Canvas, url: String, dst: RectF, u: Float, alpha: Int) {
        // Draws the flag as a rounded rectangle filled with a bitmap shader, so the corners clip
        // the image; a missing or empty bitmap gets a placeholder block instead.
        val r = FLAG_RADIUS * u
        val bmp = SvgLoader.get(url)
        if (bmp == null || bmp.width <= 0 || bmp.height <= 0) {
            fill.shader = null; fill.color = PLACEHOLDER; fill.alpha = alpha
            canvas.drawRoundRect(dst, r, r, fill); fill.alpha = 255; return
        }
        // The cached shader is reused only when it was built from this exact bitmap instance;
        // otherwise a new one replaces the cache entry.
        val shader = shaders[url]?.takeIf { it.first === bmp }?.second
            ?: BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also {
                shaders[url] = bmp to it
            }
        shaderMatrix.reset()
        // Maps the whole bitmap onto dst, e.g. 64×48 into 42.67×32 scales both axes by about
        // 0.667.
        shaderMatrix.setScale(dst.width() / bmp.width, dst.height() / bmp.height)
        shaderMatrix.postTranslate(dst.left, dst.top)
        shader.setLocalMatrix(shaderMatrix)
        image.shader = shader; image.alpha = alpha
        canvas.drawRoundRect(dst, r, r, image)
        // Cleared so the next user of image does not inherit this shader or alpha.
        image.shader = null; image.alpha = 255
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────────

    private fun fit(text: String, size: Float, tf: Typeface, maxWidth: Float): String {
        // Drops one character at a time, plus any trailing spaces, until the text with an ellipsis
        // fits; returns empty when even the ellipsis alone is too wide.
        if (text.isEmpty()) return text
        if (maxWidth <= 0f) return ""
        measure.typeface = tf; measure.textSize = size; measure.letterSpacing = 0f
        if (measure.measureText(text) <= maxWidth) return text
        var s = text
        while (s.isNotEmpty() && measure.measureText(s + ELLIPSIS) > maxWidth) s = s.dropLast(1).trimEnd()
        return if (s.isEmpty()) "" else "$s$ELLIPSIS"
    }

    /**
     * Centers the glyph extent between ascent and descent inside the line box; e.g. top 0, height
     * 36, ascent −28 and descent 7 give 18 + 10.5 = 28.5.
     */
    private fun baseline(top: Float, h: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf; label.textSize = size
        val fm = label.fontMetrics
        return top + h / 2f - (fm.ascent + fm.descent) / 2f
    }

    private fun widthOf(text: String, size: Float, tf: Typeface): Float {
        if (text.isEmpty()) return 0f
        label.typeface = tf; label.textSize = size; label.letterSpacing = 0f
        return label.measureText(text)
    }

    private fun drawText(
        canvas: Canvas, text: String, x: Float, baseline: Float, size: Float,
        color: Int, tf: Typeface, align: Paint.Align = Paint.Align.LEFT, alpha: Int = 255,
    ) {
        // Empty text and non-positive sizes are skipped; align and alpha are restored afterwards
        // for the other users of label.
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf; label.textSize = size; label.color = color; label.alpha = alpha
        label.letterSpacing = 0f; label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        label.textAlign = Paint.Align.LEFT; label.alpha = 255
    }

    /** Cubic ease-out. */
    private fun emphasized(t: Float): Float {
        // E.g. t = 0.5 gives 1 − 0.125 = 0.875, so most of the motion happens early.
        val p = t.coerceIn(0f, 1f); val q = 1f - p; return 1f - q * q * q
    }

    /**
     * On API 28 and above the numeric weight is used directly; older versions fall back to bold
     * for 600 and up, the medium family for 500 and up, and plain sans-serif otherwise.
     */
    private fun weight(value: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.SANS_SERIF, value, false)
        else if (value >= 600) Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        else if (value >= 500) Typeface.create("sans-serif-medium", Typeface.NORMAL)
        else Typeface.SANS_SERIF

    /**
     * Size results of metricsFor at one scale; stackHeight is what relayout compares with the
     * available height.
     */
    private class Metrics(
        val panelWidth: Float, val panelHeight: Float, val columns: Int,
        val cardWidth: Float, val stackHeight: Float,
    )
    /**
     * code and name are already ellipsized to the card's text width.
     */
    private class LaidCard(
        val row: Row, val left: Float, val top: Float, val width: Float,
        val flagWidth: Float, val code: String, val name: String, val amount: String,
    )
    /**
     * One layout snapshot; unit is the final scale that every design constant is multiplied by in
     * onDraw.
     */
    private class Laid(
        val unit: Float, val titleTop: Float, val panel: RectF,
        val pages: List<List<LaidCard>>, val footTop: Float,
        val footFlagWidth: Float, val footText: String, val footWidth: Float,
    )

    companion object {
        private const val TAG = "CurrenciesAppView"
        const val ITEMS_PER_PAGE = 6

        // Design units (1000×520 reference).
        private const val BASE_W        = 1000f
        private const val BASE_H        = 520f
        private const val PANEL_W       = 800f
        private const val PANEL_PAD     = 28f
        private const val CARD_W        = 350f
        private const val CARD_H        = 75f
        private const val CARD_GAP      = 16f
        private const val CARD_PAD      = 20f
        private const val FLAG_H        = 32f
        private const val FLAG_GAP      = 12f
        private const val FLAG_RADIUS   = 6f
        private const val CODE_SIZE     = 18f
        private const val NAME_SIZE     = 12f
        private const val AMOUNT_SIZE   = 18f
        private const val CODE_LINE     = 28f
        private const val NAME_LINE     = 16f
        private const val CARD_RADIUS   = 8f
        private const val TITLE_SIZE    = 30f
        private const val TITLE_LINE    = 36f
        private const val TITLE_MB      = 12f
        private const val PAD_Y         = 40f
        private const val FOOT_SIZE     = 20f
        private const val FOOT_LINE     = 28f
        private const val FOOT_H        = 32f
        private const val FOOT_FLAG_GAP = 8f
        private const val TEXT_GAP      = 8f
        private const val EMPTY_SIZE    = 16f
        private const val EMPTY_LINE    = 24f
        private const val EMPTY_MESSAGE = "No currencies available"

        // Flag width/height while the bitmap isn't loaded yet.
        private const val DEFAULT_ASPECT = 1.3333334f

        /**
         * Page interval in milliseconds; the slide timings below are in milliseconds and the
         * offsets in design units.
         */
        private const val PAGE_MS        = 10_000L
        private const val PAGE_ANIM_MS   = 800f
        private const val PAGE_DY        = 100f
        private const val CARD_ANIM_MS   = 600f
        private const val CARD_DY        = 50f

        private val GRAY_300     = Color.parseColor("#D1D5DB")
        private val SLATE_600    = Color.parseColor("#475569")
        private val PLACEHOLDER  = Color.parseColor("#64748B")

        private const val ELLIPSIS = "…"
        private const val UNKNOWN  = "Unknown"
    }
}
