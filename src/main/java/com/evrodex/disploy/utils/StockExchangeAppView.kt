/*
 * A Canvas-only Android view that shows a titled grid of stock rows (symbol, wrapped name, close
 * value and a coloured percent badge) and pages through them on a timer. bind stores a Config,
 * resets paging and calls relayout. relayout splits the rows into pages and picks a size tier from
 * the view width. It measures every page at scale 1, then rescales so the wrapper and the tallest
 * page fit the view, caching absolute card positions in laid. onDraw only reads that cache and
 * adds a slide, fade and badge pulse timed from animStartedAt. The ticker runnable redraws each
 * frame while the page animation runs, advance moves pages, and the attach, detach and visibility
 * callbacks start or cancel both.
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
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Stock Exchange card deck drawn entirely with [Canvas].
 *
 * This view only paints what it's bound, paging through the rows.
 */
class StockExchangeAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "StockExchangeAppView"

        // base breakpoint
        private const val BREAK_LG = 1024f
        /**
         * These thresholds are compared by tierFor with the raw view width in pixels, so a width
         * of exactly 768 is MD and anything under 200 is BASE.
         */
        private const val BREAK_MD = 768f
        private const val BREAK_SM = 400f
        private const val BREAK_XS = 200f

        // autoplay / animation timing
        private const val PAGE_MS = 7_000L
        /**
         * Length of the page slide and fade. The ticker keeps redrawing only this long after
         * animStartedAt, which also covers the shorter card fade and the badge pulse.
         */
        private const val PAGE_ANIM_MS = 800f
        private const val CARD_ANIM_MS = 600f
        private const val PULSE_MS = 300f

        // --- sizes multiplied by the fit scale (line heights by font size) ---
        private const val TITLE_MB = 12f
        private const val SYMBOL_LINE_HEIGHT = 1.04f
        private const val LINE_HEIGHT = 1.5f
        private const val BADGE_PAD = 6f
        private const val BADGE_RADIUS = 4f
        // multiplied by vw (= w/100 at the fit scale)
        private const val WRAPPER_PAD_VW = 1.2f

        // --- multiplied by vmin (= min(w,h)/100 at the fit scale) ---
        private const val GAP_VMIN = 1.5f
        // multiplied by the fit scale
        private const val CARD_RADIUS = 8f

        // --- viewport-responsive per-page defaults ---
        const val LANDSCAPE_PER_PAGE = 6
        /**
         * Used by relayout only when Config.perPageOverride is null: a view taller than wide gets
         * four rows per page, any other gets six.
         */
        const val PORTRAIT_PER_PAGE = 4

        // fade / slide / pulse amounts
        private const val PAGE_DY = 100f
        /**
         * PAGE_DY and CARD_DY are pixel offsets that are not multiplied by the fit scale, so the
         * slide distance is the same at every view size.
         */
        private const val CARD_DY = 50f
        private const val PULSE_PEAK = 0.1f
        private const val RIGHT_GAP = 8f
        private const val CARD_PAD = 12f
        /**
         * Upper bound on the fit scale, so a small page on a large view is enlarged at most
         * fourfold.
         */
        private const val MAX_SCALE = 4f
        // Each page occupies this fraction of the available width × height; the
        // largest wrapper size that fits (the smaller axis-ratio)
        private const val FILL = 0.9f
        /**
         * Sentinel card height meaning "size each card to its content". It is only ever assigned,
         * never computed, so the exact == comparisons in metricsFor and sizeOf hold.
         */
        private const val AUTO_HEIGHT = -1f

        // fixed colours
        private val SLATE_600 = Color.parseColor("#475569")
        private val GRAY_300 = Color.parseColor("#D1D5DB")
        private val UP = Color.parseColor("#69d32c")
        private val DOWN = Color.parseColor("#f73d3d")
    }

    /** One bound entry. `percent`/`close` are pre-formatted display strings. */
    data class Row(
        val symbol: String = "",
        val name: String = "",
        val close: String = "",
        val percent: String = "",
        val negative: Boolean = false,
    )

    /**
     * Everything the view paints: the heading and the rows.
     */
    data class Config(
        val hasData: Boolean = false,
        // Heading + rows.
        val title: String = "",
        val perPageOverride: Int? = null,
        val rows: List<Row> = emptyList(),
    )

    /**
     * Resetting pageCount to 0 makes relayout see a changed count and call restartAutoplay, so
     * every bind with two or more pages schedules a fresh advance. The new animStartedAt replays
     * the entry animation from the first page.
     */
    fun bind(cfg: Config) {
        config = cfg
        pageIndex = 0
        pageCount = 0
        animStartedAt = SystemClock.elapsedRealtime()
        AppLogger.i(TAG, "bind → title='${cfg.title}' rows=${cfg.rows.size} " +
            "perPageOverride=${cfg.perPageOverride} hasData=${cfg.hasData}")
        relayout()
        startTicker()
        invalidate()
    }

    /** Stop the redraw loop and autoplay (idempotent). */
    fun stopAnimations() {
        removeCallbacks(ticker)
        removeCallbacks(advance)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // stopAnimations runs on detach, so reattaching must restart both loops. restartAutoplay
        // still posts nothing while fewer than two pages exist.
        if (config.hasData && visibility == VISIBLE) {
            restartAutoplay()
            startTicker()
        }
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        when (visibility) {
            VISIBLE -> {
                if (config.hasData) {
                    restartAutoplay()
                    startTicker()
                }
            }

            else -> stopAnimations()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size can change the tier, the per-page default (orientation) and the fit scale, so
        // the whole cache is rebuilt. pageIndex is kept unless it is now past the last page.
        relayout()
    }

    private fun startTicker() {
        // Removing first keeps at most one pending ticker, so repeated calls from bind, nextPage
        // and the visibility callbacks do not stack extra redraws.
        removeCallbacks(ticker)
        if (config.hasData && visibility == VISIBLE && isAttachedToWindow) {
            postOnAnimation(ticker)
        }
    }

    private fun restartAutoplay() {
        removeCallbacks(advance)
        // A single page never advances. Each call restarts the delay from zero, so a rebind or a
        // manual page change postpones the next advance by the full PAGE_MS.
        if (pageCount >= 2 && visibility == VISIBLE) {
            postDelayed(advance, PAGE_MS)
        }
    }

    private fun nextPage() {
        if (pageCount < 2) return
        // Wraps to the first page: with pageCount 3, index 2 becomes 0.
        pageIndex = (pageIndex + 1) % pageCount
        animStartedAt = SystemClock.elapsedRealtime()
        // The fresh animStartedAt replays the slide, fade and pulse for the incoming page;
        // relayout also rechecks the page count and clamps pageIndex.
        relayout()
        restartAutoplay()
        startTicker()
        invalidate()
    }

    /**
     * True for PAGE_ANIM_MS after animStartedAt. The ticker stops reposting once this turns false,
     * leaving the final frame static.
     */
    private fun animating(): Boolean =
        SystemClock.elapsedRealtime() - animStartedAt < PAGE_ANIM_MS

    // ---- state ----

    private var config = Config()

    private var pageIndex = 0
    private var pageCount = 0
    private var animStartedAt = 0L
    /**
     * Geometry for every page at the current size and config. It is null when there is nothing to
     * draw, and onDraw retries relayout when it finds it null.
     */
    private var laid: Laid? = null

    /**
     * One fill paint serves the backdrop, card backgrounds and badges. Each user sets colour and
     * alpha before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by drawText, baseline and widthOf. Each sets typeface and size itself, so no call
     * relies on what the previous one left.
     */
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept apart from label so wrapping during layout leaves no text settings behind for drawing.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for every card background, so onDraw allocates no rectangle per card.
     */
    private val box = RectF()

    private val regular = weight(400)
    private val medium = weight(500)
    private val semibold = weight(600)

    /**
     * Runs on animation frames and posts itself again only while animating(), so redraws stop 800
     * ms after each page change until the next bind or advance.
     */
    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            if (animating()) postOnAnimation(this)
        }
    }

    /**
     * Posted by restartAutoplay; nextPage calls restartAutoplay again, so pages keep cycling until
     * stopAnimations removes it.
     */
    private val advance = Runnable { nextPage() }

    // Still false while the super constructor runs, when visibility callbacks may already fire.
    private var ready = true

    // ---- measurement per viewport size (recomputed on resize) ----

    /**
     * Sizes multiplied by the viewport-derived scale: `vw` = 1vw-in-px
     * (= w/100, width %), `vmin` = 1vmin-in-px (= min(w,h)/100).
     */
    private class Metrics(
        val titleSize: Float,
        val titleLine: Float,
        val symbolSize: Float,
        val symbolLine: Float,
        val nameSize: Float,
        val nameLine: Float,
        val closeSize: Float,
        val closeLine: Float,
        val percentSize: Float,
        val percentLine: Float,
        val badgeHeight: Float,
        val badgePad: Float,
        val badgeRadius: Float,
        val cardWidth: Float,
        val cardHeight: Float,
        val cardPad: Float,
        val cardRadius: Float,
        val rightGap: Float,
        val wrapperWidth: Float,
        val wrapperPad: Float,
        val gap: Float,
        val titleGap: Float,
        val columns: Int,
    )

    /**
     * Per-row measurement at a given Metrics: name already wrapped to the text column, badge width
     * including both pads, and the final card height.
     */
    private class Sized(
        val row: Row,
        val nameLines: List<String>,
        val badgeWidth: Float,
        val height: Float,
    )

    /**
     * Absolute pixel positions for one card at the final scale, built once per relayout so drawing
     * needs no measuring beyond name-line baselines.
     */
    private class LaidCard(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val symbol: String,
        val symbolBaseline: Float,
        val nameLines: List<String>,
        val nameTop: Float,
        val textLeft: Float,
        val close: String,
        val closeRight: Float,
        val closeBaseline: Float,
        val badge: RectF,
        val percent: String,
        val percentBaseline: Float,
        val negative: Boolean,
    )

    /**
     * One page's title baseline plus its cards in row-major order.
     */
    private class LaidPage(
        val titleBaseline: Float,
        val cards: List<LaidCard>,
    )

    /**
     * Metrics is shared by all pages because every page is laid out at the same scale.
     */
    private class Laid(val metrics: Metrics, val pages: List<LaidPage>)

    private enum class Tier { BASE, XS, SM, MD, LG }

    /**
     * A 1080-px-wide view is LG, 800 px is MD, 300 px is XS.
     */
    private fun tierFor(w: Float): Tier = when {
        w >= BREAK_LG -> Tier.LG
        w >= BREAK_MD -> Tier.MD
        w >= BREAK_SM -> Tier.SM
        w >= BREAK_XS -> Tier.XS
        else -> Tier.BASE
    }

    // Wrapper width in vw; card width in vw; card height in px (-1 ⇒ auto).
    private fun wrapperVw(t: Tier): Float = when (t) {
        Tier.BASE -> 32f; Tier.XS -> 90f; Tier.SM -> 93f; Tier.MD -> 55f; Tier.LG -> 38f
    }

    private fun cardVw(t: Tier): Float = when (t) {
        Tier.BASE -> 14f; Tier.XS, Tier.SM -> 40f; Tier.MD -> 25f; Tier.LG -> 15f
    }

    /**
     * Fixed heights are pixels at scale 1 and are multiplied by the fit scale in metricsFor; only
     * XS keeps AUTO_HEIGHT and sizes cards to content.
     */
    private fun cardPx(t: Tier): Float = when (t) {
        Tier.BASE, Tier.LG -> 80f
        Tier.XS -> AUTO_HEIGHT
        Tier.SM -> 55f
        Tier.MD -> 66f
    }

    // Font sizes in vw.
    private fun titleVw(t: Tier): Float = when (t) {
        Tier.BASE -> 1.563f; Tier.XS, Tier.SM -> 2f; Tier.MD -> 1.563f; Tier.LG -> 1.563f
    }

    private fun symbolVw(t: Tier): Float = when (t) {
        Tier.BASE -> 0.9f; Tier.XS, Tier.SM -> 2f; Tier.MD -> 1.7f; Tier.LG -> 0.9f
    }

    private fun nameVw(t: Tier): Float = when (t) {
        Tier.BASE -> 0.6f; Tier.XS, Tier.SM -> 1.4f; Tier.MD -> 1.2f; Tier.LG -> 0.6f
    }

    private fun closeVw(t: Tier): Float = when (t) {
        Tier.BASE, Tier.XS, Tier.MD, Tier.LG -> 1f; Tier.SM -> 1.8f
    }

    private fun percentVw(t: Tier): Float = when (t) {
        Tier.BASE, Tier.XS, Tier.MD, Tier.LG -> 0.9f; Tier.SM -> 1.4f
    }

    private fun metricsFor(w: Float, h: Float, scale: Float): Metrics {
        val t = tierFor(w)
        // Viewport-relative units at `scale`: vw as px, vmin as px.
        val vw = (w / 100f) * scale
        // For a 1080×1920 view at scale 1, vw and vmin are both 10.8 px.
        val vmin = (min(w, h) / 100f) * scale

        val titleSize = titleVw(t) * vw
        val symbolSize = symbolVw(t) * vw
        val nameSize = nameVw(t) * vw
        val closeSize = closeVw(t) * vw
        val percentSize = percentVw(t) * vw

        val badgePad = BADGE_PAD * scale
        val percentLine = percentSize * LINE_HEIGHT

        // For the 1080-px LG case: cardWidth 15×10.8 = 162, wrapper 38×10.8 = 410.4, gap 1.5×10.8
        // = 16.2.
        val cardWidth = cardVw(t) * vw
        val wW = wrapperVw(t) * vw
        val gap = GAP_VMIN * vmin

        val cardHpx = cardPx(t)
        // The sentinel is passed through unscaled, because -1 × scale would no longer match
        // AUTO_HEIGHT.
        val cardHeight = if (cardHpx == AUTO_HEIGHT) AUTO_HEIGHT else cardHpx * scale

        // Counts cards plus gaps that fit in the wrapper, at least one. For the numbers above,
        // floor(426.6 / 178.2) = 2. All terms scale together, so the count is the same at every
        // fit scale.
        val columns = max(1, floor((wW + gap) / (cardWidth + gap)).toInt())

        return Metrics(
            titleSize = titleSize,
            titleLine = titleSize * LINE_HEIGHT,
            symbolSize = symbolSize,
            symbolLine = symbolSize * SYMBOL_LINE_HEIGHT,
            nameSize = nameSize,
            nameLine = nameSize * LINE_HEIGHT,
            closeSize = closeSize,
            closeLine = closeSize * LINE_HEIGHT,
            percentSize = percentSize,
            percentLine = percentLine,
            badgeHeight = percentLine + badgePad * 2f,
            badgePad = badgePad,
            badgeRadius = BADGE_RADIUS * scale,
            cardWidth = cardWidth,
            cardHeight = cardHeight,
            cardPad = CARD_PAD * scale,
            cardRadius = CARD_RADIUS * scale,
            rightGap = RIGHT_GAP * scale,
            wrapperWidth = wW,
            wrapperPad = vw * WRAPPER_PAD_VW,
            gap = gap,
            titleGap = TITLE_MB * scale,
            columns = columns,
        )
    }

    /** Per-card height = padding + symbol/name stack vs. close/percent column. */
    private fun sizeOf(row: Row, m: Metrics): Sized {
        // The right column holds the close text, rightGap and a badge as wide as the percent text
        // plus a pad on each side.
        val closeW = widthOf(row.close, m.closeSize, semibold)
        val percentW = widthOf(row.percent, m.percentSize, regular) + m.badgePad * 2f
        val rightW = (m.rightGap + closeW + percentW)

        // Whatever width remains after both pads and the right column goes to the name. It is
        // clamped at 0, and wrap then returns the name as a single unwrapped line.
        val textW = max(0f, m.cardWidth - m.cardPad * 2f - rightW)
        val nameLines = wrap(row.name, m.nameSize, semibold, textW)

        val leftH = m.symbolLine + nameLines.size * m.nameLine
        val rightH = max(m.closeLine, m.badgeHeight)
        // In auto mode the card is as tall as the taller of the symbol-plus-name stack and the
        // close/badge column, plus padding. Fixed mode ignores content height.
        val height = if (m.cardHeight == AUTO_HEIGHT) {
            m.cardPad * 2f + max(leftH, rightH)
        } else {
            m.cardHeight
        }
        return Sized(row, nameLines, percentW, height)
    }

    /**
     * Groups the sized cards into grid rows of m.columns, the last row possibly shorter.
     */
    private fun layoutRows(page: List<Row>, m: Metrics): List<List<Sized>> =
        page.map { sizeOf(it, m) }.chunked(m.columns)

    private fun stackHeight(rows: List<List<Sized>>, m: Metrics): Float {
        if (rows.isEmpty()) return 0f
        // Each grid row is as tall as its tallest card. Two rows of 80 with gap 16.2 and pad 12.96
        // give 80 + 80 + 16.2 + 25.92 = 202.12 before the title block.
        val rowsH = rows.sumOf { row -> row.maxOf { it.height }.toDouble() }.toFloat()
        val wrapperH = rowsH + (rows.size - 1) * m.gap + m.wrapperPad * 2f
        // The title line is counted only when a title exists, but titleGap is always added.
        val titleBlock = if (config.title.isEmpty()) 0f else m.titleLine
        return titleBlock + m.titleGap + wrapperH
    }

    private fun relayout() {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f || !config.hasData) {
            laid = null
            pageCount = 0
            return
        }
        // Per-page capacity: base on the responsive default for the
        // viewport (portrait vs landscape), overridden exactly when set.
        val perPage = config.perPageOverride
            ?: if (h > w) PORTRAIT_PER_PAGE else LANDSCAPE_PER_PAGE
        // chunked needs a positive size, so a perPageOverride of zero or below makes it throw.
        val pages = config.rows.chunked(perPage)
        if (pages.isEmpty()) {
            laid = null
            pageCount = 0
            return
        }
        // Keeps the current page across relayouts when it still exists; otherwise paging restarts
        // from the first page.
        if (pageIndex >= pages.size) pageIndex = 0

        // Extract firstRows to find the tallest page.
        var metrics = metricsFor(w, h, 1f)
        // First pass at scale 1 only to find the tallest page and the wrapper width that the fit
        // factor is based on.
        var firstRows = pages.map { layoutRows(it, metrics) }
        val tallest = firstRows.maxOf { stackHeight(it, metrics) }
        val widest = metrics.wrapperWidth

        // Largest centered wrapper that fits.
        val factor =
            if (tallest <= 0f || widest <= 0f) 1f else min(w * FILL / widest, h * FILL / tallest)
        // The smaller axis ratio wins. For 1080×1920 with wrapper 410.4 and a page of about 230:
        // 972/410.4 ≈ 2.37 against 1728/230 ≈ 7.5, so the scale is 2.37 and the wrapper ends up
        // 972 px wide.
        val scale = if (factor.isNaN() || factor <= 0f) 1f else min(factor, MAX_SCALE)

        // Rebuild metrics at the final scale.
        if (scale != 1f) {
            // Rebuilt because fonts are measured and names rewrapped at the new sizes rather than
            // multiplied.
            metrics = metricsFor(w, h, scale)
            firstRows = pages.map { layoutRows(it, metrics) }
        }

        // Place rows.
        val laidPages = firstRows.mapIndexed { i, rows -> place(pages[i], rows, metrics, w, h) }
        laid = Laid(metrics, laidPages)

        // Autoplay is rescheduled only when the number of pages changes, so a resize that keeps
        // the count keeps the running timer.
        if (pageCount != pages.size) {
            pageCount = pages.size
            restartAutoplay()
        }
    }

    private fun place(
        page: List<Row>,
        rows: List<List<Sized>>,
        m: Metrics,
        w: Float,
        h: Float,
    ): LaidPage {
        // Centre the stack horizontally & vertically.
        val totalH = stackHeight(rows, m)
        // Centres the whole block vertically; a block taller than the view gives a negative top.
        val blockTop = (h - totalH) / 2f
        val titleH = if (config.title.isEmpty()) 0f else m.titleLine
        val titleBaseline = baseline(blockTop, titleH, m.titleSize, medium)
        // Cards start below the title line, the title gap and the wrapper's top padding, matching
        // the sum stackHeight used.
        var y = blockTop + titleH + m.titleGap + m.wrapperPad

        val cards = ArrayList<LaidCard>(page.size)
        for (row in rows) {
            val rowH = row.maxOf { it.height }
            val rowW = row.size * m.cardWidth + (row.size - 1) * m.gap
            // Centres the wrapper in the view, then the row in the wrapper. At scale 2.37 two
            // cards of about 384 with gap 38 make a row of about 806, so x ≈ 54 + 83 = 137.
            var x = (w - m.wrapperWidth) / 2f + (m.wrapperWidth - rowW) / 2f
            for (card in row) {
                // Display items centered on their row
                val top = y + (rowH - card.height) / 2f
                // A card shorter than its row, which is possible only in auto mode, is centred
                // vertically within it.
                cards += layoutCard(card, x, top, m)
                x += m.cardWidth + m.gap
            }
            // The gap is added after every row; nothing else reads y after the last one.
            y += rowH + m.gap
        }
        return LaidPage(titleBaseline, cards)
    }

    private fun layoutCard(sized: Sized, left: Float, top: Float, m: Metrics): LaidCard {
        // Both columns are centred on the card's middle, so they stay aligned when one side is
        // taller.
        val cy = top + sized.height / 2f

        // Left stack
        val textLeft = left + m.cardPad
        val leftH = m.symbolLine + sized.nameLines.size * m.nameLine
        val leftTop = cy - leftH / 2f

        // Right column
        val right = left + m.cardWidth - m.cardPad
        val badgeLeft = right - sized.badgeWidth
        // The badge hugs the right padding, and the right edge of the close text sits rightGap to
        // its left.
        val closeRight = badgeLeft - m.rightGap

        val badgeTop = cy - m.badgeHeight / 2f

        val closeTop = cy - m.closeLine / 2f

        return LaidCard(
            left = left,
            top = top,
            width = m.cardWidth,
            height = sized.height,
            symbol = sized.row.symbol,
            symbolBaseline = baseline(leftTop, m.symbolLine, m.symbolSize, semibold),
            nameLines = sized.nameLines,
            nameTop = leftTop + m.symbolLine,
            textLeft = textLeft,
            close = sized.row.close,
            closeRight = closeRight,
            closeBaseline = baseline(closeTop, m.closeLine, m.closeSize, semibold),
            badge = RectF(badgeLeft, badgeTop, right, badgeTop + m.badgeHeight),
            percent = sized.row.percent,
            percentBaseline = baseline(badgeTop + m.badgePad, m.percentLine, m.percentSize, regular),
            negative = sized.row.negative,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing can be drawn before the view has a size.
        if (w <= 0f || h <= 0f) return

        // Opaque black backdrop.
        fill.shader = null
        // The backdrop is painted even without data, so an unbound view shows black.
        fill.color = Color.BLACK
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData) return
        // Recovers when the cache is missing, for example after bind ran before a size was known;
        // it gives up if relayout still produces nothing.
        val l = laid ?: run {
            relayout()
            laid ?: return
        }
        // Guards against an index the cached pages no longer contain.
        val page = l.pages.getOrNull(pageIndex) ?: return
        val m = l.metrics

        val now = (SystemClock.elapsedRealtime() - animStartedAt).toFloat()
        // At 400 ms, pageT = easeOut(0.5) = 0.875 and cardT = easeOut(0.667) ≈ 0.963.
        val pageT = easeOut((now / PAGE_ANIM_MS).coerceIn(0f, 1f))
        val cardT = easeOut((now / CARD_ANIM_MS).coerceIn(0f, 1f))

        // Slide up into place (page offset + card offset) while fading in.
        val slide = -(((1f - pageT) * PAGE_DY) + (1f - cardT) * CARD_DY)
        // With those values, slide = -(0.125×100 + 0.037×50) ≈ -14.4 px and alpha =
        // 0.875×0.963×255 ≈ 214. At 0 ms the cards sit 150 px higher and are fully transparent.
        val alpha = (pageT * cardT * 255f).toInt().coerceIn(0, 255)

        // The title is drawn before the translate and at full opacity, so it neither slides nor
        // fades.
        if (config.title.isNotEmpty()) {
            drawText(
                canvas, config.title, w / 2f, page.titleBaseline, m.titleSize,
                Color.WHITE, medium, Paint.Align.CENTER,
            )
        }

        // Skips the card pass on the very first frame, when every card would be invisible.
        if (alpha == 0) return
        canvas.save()
        canvas.translate(0f, slide)
        for (card in page.cards) drawCard(canvas, card, m, alpha, now)
        canvas.restore()
    }

    private fun drawCard(canvas: Canvas, card: LaidCard, m: Metrics, alpha: Int, now: Float) {
        // Card background.
        box.set(card.left, card.top, card.left + card.width, card.top + card.height)
        fill.color = SLATE_600
        // Alpha is set after the colour because setting a colour also replaces the paint's alpha.
        fill.alpha = alpha
        canvas.drawRoundRect(box, m.cardRadius, m.cardRadius, fill)
        fill.alpha = 255 // reset

        // Symbol, semibold white.
        drawText(
            canvas, card.symbol, card.textLeft, card.symbolBaseline,
            m.symbolSize, Color.WHITE, semibold, Paint.Align.LEFT, alpha,
        )
        // Name, gray-300, wrapped lines.
        var lineTop = card.nameTop
        for (line in card.nameLines) {
            drawText(
                canvas, line, card.textLeft, baseline(lineTop, m.nameLine, m.nameSize, semibold),
                m.nameSize, GRAY_300, semibold, Paint.Align.LEFT, alpha,
            )
            lineTop += m.nameLine
        }
        // Close value, right-aligned, semibold.
        drawText(
            canvas, card.close, card.closeRight, card.closeBaseline,
            m.closeSize, Color.WHITE, semibold, Paint.Align.RIGHT, alpha,
        )

        // Badge + percent: green when positive, red when negative.
        // The badge pulses briefly at the start of each page.
        val scale = pulseScale(now)
        canvas.save()
        // Scaling about the badge centre enlarges the badge and its percent text together without
        // moving them.
        canvas.scale(scale, scale, card.badge.centerX(), card.badge.centerY())
        fill.color = if (card.negative) DOWN else UP
        fill.alpha = alpha
        canvas.drawRoundRect(card.badge, m.badgeRadius, m.badgeRadius, fill)
        fill.alpha = 255
        drawText(
            canvas, card.percent, card.badge.left + m.badgePad, card.percentBaseline,
            m.percentSize, Color.WHITE, regular, Paint.Align.LEFT, alpha,
        )
        canvas.restore()
    }

    /** Badge scale: grows to 1 + [PULSE_PEAK] and back within [PULSE_MS]. */
    private fun pulseScale(elapsed: Float): Float {
        // The pulse counts from the same animStartedAt as the slide, so it replays on every bind
        // and page change.
        if (elapsed >= PULSE_MS) return 1f
        val t = (elapsed / PULSE_MS).coerceIn(0f, 1f)
        return if (t < 0.5f) {
            // Peaks at the midpoint: at 75 ms the scale is 1.05, at 150 ms it is 1.1, and it falls
            // back to 1 by 300 ms.
            easeInOut(t / 0.5f) * PULSE_PEAK + 1f
        } else {
            (1f - easeInOut((t - 0.5f) / 0.5f)) * PULSE_PEAK + 1f
        }
    }

    // ---- text helpers ----

    /** ease-out cubic. */
    private fun easeOut(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        // For example, 0.5 maps to 0.875: fast at the start, settling at the end.
        return 1f - (1f - x) * (1f - x) * (1f - x)
    }

    /** ease-in-out quad. */
    private fun easeInOut(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        // 0.25 maps to 0.125 and 0.75 to 0.875, symmetric about the midpoint.
        return if (x < 0.5f) 2f * x * x else 1f - (-2f * x + 2f) * (-2f * x + 2f) / 2f
    }

    /** Canvas baseline for a block of [lineH] starting at [top]. */
    private fun baseline(top: Float, lineH: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val fm = label.fontMetrics
        // Centres the glyph box in the line. With lineH 30, ascent -18 and descent 5, the baseline
        // is top + 15 + 6.5 = top + 21.5.
        return top + (lineH / 2f) - (fm.ascent + fm.descent) / 2f
    }

    private fun widthOf(text: String, size: Float, tf: Typeface): Float {
        // Empty text measures 0 without touching the paint, so a missing close or percent
        // collapses its column width.
        if (text.isEmpty()) return 0f
        label.typeface = tf
        label.textSize = size
        label.letterSpacing = 0f
        return label.measureText(text)
    }

    /**
     * Word-wrap into lines no wider than [maxW]
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxW: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        if (maxW <= 0f) return listOf(text)
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        // Text that already fits is returned whole, skipping the word split.
        if (measure.measureText(text) <= maxW) return listOf(text)

        val lines = ArrayList<String>()
        var current = StringBuilder()
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // Greedy fill: "Alpha Beta Gamma" becomes "Alpha Beta" and "Gamma" when only the first
            // two fit. A single word wider than maxW still gets its own line and is never broken.
            if (measure.measureText(candidate) <= maxW || current.isEmpty()) {
                current = StringBuilder(candidate)
            } else {
                lines += current.toString()
                current = StringBuilder(word)
            }
        }
        if (current.isNotEmpty()) lines += current.toString()
        // Text made only of spaces yields no words; the original string is then returned as one
        // line.
        return lines.ifEmpty { listOf(text) }
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        color: Int,
        tf: Typeface,
        align: Paint.Align = Paint.Align.LEFT,
        alpha: Int = 255,
    ) {
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        // Alpha is applied after the colour, which would otherwise reset it to the colour's own
        // opacity.
        label.alpha = alpha
        label.letterSpacing = 0f
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // Leaves label at left alignment and full opacity for the next call.
        label.textAlign = Paint.Align.LEFT
        label.alpha = 255
    }

    private fun weight(value: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.SANS_SERIF, value, false)
        else when {
            value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            else -> Typeface.SANS_SERIF
        }
}
