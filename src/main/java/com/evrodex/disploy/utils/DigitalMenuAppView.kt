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
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork
import kotlin.math.max
import kotlin.math.min

/**
 * The digital menu board, drawn in one View: the menu name and subtitle on top, then one page of
 * items (name, description, calories, price, photo) under its category name. Pages come from
 * [DigitalMenuApp.configOf] (at most eight items each, one category per page) and advance every
 * [Config.pageMs] while the board has data, is visible and is attached.
 */
class DigitalMenuAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    data class Config(
        /** False until a menu was resolved: only the background is drawn. */
        val isResolved: Boolean = false,
        val menuName: String = "",
        val subTitle: String = "",
        val backgroundColor: Int = Color.parseColor("#4A90E2"),
        /** Theme artwork drawn over [backgroundColor]; null → the plain colour. */
        val themeUrl: String? = null,
        /** Cell borders in black rather than white. */
        val borderIsBlack: Boolean = false,
        val subTitleColor: Int = Color.BLACK,
        val priceColor: Int = Color.parseColor("#4B5563"),
        val pages: List<Page> = emptyList(),
        val pageMs: Long = 3_000L,
        val hasMultipleCategories: Boolean = false,
    )

    /** One screenful of items from one category; [category] is "" when the category is hidden. */
    data class Page(val category: String, val cells: List<Cell>)

    /** One menu item: [categoryName] carries the item's name; a null [price] is not shown. */
    data class Cell(
        val categoryName: String,
        val subTitle: String,
        val price: String?,
        val calorie: String,
        val imageUrl: String?,
        val isPopular: Boolean,
        val isSoldOut: Boolean,
    )

    companion object {
        private const val TAG = "DigitalMenuAppView"

        /** Shortest page interval, so a tiny `timespent` cannot spin the board. */
        private const val MIN_PAGE_MS = 1_000L

        // Proportions of the view height.
        private const val HEADER_PCT = 0.16f
        private const val CATEGORY_PCT = 0.07f
        private const val PAD_PCT = 0.02f

        private const val ROWS_LANDSCAPE = 4
        private const val COLS_LANDSCAPE = 2
        private const val ROWS_PORTRAIT = 8
        private const val COLS_PORTRAIT = 1

        private const val BORDER = 2f
        private const val CELL_RADIUS = 10f
        private const val IMAGE_RASTER = 256

        private val CELL_FILL = Color.argb(230, 255, 255, 255)
        private val NAME_INK = Color.parseColor("#111827")
        private val NOTE_INK = Color.parseColor("#6B7280")
        private val POPULAR = Color.parseColor("#F59E0B")
        private val SOLD_OUT = Color.parseColor("#DC2626")

        private const val POPULAR_LABEL = "POPULAR"
        private const val SOLD_OUT_LABEL = "SOLD OUT"
        private const val ELLIPSIS = "…"
    }

    private var config = Config()
    private var pageIndex = 0

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = BORDER }
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val shaderMatrix = Matrix()
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    private val regular = Typeface.SANS_SERIF

    // ── Glide-fetched images, keyed by URL ──
    private val photos = HashMap<String, Bitmap>()
    private val targets = HashMap<String, CustomTarget<Bitmap>>()

    private val tick: Runnable = object : Runnable {
        override fun run() {
            val count = config.pages.size
            pageIndex = if (pageIndex + 1 < count) pageIndex + 1 else 0
            invalidate()
            schedule()
        }
    }

    // false during construction — onVisibilityChanged can fire from super() before our fields exist
    private var ready = false

    init {
        ready = true
    }

    // ── API ────────────────────────────────────────────────────────────────

    fun bind(cfg: Config) {
        val unchanged = cfg == config
        config = cfg
        if (!unchanged) {
            pageIndex = 0
            prefetch()
        }
        AppLogger.i(
            TAG, "bind → menu='${cfg.menuName}' pages=${cfg.pages.size} " +
                "items=${cfg.pages.sumOf { it.cells.size }} multiCategory=${cfg.hasMultipleCategories} " +
                "every=${cfg.pageMs}ms theme=${cfg.themeUrl != null} resolved=${cfg.isResolved}"
        )
        // An equal config leaves any pending tick in place so its delay is not restarted.
        if (!unchanged) schedule()
        invalidate()
    }

    /** Stop paging; call once the board is hidden/destroyed. */
    fun stopAnimations() {
        removeCallbacks(tick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        prefetch()
        schedule()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        (photos.keys + targets.keys).forEach(::drop)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != VISIBLE) stopAnimations() else schedule()
    }

    private fun schedule() {
        removeCallbacks(tick)
        if (config.isResolved && config.pages.size > 1 && visibility == VISIBLE && isAttachedToWindow) {
            postDelayed(tick, config.pageMs.coerceAtLeast(MIN_PAGE_MS))
        }
    }

    // ── Image loading ───────────────────────────────────────────────────────

    private fun prefetch() {
        val wanted = HashSet<String>()
        config.themeUrl?.let { wanted += it }
        config.pages.forEach { page -> page.cells.forEach { cell -> cell.imageUrl?.let { wanted += it } } }
        // Release what the new menu no longer shows, then request the rest.
        (photos.keys + targets.keys).filter { it !in wanted }.forEach(::drop)
        if (isAttachedToWindow) wanted.forEach(::request)
    }

    private fun request(url: String) {
        if (url in photos || url in targets) return
        GlideNetwork.ensureRegistered(context)
        val target = object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                photos[url] = resource
                postInvalidate()
            }
            override fun onLoadFailed(errorDrawable: Drawable?) {
                AppLogger.w(TAG, "image failed → $url")
            }
            override fun onLoadCleared(placeholder: Drawable?) {
                photos.remove(url)
            }
        }
        targets[url] = target
        val raster = if (url == config.themeUrl) max(width, height).coerceAtLeast(IMAGE_RASTER) else IMAGE_RASTER
        Glide.with(context.applicationContext).asBitmap().load(url).override(raster, raster).into(target)
    }

    private fun drop(url: String) {
        targets.remove(url)?.let {
            try { Glide.with(context.applicationContext).clear(it) }
            catch (e: Exception) { AppLogger.w(TAG, "could not release '$url': ${e.message}") }
        }
        photos.remove(url)
    }

    // ── Draw ───────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        fill.shader = null
        fill.color = config.backgroundColor
        canvas.drawRect(0f, 0f, w, h, fill)
        config.themeUrl?.let { url -> photos[url]?.let { box.set(0f, 0f, w, h); drawCover(canvas, it, box) } }

        if (!config.isResolved) return

        val pad = h * PAD_PCT
        // Header: menu name, subtitle under it.
        val headerH = h * HEADER_PCT
        val nameSize = headerH * 0.42f
        val subSize = headerH * 0.22f
        drawText(canvas, fit(config.menuName, nameSize, bold, w - 2 * pad), w / 2f,
            pad + nameSize, nameSize, bold, config.subTitleColor, Paint.Align.CENTER)
        drawText(canvas, fit(config.subTitle, subSize, regular, w - 2 * pad), w / 2f,
            pad + nameSize + subSize * 1.4f, subSize, regular, config.subTitleColor, Paint.Align.CENTER)

        val page = config.pages.getOrNull(pageIndex) ?: return
        var top = headerH + pad
        if (page.category.isNotEmpty()) {
            val catSize = h * CATEGORY_PCT * 0.7f
            drawText(canvas, fit(page.category, catSize, bold, w - 2 * pad), pad,
                top + catSize, catSize, bold, config.subTitleColor)
            top += h * CATEGORY_PCT
        }

        val landscape = w >= h
        val cols = if (landscape) COLS_LANDSCAPE else COLS_PORTRAIT
        val rows = if (landscape) ROWS_LANDSCAPE else ROWS_PORTRAIT
        val cellW = (w - pad * (cols + 1)) / cols
        val cellH = (h - top - pad * rows) / rows
        if (cellW <= 0f || cellH <= 0f) return
        page.cells.forEachIndexed { i, cell ->
            val left = pad + (i % cols) * (cellW + pad)
            val cellTop = top + (i / cols) * (cellH + pad)
            drawCell(canvas, cell, left, cellTop, cellW, cellH)
        }
    }

    private fun drawCell(canvas: Canvas, cell: Cell, left: Float, top: Float, cw: Float, ch: Float) {
        box.set(left, top, left + cw, top + ch)
        fill.shader = null
        fill.color = CELL_FILL
        canvas.drawRoundRect(box, CELL_RADIUS, CELL_RADIUS, fill)
        stroke.color = if (config.borderIsBlack) Color.BLACK else Color.WHITE
        canvas.drawRoundRect(box, CELL_RADIUS, CELL_RADIUS, stroke)

        val inset = ch * 0.1f
        var x = left + inset
        // Photo: a square at the left edge, once loaded.
        cell.imageUrl?.let { url -> photos[url] }?.let { photo ->
            val side = ch - 2 * inset
            box.set(x, top + inset, x + side, top + inset + side)
            drawCover(canvas, photo, box)
            x += side + inset
        }

        val nameSize = min(ch * 0.28f, cw * 0.06f)
        val noteSize = nameSize * 0.7f
        // Price at the right, on the name's line.
        val priceW = cell.price?.let { widthOf(it, nameSize, bold) + inset } ?: 0f
        val textW = left + cw - inset - x - priceW
        val nameBase = top + inset + nameSize
        drawText(canvas, fit(cell.categoryName, nameSize, bold, textW), x, nameBase, nameSize, bold, NAME_INK)
        cell.price?.let {
            drawText(canvas, it, left + cw - inset, nameBase, nameSize, bold, config.priceColor, Paint.Align.RIGHT)
            if (cell.isSoldOut) {
                // Struck through: the item is listed but cannot be ordered.
                stroke.color = config.priceColor
                val y = nameBase - nameSize * 0.3f
                canvas.drawLine(left + cw - priceW, y, left + cw - inset, y, stroke)
            }
        }
        drawText(canvas, fit(cell.subTitle, noteSize, regular, left + cw - inset - x), x,
            nameBase + noteSize * 1.5f, noteSize, regular, NOTE_INK)

        // Bottom line: calories, then the popular / sold-out tags.
        val bottom = top + ch - inset
        var tagX = x
        if (cell.calorie.isNotEmpty()) {
            drawText(canvas, cell.calorie, tagX, bottom, noteSize, regular, NOTE_INK)
            tagX += widthOf(cell.calorie, noteSize, regular) + inset
        }
        if (cell.isPopular) {
            drawText(canvas, POPULAR_LABEL, tagX, bottom, noteSize, bold, POPULAR)
            tagX += widthOf(POPULAR_LABEL, noteSize, bold) + inset
        }
        if (cell.isSoldOut) drawText(canvas, SOLD_OUT_LABEL, tagX, bottom, noteSize, bold, SOLD_OUT)
    }

    /** Paint [bitmap] scaled to fill [dst], centred, overflow clipped (`object-fit: cover`). */
    private fun drawCover(canvas: Canvas, bitmap: Bitmap, dst: RectF) {
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return
        if (dst.width() <= 0f || dst.height() <= 0f) return
        val scale = max(dst.width() / bitmap.width, dst.height() / bitmap.height)
        shaderMatrix.reset()
        shaderMatrix.setScale(scale, scale)
        shaderMatrix.postTranslate(dst.centerX() - bitmap.width * scale / 2f, dst.centerY() - bitmap.height * scale / 2f)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(shaderMatrix)
        image.shader = shader
        canvas.drawRect(dst, image)
        image.shader = null
    }

    // ── Text ───────────────────────────────────────────────────────────────

    /** Elide [text] with "…" so it fits [maxWidth] at [size]. */
    private fun fit(text: String, size: Float, tf: Typeface, maxWidth: Float): String {
        if (text.isEmpty() || maxWidth <= 0f) return ""
        if (widthOf(text, size, tf) <= maxWidth) return text
        var cut = text
        while (cut.isNotEmpty() && widthOf(cut + ELLIPSIS, size, tf) > maxWidth) cut = cut.dropLast(1).trimEnd()
        return if (cut.isEmpty()) "" else cut + ELLIPSIS
    }

    private fun widthOf(text: String, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        return label.measureText(text)
    }

    private fun drawText(
        canvas: Canvas, text: String, x: Float, baseline: Float,
        size: Float, tf: Typeface, color: Int, align: Paint.Align = Paint.Align.LEFT,
    ) {
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        label.textAlign = Paint.Align.LEFT
    }
}
