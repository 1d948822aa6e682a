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
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.math.max

/**
 * Draws a header, a paged rate table and a clock footer. Pages advance every PAGE_MS only while it
 * has data, is visible and is attached.
 */
class CurrencyAppView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

	companion object {
		/** Rows shown per page. */
		const val ITEMS_PER_PAGE = 9
		/** Fixed ms per page. */
		private const val PAGE_MS  = 10_000L

		private const val BORDER      = 1f     // table border
		private const val CELL_RADIUS = 6f     // head cell corner radius
		private const val HEAD_SIZE_SM = 16f    // sp when width >= 400
		private const val HEAD_SIZE    = 14.4f   // sp when width < 400
		private const val ROW_SIZE     = 14f    // sp — body row text
		private const val ROW_FLAG_W   = 24f    // px
		private const val ROW_FLAG_H   = 16f    // px
		private const val GRID_GAP     = 8f   // table grid gap between columns
		private const val LINE_FACTOR  = 1.5f
		private const val SPACE_X      = 8f   // space between flag and code text

		// ── Header ───────────────────────────────────────────────────────────
		// Proportional settings
		private const val HEADER_PCT   = 0.12f
		private const val HEADER_PAD_Y = 8f
		private const val HEADER_PAD_X = 16f // horizontal padding of the whole header
		private const val TITLE_SIZE   = 18f   // header title size
		private const val LOGO         = 48f  // header logo box
		private const val BASE_FLAG    = 40f  // header base-currency flag
		private const val BASE_CODE_SIZE = 20f   // header base-currency code, sized up from the 14sp table text

		// ── Table ─────────────────────────────────────────────────────────────
		// Proportional settings
		private const val BODY_PCT       = 0.88f
		private const val FOOTER_SIZE    = 14f  // date · time
		private const val FOOTER_H       = 40f  // footer bar height
		private const val ROWS_PCT       = 0.918f
		private const val HEAD_ROW_PCT   = 0.082f
		private const val HEAD_PAD_Y     = 8f
		private const val ROW_PCT        = 0.1f
		private const val NBSP = "\u00A0"

		// table column headers (fixed for this card)
		private const val HEAD_CURRENCY = "Currency"
		private const val HEAD_BUY      = "We Buy"
		private const val HEAD_SELL     = "We Sell"

		// horizontal padding of the table body
		private const val BODY_PAD = 8f

		// raster targets for the photographic Glide images
		private const val LOGO_RASTER       = 256
		private const val BACKGROUND_RASTER = 1920

		// palette
		private val SKY_100  = Color.parseColor("#e0f2fe")
		private val RULE    = Color.parseColor("#e5e7eb")
		private val GRAY_500  = Color.parseColor("#7d87a9")

		// alpha of the dark-mode overlay
		private const val SCRIM_ALPHA = 128

		// date and time shown in the card footer
		private const val DATE_PATTERN = "EEE MMM dd yyyy"
		private const val TIME_PATTERN = "h:mm a"
		private const val UNKNOWN_CODE  = "N/A"

		// labels shown when the card cannot fill the table
		private const val EMPTY_LINE    = 24f    // line box of the empty message
		private const val EMPTY_SIZE    = 16f   // sp

		private const val EMPTY_MESSAGE       = "No data available"
		// below this width, column heads use HEAD_SIZE instead of HEAD_SIZE_SM
		private const val BREAK_SM      = 400f

		// image fitting and text-shaping defaults
		private const val ELLIPSIS      = "…"      // truncation mark
		private const val TAG           = "CurrencyAppView"
	}

	/** One table row. */
	data class Row(
		val code: String = "",
		val flagUrl: String = "",
		val buy: String     = "",
		val sell: String    = "",
	)

	data class Config(
		val hasData: Boolean      = false,
		val title: String         = "",
		val textColor: Int        = Color.BLACK,
		val dark: Boolean         = false,       // paints the half-black overlay
		val backgroundUrl: String = "",
		val logoUrl: String       = "",
		val baseCode: String      = "",
		val baseFlagUrl: String   = "",
		val pages: List<List<Row>> = emptyList(),
	)

	// ── State ───────────────────────────────────────────────────────────────
	private var config = Config()
	private var pageIndex = 0

	// ── Measured layout — rebuilt in relayout() when size or content changes
	private class Laid(
		// header — paddings + boxes computed ahead of draw
		val headerH: Float,
		val headerCenterY: Float,
		val titleLeft: Float,
		val logoCenterX: Float,
		val rightEdge: Float,
		val title: String,
		// table geometry — page paddings + section height distribution
		val bodyLeft: Float,
		val bodyInnerW: Float,
		val headRowTop: Float,
		val headRowH: Float,
		val headColW: Float,
		val headSize: Float,
		val headLine: Float,
		val rowsTop: Float,
		val rowH: Float,
		val rowColW: Float,
		val footerTop: Float,
	)
	private var laid: Laid? = null

	// ── Paints ──────────────────────────────────────────────────────────────
	// Reused every frame instead of allocating per primitive.
	private val fill   = Paint(Paint.ANTI_ALIAS_FLAG)
	private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeWidth = BORDER
	}
	private val image  = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
	private val label  = TextPaint(Paint.ANTI_ALIAS_FLAG)
	private val box    = RectF()
	private val shaderMatrix = Matrix()

	private val regular  = weight(400)
	private val semibold = weight(600)
	private val bold     = weight(700)

	private fun weight(value: Int): Typeface =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Typeface.create(Typeface.SANS_SERIF, value, false)
		} else {
			when {
				// Before API 28, only bold, normal and the medium family are available, so 600 and
				// 700 both render bold here.
				value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
				value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
				else         -> Typeface.SANS_SERIF
			}
		}


	/**
	 * Locale.US fixes English day names, month names and AM/PM whatever the device locale is.
	 */
	private val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US)
	private val timeFormat = SimpleDateFormat(TIME_PATTERN, Locale.US)

	// ── Glide-fetched photos, keyed by URL ──
	private val photos  = HashMap<String, Bitmap>()
	private val targets = HashMap<String, CustomTarget<Bitmap>>()

	/**
	 * Each run reposts itself through schedule(), so paging continues until removeCallbacks or a
	 * failed schedule() condition ends it.
	 */
	private val tick: Runnable = object : Runnable {
		override fun run() {
			advancePage()
			invalidate()
			schedule()
		}
	}

	// false during construction — onVisibilityChanged fires from super() before our fields exist
	private var ready = false

	// ── API ────────────────────────────────────────────────────────────────

	fun bind(cfg: Config) {
		// Config is a data class, so this compares pages and rows by content. Rebinding equal data
		// keeps pageIndex, the loaded photos and any pending tick, so its PAGE_MS delay is not
		// restarted.
		val unchanged = cfg == config
		config = cfg
		if (!unchanged) {
			// Fresh data ⇒ fresh animation. Rewinding the page here also keeps
			// pageIndex from pointing past the end after the page count shrinks.
			pageIndex = 0
			releasePhotos()
		}
		AppLogger.i(TAG, "bind → title='${cfg.title}' base=${cfg.baseCode} " +
			"pages=${cfg.pages.size} rows=${cfg.pages.sumOf { it.size }} " +
			"dark=${cfg.dark} hasData=${cfg.hasData}")
		prefetch()
		relayout()
		if (!unchanged) schedule()
		invalidate()
	}

	/** Stop paging + remove pending callbacks; call once the card is hidden/destroyed. */
	fun stopAnimations() {
		removeCallbacks(tick)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Detaching released the photos, so they are requested again.
		if (config.hasData) prefetch()
		// Re-sync after re-attach, but never start work while the view is hidden.
		if (config.hasData && visibility == VISIBLE) schedule()
	}

	override fun onDetachedFromWindow() {
		// Also keeps any still-queued tick from running on a detached view.
		stopAnimations()
		releasePhotos()
		super.onDetachedFromWindow()
	}

	// Stop paging while hidden; resume when visible again.
	override fun onVisibilityChanged(changedView: View, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)
		if (!ready) return                  // construction-time call, fields not set yet
		if (visibility != VISIBLE) stopAnimations()
		else if (config.hasData)   schedule()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		relayout()
	}

	init {
		// This block follows every property initializer, so ready turns true only once config,
		// tick and the paints exist. Moving it above them would let onVisibilityChanged reach
		// fields that are not set yet.
		ready = true
	}

	private fun schedule() {
		// Removing first keeps at most one tick pending, however often bind, attach or visibility
		// changes call this.
		removeCallbacks(tick)
		if (config.hasData && visibility == VISIBLE && isAttachedToWindow) {
			postDelayed(tick, PAGE_MS)   // fixed cadence — each page advances on a timer
		}
	}

	private fun advancePage() {
		val count = config.pages.size
		// With pages 0..2, index 2 wraps to 0. With no pages at all, the index stays 0.
		pageIndex = if (pageIndex + 1 < count) pageIndex + 1 else 0   // loop back to the start
	}

	// ── Image loading ───────────────────────────────────────────────────────
	// Photographs go through Glide at a fixed raster; flag SVGs go through
	// SvgLoader.

	private fun prefetch() {
		// SVGs arrive asynchronously, and each one that completes redraws the card.
		val onSvgReady = { relayout(); invalidate() }

		config.baseFlagUrl.takeIf { it.isNotEmpty() }?.let { SvgLoader.load(it, onSvgReady) }
		// distinct means a flag shared by several rows is requested once per bind.
		config.pages.asSequence().flatten()
			.map { it.flagUrl }
			.filter { it.isNotEmpty() }
			.distinct()
			.forEach { SvgLoader.load(it, onSvgReady) }

		// submit any new image URLs to Glide
		val wanted = HashSet<String>()
		config.backgroundUrl.takeIf { it.isNotEmpty() }?.let { wanted += it; request(it, BACKGROUND_RASTER) }
		config.logoUrl.takeIf { it.isNotEmpty() }?.let       { wanted += it; request(it, LOGO_RASTER) }

		// release photos the new config no longer references
		photos.keys.toList().forEach { if (it !in wanted) drop(it) }
		// This pass catches targets whose load has not finished, which have no photos entry yet.
		targets.keys.toList().forEach { if (it !in wanted) drop(it) }   // drop any stragglers
	}

	private fun request(url: String, raster: Int) {
		// A failed load leaves its target in targets, so the same URL is not requested again until
		// drop removes it.
		if (url in photos || url in targets) return          // already loaded or loading
		GlideNetwork.ensureRegistered(context)
		val target = object : CustomTarget<Bitmap>() {
			override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
				photos[url] = resource                  // cache the photo
				postInvalidate()
			}
			override fun onLoadFailed(errorDrawable: Drawable?) {
				AppLogger.w(TAG, "image failed → $url")
			}
			override fun onLoadCleared(placeholder: Drawable?) {
				// Glide may reuse the bitmap after clearing it, so it must leave photos before the
				// next draw.
				photos.remove(url)
			}
		}
		targets[url] = target
		// override() caps the decoded size at the given raster.
		Glide.with(context.applicationContext).asBitmap().load(url)
			.override(raster, raster).into(target)
	}

	/** Release the Glide callback + reference for [url], if present. */
	private fun drop(url: String) {
		// Taking the target out of targets first means the onLoadCleared fired by clear() only
		// touches photos.
		targets.remove(url)?.let {
			try { Glide.with(context.applicationContext).clear(it) }
			catch (e: Exception) { AppLogger.w(TAG, "could not release '$url': ${e.message}") }
		}
		photos.remove(url)
	}

	private fun releasePhotos() {
		// Keys are copied because drop removes entries from targets while this loops.
		targets.keys.toList().forEach(::drop)
		photos.clear()
	}

	// ── Layout ─────────────────────────────────────────────────────────────

	private fun relayout() {
		val w = width.toFloat()
		val h = height.toFloat()
		// With no size yet, laid stays null and onDraw retries relayout.
		if (w <= 0f || h <= 0f) { laid = null; return }

		// viewport layout: proportional header and table slices

		// header: fixed share of the view height
		val headerH = h * HEADER_PCT

		// header center — top padding + a centered content box
		val headerContentH = max(0f, headerH - BORDER - HEADER_PAD_Y * 2f)
		// At h = 1080, headerH = 129.6 and the content box is 112.6, so the center is at 8 + 56.3
		// = 64.3.
		val headerCenterY = HEADER_PAD_Y + headerContentH / 2f

		// logo center — middle of the header's second column
		val headerColW = max(0f, (w - HEADER_PAD_X * 2f) / 3f)
		// This works out to w / 2: 16 + (w - 32) / 3 * 1.5 = 16 + (w - 32) / 2. The logo is
		// therefore always centered on the view whenever w >= 32.
		val logoCenterX = HEADER_PAD_X + headerColW * 1.5f

		// table surface — body share of the height minus the footer
		val bodyBoxH = h * BODY_PCT - FOOTER_H

		// horizontal body padding
		val pt = BODY_PAD
		val pb = pt

		// table axis
		val bodyLeft = pt
		val bodyInnerW = max(0f, w - pt - pb)
		val bodyInnerTop = headerH + BODY_PAD

		// inner table height
		val bodyInnerH = max(0f, bodyBoxH - GRID_GAP)

		// row split
		val headRowH  = bodyInnerH * HEAD_ROW_PCT
		// HEAD_ROW_PCT + ROWS_PCT = 1. At 1920x1080, bodyBoxH = 950.4 - 40 = 910.4 and bodyInnerH
		// = 902.4, which gives a head row of 74.0 and rows totalling 828.4.
		val rowsH     = bodyInnerH * ROWS_PCT

		// column splits + column-head text size + first body-row top
		val headColW  = max(0f, (bodyInnerW - GRID_GAP * 2f) / 3f)
		// Head cells are separated by GRID_GAP, while body columns split the full width without
		// gaps. At bodyInnerW 1904, that gives 629.33 versus 634.67.
		val rowColW  = bodyInnerW / 3f

		val headSize  = if (w >= BREAK_SM) HEAD_SIZE_SM else HEAD_SIZE
		val headLine  = headSize * LINE_FACTOR
		val rowsTop   = bodyInnerTop + headRowH
		// ROW_PCT 0.1 leaves room for ten rows. ITEMS_PER_PAGE uses nine, each 82.84 at 1080 high.
		val rowH      = rowsH * ROW_PCT

		// footer top edge — a fixed slot from the bottom
		val footerTop = h - FOOTER_H

		laid = Laid(
			headerH,
			headerCenterY,
			HEADER_PAD_X,
			logoCenterX,
			w - HEADER_PAD_X,
			fit(config.title, TITLE_SIZE, bold, headerColW),
			// table geometry
			bodyLeft, bodyInnerW,
			bodyInnerTop, headRowH, headColW, headSize, headLine,
			rowsTop, rowH, rowColW,
			footerTop,
		)
	}

	// ── Draw ───────────────────────────────────────────────────────────────

	override fun onDraw(canvas: Canvas) {
		val w = width.toFloat()
		val h = height.toFloat()
		if (w <= 0f || h <= 0f) return

		// background fallback — the table's own sky-100
		fill.shader = null
		fill.alpha = 255
		fill.color = SKY_100
		canvas.drawRect(0f, 0f, w, h, fill)

		if (!config.hasData) return
		// Without data, only the SKY_100 fill is drawn and layout is never needed.
		val l = laid ?: run { relayout(); laid ?: return }

		// background photo fills the viewport
		photos[config.backgroundUrl]?.let {
			box.set(0f, 0f, w, h)
			drawCover(canvas, it, box)
		}

		// dark-mode overlay — half-transparent black
		if (config.dark) {
			fill.shader = null
			fill.color = 0xFF000000.toInt()
			// Alpha is set after color on purpose, because setting the color also replaces the
			// alpha with the color's own (0xFF here). It is restored to 255 afterwards so later
			// fills drawn with this shared paint stay opaque.
			fill.alpha = SCRIM_ALPHA
			canvas.drawRect(0f, 0f, w, h, fill)
			fill.alpha = 255
		}

		drawHeader(canvas, l, w)
		drawTable(canvas, l)
		drawFooter(canvas, l, w, h)
	}

	// ── Header ───────────────────────────────────────────────────────────────
	private fun drawHeader(canvas: Canvas, l: Laid, w: Float) {
		// title — bold, elided to fit the left column
		drawText(canvas, l.title, l.titleLeft,
			baseline(l.headerCenterY, TITLE_SIZE, bold),
			TITLE_SIZE, bold, config.textColor)

		// logo photo — the header's single decorative image
		photos[config.logoUrl]?.let { logo ->
			box.set(
				l.logoCenterX - LOGO / 2f, l.headerCenterY - LOGO / 2f,
				l.logoCenterX + LOGO / 2f, l.headerCenterY + LOGO / 2f,
			)
			drawCover(canvas, logo, box)
		}

		// base-currency group, right-anchored
		if (config.baseFlagUrl.isNotEmpty()) {
			val code = config.baseCode.ifEmpty { UNKNOWN_CODE }
			val codeW = widthOf(code, BASE_CODE_SIZE, semibold)
			// The group is right-anchored: the flag starts BASE_FLAG + SPACE_X + codeW left of
			// rightEdge.
			val groupX = l.rightEdge - (BASE_FLAG + SPACE_X + codeW)
			box.set(groupX, l.headerCenterY - BASE_FLAG / 2f,
				groupX + BASE_FLAG, l.headerCenterY + BASE_FLAG / 2f)
			drawFlag(canvas, config.baseFlagUrl, box)
			drawText(canvas, code, groupX + BASE_FLAG + SPACE_X,
				baseline(l.headerCenterY, BASE_CODE_SIZE, semibold),
				BASE_CODE_SIZE, semibold, config.textColor)
		}

		// rule under the header
		drawRule(canvas, 0f, w, l.headerH - BORDER / 2f)
	}

	// ── Table ────────────────────────────────────────────────────────────────
	private fun drawTable(canvas: Canvas, l: Laid) {
		val code = config.baseCode.ifEmpty { UNKNOWN_CODE }

		// column heads — rounded border boxes
		val heads = arrayOf(HEAD_CURRENCY, "$HEAD_BUY ($code)", "$HEAD_SELL ($code)")
		// This is the full head cell height. At headSize 16, it is 24 + 16 + 2 = 42.
		val every = l.headLine + HEAD_PAD_Y * 2f + BORDER * 2f

		// head cells centered vertically in the head row
		val headTextTop = l.headRowTop + max(0f, (l.headRowH - every) / 2f)

		stroke.color = RULE
		heads.forEachIndexed { i, text ->
			val cellLeft = l.bodyLeft + i * (l.headColW + GRID_GAP)
			// The box is inset by half the border so the stroke stays inside the cell.
			box.set(cellLeft + BORDER / 2f, headTextTop + BORDER / 2f,
				cellLeft + l.headColW - BORDER / 2f, headTextTop + every - BORDER / 2f)
			canvas.drawRoundRect(box, CELL_RADIUS, CELL_RADIUS, stroke)
			// midpoint-anchored; truncate to the column box
			drawText(canvas, fit(text, l.headSize, semibold, l.headColW),
				cellLeft + l.headColW / 2f, baseline(headTextTop + every / 2f, l.headSize, semibold),
				l.headSize, semibold, config.textColor, Paint.Align.CENTER)
		}

		// body rows
		val rows = config.pages.getOrNull(pageIndex).orEmpty()
		if (rows.isEmpty()) {
			// empty page — "No data available" centered in an EMPTY_LINE box under the heads
			drawText(canvas, EMPTY_MESSAGE, l.bodyLeft + l.bodyInnerW / 2f,
				baseline(l.rowsTop + EMPTY_LINE / 2f, EMPTY_SIZE, regular),
				EMPTY_SIZE, regular, GRAY_500, Paint.Align.CENTER)
			return
		}

		rows.forEachIndexed { index, row ->
			val rowTop = l.rowsTop + index * l.rowH
			// The 1px rule at the bottom of the row is excluded before centering. With rowH 82.84,
			// the center sits 40.92 below rowTop.
			val center = rowTop + (l.rowH - 1f) / 2f

			// currency cell — flag + code, centered as one block in the first column
			val codeW = widthOf(row.code, ROW_SIZE, regular)
			val blockW = ROW_FLAG_W + SPACE_X + codeW
			val cellCx = l.bodyLeft + l.rowColW / 2f
			// The flag plus code is centered as one block. A code 30 wide gives blockW 62, so the
			// block starts 31 left of the column center.
			val blockX = cellCx - blockW / 2f
			box.set(blockX, center - ROW_FLAG_H / 2f, blockX + ROW_FLAG_W, center + ROW_FLAG_H / 2f)
			drawFlag(canvas, row.flagUrl, box)
			drawText(canvas, row.code, blockX + ROW_FLAG_W + SPACE_X,
				baseline(center, ROW_SIZE, regular), ROW_SIZE, regular, config.textColor)

			// buy (semibold) and sell (regular), centered in columns 2 and 3
			drawText(canvas, row.buy,  l.bodyLeft + l.rowColW * 1.5f,
				baseline(center, ROW_SIZE, semibold), ROW_SIZE, semibold,
				config.textColor, Paint.Align.CENTER)
			drawText(canvas, row.sell, l.bodyLeft + l.rowColW * 2.5f,
				baseline(center, ROW_SIZE, regular), ROW_SIZE, regular,
				config.textColor, Paint.Align.CENTER)

			// rule between rows; last row omits it
			if (index != rows.lastIndex) {
				drawRule(canvas, l.bodyLeft, l.bodyLeft + l.bodyInnerW, rowTop + l.rowH - BORDER / 2f)
			}
		}
	}

	// ── Footer ───────────────────────────────────────────────────────────────
	private fun drawFooter(canvas: Canvas, l: Laid, w: Float, h: Float) {
		// top rule of the footer
		drawRule(canvas, 0f, w, l.footerTop + BORDER / 2f)

		// "date NBSP time", centered in the footer
		val now = Date()
		// The result is the date, a space, a no-break space, a space, then the time.
		val stamp = dateFormat.format(now) + " $NBSP " + timeFormat.format(now)
		drawText(canvas, stamp, w / 2f,
			baseline((l.footerTop + BORDER + h) / 2f, FOOTER_SIZE, regular),
			FOOTER_SIZE, regular, config.textColor, Paint.Align.CENTER)
	}

	// ── Primitives ─────────────────────────────────────────────────────────

	/** 1px horizontal rule in the divider color. */
	private fun drawRule(canvas: Canvas, left: Float, right: Float, y: Float) {
		stroke.color = RULE
		canvas.drawLine(left, y, right, y, stroke)
	}

	/**
	 * Paint [bitmap] resized to FILL [dst], centered, overflow clipped — the same
	 * semantics as `object-fit: cover`, computed straight into a shader matrix.
	 */
	private fun drawCover(canvas: Canvas, bitmap: Bitmap, dst: RectF) {
		if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return
		if (dst.width() <= 0f || dst.height() <= 0f) return
		// "Cover" scaling: a 1000x500 bitmap into a 48x48 box scales by max(0.048, 0.096) = 0.096,
		// giving 96x48 shifted left 24 so the center lines up.
		val scale = max(dst.width() / bitmap.width, dst.height() / bitmap.height)
		shaderMatrix.reset()
		shaderMatrix.setScale(scale, scale)
		shaderMatrix.postTranslate(
			dst.centerX() - bitmap.width * scale / 2f,
			dst.centerY() - bitmap.height * scale / 2f,
		)
		paint(canvas, bitmap, dst)
	}

	/** Paint a rasterized SVG flag stretched to fill [dst]. */
	private fun drawFlag(canvas: Canvas, url: String, dst: RectF) {
		val flag = SvgLoader.get(url) ?: return                              // not loaded yet
		if (flag.isRecycled || flag.width <= 0 || flag.height <= 0) return
		if (dst.width() <= 0f || dst.height() <= 0f) return
		shaderMatrix.reset()
		// Each axis scales separately, so the flag is stretched to the box, not aspect-fitted.
		shaderMatrix.setScale(dst.width() / flag.width, dst.height() / flag.height)
		shaderMatrix.postTranslate(dst.left, dst.top)
		paint(canvas, flag, dst)
	}

	private fun paint(canvas: Canvas, bitmap: Bitmap, dst: RectF) {
		val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
		shader.setLocalMatrix(shaderMatrix)
		image.shader = shader
		canvas.drawRect(dst, image)
		// Clearing the shader stops the shared paint from holding the bitmap between draws.
		image.shader = null
	}

	// ── Text ───────────────────────────────────────────────────────────────

	/** Elide [text] with "…" so it fits [maxWidth] at [size]. */
	private fun fit(text: String, size: Float, tf: Typeface, maxWidth: Float): String {
		if (text.isEmpty()) return text
		// A zero-width column yields "", so drawText then draws nothing.
		if (maxWidth <= 0f) return ""
		label.typeface = tf
		label.textSize = size
		label.letterSpacing = 0f
		if (label.measureText(text) <= maxWidth) return text
		var cut = text
		// trimEnd avoids a space before the ellipsis. If even "…" alone does not fit, the result
		// is "".
		while (cut.isNotEmpty() && label.measureText(cut + ELLIPSIS) > maxWidth) {
			cut = cut.dropLast(1).trimEnd()
		}
		return if (cut.isEmpty()) "" else cut + ELLIPSIS
	}

	private fun widthOf(text: String, size: Float, tf: Typeface): Float {
		if (text.isEmpty()) return 0f
		label.typeface = tf
		label.textSize = size
		label.letterSpacing = 0f
		return label.measureText(text)
	}

	/** Baseline that vertically centers text of [size] on [centerY], from the measured font metrics. */
	private fun baseline(centerY: Float, size: Float, tf: Typeface): Float {
		label.typeface = tf
		label.textSize = size
		val fm = label.fontMetrics
		// Ascent is negative. With ascent -15 and descent 4, the baseline sits 5.5 below centerY.
		return centerY - (fm.ascent + fm.descent) / 2f
	}

	private fun drawText(
		canvas: Canvas, text: String, x: Float, baseline: Float,
		size: Float, tf: Typeface, color: Int, align: Paint.Align = Paint.Align.LEFT,
	) {
		if (text.isEmpty() || size <= 0f) return
		label.typeface = tf
		label.textSize = size
		label.color = color
		label.alpha = 255
		label.letterSpacing = 0f
		label.textAlign = align
		canvas.drawText(text, x, baseline, label)
		label.textAlign = Paint.Align.LEFT   // restore — the paint is reused
	}
}
