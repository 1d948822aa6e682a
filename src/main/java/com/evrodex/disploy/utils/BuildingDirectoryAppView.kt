/*
 * Renders a building directory inside one custom View: a header with a title, a logo and a QR
 * card, above a rounded slide region that shows floors as grids of room cards. bind stores a
 * Config, encodes the QR, drops stale logos and prefetches new ones through Glide. relayout then
 * turns the view size into a scale unit, a Header of precomputed positions and a list of LaidPage
 * entries built by paginate. onDraw paints the header and the current page; during a transition it
 * paints both the outgoing and incoming pages, offset by an eased fraction of elapsed time.
 * Auto-advance is a chain: a delayed advance starts a slide, the ticker redraws every frame, and
 * onDraw ends the slide and schedules the next advance.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The building-directory template, drawn in one View. Columns are chosen
 * by room count (≤10 → 1, 11–20 → 2, >20 → 3) and grow up to three when a
 * page's rows cannot hold the floor; the highlighted floor is drawn in
 * amber, and badges may show directional arrow glyphs.
 *
 * One `Canvas`, every paint created once. Animation runs on a *clock*
 * (start timestamp + elapsed), not on frame counting, so it advances at the
 * same speed regardless of the display's frame rate.
 *
 * All measurement and pagination is derived from the view's real size, in
 * units of the 1280×720 design frame. Text that does not fit is clipped
 * with an ellipsis, and a long floor is split into several pages.
 */
class BuildingDirectoryAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Input payload for bind; empty strings and lists mean that part of the screen is left out.
     */
    data class Config(
        /** False while the payload is still empty: only the background is drawn. */
        val hasData: Boolean = false,
        val title: String = "",
        val logoUrl: String = "",
        val qrTitle: String = "",
        val qrUrl: String = "",
        val floors: List<Floor> = emptyList(),
    )

    /**
     * One floor can become several LaidPage entries when its rooms do not fit one page of the
     * slide region.
     */
    data class Floor(
        val name: String = "",
        val highlight: Boolean = false,
        val rooms: List<Room> = emptyList(),
    )

    /**
     * An empty badge reserves no badge space on the card, and an empty logoUrl leaves no logo
     * slot.
     */
    data class Room(
        val name: String = "",
        val badge: String = "",
        val logoUrl: String = "",
    )

    /**
     * Read by relayout, paginate, prefetch and onDraw; replaced only in bind.
     */
    private var config: Config = Config()
    /**
     * QR module rows from QrCode.modules; drawQr treats each true entry as a dark module. Null
     * when the Config has no qrUrl, and then only the blank white card is drawn.
     */
    private var grid: Array<BooleanArray>? = null

    // --- Layout (recomputed on bind and size change, never per frame) ---

    private var unit = 1f
    /**
     * Null until relayout runs with a non-zero size; onDraw retries relayout while it is null.
     */
    private var header: Header? = null
    /**
     * Flat list across all floors in Config order; pageIndex and previousIndex index into it.
     */
    private var pages: List<LaidPage> = emptyList()
    /**
     * Bounds of the animated region below the header, shared by paginate, onDraw and drawPage.
     */
    private val slide = RectF()
    /**
     * Same rounded rect as slide, kept as a Path so onDraw can clip to it.
     */
    private val slidePath = Path()

    // --- Animation -------------------------------------------------------

    private var pageIndex = 0
    /**
     * Outgoing page while a slide runs, otherwise -1; getOrNull turns an out-of-range value into
     * no drawing.
     */
    private var previousIndex = -1
    /**
     * elapsedRealtime when the current slide began; 0 means no slide is running, and both the
     * ticker and onDraw test for that.
     */
    private var slideStartedAt = 0L

    // --- Drawing state ---------------------------------------------------

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val block = Paint() // QR modules — crisp edges
    /**
     * Used with a per-call BitmapShader for logos and unshaded for glyph bitmaps.
     */
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    /**
     * label is the paint for drawing; measure only measures, so clip and layout never disturb the
     * draw paint's state.
     */
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rects reused on every frame: drawPage fills card before each drawCard, and box is
     * reused for the shadow, room logos and glyphs.
     */
    private val box = RectF()
    private val card = RectF()
    private val badgeBox = RectF()

    // BitmapShader cached for the last drawn bitmap; rebuilt only when a
    // different bitmap is drawn.
    private var shader: BitmapShader? = null
    /**
     * Compared by identity (===), so a different Bitmap object rebuilds the shader even if the URL
     * is the same.
     */
    private var shaderKey: Bitmap? = null
    private val shaderMatrix = Matrix()

    // Weighted sans-serif where the platform supports weights, with
    // bold/medium fallbacks on older releases.
    private val regular = weight(400)
    private val semibold = weight(600)

    // --- Image cache: url → bitmap, populated by Glide ------------------

    private val bitmaps = HashMap<String, Bitmap>()
    /**
     * URLs already handed to Glide, so repeated prefetch calls do not start duplicate loads.
     */
    private val requested = HashSet<String>()
    /**
     * Every target ever created for this view, kept so onDetachedFromWindow can clear each one.
     */
    private val targets = ArrayList<CustomTarget<Bitmap>>()

    /**
     * Invalidates on every animation frame while a slide runs; once endSlide sets slideStartedAt
     * to 0, it stops reposting itself.
     */
    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            if (slideStartedAt != 0L) postOnAnimation(this)
        }
    }
    /**
     * Posted PAGE_MS after a page settles, by restartAutoplay or endSlide.
     */
    private val advance = Runnable { startSlide() }

    // ----- Public API ----------------------------------------------------

    fun bind(cfg: Config) {
        // State is reset before layout so relayout and restartAutoplay see the new config and a
        // fresh first page.
        config = cfg
        // Encoded once per bind, not per frame; drawQr reads only the cached grid.
        grid = if (cfg.qrUrl.isNotEmpty()) QrCode.modules(cfg.qrUrl) else null
        pageIndex = 0
        previousIndex = -1
        slideStartedAt = 0L
        AppLogger.i(
            TAG,
            "bind → directory='${cfg.title.take(40)}' floors=${cfg.floors.size} " +
                "rooms=${cfg.floors.sumOf { it.rooms.size }} qr=${grid != null} hasData=${cfg.hasData}",
        )
        // Order matters: evict before prefetch, so URLs that are still referenced keep their
        // bitmaps, and relayout before restartAutoplay, which reads pages.size.
        evictStaleArt()
        prefetch()
        relayout()
        restartAutoplay()
        invalidate()
    }

    /**
     * Drops decoded logos no active floor references any more, so a new
     * binding does not keep the previous directory's bitmaps alive.
     */
    private fun evictStaleArt() {
        // Collects every URL the new config can draw: the header logo plus every room logo.
        val live = HashSet<String>()
        if (config.logoUrl.isNotEmpty()) live.add(config.logoUrl)
        config.floors.forEach { floor ->
            floor.rooms.forEach { if (it.logoUrl.isNotEmpty()) live.add(it.logoUrl) }
        }
        // retainAll on the key view removes those entries from the map itself; requested is
        // trimmed too, so a dropped URL can be loaded again later.
        bitmaps.keys.retainAll(live)
        requested.retainAll(live)
    }

    /** Stops the ticker and auto-advance. */
    fun stopAnimations() {
        // Leaves slideStartedAt untouched; a slide cut short here is finished by the next onDraw,
        // which sees that its time has passed.
        removeCallbacks(ticker)
        removeCallbacks(advance)
    }

    // ----- Lifecycle -----------------------------------------------------

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reloads what onDetachedFromWindow cleared; load skips URLs that are already cached or
        // requested.
        prefetch()
        restartAutoplay()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        // The app-wide Glide would keep these targets, and this view with them; attaching
        // prefetches again.
        targets.forEach { Glide.with(context.applicationContext).clear(it) }
        // Clearing requested and bitmaps together lets the next attach fetch every logo again.
        targets.clear()
        requested.clear()
        bitmaps.clear()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // A hidden view stops its clock; it resumes when shown again.
        super.onVisibilityChanged(changedView, visibility)
        // A hidden view stops its clock; it resumes when shown again.
        if (visibility != VISIBLE) stopAnimations() else restartAutoplay()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Pagination depends on size, so autoplay is re-evaluated: a resize may move the page
        // count above or below two.
        relayout()
        restartAutoplay()
    }

    // ----- Images ----------------------------------------------------------

    private fun prefetch() {
        if (config.logoUrl.isNotEmpty()) load(config.logoUrl)
        // distinct drops duplicates within this pass; load separately drops URLs from earlier
        // passes.
        config.floors
            .asSequence()
            .flatMap { it.rooms.asSequence() }
            .map { it.logoUrl }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { load(it) }
    }

    private fun load(url: String) {
        // requested.add returns false for a URL already requested, which makes this a no-op even
        // before the bitmap arrives.
        if (bitmaps.containsKey(url) || !requested.add(url)) return
        GlideNetwork.ensureRegistered(context)
        targets += Glide.with(context.applicationContext) // never the host Activity
            .asBitmap()
            .load(url)
            .into(
                object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The callback may run off the UI thread, hence postInvalidate rather than
                        // invalidate.
                        bitmaps[url] = resource
                        postInvalidate()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        AppLogger.w(TAG, "image failed → $url")
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                },
            )
    }

    // ----- Auto-advance ------------------------------------------------------

    private fun restartAutoplay() {
        // Cancels any pending chain first, so repeated calls never queue two advances.
        removeCallbacks(ticker)
        removeCallbacks(advance)
        // Autoplay needs data, at least two pages, a visible view and a window; otherwise the view
        // stays on its current page.
        if (!config.hasData || pages.size < 2 || visibility != VISIBLE || !isAttachedToWindow) return
        // The first advance comes PAGE_MS after this call; later ones are posted by endSlide.
        postDelayed(advance, PAGE_MS)
    }

    private fun startSlide() {
        // Guards against pages shrinking after advance was posted.
        if (pages.size < 2) return
        previousIndex = pageIndex
        // Wraps to the first page: with 3 pages, index 2 goes to 0.
        pageIndex = (pageIndex + 1) % pages.size
        // The slide is timed by the clock, so its length does not depend on the frame rate.
        slideStartedAt = SystemClock.elapsedRealtime()
        removeCallbacks(ticker)
        // The ticker drives the redraws; onDraw decides when the slide has finished.
        postOnAnimation(ticker)
        invalidate()
    }

    private fun endSlide() {
        // Runs from onDraw once SLIDE_MS has passed, so the next advance comes PAGE_MS after the
        // slide ends, not after it began.
        slideStartedAt = 0L
        previousIndex = -1
        removeCallbacks(ticker)
        removeCallbacks(advance)
        // Posted whatever the visibility; a hidden view still has its callbacks removed by
        // onVisibilityChanged.
        postDelayed(advance, PAGE_MS)
    }

    // ----- Layout --------------------------------------------------------------

    private fun relayout() {
        // Before the first measure pass, width and height are 0; layout is cleared and rebuilt in
        // onSizeChanged.
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) {
            header = null
            pages = emptyList()
            return
        }
        // Uniform scale that fits the design frame: a 1920×1080 view gives min(1.5, 1.5) = 1.5,
        // and 1280×800 gives min(1.0, 1.11) = 1.0.
        val u = min(w / BASE_W, h / BASE_H)
        unit = u

        val pad = PAGE_PAD * u
        val left = pad
        val right = w - pad
        // Kept at least 1 px so the width fractions and the gap stay non-negative on tiny views.
        val cw = (right - left).coerceAtLeast(1f)

        measure.letterSpacing = 0f

        // Section widths: the title may take 0.45 and the QR title 0.3 of the row.
        measure.typeface = regular
        measure.textSize = TITLE_SIZE * u
        // Clip before measuring so the header is sized from the text that is drawn.
        val title = if (config.title.isEmpty()) "" else clip(config.title, cw * TITLE_SPAN)
        val titleW = if (title.isEmpty()) 0f else measure.measureText(title)
        val titleH = if (title.isEmpty()) 0f else TITLE_LINE * u
        val logoH = if (config.logoUrl.isEmpty()) 0f else LOGO * u
        val logoW = logoH

        measure.textSize = QR_TITLE_SIZE * u
        val qrTitle = if (config.qrTitle.isEmpty()) "" else clip(config.qrTitle, cw * QR_SPAN)
        val qrTitleW = if (qrTitle.isEmpty()) 0f else measure.measureText(qrTitle)
        val qrTitleH = if (qrTitle.isEmpty()) 0f else QR_TITLE_LINE * u
        val qrCard = if (config.qrUrl.isEmpty()) 0f else QR_CARD * u
        // The QR column is as wide as its wider part, the caption or the card.
        val qrW = max(qrTitleW, qrCard)
        // At u = 1 with every part present: 24 + 8 + 132 + 32 = 196, which then sets headerH
        // because it beats the 36 title line and the 80 logo.
        val qrH = qrTitleH + QR_TITLE_MB * u + qrCard + QR_BLOCK_MB * u

        val headerH = max(max(titleH, logoH), qrH)
        val headerTop = pad

        // The remaining width is split evenly into the two gaps between sections.
        val gap = max(0f, (cw - titleW - logoW - qrW) / 2f)
        val titleX = left
        // drawText uses a baseline, not a top edge — convert once, here.
        label.typeface = regular
        label.textSize = TITLE_SIZE * u
        // Vertically centres the text in the header: ascent is negative, so with ascent −28 and
        // descent 7 the baseline sits 10.5 px below the header's midline.
        val titleY = headerTop + headerH / 2f - (label.fontMetrics.ascent + label.fontMetrics.descent) / 2f
        // The logo sits right after the title plus one gap and is centred vertically in the
        // header.
        val logo = if (logoW <= 0f) null else RectF(
            left + titleW + gap,
            headerTop + (headerH - logoH) / 2f,
            left + titleW + gap + logoW,
            headerTop + (headerH + logoH) / 2f,
        )
        // The QR caption is drawn right-aligned, so its x is the right edge of the content.
        val qrX = right
        val qrBlockTop = headerTop + (headerH - qrH) / 2f
        label.textSize = QR_TITLE_SIZE * u
        val baseQrTitle = qrTitleH / 2f + qrBlockTop - (label.fontMetrics.ascent + label.fontMetrics.descent) / 2f
        val qrCardTop = qrBlockTop + qrTitleH + QR_TITLE_MB * u
        // The card is right-aligned under the caption, at the full QR column width.
        val qrCard_ = if (qrCard <= 0f) null else RectF(right - qrW, qrCardTop, right, qrCardTop + qrCard)
        // A QR_MODULES-sized square centred in the card; at u = 1 it leaves a 16 px white margin
        // inside the 132 px card.
        val qrDraw = qrCard_?.let {
            RectF(
                it.centerX() - QR_MODULES * u / 2f,
                it.centerY() - QR_MODULES * u / 2f,
                it.centerX() + QR_MODULES * u / 2f,
                it.centerY() + QR_MODULES * u / 2f,
            )
        }

        header = Header(title, titleX, titleY, logo, qrTitle, qrX, baseQrTitle, qrCard_, qrDraw)

        // --- The animated region below the header ------------------------
        val slideTop = headerTop + headerH + HEADER_MB * u
        // Everything below the header, down to the bottom padding, belongs to the slide region.
        slide.set(left, slideTop, right, h - pad)
        slidePath.reset()
        // With the header taking the full height, the path stays empty and onDraw skips pages.
        if (slide.height() > 0f) slidePath.addRoundRect(slide, SLIDE_RADIUS * u, SLIDE_RADIUS * u, Path.Direction.CW)

        pages = paginate(u)
        // Keeps the current page when it still exists; previousIndex is left alone, because
        // getOrNull handles a stale value.
        if (pageIndex >= pages.size) pageIndex = 0
    }

    private fun paginate(u: Float): List<LaidPage> {
        // Without data or room, pages stays empty, which also keeps restartAutoplay from running.
        if (!config.hasData || slide.height() <= 0f || slide.width() <= 0f) return emptyList()
        val pad = PAGE_PAD * u

        // Fixed chrome above the grid, from the same metrics the renderer
        // uses — floor name line, its margin and the rule; see `drawPage`.
        val headBlock = (FLOOR_NAME_LINE + FLOOR_NAME_MB + RULE) * u
        // The grid's top uses the same pad and headBlock as drawPage's y, so the page holds
        // exactly the rows that are drawn.
        val gridTop = slide.top + pad + headBlock
        // FLOOR_MB is bottom margin inside the slide, subtracted from the usable grid height.
        val gridBottom = slide.bottom - pad - FLOOR_MB * u
        val gridHeight = gridBottom - gridTop

        val out = mutableListOf<LaidPage>()
        for (floor in config.floors) {
            val hasLogo = floor.rooms.any { it.logoUrl.isNotEmpty() }
            val hasBadge = floor.rooms.any { it.badge.isNotEmpty() }
            // Card height is set by the tallest element any room on the floor has, so every card
            // of a floor shares one height. With logos and badges at u = 1 it is max(48, 24, 40) +
            // 32 = 80.
            val itemH = max(
                if (hasLogo) ROOM_LOGO * u else 0f,
                max(ROOM_NAME_LINE * u, if (hasBadge) BADGE_HEIGHT * u else 0f),
            ) + 2f * CARD_PAD * u
            // One card plus the 1 px rule drawCard paints below it; drawPage's rowH uses the same
            // sum.
            val pitch = itemH + RULE * u
            val cells = floor.rooms.map { cellOf(it, u) }

            // floorHeight here covers only the padding and header block, so the amber band stops
            // above the empty grid.
            if (cells.isEmpty()) {
                // A floor with no rooms still draws its banner, so it
                // still has to occupy a page.
                out += LaidPage(floor.name, floor.highlight, emptyList(), 1, itemH, 2f * pad + headBlock)
                continue
            }

            // Rows that fit on one page. Bounded below by 1 so a tiny view
            // still lays out one row.
            val rowsPerPage = if (pitch <= 0f) 1 else max(1, (gridHeight / pitch).toInt())
            // rowsPerPage example: a grid 400 px high with an 81 px pitch gives 4 rows; a negative
            // height still gives 1. Room count picks the starting columns: 25 rooms → 3, 15 → 2, 8
            // → 1.
            val cols = when {
                cells.size > TWO_COLUMN_MAX -> MAX_COLUMNS
                cells.size > ONE_COLUMN_MAX -> 2
                else -> 1
            }.let { wanted ->
                // Add columns, up to the maximum, while one page cannot hold the floor.
                var c = wanted
                // With 8 rooms and 4 rows, 1 column holds only 4, so c becomes 2 and 8 fit; past
                // three columns the floor spills onto extra pages.
                while (c < MAX_COLUMNS && rowsPerPage * c < cells.size) c++
                c
            }
            // Every page of a floor uses the same column count, even a last page holding fewer
            // cells.
            val cellsPerPage = max(1, rowsPerPage * cols)
            // The floor height covers the header block plus this page's rows.
            cells.chunked(cellsPerPage).forEach { chunk ->
                val rows = (chunk.size + cols - 1) / cols
                // 25 rooms at 4 rows × 3 columns give chunks of 12, 12 and 1; the last has (1 + 2)
                // / 3 = 1 row, so its amber band is shorter.
                out += LaidPage(floor.name, floor.highlight, chunk, cols, itemH, pad * 2f + headBlock + rows * pitch)
            }
        }
        return out
    }

    private fun cellOf(room: Room, u: Float): Cell {
        // A non-null key means the badge is drawn as a glyph bitmap rather than as text.
        val glyph = DirectionGlyphs.key(room.badge)
        // Badge width is measured once per layout: a glyph badge at u = 1 is 2·16 + 17 = 49 px,
        // and a text badge is 32 px plus its measured width.
        val badgeW = when {
            room.badge.isEmpty() -> 0f
            glyph != null -> 2f * BADGE_PX * u + ICON * u
            else -> {
                measure.typeface = semibold
                measure.textSize = BADGE_SIZE * u
                2f * BADGE_PX * u + measure.measureText(room.badge)
            }
        }
        return Cell(room.name, room.logoUrl, room.badge, glyph, badgeW)
    }

    /**
     * Returns the baseline that vertically centres text of this size in a line box starting at
     * top; it also leaves label set to that typeface and size.
     */
    private fun baseline(top: Float, lineHeight: Float, size: Float, typeface: Typeface): Float {
        label.typeface = typeface
        label.textSize = size
        val m = label.fontMetrics
        return top + lineHeight / 2f - (m.ascent + m.descent) / 2f
    }

    // ----- Drawing ----------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn before the view has a size.
        if (w <= 0f || h <= 0f) return

        // fill is shared with every other draw helper, so its shader, alpha and color are reset
        // before the background.
        fill.shader = null
        fill.alpha = 255
        fill.color = PAGE_BG
        canvas.drawRect(0f, 0f, w, h, fill)
        if (!config.hasData) return // only the background until data arrives
        // Covers a draw that arrives before relayout has produced a header for the current size.
        if (header == null) {
            relayout() // layout not computed yet
            if (header == null) return
        }

        drawHeader(canvas)

        if (slide.height() <= 0f || pages.isEmpty()) return

        // Checked before drawing, so a frame after the slide's end draws the settled page and not
        // a second overlap.
        if (slideStartedAt != 0L && SystemClock.elapsedRealtime() - slideStartedAt >= SLIDE_MS) endSlide()

        canvas.save()
        // Pages are translated by up to a full slide width, so this clip hides whatever lies
        // outside the rounded region.
        canvas.clipPath(slidePath) // a card can never escape the slide region
        if (slideStartedAt != 0L) {
            // Progress through the slide from 0 to 1, eased; a large frame gap is clamped to 1 by
            // ease.
            val t = ease((SystemClock.elapsedRealtime() - slideStartedAt) / SLIDE_MS)
            val shift = slide.width()
            // The outgoing page moves left from 0 to −width while the incoming one moves in from
            // +width to 0; at t = 0.5 (eased 0.875) they sit at −0.875w and +0.125w.
            pages.getOrNull(previousIndex)?.let { drawPage(canvas, it, -shift * t) }
            pages.getOrNull(pageIndex)?.let { drawPage(canvas, it, shift * (1f - t)) }
        } else {
            pages.getOrNull(pageIndex)?.let { drawPage(canvas, it, 0f) }
        }
        canvas.restore()
    }

    private fun drawHeader(canvas: Canvas) {
        // relayout can leave header null between draws when the size drops to zero.
        val hdr = header ?: return
        val u = unit

        // titleY is already a baseline, computed once in relayout.
        if (hdr.title.isNotEmpty()) drawText(canvas, hdr.title, hdr.titleX, hdr.titleY, TITLE_SIZE * u, regular, 0xFFFFFFFF.toInt(), Paint.Align.LEFT)

        // Drawn only once Glide has delivered the bitmap; drawImage skips URLs not yet cached.
        hdr.logo?.let { drawImage(canvas, config.logoUrl, it, LOGO_RADIUS * u) }

        // qrTitleX is the right content edge, paired with right alignment.
        if (hdr.qrTitle.isNotEmpty()) drawText(canvas, hdr.qrTitle, hdr.qrTitleX, hdr.qrTitleY, QR_TITLE_SIZE * u, regular, 0xFFFFFFFF.toInt(), Paint.Align.RIGHT)

        // The QR card is a white, shadowed block — the one thing on screen
        // that must read as a *card* rather than image content.
        val c = hdr.card ?: return
        fill.shader = null
        // Shadow: one translucent dark rounded rect (≈15 % black), offset
        // downward, drawn without a blur mask filter.
        box.set(c.left, c.top + c.height() * SHADOW_DROP, c.right, c.bottom + c.height() * SHADOW_DROP)
        // The shadow is the card shifted down by SHADOW_DROP of its height, about 4 px for a 132
        // px card, and painted under the white card.
        fill.color = SHADOW_COLOR
        canvas.drawRoundRect(box, QR_CARD_RADIUS * u, QR_CARD_RADIUS * u, fill)
        fill.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(c, QR_CARD_RADIUS * u, QR_CARD_RADIUS * u, fill)

        // A missing grid or QR rect leaves the white card empty.
        val g = grid ?: return
        val q = hdr.qr ?: return
        drawQr(canvas, g, q)
    }

    private fun drawPage(canvas: Canvas, page: LaidPage, dx: Float) {
        val u = unit
        canvas.save()
        // The page is drawn shifted by dx; the restore at the end undoes this for the next page.
        canvas.translate(dx, 0f)

        fill.shader = null
        fill.alpha = 255
        fill.color = SLIDE_BG
        // Each page paints its own background, so during a slide the two pages show side by side.
        canvas.drawRoundRect(slide, SLIDE_RADIUS * u, SLIDE_RADIUS * u, fill)

        val pad = PAGE_PAD * u
        val innerL = slide.left + pad
        val innerR = slide.right - pad

        // A highlighted floor gets an amber band behind its name and rows.
        if (page.highlight) {
            fill.color = AMBER
            // The band runs from the slide top for floorHeight, which paginate sized to this
            // page's header block and rows.
            canvas.drawRect(slide.left, slide.top, slide.right, slide.top + page.floorHeight, fill)
        }

        // FLOOR_PAD and PAGE_PAD are both 20, so this matches the pad paginate used for gridTop.
        var y = slide.top + FLOOR_PAD * u
        if (page.floorName.isNotEmpty()) {
            measure.typeface = regular
            measure.textSize = FLOOR_NAME_SIZE * u
            val name = clip(page.floorName, innerR - innerL)
            drawText(canvas, name, (innerL + innerR) / 2f, baseline(y, FLOOR_NAME_LINE * u, FLOOR_NAME_SIZE * u, regular), FLOOR_NAME_SIZE * u, regular, 0xFFFFFFFF.toInt(), Paint.Align.CENTER)
        }
        // Advances even without a name, so the rule and rows stay where paginate expects them.
        y += (FLOOR_NAME_LINE + FLOOR_NAME_MB) * u

        fill.color = RULE_COLOR
        canvas.drawRect(innerL, y, innerR, y + RULE * u, fill)
        y += RULE * u

        val gap = COL_GAP * u
        // Equal columns after the gaps: 1200 px inner width with 3 columns and 8 px gaps gives
        // (1200 − 16) / 3 ≈ 394.7 px.
        val colW = ((innerR - innerL) - gap * (page.columns - 1)) / page.columns
        // The row step is card plus rule, the same pitch paginate used to count rows.
        val rowH = page.cardHeight + 1f * u

        page.cells.forEachIndexed { i, cell ->
            val col = i % page.columns
            val row = i / page.columns
            // Cells fill rows left to right: index 4 in 3 columns lands at column 1 of row 1.
            card.set(innerL + col * (colW + gap), y + row * rowH, innerL + col * (colW + gap) + colW, y + row * rowH + page.cardHeight)
            drawCard(canvas, cell, page.highlight)
        }
        canvas.restore()
    }

    private fun drawCard(canvas: Canvas, cell: Cell, highlight: Boolean) {
        val u = unit
        fill.shader = null
        fill.alpha = 255
        fill.color = CARD_BG
        // Cards are drawn over the amber band, so on a highlighted floor the amber shows only
        // around them.
        canvas.drawRoundRect(card, CARD_RADIUS * u, CARD_RADIUS * u, fill)

        val pad = CARD_PAD * u
        var x = card.left + pad

        if (cell.logoUrl.isNotEmpty()) {
            val s = ROOM_LOGO * u
            box.set(x, card.centerY() - s / 2f, x + s, card.centerY() + s / 2f)
            drawImage(canvas, cell.logoUrl, box, ROOM_LOGO_RADIUS * u)
            // Room text starts after the logo and its gap.
            x += ROOM_LOGO_GAP * u + s
        }

        val badgeW = cell.badgeWidth
        val reserve = if (badgeW > 0f) NAME_BADGE_GAP * u + badgeW else 0f
        // Example card 400 px wide with a logo and a 49 px glyph badge at u = 1: 400 − 16 − (12 +
        // 49) − 80 = 243 px for the name.
        val nameAvail = card.right - pad - reserve - x

        // A badge wider than the card leaves no room, so the name is skipped instead of clipped to
        // nothing.
        if (cell.name.isNotEmpty() && nameAvail > 0f) {
            measure.typeface = regular
            measure.textSize = ROOM_NAME_SIZE * u
            val name = clip(cell.name, nameAvail)
            drawText(canvas, name, x, baseline(card.centerY() - ROOM_NAME_LINE * u / 2f, ROOM_NAME_LINE * u, ROOM_NAME_SIZE * u, regular), ROOM_NAME_SIZE * u, regular, 0xFFFFFFFF.toInt(), Paint.Align.LEFT)
        }

        if (badgeW > 0f) {
            val badgeH = BADGE_HEIGHT * u
            badgeBox.set(card.right - pad - badgeW, card.centerY() - badgeH / 2f, card.right - pad, card.centerY() + badgeH / 2f)
            // Highlighted floors invert the badge (dark on amber) so it keeps
            // contrast against the amber section.
            fill.color = if (highlight) BADGE_DARK else AMBER
            // The badge is right-aligned inside the card padding and vertically centred.
            canvas.drawRoundRect(badgeBox, BADGE_RADIUS * u, BADGE_RADIUS * u, fill)

            val glyphColor = if (highlight) AMBER else BADGE_DARK
            val key = cell.glyph
            if (key != null) {
                // Glyph bitmaps are requested at whole pixels; a null result draws nothing in the
                // badge.
                val px = (ICON * u).roundToInt()
                DirectionGlyphs.bitmap(key, px, glyphColor)?.let { glyph ->
                    box.set(badgeBox.centerX() - px / 2f, badgeBox.centerY() - px / 2f, badgeBox.centerX() + px / 2f, badgeBox.centerY() + px / 2f)
                    canvas.drawBitmap(glyph, null, box, image)
                }
            } else {
                // Text badges use semibold, the same face cellOf measured them with, so the text
                // fills the width that was reserved.
                drawText(canvas, cell.badge, badgeBox.centerX(), baseline(badgeBox.centerY() - BADGE_LINE * u / 2f, BADGE_LINE * u, BADGE_SIZE * u, semibold), BADGE_SIZE * u, semibold, glyphColor, Paint.Align.CENTER)
            }
        }

        fill.color = RULE_COLOR
        // The 1 px rule under each card is the RULE term in paginate's pitch.
        canvas.drawRect(card.left, card.bottom, card.right, card.bottom + 1f * u, fill)
    }

    // ----- Primitives --------------------------------------------------------------

    private fun drawImage(canvas: Canvas, url: String, target: RectF, radius: Float) {
        // Nothing is drawn until the bitmap is cached; no placeholder is shown.
        val bitmap = bitmaps[url] ?: return
        if (bitmap.width <= 0 || bitmap.height <= 0) return
        if (bitmap.isRecycled) return // defensive
        if (target.width() <= 0f || target.height() <= 0f) return
        // One shader is cached for the last bitmap; drawing a different bitmap replaces it, so
        // alternating logos build a new shader each time.
        val s = if (shaderKey === bitmap && shader != null) shader!! else BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shader = it; shaderKey = bitmap }
        // object-fit: cover — scale to fill, crop the overflow.
        val scale = max(target.width() / bitmap.width, target.height() / bitmap.height)
        // Cover scaling: a 200×100 bitmap into a 48×48 box scales by max(0.24, 0.48) = 0.48,
        // giving 96×48, shifted 24 px left so the centre is kept and the sides are cropped.
        shaderMatrix.reset()
        shaderMatrix.setScale(scale, scale)
        shaderMatrix.postTranslate(target.centerX() - bitmap.width * scale / 2f, target.centerY() - bitmap.height * scale / 2f)
        s.setLocalMatrix(shaderMatrix)
        image.shader = s
        canvas.drawRoundRect(target, radius, radius, image)
        image.shader = null
    }

    /** One rect per contiguous dark run in each row. */
    private fun drawQr(canvas: Canvas, modules: Array<BooleanArray>, target: RectF) {
        // Rows are taken as modules[y] and columns as modules[0].size; every row is read as that
        // long.
        val size = modules.size
        if (size == 0) return
        val cols = modules[0].size
        if (cols == 0) return
        // Module edges are rounded to whole pixels from the same origin, so
        // modules stay uniform and adjacent runs share edges without gaps.
        val cellW = target.width() / cols
        val cellH = target.height() / size
        // Edges are rounded once from one origin, so neighbouring modules share exact pixel edges
        // and no seams appear between them.
        val edgeX = IntArray(cols + 1) { (target.left + it * cellW).roundToInt() }
        val edgeY = IntArray(size + 1) { (target.top + it * cellH).roundToInt() }
        block.color = 0xFF000000.toInt()
        for (y in 0 until size) {
            var x = 0
            while (x < cols) {
                if (!modules[y][x]) {
                    x++
                    continue
                }
                var run = x
                // Extends the run across consecutive dark modules, so a row of runs draws far
                // fewer rects than one rect per module.
                while (run + 1 < cols && modules[y][run + 1]) run++
                canvas.drawRect(
                    edgeX[x].toFloat(),
                    edgeY[y].toFloat(),
                    edgeX[run + 1].toFloat(),
                    edgeY[y + 1].toFloat(),
                    block,
                )
                // Resumes after the run; the module at run + 1 is either past the end or light.
                x = run + 1
            }
        }
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        typeface: Typeface,
        color: Int,
        align: Paint.Align,
    ) {
        // Empty text or a non-positive size draws nothing, which covers both clipped-away text and
        // a zero unit.
        if (text.isEmpty() || size <= 0f) return
        label.typeface = typeface
        label.textSize = size
        label.color = color
        label.alpha = 255
        label.letterSpacing = 0f
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // Resetting alignment matters because baseline() and other callers share label and never
        // set textAlign themselves.
        label.textAlign = Paint.Align.LEFT
    }

    /** CSS `text-overflow: ellipsis` against a real, current text size. */
    private fun clip(text: String, maxWidthPx: Float): String {
        // Callers must set measure's typeface and size first; this measures with whatever measure
        // holds.
        if (maxWidthPx <= 0f) return ""
        if (measure.measureText(text) <= maxWidthPx) return text
        var cut = text
        // Drops one character at a time and trims trailing spaces, so the result never ends in a
        // space before the ellipsis; if even one character plus the ellipsis does not fit, it
        // returns "".
        while (cut.isNotEmpty() && measure.measureText(cut + ELLIPSIS) > maxWidthPx) cut = cut.dropLast(1).trimEnd()
        return if (cut.isEmpty()) "" else cut + ELLIPSIS
    }

    private fun ease(t: Float): Float {
        // Clamping means a late frame past SLIDE_MS draws the final position and not an overshoot.
        val x = t.coerceIn(0f, 1f)
        // easeOutCubic — decelerates into rest.
        return 1f - (1f - x).let { it * it * it }
    }

    /**
     * API 28+ builds an exact weight; older releases map 600 and above to bold, 500–599 to the
     * medium family and anything else to the plain face.
     */
    private fun weight(value: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.SANS_SERIF, value, false)
        } else {
            when {
                value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                else -> Typeface.SANS_SERIF
            }
        }

    // ----- Internal model --------------------------------------------------------

    private class Header(
        val title: String,
        val titleX: Float,
        val titleY: Float,
        val logo: RectF?,
        val qrTitle: String,
        val qrTitleX: Float,
        val qrTitleY: Float,
        val card: RectF?,
        val qr: RectF?,
    )

    /**
     * A room prepared for drawing, with its glyph key and badge width resolved during layout.
     */
    private class Cell(
        val name: String,
        val logoUrl: String,
        val badge: String,
        val glyph: String?,
        val badgeWidth: Float,
    )

    /**
     * One screenful: a floor's name and highlight plus the cells for this page, with the card
     * height and amber band height in pixels.
     */
    private class LaidPage(
        val floorName: String,
        val highlight: Boolean,
        val cells: List<Cell>,
        val columns: Int,
        val cardHeight: Float,
        val floorHeight: Float,
    )

    /**
     * Sizes below are design-frame pixels, multiplied by unit when they are used.
     */
    companion object {
        private const val TAG = "BuildingDirectoryAppView"
        private const val ELLIPSIS = "\u2026"

        // Design frame (1280×720, 16:9).
        private const val BASE_W = 1280f
        private const val BASE_H = 720f

        // Page and header.
        private const val PAGE_PAD = 20f
        private const val HEADER_MB = 12f
        private const val TITLE_SIZE = 30f
        private const val TITLE_LINE = 36f
        private const val TITLE_SPAN = 0.45f
        private const val LOGO = 80f
        private const val LOGO_RADIUS = 4f
        private const val QR_TITLE_SIZE = 16f
        private const val QR_TITLE_LINE = 24f
        private const val QR_TITLE_MB = 8f
        private const val QR_SPAN = 0.3f
        private const val QR_CARD = 132f
        private const val QR_CARD_RADIUS = 8f
        private const val QR_MODULES = 100f
        private const val QR_BLOCK_MB = 32f
        /**
         * A fraction of the QR card's height, not design pixels.
         */
        private const val SHADOW_DROP = 0.03f

        // Slide and floor sections.
        private const val SLIDE_RADIUS = 6f
        private const val FLOOR_PAD = 20f
        private const val FLOOR_MB = 20f
        private const val FLOOR_NAME_SIZE = 20f
        private const val FLOOR_NAME_LINE = 28f
        private const val FLOOR_NAME_MB = 16f
        /**
         * Thickness of both the rule under the floor name and the line under each card; paginate
         * counts it in the head block and the pitch.
         */
        private const val RULE = 1f

        // Room cards.
        private const val COL_GAP = 8f
        private const val CARD_PAD = 16f
        private const val CARD_RADIUS = 8f
        private const val ROOM_LOGO = 48f
        private const val ROOM_LOGO_GAP = 16f
        private const val ROOM_LOGO_RADIUS = 4f
        private const val ROOM_NAME_SIZE = 16f
        private const val ROOM_NAME_LINE = 24f
        private const val NAME_BADGE_GAP = 12f
        private const val BADGE_HEIGHT = 40f
        private const val BADGE_PX = 16f
        private const val BADGE_SIZE = 16f
        private const val BADGE_LINE = 24f
        private const val BADGE_RADIUS = 6f
        private const val ICON = 17f

        // Pagination — see paginate().
        private const val ONE_COLUMN_MAX = 10
        private const val TWO_COLUMN_MAX = 20
        /**
         * Both the count room totals start with and the cap paginate grows columns to.
         */
        private const val MAX_COLUMNS = 3

        // Animation.
        private const val PAGE_MS = 10_000L
        /** Length of the page slide transition, in milliseconds. */
        private const val SLIDE_MS = 300f

        /**
         * Parsed once when the class loads, not per frame.
         */
        private val PAGE_BG = Color.parseColor("#1F2937")
        private val SLIDE_BG = Color.parseColor("#1E293B")
        private val CARD_BG = Color.parseColor("#374151")
        private val RULE_COLOR = Color.parseColor("#E5E7EB")
        private val AMBER = Color.parseColor("#EABF00")
        private val BADGE_DARK = Color.parseColor("#2E323B")
        /**
         * Alpha 38 of 255, about 15 % black.
         */
        private val SHADOW_COLOR = Color.argb(38, 0, 0, 0)
    }
}
