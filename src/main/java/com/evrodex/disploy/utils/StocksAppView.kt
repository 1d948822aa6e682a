package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the Stocks app natively: a title bar, a column header bar and up to
 * [ITEMS_PER_PAGE] stock rows, paging through [Config.pages] on a timer.
 *
 * ### Layout model
 * The inner area is split into 3 bands with the 13% / 10% / 90% weighting on
 * the vertical axis (title / header / rows). [resolve] shares the available
 * height by those weights, never growing a band past its weighted height and
 * pinning any band that would fall below its content floor to that floor.
 *
 * Font sizes follow the width tier (vw based) times a fixed type scale. The
 * title, column headings and cell values wrap on spaces inside their width.
 */
class StocksAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** One display row, pre-formatted. */
    data class Row(
        val symbol: String = "",
        val price: String = "",
        val change: String = "",
        val up: Boolean = false,
        val volume: String = "",
        val high: String = "",
        val low: String = ""
    )

    /** Everything needed to draw. */
    data class Config(
        val hasData: Boolean = false,
        val title: String = "",
        val showPrice: Boolean = false,
        val showVolume: Boolean = false,
        val showHigh: Boolean = false,
        val showLow: Boolean = false,
        val pageMs: Long = 5_000L,
        /** Pre-ordered pages of rows. */
        val pages: List<List<Row>> = emptyList()
    )

    private var config = Config()
    private var pageIndex = 0
    private var laid: Laid? = null

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measurePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bandRect = RectF()

    private val regular = weight(400)
    private val semibold = weight(600)
    private val bold = weight(700)

    private val pageTick = Runnable {
        advancePage()
        relayout()
        invalidate()
        // The tick reposts itself through schedule, which also stops the chain once the view is
        // hidden, detached or without data.
        schedule()
    }

    fun bind(cfg: Config) {
        val unchanged = cfg == config
        config = cfg
        // Rebinding an equal config keeps the current page, so a periodic refresh with the same
        // data does not jump back to the first page.
        if (!unchanged) pageIndex = 0
        AppLogger.i(
            TAG,
            "bind → name='${cfg.title}' pages=${cfg.pages.size} " +
                "rows=${cfg.pages.sumOf { it.size }} every=${cfg.pageMs}ms hasData=${cfg.hasData}"
        )
        relayout()
        // An equal config leaves any pending tick in place so its delay is not restarted.
        if (!unchanged) schedule()
        invalidate()
    }

    /** Stop the page ticker (the view is going away). */
    fun stopAnimations() {
        removeCallbacks(pageTick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resumes paging after reattachment. schedule still applies its own checks for page count
        // and visibility.
        if (config.hasData && visibility == VISIBLE) schedule()
    }

    override fun onDetachedFromWindow() {
        // The ticker is cancelled before detaching so no tick posts to a view that is going away.
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This also fires from the super constructor, before this class's
        // fields are initialised; ignore that call.
        if (!ready) return
        if (visibility != VISIBLE) stopAnimations() else if (config.hasData) schedule()
    }

    // Still false while the super constructor runs; true once this class's
    // fields are initialised.
    private var ready = true

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
    }

    private fun schedule() {
        // Clearing any pending tick first ensures that repeated bind or visibility calls leave
        // only one ticker posted.
        removeCallbacks(pageTick)
        // No ticking while there is no data, the view is not visible, or it is not attached.
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        // With fewer than two pages nothing changes, so no tick is posted.
        if (config.pages.size < 2) return
        // Values below MIN_PAGE_MS, including zero or negative ones, are raised to one second.
        postDelayed(pageTick, config.pageMs.coerceAtLeast(MIN_PAGE_MS))
    }

    private fun advancePage() {
        val n = config.pages.size
        if (n < 2) return
        // Wraps back to the first page after the last.
        pageIndex = (pageIndex + 1) % n
    }

    // Laid out

    /** The computed geometry of the current page. */
    private class Laid(
        val left: Float, val top: Float, val width: Float,
        val titleTop: Float, val titleHeight: Float,
        val titleLines: List<String>, val titleCentred: Boolean,
        val titleSize: Float, val titleLine: Float,
        val headTop: Float, val headHeight: Float,
        val heads: List<List<String>>,
        val columnWidth: Float, val cellSize: Float, val cellLine: Float,
        val rows: List<LaidRow>
    )

    private class LaidRow(
        val top: Float, val height: Float, val background: Int, val cells: List<Cell>
    )

    private class Cell(val lines: List<String>, val color: Int)

    private fun relayout() {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f || !config.hasData) {
            laid = null
            return
        }
        /**
         * Keeps the index valid if the current config has fewer pages than the index points past.
         * An empty page list falls back to no rows.
         */
        if (pageIndex >= config.pages.size) pageIndex = 0

        val rowsThisPage = config.pages.getOrNull(pageIndex) ?: emptyList()
        val left = BORDER
        val top = BORDER
        val width = (w - BORDER * 2f).coerceAtLeast(0f)
        val availableHeight = (h - BORDER * 2f).coerceAtLeast(0f)

        // Type scale applied to every font size.
        val typeScale = TYPE_SCALE

        // Font sizes follow the width tier: a percentage of the view width,
        // or a fixed base size for the title on the smallest tier.
        val tier = tierFor(w)
        val tVw = w / 100f
        /**
         * Example: at 1200 px wide (LG) the title is 1.5 × 12 × 1.35 = 24.3 px. Below 768 px the
         * fixed 18 px base gives the same 24.3 px.
         */
        val titleFontPx = (titleVw(tier)?.times(tVw) ?: TITLE_BASE_SIZE) * typeScale
        val titleLinePx = TITLE_LINE * typeScale
        /**
         * Example: at 1200 px the cells are 0.85 × 12 × 1.35 ≈ 13.8 px with a line height of about
         * 20.7 px. At 600 px (BASE) they are 2 × 6 × 1.35 = 16.2 px.
         */
        val cellFontPx = cellVw(tier) * tVw * typeScale
        val cellLinePx = cellFontPx * LINE_HEIGHT

        val cols = columnsOf()
        /**
         * Every visible column gets an equal share of the width. For example, 1192 px across six
         * columns gives about 198.7 px each.
         */
        val needColumnWidth = if (cols.isEmpty()) 0f else width / cols.size

        // Wrap the title line to the bar's padded width.
        val titleLines = wrap(
            config.title, titleFontPx, bold,
            (width - TITLE_PAD_X * 2f).coerceAtLeast(0f)
        )
        val titleCentred = titleLines.size > 1

        // Wrap each column heading within its share of the width.
        val heads = cols.map { wrap(headOf(it), cellFontPx, semibold, needColumnWidth) }
        val headLines = heads.maxOfOrNull { it.size } ?: 1

        val pageRows = rowsThisPage.take(ITEMS_PER_PAGE)
        val rows = pageRows.mapIndexed { _, data ->
            // Pre-layout each cell's wrapped lines so each row's height is
            // known before placing anything.
            val cells = cols.map { col ->
                cellOf(data, col, cellFontPx, needColumnWidth)
            }
            cells
        }

        // Weighted band heights (13% title / 10% head / 90% rows) of the inner height.
        val basis = floatArrayOf(availableHeight * TITLE_PCT, availableHeight * HEAD_PCT, availableHeight * ROWS_PCT)
        val titleFloor = titleLinePx * titleLines.size + TITLE_PAD_Y * 2f
        val headFloor = cellLinePx * headLines + HEAD_PAD_Y * 2f
        // Each row needs enough height for its tallest cell.
        val rowsFloor = rows.sumOf { cs -> (cs.maxOf { c -> c.lines.size } * cellLinePx).toDouble() }.toFloat()
        val rowsForLayout = rows
        /**
         * Floors are capped at each band's weighted height, so resolve only pins a band when the
         * shared pool squeezes it below that floor.
         */
        val floors = floatArrayOf(
            titleFloor.coerceAtMost(basis[0]),
            headFloor.coerceAtMost(basis[1]),
            rowsFloor.coerceAtMost(basis[2])
        )
        /**
         * The weights sum to 1.13, so the basis overshoots the inner height and resolve scales it
         * down. For example, an inner height of 1000 gives a basis of 130/100/900 and 960 to
         * share, so the bands come out at about 110/85/765. If the title floor were 120, the title
         * is pinned at 120 and the remaining 840 is split 84/756.
         */
        val bandHeights = resolve(basis, floors, (availableHeight - MARGINS).coerceAtLeast(0f))
        val titleTop = top + TITLE_MARGIN
        /**
         * TITLE_MARGIN counts twice here, once above and once below the title bar, and HEAD_MARGIN
         * is added before the header bar and again after it.
         */
        val headTop = titleTop + bandHeights[0] + TITLE_MARGIN + HEAD_MARGIN
        val rowsTop = headTop + bandHeights[1] + HEAD_MARGIN

        // Rows always divide the band into ITEMS_PER_PAGE equal slots.
        val rowHeight = bandHeights[2] / ITEMS_PER_PAGE

        laid = Laid(
            left = left, top = top, width = width,
            titleTop = titleTop, titleHeight = bandHeights[0],
            titleLines = titleLines, titleCentred = titleCentred,
            titleSize = titleFontPx, titleLine = titleLinePx,
            headTop = headTop, headHeight = bandHeights[1],
            heads = heads, columnWidth = needColumnWidth,
            cellSize = cellFontPx, cellLine = cellLinePx,
            rows = rowsForLayout.mapIndexed { i, cells ->
                LaidRow(
                    top = rowsTop + rowHeight * i,
                    height = rowHeight,
                    background = if (i % 2 == 0) ROW_EVEN else ROW_ODD,
                    cells = cells
                )
            }
        )
    }

    /** Visible columns, gated by the config's show flags. */
    private fun columnsOf(): List<Column> = buildList {
        add(Column.STOCK)
        if (config.showPrice) add(Column.PRICE)
        add(Column.CHANGE)
        if (config.showVolume) add(Column.VOLUME)
        if (config.showHigh) add(Column.HIGH)
        if (config.showLow) add(Column.LOW)
    }

    private fun headOf(c: Column) = when (c) {
        Column.STOCK -> HEAD_STOCK
        Column.PRICE -> HEAD_PRICE
        Column.CHANGE -> HEAD_CHANGE
        Column.VOLUME -> HEAD_VOLUME
        Column.HIGH -> HEAD_HIGH
        Column.LOW -> HEAD_LOW
    }

    private fun cellOf(row: Row, col: Column, size: Float, maxWidth: Float): Cell {
        val text = when (col) {
            Column.STOCK -> row.symbol
            Column.PRICE -> row.price
            Column.CHANGE -> row.change
            Column.VOLUME -> row.volume
            Column.HIGH -> row.high
            Column.LOW -> row.low
        }
        val color = when (col) {
            Column.PRICE -> GREEN_400
            Column.CHANGE -> if (row.up) CHANGE_UP else CHANGE_DOWN
            else -> Color.WHITE
        }
        // Every cell value wraps inside its column.
        val lines = wrap(text, size, regular, maxWidth)
        return Cell(lines, color)
    }

    /**
     * Share [available] height across bands in proportion to [weight], never
     * giving a band more than its [weight] value and treating [floor] as each
     * band's minimum.
     *
     * Any band that would fall below its floor is pinned to that floor and
     * frozen; the leftover is re-shared among the rest. Repeat until nothing
     * violates. If the floors together exceed the space, they still keep their
     * floors. Returns each band's resolved height.
     */
    private fun resolve(weight: FloatArray, floor: FloatArray, available: Float): FloatArray {
        // Each pass either pins at least one more band or returns, so the number of passes is
        // bounded by the number of bands. Pinned bands keep their floor even when the floors add
        // up to more than the available height.
        val out = weight.copyOf()
        val pinned = BooleanArray(weight.size)
        repeat(weight.size) {
            var activeWeight = 0f
            var pinnedTotal = 0f
            for (i in weight.indices) {
                if (pinned[i]) pinnedTotal += out[i] else activeWeight += weight[i]
            }
            if (activeWeight <= 0f) return out

            // The pool can go negative once pinned floors exceed the available height. The
            // unpinned sizes are then clamped to 0 and pinned at their floors.
            val pool = available - pinnedTotal
            var pinnedAny = false
            for (i in weight.indices) {
                if (pinned[i]) continue
                // Never grow past its weight, never shrink under its floor.
                val size = (weight[i] * pool / activeWeight).coerceAtLeast(0f).coerceAtMost(weight[i])
                if (size < floor[i]) {
                    out[i] = floor[i]
                    pinned[i] = true
                    pinnedAny = true
                } else {
                    out[i] = size
                }
            }
            if (!pinnedAny) return out
        }
        return out
    }

    /** The size tier the current width sits in — picks each font's vw rule. */
    private enum class Tier { BASE, MD, LG }

    private fun tierFor(w: Float): Tier = when {
        w >= BREAK_LG -> Tier.LG
        w >= BREAK_MD -> Tier.MD
        else -> Tier.BASE
    }

    /** Title size in vw per tier; null means the fixed [TITLE_BASE_SIZE]. */
    private fun titleVw(tier: Tier): Float? = when (tier) {
        Tier.BASE -> null
        Tier.MD -> 2.0f
        Tier.LG -> 1.5f
    }

    /** Data / heading cell size in vw per tier. */
    private fun cellVw(tier: Tier): Float = when (tier) {
        Tier.BASE -> 2.0f
        Tier.MD -> 1.0f
        Tier.LG -> 0.85f
    }

    // Drawing

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // Opaque backdrop clears last frame + underlying image.
        fillPaint.shader = null
        fillPaint.alpha = 255
        fillPaint.color = Color.BLACK
        canvas.drawRect(0f, 0f, w, h, fillPaint)

        // Without data, only the black backdrop is drawn.
        if (!config.hasData) return

        // Lays out lazily if no layout exists yet. It stays null while the size is zero or there
        // is no data.
        val p = laid ?: run {
            relayout()
            laid ?: return
        }

        drawTitle(canvas, p)
        drawHead(canvas, p)
        drawRows(canvas, p)
    }

    private fun drawTitle(canvas: Canvas, p: Laid) {
        bandRect.set(p.left, p.titleTop, p.left + p.width, p.titleTop + p.titleHeight)
        fillPaint.color = TITLE_BAR
        canvas.drawRoundRect(bandRect, RADIUS, RADIUS, fillPaint)

        if (p.titleLines.isEmpty()) return
        val totalHeight = p.titleLines.size * p.titleLine
        // The wrapped title block is centred vertically in the bar, one titleLine per line.
        val startY = bandRect.centerY() - totalHeight / 2f
        // Centred when it wrapped, hard-right when it fit on one line.
        val cx = if (p.titleCentred) bandRect.centerX() else bandRect.right - TITLE_PAD_X
        val align = if (p.titleCentred) Paint.Align.CENTER else Paint.Align.RIGHT
        p.titleLines.forEachIndexed { i, line ->
            drawText(
                canvas, line, cx, baseline(startY + i * p.titleLine + p.titleLine / 2f, p.titleSize, bold),
                p.titleSize, bold, Color.WHITE, align
            )
        }
    }

    private fun drawHead(canvas: Canvas, p: Laid) {
        bandRect.set(p.left, p.headTop, p.left + p.width, p.headTop + p.headHeight)
        fillPaint.color = HEAD_BAR
        canvas.drawRoundRect(bandRect, RADIUS, RADIUS, fillPaint)
        val cy = bandRect.centerY()
        p.heads.forEachIndexed { i, lines ->
            val cx = p.left + p.columnWidth * (i + 0.5f)
            drawLines(canvas, lines, cx, cy, p.cellSize, p.cellLine, semibold, Color.WHITE)
        }
    }

    private fun drawRows(canvas: Canvas, p: Laid) {
        for (r in p.rows) {
            bandRect.set(p.left, r.top, p.left + p.width, r.top + r.height)
            fillPaint.color = r.background
            canvas.drawRect(bandRect, fillPaint)
            val cy = bandRect.centerY()
            r.cells.forEachIndexed { i, cell ->
                val cx = p.left + p.columnWidth * (i + 0.5f)
                drawLines(canvas, cell.lines, cx, cy, p.cellSize, p.cellLine, regular, cell.color)
            }
        }
    }

    /**
     * Draws a stack of wrapped [lines] centred horizontally at [cx] and
     * vertically on [cy], stepping by [lineHeight].
     */
    private fun drawLines(
        canvas: Canvas,
        lines: List<String>,
        cx: Float,
        cy: Float,
        size: Float,
        lineHeight: Float,
        tf: Typeface,
        color: Int
    ) {
        if (lines.isEmpty()) return
        val startY = cy - lines.size * lineHeight / 2f
        lines.forEachIndexed { i, line ->
            drawText(canvas, line, cx, baseline(startY + i * lineHeight + lineHeight / 2f, size, tf), size, tf, color, Paint.Align.CENTER)
        }
    }

    // Text helpers

    /**
     * Breaks [text] into lines that fit [maxWidth] at [size]/[tf], breaking on
     * spaces (words). A single word wider than the limit is kept whole on its own
     * line rather than split mid-word. An empty input yields no lines.
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        // With no usable width or size, the text stays on one unbroken line.
        if (maxWidth <= 0f || size <= 0f) return listOf(text)
        measurePaint.typeface = tf
        measurePaint.textSize = size
        measurePaint.letterSpacing = 0f
        if (measurePaint.measureText(text) <= maxWidth) return listOf(text)

        val lines = ArrayList<String>()
        var line = StringBuilder()
        // Splitting on single spaces and dropping empty pieces collapses runs of spaces once the
        // text needs wrapping. Text that fits is returned unchanged.
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // The line.isEmpty() check places a word wider than the limit on a line of its own
            // instead of splitting it.
            if (measurePaint.measureText(candidate) <= maxWidth || line.isEmpty()) {
                line = StringBuilder(candidate)
            } else {
                lines.add(line.toString())
                line = StringBuilder(word)
            }
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        // Text made only of spaces produces no words and is returned as a single line unchanged.
        return if (lines.isEmpty()) listOf(text) else lines
    }

    /** Baseline Y that vertically centres text at [cy]. */
    private fun baseline(cy: Float, size: Float, tf: Typeface): Float {
        textPaint.typeface = tf
        textPaint.textSize = size
        val m = textPaint.fontMetrics
        // Ascent is negative, so this shifts the baseline down by half the glyph span. For
        // example, with ascent -20 and descent 5, the baseline sits at cy + 7.5.
        return cy - (m.ascent + m.descent) / 2f
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        cx: Float,
        baseline: Float,
        size: Float,
        tf: Typeface,
        color: Int,
        align: Paint.Align
    ) {
        if (text.isEmpty() || size <= 0f) return
        textPaint.typeface = tf
        textPaint.textSize = size
        textPaint.color = color
        textPaint.alpha = 255
        textPaint.letterSpacing = 0f  // no extra letter spacing
        textPaint.textAlign = align
        canvas.drawText(text, cx, baseline, textPaint)
        // textPaint is shared, so alignment is restored to its default for later uses.
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * Sans-serif at the given weight; before API 28 falls back to bold,
     * medium or regular sans-serif.
     */
    private fun weight(value: Int): Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.SANS_SERIF, value, false)
    } else {
        when {
            // Before API 28, both 600 and 700 map to the same bold face, so semibold and bold
            // render alike.
            value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            else -> Typeface.SANS_SERIF
        }
    }

    private enum class Column { STOCK, PRICE, CHANGE, VOLUME, HIGH, LOW }

    companion object {
        private const val TAG = "StocksAppView"

        const val ITEMS_PER_PAGE = 9

        /** Minimum page spacing so a tiny/zero value can't spin the ticker. */
        private const val MIN_PAGE_MS = 1_000L

        // Band weights on the vertical axis (title / header / rows).
        private const val TITLE_PCT = 0.13f
        private const val HEAD_PCT = 0.10f
        private const val ROWS_PCT = 0.90f

        // Type scale applied to every font size, the title size on the smallest
        // tier, the title line height and the cell line-height factor.
        private const val TYPE_SCALE = 1.35f
        private const val TITLE_BASE_SIZE = 18f
        private const val TITLE_LINE = 28f
        private const val LINE_HEIGHT = 1.5f

        // Width breakpoints for the size tiers, in pixels.
        private const val BREAK_LG = 1024f
        private const val BREAK_MD = 768f

        // Total vertical margins between bands, the gap above/below the title,
        // the inset from the view edge and the corner radius.
        private const val MARGINS = 40f
        private const val TITLE_MARGIN = 4f
        private const val BORDER = 4f
        private const val RADIUS = 6f

        // Padding inside the bars and the gap around the header bar.
        private const val TITLE_PAD_X = 16f
        private const val TITLE_PAD_Y = 20f
        private const val HEAD_PAD_Y = 12f
        private const val HEAD_MARGIN = 16f

        // Fixed column headings.
        private const val HEAD_STOCK = "Stock"
        private const val HEAD_PRICE = "Price"
        private const val HEAD_CHANGE = "Change (%)"
        private const val HEAD_VOLUME = "Volumes"
        private const val HEAD_HIGH = "52 Wk High"
        private const val HEAD_LOW = "52 Wk Low"

        // Bar and row backgrounds.
        private val TITLE_BAR = Color.parseColor("#2f497a")
        private val HEAD_BAR = Color.parseColor("#5d596c")
        private val ROW_EVEN = Color.parseColor("#2c3034")
        private val ROW_ODD = Color.parseColor("#212529")

        // Price and change text colours.
        private val GREEN_400 = Color.parseColor("#4ade80")
        private val CHANGE_UP = Color.parseColor("#45ce77")
        private val CHANGE_DOWN = Color.parseColor("#f84040")
    }
}
