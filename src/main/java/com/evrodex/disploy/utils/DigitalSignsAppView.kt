package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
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
 * Native renderer for a quotes slideshow: each quote, its author, and the
 * image behind it are drawn straight onto a [Canvas], so a slide advances by
 * changing one integer.
 *
 * The view paints its own opaque background and never leaves a transparent
 * pixel behind it.
 *
 * Motion, in order:
 *  - autoplay only runs while the view is attached and visible;
 *  - a slide change slides the whole stage sideways, and the image underneath
 *    moves with it, then slowly zooms in (Ken Burns) while the quote is held;
 *  - as a slide lands, the glyph, the quote and the author fade and rise in
 *    sequence over the image.
 */
class DigitalSignsAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * One quote. [imageUrl] may be blank, and may repeat from another slide —
     * two quotes sharing a URL share one loaded drawable here.
     */
    data class Slide(
        val quote: String = "",
        val author: String = "",
        val imageUrl: String = ""
    )

    data class Config(
        val hasData: Boolean = false,
        val category: String = "",
        val slides: List<Slide> = emptyList(),
        val durationMs: Long = 5_000L
    )

    private var config = Config()

    /** The slide currently settled on, and the one it is travelling away from. */
    private var index = 0
    /**
     * -1 means no slide change is in progress.
     */
    private var previousIndex = -1

    /** Where we came from and which way, for the duration of the slide change. */
    private var slideStartedAt = 0L
    /**
     * 0 in slideStartedAt means no slide change is in progress.
     */
    private var slideForward = true

    /** Per-slide layout, computed once and reused on every frame. */
    private val laidCache = HashMap<Int, Laid>()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * measure is kept apart from label so sizing during layout never changes the paint state used
     * for drawing.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()

    private val drawables = HashMap<String, Drawable>()
    private val targets = HashMap<String, CustomTarget<Drawable>>()

    /** When each image came ready, for its fade-in. */
    private val readyAt = HashMap<String, Long>()

    private var enteredAt = 0L

    /** System faces for the author, the quote and the opening mark. */
    private val regular: Typeface = Typeface.SANS_SERIF
    private val bold: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    private val serifBold: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

    // region autoplay

    private val ticker: Runnable = object : Runnable {
        override fun run() {
            invalidate()
            if (needsTick()) postOnAnimation(this)
        }
    }

    private val advance = Runnable { startSlide() }

    // endregion

    // region API

    /** Hand the renderer a fresh payload and restart from the first quote. */
    fun bind(cfg: Config) {
        config = cfg
        index = 0
        previousIndex = -1
        slideStartedAt = 0L
        // This makes the first quote play its entry animation after a bind.
        enteredAt = SystemClock.elapsedRealtime()
        laidCache.clear()

        AppLogger.i(
            TAG,
            "bind → quotes=${cfg.slides.size} every=${cfg.durationMs}ms " +
                "category='${cfg.category}' hasData=${cfg.hasData}"
        )

        refreshWindow()
        restartAutoplay()
        invalidate()
    }

    /** Stops the frame ticker and autoplay; loaded images are kept. */
    fun stopAnimations() {
        removeCallbacks(ticker)
        removeCallbacks(advance)
    }

    // endregion

    // region lifecycle

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The fit depends on the measured size, so any previous attempt is void.
        laidCache.clear()
        refreshWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshWindow()
        restartAutoplay()
    }

    override fun onDetachedFromWindow() {
        // Callbacks are removed before detaching so neither runnable fires on a detached view.
        stopAnimations()
        dropAll()
        super.onDetachedFromWindow()
    }

    override fun verifyDrawable(who: Drawable): Boolean = who in drawables.values || super.verifyDrawable(who)

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) stopAnimations() else restartAutoplay()
    }

    private fun restartAutoplay() {
        removeCallbacks(ticker)
        removeCallbacks(advance)
        if (!config.hasData || config.slides.isEmpty()) return
        if (visibility != VISIBLE || !isAttachedToWindow) return

        scheduleAdvance()
        postOnAnimation(ticker)
    }

    /** A single quote holds still, and is never pasted over itself. */
    private fun scheduleAdvance() {
        if (config.slides.size < 2) return
        // A very short duration is raised to the floor, so 200ms holds for 1000ms. dwell still
        // uses the raw value.
        postDelayed(advance, config.durationMs.coerceAtLeast(MIN_DURATION_MS))
    }

    private fun startSlide() {
        val count = config.slides.size
        // This is checked again here because the callback may outlive a change to fewer slides.
        if (count < 2) return

        previousIndex = index
        // On the last slide the index wraps to 0 and the stage slides the other way. For example,
        // with 3 quotes, slide 2 goes to slide 0 with slideForward false, so the travel sign is
        // negative.
        slideForward = index < count - 1
        index = if (slideForward) index + 1 else 0
        slideStartedAt = SystemClock.elapsedRealtime()
        // The hold and the entry animation both count from the start of the slide-in, not from
        // when it lands.
        enteredAt = slideStartedAt

        refreshWindow()
        // The ticker is removed before it is posted so two self-reposting chains never run at
        // once. The same applies wherever the ticker is restarted.
        removeCallbacks(ticker)
        postOnAnimation(ticker)
        invalidate()
    }

    private fun endSlide() {
        slideStartedAt = 0L
        previousIndex = -1
        removeCallbacks(advance)
        scheduleAdvance()
    }

    /**
     * Keep the image for the slide on screen, the one travelling along with
     * it, and its neighbours — and release everything else.
     */
    private fun refreshWindow() {
        val slides = config.slides
        if (slides.isEmpty()) {
            dropAll()
            return
        }

        val keep = HashSet<String>()
        val wanted = ArrayList<Int>(PREFETCH_AHEAD * 2 + 2)

        // Keep the outgoing slide's image through its slide-out.
        if (previousIndex in slides.indices) wanted.add(previousIndex)
        // Indices are not wrapped. On the last slide, slide 0's image is not prefetched and is
        // requested when the wrap starts.
        for (step in -1..PREFETCH_AHEAD) wanted.add(index + step)

        for (i in wanted) {
            if (i !in slides.indices) continue
            val url = slides[i].imageUrl
            if (url.isEmpty()) continue
            keep.add(url)
            request(url)
        }

        // The keys are copied first because drop removes entries from these maps.
        for (url in drawables.keys.toList()) if (url !in keep) drop(url)
        for (url in targets.keys.toList()) if (url !in keep) drop(url)
    }

    private fun dropAll() {
        for (url in targets.keys.toList()) drop(url)
        for (url in drawables.keys.toList()) drop(url)
    }

    private fun drop(url: String) {
        targets.remove(url)?.let {
            try {
                // The target is released through the same application-context Glide manager it was
                // loaded with.
                Glide.with(context.applicationContext).clear(it)
            } catch (e: Exception) {
                AppLogger.w(TAG, "could not release '$url': ${e.message}")
            }
        }
        (drawables[url] as? Animatable)?.stop()
        drawables.remove(url)
        readyAt.remove(url)
    }

    private fun request(url: String) {
        // An entry in either map means the image is loaded or in flight, so a URL shared by
        // several slides gets one request.
        if (drawables.containsKey(url) || targets.containsKey(url)) return
        GlideNetwork.ensureRegistered(context)

        val target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                drawables[url] = resource
                readyAt[url] = SystemClock.elapsedRealtime()
                // An animated image with no callback stops at its next frame.
                resource.callback = this@DigitalSignsAppView
                if (resource is Animatable) resource.start()
                postInvalidate()
                // Keep ticking so the fade-in is drawn.
                removeCallbacks(ticker)
                postOnAnimation(ticker)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // The target stays registered, so a failed URL is not requested again until it
                // leaves the window and is dropped.
                AppLogger.w(TAG, "background image failed → $url")
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                (drawables[url] as? Animatable)?.stop()
                drawables.remove(url)
                readyAt.remove(url)
            }
        }
        targets[url] = target

        var req = Glide.with(context.applicationContext).load(url)
        // Before layout the size is 0 and the image loads at its own size. A later refreshWindow
        // does not reload it, because request skips any URL already in targets.
        if (width > 0 && height > 0) req = req.override(width, height)
        req.into(target)
    }

    // endregion

    // region drawing

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // fill is shared by the scrim and the fallback, so its shader and colour are reset before
        // each use.
        fill.shader = null
        fill.alpha = 0xFF
        fill.color = CANVAS_BG
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData || config.slides.isEmpty()) {
            drawEmpty(canvas, w, h)
            return
        }

        val now = SystemClock.elapsedRealtime()

        if (slideStartedAt != 0L) {
            val t = now - slideStartedAt
            // The slide change ends from onDraw, and only then is the next advance scheduled. One
            // cycle therefore lasts SLIDE_MS plus the hold, and the hold timer does not run until
            // a frame past the slide end is drawn.
            if (t >= SLIDE_MS) endSlide()
        }

        if (slideStartedAt == 0L) {
            drawSlide(canvas, index, 0f, w, h, now - enteredAt, dwell(now))
        } else {
            val progress = ease((now - slideStartedAt) / SLIDE_MS)
            val sign = if (slideForward) 1f else -1f
            val travel = sign * w
            // The outgoing quote is drawn fully settled.
            drawSlide(canvas, previousIndex, -travel * progress, w, h, SETTLED_MS, 1f)
            drawSlide(canvas, index, travel * (1f - progress), w, h, now - enteredAt, dwell(now))
        }
    }

    private fun needsTick(): Boolean {
        if (!config.hasData || config.slides.isEmpty()) return false
        if (visibility != VISIBLE || !isAttachedToWindow) return false
        if (slideStartedAt != 0L) return true

        val elapsed = SystemClock.elapsedRealtime() - enteredAt
        if (elapsed < SETTLED_MS) return true
        if (fadingIn()) return true
        // With more than one quote the background keeps zooming until the next slide.
        if (config.slides.size > 1) return true
        // With one quote, ticking stops once the hold has elapsed and the zoom has clamped.
        return elapsed < config.durationMs
    }

    /** True while the current slide's image is still fading in. */
    private fun fadingIn(): Boolean {
        val url = config.slides.getOrNull(index)?.imageUrl ?: return false
        val at = readyAt[url] ?: return false
        return SystemClock.elapsedRealtime() - at < IMAGE_FADE_MS
    }

    /** 0..1 through the duration this quote was told to hold for. */
    private fun dwell(now: Long): Float {
        if (config.durationMs <= 0L) return 1f
        // For example, 2500ms into a 5000ms hold gives 0.5. A zero or negative duration means full
        // zoom straight away.
        return ((now - enteredAt).toFloat() / config.durationMs).coerceIn(0f, 1f)
    }

    private fun drawSlide(
        canvas: Canvas,
        i: Int,
        dx: Float,
        w: Float,
        h: Float,
        elapsed: Long,
        dwell: Float
    ) {
        val slide = config.slides.getOrNull(i) ?: return
        // A panel translated fully off-screen is skipped.
        if (dx <= -w || dx >= w) return

        canvas.save()
        canvas.translate(dx, 0f)
        canvas.clipRect(0f, 0f, w, h)

        drawBackground(canvas, slide.imageUrl, w, h, dwell)

        // A flat black wash darkens the image behind the text.
        fill.shader = null
        fill.color = Color.BLACK
        // The alpha is set after the colour because setColor also replaces the paint's alpha. In
        // the other order the wash would be fully opaque black.
        fill.alpha = SCRIM_ALPHA
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.alpha = 0xFF

        drawQuote(canvas, i, slide, w, h, elapsed)
        canvas.restore()
    }

    // region background

    private fun drawBackground(canvas: Canvas, url: String, w: Float, h: Float, dwell: Float) {
        // Always paint something opaque first, so a missing or not-yet-loaded
        // image never leaves the panel transparent.
        drawFallback(canvas, w, h)
        if (url.isEmpty()) return

        val art = drawables[url] ?: return
        val at = readyAt[url] ?: 0L
        val shown = if (at == 0L) 1f
        else ((SystemClock.elapsedRealtime() - at) / IMAGE_FADE_MS).coerceIn(0f, 1f)
        if (shown <= 0f) return

        val iw = art.intrinsicWidth
        val ih = art.intrinsicHeight
        canvas.save()

        if (iw > 0 && ih > 0) {
            // Cover the panel from the centre. Drawables without an intrinsic
            // size simply fill the bounds.
            val scale = max(w / iw, h / ih)
            val dw = iw * scale
            val dh = ih * scale
            art.setBounds(
                ((w - dw) / 2f).roundToInt(),
                ((h - dh) / 2f).roundToInt(),
                ((w + dw) / 2f).roundToInt(),
                ((h + dh) / 2f).roundToInt()
            )
        } else {
            art.setBounds(0, 0, w.roundToInt(), h.roundToInt())
        }

        // Slow zoom that runs for the whole time the quote is held up.
        val zoom = 1f + KEN_BURNS * dwell
        canvas.scale(zoom, zoom, w / 2f, h / 2f)

        // Two slides sharing a URL draw the same drawable object, so its bounds and alpha are set
        // right before each draw, and its alpha is reset afterwards.
        art.alpha = (255f * shown).roundToInt().coerceIn(0, 255)
        art.draw(canvas)
        art.alpha = 0xFF
        canvas.restore()
    }

    /**
     * The gradient draws with the current alpha of fill, which every other user leaves at 0xFF.
     */
    private fun drawFallback(canvas: Canvas, w: Float, h: Float) {
        fill.shader = LinearGradient(
            0f, 0f, 0f, h, FALLBACK_TOP, FALLBACK_BOTTOM, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.shader = null
    }

    // endregion

    // region text

    private fun drawQuote(canvas: Canvas, i: Int, slide: Slide, w: Float, h: Float, elapsed: Long) {
        val page = layoutOf(i, slide, w, h)
        val cx = w / 2f

        // The whole panel settles a touch as a slide lands, so the change reads
        // as movement rather than a cut.
        val group = enter(elapsed, 0L)
        canvas.save()
        // When the slide lands, group 0 draws the panel at 98.5% scale and grows it to 100%.
        val settle = GROUP_FROM + (1f - GROUP_FROM) * group
        canvas.scale(settle, settle, cx, h / 2f)

        var y = (h / 2f) - page.blockH / 2f

        // The big mark arrives first, then sinks into place.
        drawGlyph(canvas, page, cx, y + rise(group, page.rise), group)
        y += page.glyphH + page.gapTop

        // The quote starts 120ms after the mark and finishes at 740ms. The author runs from 260ms
        // to 880ms.
        val body = enter(elapsed, QUOTE_DELAY_MS)
        val bodyRise = rise(body, page.rise)
        for (line in page.lines) {
            drawText(
                canvas, line, cx,
                baseline(y + bodyRise, page.quoteLine, page.quoteSize, bold),
                page.quoteSize, bold, body
            )
            y += page.quoteLine
        }
        y += page.gapBottom

        if (slide.author.isNotEmpty()) {
            val credit = enter(elapsed, AUTHOR_DELAY_MS)
            drawText(
                canvas, slide.author, cx,
                baseline(y + rise(credit, page.rise), page.authorLine, page.authorSize, regular),
                page.authorSize, regular, credit
            )
        }

        canvas.restore()
    }

    private fun drawGlyph(canvas: Canvas, page: Laid, cx: Float, top: Float, alpha: Float) {
        if (page.glyphH <= 0f || alpha <= 0f) return

        label.typeface = serifBold
        label.textSize = page.glyphSize
        label.color = Color.WHITE
        label.alpha = (255f * alpha.coerceIn(0f, 1f)).roundToInt()
        label.letterSpacing = 0f
        label.textAlign = Paint.Align.LEFT
        label.setShadowLayer(page.quoteSize * SHADOW_RADIUS, 0f, page.quoteSize * SHADOW_DY, SHADOW_COLOR)

        // The glyph bounds are relative to its baseline origin. Subtracting left and top places
        // the glyph's box at the top-left of its slot.
        canvas.drawText(GLYPH, cx - page.glyphW / 2f + page.glyphOffX, top + page.glyphOffY, label)

        label.clearShadowLayer()
        label.alpha = 0xFF
    }

    /**
     * Wrap, size and lay out one quote. The font size is the largest that keeps
     * the whole block inside [CONTENT_SPAN] of the panel — found here once,
     * because [drawQuote] runs on every frame of the life of the slide.
     */
    private fun layoutOf(i: Int, slide: Slide, w: Float, h: Float): Laid {
        // The cache is keyed by slide index, so it is cleared whenever the slides or the view size
        // change.
        laidCache[i]?.let { return it }

        // Everything scales off one unit so a phone and a wall of glass agree.
        val unit = min(w / BASE_W, h / BASE_H)
        val pad = PAD * unit
        // At 1920x1080 this gives a content box of 1488 x 816.
        val contentW = (w * CONTENT_SPAN - pad * 2f).coerceAtLeast(1f)
        val contentH = (h * CONTENT_SPAN - pad * 2f).coerceAtLeast(1f)

        var lo = QUOTE_MIN * unit
        var hi = max(QUOTE_MAX * unit, lo)

        var size = hi
        if (!fits(slide, hi, contentW, contentH)) {
            // Bisection: each pass halves the bracket. At unit 1 that is 104px / 2^14, about
            // 0.006px. If nothing fits, lo stays at QUOTE_MIN * unit and clampLines trims the
            // lines.
            repeat(FIT_PASSES) {
                val mid = (lo + hi) / 2f
                if (fits(slide, mid, contentW, contentH)) lo = mid else hi = mid
            }
            size = lo
        }

        val quoteLine = size * LEADING_TIGHT
        val authorSize = size * AUTHOR_RATIO
        val authorLine = authorSize * LEADING_NORMAL
        val glyphSize = size * GLYPH_SCALE

        glyphBounds(glyphSize)
        val glyphW = bounds.width().toFloat()
        val glyphH = bounds.height().toFloat()
        val glyphOffX = -bounds.left.toFloat()
        val glyphOffY = -bounds.top.toFloat()

        val gapTop = size * GAP_RATIO
        val gapBottom = size * GAP_RATIO

        var lines = wrap(slide.quote, size, bold, contentW)

        // If the fit estimate and the real wrap disagree, shed lines before
        // drawing instead of spilling off the bottom of the panel.
        val fixed = glyphH + gapTop + gapBottom + if (slide.author.isEmpty()) 0f else authorLine
        // At least one quote line is always kept. For example, contentH 816, fixed 300 and
        // quoteLine 150 give room = 3.
        val room = ((contentH - fixed) / quoteLine).toInt().coerceAtLeast(1)
        if (room < lines.size) lines = clampLines(lines, room, size, bold, contentW)

        val blockH = fixed + quoteLine * lines.size
        return Laid(
            lines, size, quoteLine, authorSize, authorLine,
            glyphSize, glyphW, glyphH, glyphOffX, glyphOffY,
            gapTop, gapBottom, blockH, RISE * unit
        ).also { laidCache[i] = it }
    }

    /** Does [slide] fit inside a block [contentW] x [contentH] at this size? */
    private fun fits(slide: Slide, size: Float, contentW: Float, contentH: Float): Boolean {
        val lines = wrap(slide.quote, size, bold, contentW)
        glyphBounds(GLYPH_SCALE * size)
        // This mirrors the blockH sum in layoutOf so the fit test and the layout agree.
        val height = bounds.height() + GAP_RATIO * size * 2f +
            lines.size * size * LEADING_TIGHT +
            if (slide.author.isEmpty()) 0f else size * AUTHOR_RATIO * LEADING_NORMAL
        // Any height over contentH fails the fit.
        if (height > contentH) return false

        measure.typeface = regular
        measure.textSize = AUTHOR_RATIO * size
        // The author is never wrapped, so its single line must fit the width.
        return measure.measureText(slide.author) <= contentW
    }

    private fun glyphBounds(size: Float) {
        measure.typeface = serifBold
        measure.textSize = size
        measure.letterSpacing = 0f
        measure.getTextBounds(GLYPH, 0, 1, bounds)
    }

    private fun drawEmpty(canvas: Canvas, w: Float, h: Float) {
        drawFallback(canvas, w, h)
        val unit = min(w / BASE_W, h / BASE_H)
        val size = EMPTY_SIZE * unit
        val line = size * LEADING_NORMAL
        drawText(
            canvas, EMPTY_MESSAGE, w / 2f,
            baseline(h / 2f - line / 2f, line, size, regular), size, regular, 1f
        )
    }

    /** One centred line of white text with a drop shadow. */
    private fun drawText(
        canvas: Canvas,
        text: String,
        cx: Float,
        baseline: Float,
        size: Float,
        tf: Typeface,
        alpha: Float
    ) {
        if (text.isEmpty() || size <= 0f || alpha <= 0f) return

        label.typeface = tf
        label.textSize = size
        label.color = Color.WHITE
        label.alpha = (255f * alpha.coerceIn(0f, 1f)).roundToInt()
        label.letterSpacing = 0f
        label.textAlign = Paint.Align.CENTER
        // The shadow keeps the text readable over bright parts of a photo.
        label.setShadowLayer(size * SHADOW_RADIUS, 0f, size * SHADOW_DY, SHADOW_COLOR)

        canvas.drawText(text, cx, baseline, label)

        label.clearShadowLayer()
        label.textAlign = Paint.Align.LEFT
        label.alpha = 0xFF
    }

    /** Greedy word wrap; used while sizing and laying out, not per frame. */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        val clean = text.trim()
        if (clean.isEmpty() || maxWidth <= 0f) return emptyList()

        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f

        val lines = ArrayList<String>()
        var line = ""
        // Runs of whitespace collapse to single spaces.
        for (word in clean.split(WHITESPACE).filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (measure.measureText(candidate) <= maxWidth) {
                line = candidate
                continue
            }
            if (line.isNotEmpty()) lines.add(line)

            // A single word longer than the panel breaks mid-word rather than
            // running off the edge.
            var rest = word
            while (measure.measureText(rest) > maxWidth) {
                // At least one character is taken even when a single character is wider than
                // maxWidth, so the loop always makes progress and ends.
                val fit = measure.breakText(rest, true, maxWidth, null).coerceAtLeast(1)
                lines.add(rest.substring(0, fit))
                rest = rest.substring(fit)
            }
            // A remainder of a broken word starts the next line and may join the following word.
            line = rest
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    private fun clampLines(
        lines: List<String>,
        keep: Int,
        size: Float,
        tf: Typeface,
        maxWidth: Float
    ): List<String> {
        if (keep <= 0) return emptyList()
        if (lines.size <= keep) return lines

        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f

        val out = lines.take(keep).toMutableList()
        var last = out[keep - 1]
        // Characters are trimmed until the ellipsis fits. If none can stay, the line is the
        // ellipsis alone.
        while (last.isNotEmpty() && measure.measureText(last + ELLIPSIS) > maxWidth) {
            last = last.dropLast(1).trimEnd()
        }
        out[keep - 1] = last + ELLIPSIS
        return out
    }

    /**
     * Baseline that centres a line of the font's actual metrics in its line
     * box.
     */
    private fun baseline(top: Float, lineHeight: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val m = label.fontMetrics
        // The ascent is negative and the descent positive. This puts the midpoint of the glyph
        // extent at the middle of the line box.
        return top + lineHeight / 2f - (m.ascent + m.descent) / 2f
    }

    // endregion

    // region motion

    /**
     * 0..1 through an element's own moment. Settled slides never animate, so a
     * quote that has been on screen for a while draws on a single value.
     */
    private fun enter(elapsed: Long, delay: Long): Float {
        // SETTLED_MS (1600) exceeds AUTHOR_DELAY_MS + ENTER_MS (880), so this shortcut never cuts
        // an entry short.
        if (elapsed >= SETTLED_MS) return 1f
        val t = ((elapsed - delay) / ENTER_MS).coerceIn(0f, 1f)
        return ease(t)
    }

    private fun rise(progress: Float, distance: Float): Float = (1f - progress) * distance

    private fun ease(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        // Ease-out cubic: t = 0.5 gives 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x)
    }

    private class Laid(
        val lines: List<String>,
        val quoteSize: Float,
        val quoteLine: Float,
        val authorSize: Float,
        val authorLine: Float,
        val glyphSize: Float,
        val glyphW: Float,
        val glyphH: Float,
        val glyphOffX: Float,
        val glyphOffY: Float,
        val gapTop: Float,
        val gapBottom: Float,
        val blockH: Float,
        val rise: Float
    )

    // endregion

    companion object {
        private const val TAG = "DigitalSignsAppView"

        /** The canvas size the layout is scaled against. */
        private const val BASE_W = 1920f
        private const val BASE_H = 1080f

        /** Inset from the panel, in design pixels at unit scale. */
        private const val PAD = 24f

        /** The block may use this much of each axis. */
        private const val CONTENT_SPAN = 0.8f

        private const val QUOTE_MIN = 28f
        private const val QUOTE_MAX = 132f

        // Type ratios: the quote runs at tight leading, the author sits under it
        // at a fraction of the size, and the mark towers above both.
        private const val LEADING_NORMAL = 1.5f
        private const val LEADING_TIGHT = 1.25f
        private const val AUTHOR_RATIO = 0.46f
        private const val GLYPH_SCALE = 2.4f
        private const val GAP_RATIO = 0.4f

        /** Shortest time a quote is held before advancing. */
        private const val MIN_DURATION_MS = 1_000L

        private const val FIT_PASSES = 14

        /** How many slides ahead of the current one keep their image loaded. */
        private const val PREFETCH_AHEAD = 1

        private const val ELLIPSIS = "…"

        private const val EMPTY_SIZE = 42f
        private const val EMPTY_MESSAGE = "No quotes available"

        // Motion timings, in real time.
        private const val SLIDE_MS = 300f
        private const val ENTER_MS = 620f
        private const val QUOTE_DELAY_MS = 120L
        private const val AUTHOR_DELAY_MS = 260L
        private const val IMAGE_FADE_MS = 320f
        private const val SETTLED_MS = 1_600L

        private const val KEN_BURNS = 0.06f

        /** How far text rises as it enters, in design pixels at unit scale. */
        private const val RISE = 34f
        private const val GROUP_FROM = 0.985f

        /** A flat wash, not a gradient — see [drawSlide]. */
        private const val SCRIM_ALPHA = 0x59

        private const val SHADOW_RADIUS = 0.22f
        private const val SHADOW_DY = 0.045f
        /**
         * 0x96 is about 59% opacity.
         */
        private val SHADOW_COLOR = Color.argb(0x96, 0x00, 0x00, 0x00)

        /**
         * This must stay a single UTF-16 unit, because glyphBounds measures only index 0 to 1.
         */
        private const val GLYPH = "“"

        private val CANVAS_BG = Color.parseColor("#0B0F19")
        private val FALLBACK_TOP = Color.parseColor("#1F2937")
        private val FALLBACK_BOTTOM = Color.parseColor("#0B0F19")

        private val WHITESPACE = Regex("\\s+")
    }
}
