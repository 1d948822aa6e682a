package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders a Google Sheets grid: in toggle mode a green title bar (logo + title) sits above the
 * laid-out sheet (fills, borders, wrapped and aligned text, bold/italic/underline/strike, row
 * heights, column rules). The grid comes from [Config.grid] and is re-fetched through
 * [GoogleSheetsApp] every [REFRESH_MS] while the view is attached and visible.
 *
 * Block metrics (column rule, bar band, cell padding) are fixed px; only the zoom transform scales,
 * so a resize changes nothing but how much of the grid is visible.
 */
class GoogleSheetsAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    // ── data model (in px, drawn as-is every frame) ────────────
    data class Style(
        val background: Int = Color.WHITE, val ink: Int = Color.BLACK,
        val align: Int = ALIGN_LEFT, val valign: Int = VALIGN_BOTTOM,
        val fontPx: Float = 13.333333f,                         // 10 pt default, in px
        val bold: Boolean = false, val italic: Boolean = false, val underline: Boolean = false,
        val strike: Boolean = false, val mono: Boolean = false, val serif: Boolean = false,
        val wrap: Boolean = false, val padLeft: Float = 3f, val padRight: Float = 3f,
        val padTop: Float = 0f, val padBottom: Float = 0f,
        val borderTop: Float = 0f, val borderTopColor: Int = Color.TRANSPARENT,
        val borderRight: Float = 0f, val borderRightColor: Int = Color.TRANSPARENT,
        val borderBottom: Float = 0f, val borderBottomColor: Int = Color.TRANSPARENT,
        val borderLeft: Float = 0f, val borderLeftColor: Int = Color.TRANSPARENT,
    )

    /**
     * One merged/spanned cell. [iconPath] is an optional glyph path in the viewBox [iconBox]
     * coordinate space (0 box = no icon); the icon is drawn in [iconColor] at 1.25em, left of the text.
     */
    data class Cell(
        val row: Int, val column: Int, val colSpan: Int, val rowSpan: Int,
        val text: String, val style: Style, val iconPath: String = "", val iconBox: Float = 0f,
        val iconColor: Int = Color.BLACK,
    )

    data class Grid(val columnWidths: List<Float>, val rowHeights: List<Float>, val cells: List<Cell>) {
        /** Total grid width, including each column's 1px rule. */
        val width: Float get() = columnWidths.sumOf { it.toDouble() }.toFloat() + COLUMN_RULE * columnWidths.size
        val height: Float get() = rowHeights.sumOf { it.toDouble() }.toFloat()
    }

    /**
     * What to show. Without a grid only the stage (and the bar in toggle mode) is drawn; in toggle
     * mode the green bar sits above the grid, otherwise the grid fills the view.
     */
    data class Config(
        val hasData: Boolean = false,
        val isToggle: Boolean = false,
        val title: String = "Google Sheet",
        val zoom: Float = 1f,
        val url: String = "",
        val grid: Grid? = null,
    )

    private var config = Config()
    /** The laid-out px rules; built once per grid (depends only on the grid), reused every draw. */
    private var metrics: Metrics? = null
    /** A background refresh is in flight — guards against stacking re-fetches on the same config. */
    private var refreshing = false

    private val block = Paint()                              // fills + rules, reset per use
    private val image = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)   // logo + cell icon
    private val text = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    private val source = Rect()
    private val target = RectF()
    private val lines = ArrayList<String>(4)

    /** Re-fetches the grid every [REFRESH_MS] (armed only while attached and visible). */
    private val refresher = Runnable { requestRefresh() }

    /** Gates the refresh timer in [stopAnimations] and [onVisibilityChanged]. */
    private var ready = true

    // ── configuration ─────────────────────────────────────────────────────
    fun bind(cfg: Config) {
        // Compared by identity, not equality: a new Grid instance always drops the cached metrics,
        // even with equal contents, while rebinding the same instance keeps them.
        val gridChanged = cfg.grid !== config.grid
        config = cfg
        if (gridChanged) metrics = null
        AppLogger.i(TAG, "bind → toggle=${cfg.isToggle} title='${cfg.title}' zoom=${cfg.zoom} grid=${cfg.grid?.columnWidths?.size ?: 0}x${cfg.grid?.rowHeights?.size ?: 0}")
        // Arm the periodic refresh for the new source — runs only while attached + visible.
        scheduleRefresh()
        invalidate()
    }

    /**
     * scheduleRefresh repeats these checks and also requires a non-empty url.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (config.hasData && visibility == VISIBLE) scheduleRefresh() }
    /** Stops the refresh timer so it never runs while detached. */
    override fun onDetachedFromWindow() { stopAnimations(); super.onDetachedFromWindow() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != VISIBLE) stopAnimations() else if (config.hasData) scheduleRefresh()
    }

    /** Stops the periodic refresh timer. */
    fun stopAnimations() {
        if (!ready) return
        removeCallbacks(refresher)
    }

    /** Arms the next refresh [REFRESH_MS] from now (only when a sheet is chosen and the view is live). */
    private fun scheduleRefresh() {
        // Clears any pending tick first, so repeated calls never stack timers, and a failed check
        // below leaves the timer disarmed until the next bind, attach or visibility change.
        removeCallbacks(refresher)
        if (!config.hasData || config.url.isEmpty() || visibility != VISIBLE || !isAttachedToWindow) return
        postDelayed(refresher, REFRESH_MS)
    }

    /** Re-fetches the sheet in the background and swaps a fresh grid in (repainting only on success). */
    private fun requestRefresh() {
        // Snapshot the URL the fetch belongs to: if the view is rebound to another sheet while it is in
        // flight, the old cells must not land on the new config.
        val url = config.url
        if (refreshing || url.isEmpty()) {
            // Still re-arm so a busy/empty state doesn't kill the cadence.
            scheduleRefresh(); return
        }
        // Cleared only in the callback; until it runs, every timer tick just re-arms.
        refreshing = true
        GoogleSheetsApp.refresh(url) { grid ->
            refreshing = false
            // Only adopt the cells if the config still points at the same url.
            if (grid != null && config.url == url) {
                // copy keeps every other field; the next bind compares against this new grid
                // instance.
                config = config.copy(grid = grid)
                metrics = null                           // re-derive the laid-out rules for the new load
                invalidate()
            }
            // Re-armed on both success and failure, so a null grid keeps the old cells and retries
            // after another REFRESH_MS.
            scheduleRefresh()
        }
    }

    // ── drawing ───────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        if (W <= 0f || H <= 0f) return
        block.color = STAGE; canvas.drawRect(0f, 0f, W, H, block)               // the stage behind both states
        var top = 0f
        // In a view shorter than the bar, top becomes H and the grid is skipped below.
        if (config.isToggle) { drawBar(canvas, W); top = BAR_HEIGHT.coerceAtMost(H) }
        val grid = config.grid ?: return                                        // no grid yet → bar only / blank
        if (top >= H) return
        // A zero or negative zoom falls back to 1, which also keeps the divisions below finite.
        val zoom = if (config.zoom > 0f) config.zoom else 1f
        canvas.save()
        // Keeps a zoomed grid from spilling onto the bar.
        canvas.clipRect(0f, top, W, H)
        // The grid is painted over an opaque white page that spans the area below the bar.
        block.color = PAGE; canvas.drawRect(0f, top, W, H, block)
        // Translating before scaling keeps the bar offset in view px, unscaled.
        canvas.translate(0f, top)
        canvas.scale(zoom, zoom)                                                // zoom by scale, not reflow
        // The visible area in grid px: an 800px-wide view at zoom 2 shows 400 grid px.
        drawGrid(canvas, grid, W / zoom, (H - top) / zoom)
        canvas.restore()
    }

    /** The green band: the logo, then the title, as ONE centred cluster (the gap between them is
     *  [LOGO_GAP]); the title is drawn in the normal-weight sans-serif face. */
    private fun drawBar(canvas: Canvas, W: Float) {
        block.color = BAR_BACKGROUND
        canvas.drawRect(0f, 0f, W, BAR_HEIGHT, block)
        // The text paint is shared with the cells, so every attribute is set again here.
        text.typeface = typeface(mono = false, serif = false, bold = false, italic = false)
        text.textSize = TITLE_SIZE
        text.color = TITLE_INK
        text.isUnderlineText = false
        text.isStrikeThruText = false
        text.textAlign = Paint.Align.LEFT
        val title = config.title.ifEmpty { "Google Sheet" }
        val titleW = text.measureText(title)
        val asc = max(LOGO_SIZE, TITLE_LINE)
        val clusterW = LOGO_SIZE + LOGO_GAP + titleW
        // Centres the taller of logo and title line in the band below the top margin: 7 + (40 − 24
        // − 7) / 2 = 11.5, so lineMid is 23.5.
        val lineTop = BAR_MARGIN_TOP + (BAR_HEIGHT - asc - BAR_MARGIN_TOP) / 2f
        val lineMid = lineTop + asc / 2f
        // A cluster wider than the view starts left of 0 and overflows both edges equally.
        var x = (W - clusterW) / 2f
        SheetGlyphs.logo(LOGO_SIZE.roundToInt())?.let { bmp ->
            if (!bmp.isRecycled) {
                source.set(0, 0, bmp.width, bmp.height)
                target.set(x, lineMid - LOGO_SIZE / 2f, x + LOGO_SIZE, lineMid + LOGO_SIZE / 2f)
                canvas.drawBitmap(bmp, source, target, image)
            }
        }
        // Advances even when no logo bitmap is drawn, so the title keeps the same place.
        x += LOGO_SIZE + LOGO_GAP
        // Ascent is negative, so this baseline centres the glyph extent on lineMid.
        canvas.drawText(title, x, lineMid - (text.fontMetrics.ascent + text.fontMetrics.descent) / 2f, text)
    }

    /**
     * Draws the cells that overlap the visible [fw]×[fh] area, given in unscaled grid px. The column
     * and row boundaries are laid out once per grid and reused.
     */
    private fun drawGrid(canvas: Canvas, grid: Grid, fw: Float, fh: Float) {
        val m = metrics ?: measure(grid).also { metrics = it }
        val columnX = m.columnX
        val rowY = m.rowY
        // A grid with no columns or no rows draws nothing.
        if (columnX.size < 2 || rowY.size < 2) return
        for (cell in grid.cells) {
            // Cells whose anchor lies outside the grid are skipped.
            if (cell.row < 0 || cell.row >= rowY.size - 1) continue
            if (cell.column < 0 || cell.column >= columnX.size - 1) continue
            val cx0 = columnX[cell.column]
            // A span past the last column or row is clamped to the grid edge; a zero span
            // collapses and is culled below.
            val cx1 = columnX[min(cell.column + cell.colSpan, columnX.size - 1)]
            val cy0 = rowY[cell.row]
            val cy1 = rowY[min(cell.row + cell.rowSpan, rowY.size - 1)]
            // Cull spanned cells entirely outside the visible frame.
            if (cx1 <= 0f || cy1 <= 0f || cx0 > fw || cy0 > fh || cx1 <= cx0 || cy1 <= cy0) continue
            drawCell(canvas, cell, cx0, cy0, cx1, cy1)
        }
    }

    /**
     * Draws one cell. Coordinates are in the grid's unscaled space (from a spanned cell's top-left
     * to its bottom-right). The fill shades the whole cell and each of the four borders paints
     * INSIDE on its own side; the padding insets the text.
     */
    private fun drawCell(canvas: Canvas, cell: Cell, x0: Float, y0: Float, x1: Float, y1: Float) {
        val style = cell.style
        // A transparent background leaves the white page showing through.
        if (Color.alpha(style.background) > 0) { block.color = style.background; canvas.drawRect(x0, y0, x1, y1, block) }
        // Borders are painted bottom, right, top, left, so at a shared corner the later side
        // paints over the earlier one.
        if (style.borderBottom > 0f && Color.alpha(style.borderBottomColor) > 0) {
            block.color = style.borderBottomColor; canvas.drawRect(x0, y1 - style.borderBottom, x1, y1, block)
        }
        if (style.borderRight > 0f && Color.alpha(style.borderRightColor) > 0) {
            block.color = style.borderRightColor; canvas.drawRect(x1 - style.borderRight, y0, x1, y1, block)
        }
        if (style.borderTop > 0f && Color.alpha(style.borderTopColor) > 0) {
            block.color = style.borderTopColor; canvas.drawRect(x0, y0, x1, y0 + style.borderTop, block)
        }
        if (style.borderLeft > 0f && Color.alpha(style.borderLeftColor) > 0) {
            block.color = style.borderLeftColor; canvas.drawRect(x0, y0, x0 + style.borderLeft, y1, block)
        }
        val hasIcon = cell.iconPath.isNotEmpty() && cell.iconBox > 0f
        if (cell.text.isEmpty() && !hasIcon) return
        val tl = x0 + style.borderLeft + style.padLeft
        val tr = x1 - style.borderRight - style.padRight
        val tt = y0 + style.borderTop + style.padTop
        val tb = y1 - style.borderBottom - style.padBottom
        // The padded box has no area, so nothing is drawn.
        if (tr <= tl || tb <= tt) return
        text.typeface = typeface(style.mono, style.serif, style.bold, style.italic)
        text.textSize = style.fontPx
        text.color = style.ink
        text.isUnderlineText = style.underline
        text.isStrikeThruText = style.strike
        text.textAlign = Paint.Align.LEFT
        // The icon (when present) lives in a leading box of fontPx·1.25 + a 0.25em (≥6px) gap.
        val iconBox = if (hasIcon) style.fontPx * ICON_EM else 0f
        val iconGap = if (hasIcon) max(ICON_GAP_MIN, style.fontPx * ICON_GAP_EM) else 0f
        val textLeft = tl + iconBox + iconGap
        val contentRight = tr
        val avail = contentRight - textLeft
        // With an icon and no room for text, drawing goes on so the icon still shows; avail is
        // clamped to 0 below, and then layoutLines does not wrap.
        if (avail <= 0f && !hasIcon) return
        lines.clear()
        layoutLines(cell.text, style.wrap, max(0f, avail))
        val fm = text.fontMetrics
        val lineHeight = fm.descent - fm.ascent
        // From here on `block` names the text block's height and hides the Paint field of the same
        // name; every fill and border above uses the Paint.
        val block = lines.size * lineHeight
        // The block may be taller than the box; the clip below trims whatever spills past tt or
        // tb.
        val blockTop = when (style.valign) {
            VALIGN_TOP -> tt
            VALIGN_MIDDLE -> tt + (tb - tt - block) / 2f
            else -> tb - block
        }
        canvas.save()
        canvas.clipRect(tl, tt, tr, tb)
        if (hasIcon) {
            SheetGlyphs.cellIcon(cell.iconPath, iconBox.roundToInt().coerceAtLeast(1), cell.iconBox, cell.iconColor)?.let { bmp ->
                if (!bmp.isRecycled) {
                    // The icon is centred on the text block, not on the cell, so it follows
                    // valign.
                    val cy = blockTop + block / 2f
                    source.set(0, 0, bmp.width, bmp.height)
                    target.set(tl, cy - iconBox / 2f, tl + iconBox, cy + iconBox / 2f)
                    canvas.drawBitmap(bmp, source, target, image)
                }
            }
        }
        for (i in lines.indices) {
            val y = blockTop + i * lineHeight - fm.ascent
            // Skips lines whose baseline puts them wholly outside the clipped box.
            if (y - lineHeight > tb || y < tt - lineHeight) continue
            val width = text.measureText(lines[i])
            val dx = when {
                // With an icon, the alignment is ignored and the text always starts just past the
                // icon gap.
                hasIcon -> textLeft
                // A line wider than avail gets a dx left of textLeft; the clip rect trims both
                // ends.
                style.align == ALIGN_CENTER -> textLeft + (avail - width) / 2f
                style.align == ALIGN_RIGHT -> contentRight - width
                else -> textLeft
            }
            canvas.drawText(lines[i], dx, y, text)
        }
        canvas.restore()
    }

    /** Splits [s] into display lines: hard newlines always break; wrap breaks again greedily at words. */
    private fun layoutLines(s: String, wrap: Boolean, avail: Float) {
        for (para in (if (s.contains('\n')) s.split('\n') else listOf(s))) {
            if (!wrap || avail <= 0f || text.measureText(para) <= avail) { lines.add(para); continue }
            var rest = para
            // MAX_LINES counts lines from all paragraphs, and once it is reached the rest of the
            // paragraph is dropped. Unwrapped paragraphs are added without this cap.
            while (rest.isNotEmpty() && lines.size < MAX_LINES) {
                val n = text.breakText(rest, true, avail, null)
                // Not even one character fits, so the whole remainder becomes one clipped line;
                // taking nothing would loop forever.
                if (n <= 0) { lines.add(rest); break }
                var cut = n
                if (cut < rest.length) {
                    // Backs the cut up to just after the last space before it, so "hello world"
                    // with n = 8 gives "hello" and leaves "world". With no such space the line
                    // breaks mid-word; sp > 0 stops a leading space from yielding an empty line.
                    val sp = rest.lastIndexOf(' ', cut - 1)
                    if (sp > 0) cut = sp + 1
                }
                lines.add(rest.substring(0, cut).trimEnd())
                rest = rest.substring(cut)
            }
        }
        if (lines.isEmpty()) lines.add("")
    }

    /** Laid-out px rules for [grid]. Depends only on the grid (column widths + row heights). */
    private fun measure(grid: Grid): Metrics {
        var acc = 0f
        // Each column is preceded by a 1px rule, so the boundaries advance by rule + width.
        val columnX = FloatArray(grid.columnWidths.size + 1)
        // Widths [100, 50] give boundaries [0, 101, 152], matching Grid.width = 150 + 2.
        for (i in grid.columnWidths.indices) { columnX[i] = acc; acc += COLUMN_RULE + grid.columnWidths[i] }
        columnX[grid.columnWidths.size] = acc

        // Row tops accumulate the raw heights (no rule between rows).
        acc = 0f
        val rowY = FloatArray(grid.rowHeights.size + 1)
        // Heights [20, 30] give tops [0, 20, 50].
        for (i in grid.rowHeights.indices) { rowY[i] = acc; acc += grid.rowHeights[i] }
        rowY[grid.rowHeights.size] = acc
        return Metrics(columnX, rowY)
    }

    private class Metrics(val columnX: FloatArray, val rowY: FloatArray)

    private fun typeface(mono: Boolean, serif: Boolean, bold: Boolean, italic: Boolean): Typeface {
        /**
         * Monospace wins over serif when both are set.
         */
        val family = when {
            mono -> Typeface.MONOSPACE
            serif -> Typeface.SERIF
            else -> Typeface.SANS_SERIF
        }
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(family, style)
    }

    companion object {
        private const val TAG = "GoogleSheetsAppView"
        // ── Bar geometry, in px ──
        private const val BAR_HEIGHT = 40f          // the green band in toggle mode
        private const val LOGO_SIZE = 20f
        private const val LOGO_GAP = 12f            // logo → title gap
        private const val BAR_MARGIN_TOP = 7f
        private const val TITLE_SIZE = 16f          // title text size
        private const val TITLE_LINE = 24f          // title line height

        private const val COLUMN_RULE = 1f          // 1px rule left of each column
        private const val ICON_EM = 1.25f           // cell icon size, in ems
        private const val ICON_GAP_EM = 0.25f       // icon → text gap
        private const val ICON_GAP_MIN = 6f         // floor the gap at 6px
        private const val MAX_LINES = 24            // cap the greedy word-wrap loop
        private val STAGE = Color.parseColor("#E0F2FE")
        private val BAR_BACKGROUND = Color.parseColor("#21A464")
        private const val TITLE_INK = 0xFF000000.toInt()  // the bar title is drawn in opaque black
        private const val PAGE = 0xFFFFFFFF.toInt()        // the opaque content page behind the drawn grid

        // ── horizontal alignment ──
        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
        const val ALIGN_RIGHT = 2
        // ── vertical alignment (default bottom) ──
        const val VALIGN_TOP = 0
        const val VALIGN_MIDDLE = 1
        const val VALIGN_BOTTOM = 2

        /** Spreadsheets auto-refresh cadence. */
        private const val REFRESH_MS = 5L * 60L * 1000L
    }
}
