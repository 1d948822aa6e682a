package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Canvas-drawn news slideshow: renders the stories of a [Config] in one of
 * five [Theme]s and slides to the next story every [Config.durationMs].
 *
 * Exposes [Theme]/[Config]/[Item], [bind] and [stopAnimations].
 */
class NewsAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // ── Public contract ──────────────────────────────────────────────

    /** The five news layouts. */
    enum class Theme { CLASSIC, BOTTOM, BLURRED, WHITE_BG, DEFAULT }

    data class Item(
        val title: String = "",
        val text: String = "",
        val imageUrl: String? = null,
        /** Story page the QR code points at when showQrCode is on. */
        val linkUrl: String? = null
    )

    data class Config(
        val hasData: Boolean = false,
        val theme: Theme = Theme.DEFAULT,
        val items: List<Item> = emptyList(),
        /** Channel icon, drawn as a badge; null → no badge. */
        val iconUrl: String? = null,
        /** Logo, drawn as a badge; null → no badge. */
        val logoUrl: String? = null,
        val durationMs: Long = 5_000L,
        val showQrCode: Boolean = false,
        /** Stop on the last story instead of wrapping around to the first. */
        val resumePlayback: Boolean = false
    )

    private class Laid(
        val titleLines: List<String>,
        val bodyLines: List<String>,
        /** Width the block is centred within. */
        val outerW: Float,
        /** Visible block width. */
        val blockW: Float,
        /** Text wrap width inside the block's horizontal padding. */
        val contentW: Float,
        val titleSize: Float,
        val titleLine: Float,
        val bodySize: Float,
        val bodyLine: Float,
        /** Gap between title and body. */
        val gap: Float,
        /** Wrapped title+gap+body height, for the vertical centring maths. */
        val textH: Float
    )

    // ── State & paints ───────────────────────────────────────────────

    private var config = Config()
    private var index = 0

    /** Per-story layout cache, cleared on bind and on size change. */
    private val laidCache = HashMap<Int, Laid>()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val block = Paint()
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private val box = RectF()
    private val dst = RectF()

    private val blurs = HashMap<String, Bitmap>()
    private val drawables = HashMap<String, Drawable>()
    private val targets = HashMap<String, CustomTarget<Drawable>>()

    private val regular = Typeface.SANS_SERIF
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            // Keep ticking only while something on screen still moves.
            if (needsTick()) postOnAnimation(this)
        }
    }
    private val advance = Runnable { startSlide() }

    // ── Frames ───────────────────────────────────────────────────────

    /**
     * Current frame of the image loaded for [url]: a snapshot of a GIF's
     * current frame, or a static drawable's bitmap; null otherwise.
     */
    private fun frameBitmap(url: String?): Bitmap? {
        val d = url?.let { drawables[it] } ?: return null
        return when (d) {
            is GifDrawable -> snapshotGif(url, d)
            is BitmapDrawable -> d.bitmap
            else -> null
        }
    }

    private fun snapshotGif(url: String, d: GifDrawable): Bitmap? {
        val w = d.intrinsicWidth
        val h = d.intrinsicHeight
        // A GIF with no intrinsic size cannot be snapshotted.
        if (w <= 0 || h <= 0) return null
        // gifFrames lives in the companion, so one buffer per url is shared by every NewsAppView
        // instance.
        var bmp = gifFrames[url]
        // Reused across draws, and reallocated only when it is missing, recycled, or no longer
        // matches the GIF's intrinsic size.
        if (bmp == null || bmp.isRecycled || bmp.width != w || bmp.height != h) {
            bmp = try {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            } catch (e: Exception) {
                AppLogger.w("NewsAppView", "could not allocate gif frame buffer for '$url': ${e.message}")
                return null
            }
            gifFrames[url] = bmp
        }
        // Clear so transparent areas do not keep the previous frame.
        bmp.eraseColor(0)
        // Drawable.draw paints into its bounds, so the bounds are set to the buffer size before
        // each snapshot.
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(bmp))
        return bmp
    }

    // ── Public API ───────────────────────────────────────────────────

    /** Applies [cfg]: resets playback, loads the badges and nearby story
     *  images, and restarts the autoplay. */
    fun bind(cfg: Config) {
        config = cfg
        index = 0
        // Clearing previousIndex and slideStartedAt abandons any slide in flight, and resetting
        // enteredAt replays the entrance animations for story 0.
        previousIndex = -1
        slideStartedAt = 0L
        enteredAt = SystemClock.elapsedRealtime()
        laidCache.clear()
        AppLogger.i(
            "NewsAppView",
            "bind → theme=${cfg.theme} stories=${cfg.items.size} every=${cfg.durationMs}ms " +
                "qr=${cfg.showQrCode} resume=${cfg.resumePlayback} hasData=${cfg.hasData}\n" +
                "  icon=${cfg.iconUrl ?: "(none)"}\n  logo=${cfg.logoUrl ?: "(none)"}"
        )
        // Badges are requested without an override on an unsized target, so they load at their
        // original size rather than the view's.
        cfg.iconUrl?.let { request(it, sized = false) }
        cfg.logoUrl?.let { request(it, sized = false) }
        refreshWindow()
        restartAutoplay()
        invalidate()
    }

    /** Halts the ticker + advance timer. */
    fun stopAnimations() {
        removeCallbacks(ticker)
        removeCallbacks(advance)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        laidCache.clear()          // layout depends on the width
        refreshWindow()            // image requests are sized to the view
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Images released on detach are requested again.
        config.iconUrl?.let { request(it, sized = false) }
        config.logoUrl?.let { request(it, sized = false) }
        refreshWindow()
        restartAutoplay()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        (targets.keys + drawables.keys).toList().forEach { drop(it) }
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Becoming visible again does not re-arm the timers; bind() or re-attaching does.
        if (visibility != VISIBLE) stopAnimations()
    }

    /** Re-arms the ticker + autoplay when there are stories to show. */
    private fun restartAutoplay() {
        // Both callbacks are removed first so repeated calls (bind plus attach) never leave two
        // timers posted.
        removeCallbacks(ticker)
        removeCallbacks(advance)
        // An empty or no-data config leaves everything stopped, and onDraw shows only the empty
        // message.
        if (!config.hasData || config.items.isEmpty()) return
        scheduleAdvance()
        removeCallbacks(ticker)
        postOnAnimation(ticker)
    }

    private fun scheduleAdvance() {
        // A single story never advances.
        if (config.items.size < 2) return
        // Resume mode: stay on the last story.
        if (config.resumePlayback && index >= config.items.size - 1) return
        postDelayed(advance, config.durationMs)
    }

    // Slide transition: the incoming story slides in while the outgoing
    // one slides out, over SLIDE_MS. Content entrances are timed from the
    // moment the new story starts sliding in.
    private var previousIndex = -1
    private var slideForward = true
    private var slideStartedAt = 0L
    private var enteredAt = 0L

    private fun startSlide() {
        if (config.items.size < 2) return
        previousIndex = index
        slideForward = index < config.items.size - 1
        // Past the last story the index wraps to 0 and slideForward turns false, so the first
        // story slides in from the left. With 3 stories, 2 → 0 runs backwards.
        index = if (slideForward) index + 1 else 0
        slideStartedAt = SystemClock.elapsedRealtime()
        enteredAt = slideStartedAt
        // Load images around the new story and release the ones that left.
        refreshWindow()
        removeCallbacks(ticker)
        postOnAnimation(ticker)
        invalidate()
    }

    /**
     * Runs from onDraw once SLIDE_MS has passed, and it is what arms the next advance, because
     * startSlide posts none. The next story therefore comes durationMs after the slide ends, and
     * only if a frame is drawn after it.
     */
    private fun endSlide() {
        slideStartedAt = 0L
        previousIndex = -1
        removeCallbacks(advance)
        scheduleAdvance()
    }

    /**
     * Keeps only the images of the previous, current and next story, the
     * outgoing story during a slide, and the badges; everything else is
     * released. Stories without an image look up their link's preview
     * image and refresh once it is known.
     */
    private fun refreshWindow() {
        val items = config.items
        if (items.isEmpty()) return

        val wanted = ArrayList<Int>(5)
        val n = items.size
        // The outgoing story stays loaded for the whole transition.
        val outgoing = previousIndex
        if (outgoing in 0 until n) wanted.add(outgoing)
        // Offsets -1 and +1 can fall outside the list; those are skipped below, so the window
        // never wraps from the last story to the first. An index listed twice (outgoing equal to
        // index - 1) only repeats a request() that returns at once.
        for (offset in -1..1) wanted.add(index + offset)

        // Badge urls are kept with every window.
        val keep = HashSet<String>()
        config.iconUrl?.let { keep.add(it) }
        config.logoUrl?.let { keep.add(it) }

        for (i in wanted) {
            if (i !in items.indices) continue
            val item = items[i]
            val url = imageOf(item)
            if (url == null) {
                val link = item.linkUrl
                if (item.imageUrl == null && link != null) {
                    // Only stories with no imageUrl ask for a link preview. The callback reruns
                    // the window so the found image gets requested, then redraws.
                    // A detached view starts no loads; attaching reruns the window.
                    OgImage.load(link) {
                        if (isAttachedToWindow) {
                            refreshWindow()
                            invalidate()
                        }
                    }
                }
                continue
            }
            keep.add(url)
            request(url, sized = true)
        }

        // Two passes are needed because a pending load has a target but no drawable. toList()
        // copies the keys since drop() removes from these maps.
        for (url in drawables.keys.toList()) if (url !in keep) drop(url)
        for (url in targets.keys.toList()) if (url !in keep) drop(url)
    }

    /** The story's own image, else the preview image found for its link. */
    private fun imageOf(item: Item): String? = item.imageUrl ?: OgImage.get(item.linkUrl)

    private fun drop(url: String) {
        // Removed from the map before clearing. The onLoadCleared that Glide's clear() triggers
        // then only has drawables and blurs left to tidy.
        targets.remove(url)?.let {
            try {
                Glide.with(context.applicationContext).clear(it)
            } catch (e: Exception) {
                AppLogger.w("NewsAppView", "could not release '$url': ${e.message}")
            }
        }
        (drawables[url] as? Animatable)?.stop()
        drawables.remove(url)
        blurs.remove(url)
        gifFrames.remove(url)?.recycle()
    }

    // ── Image loading ────────────────────────────────────────────────

    private fun isBadge(url: String) = url == config.iconUrl || url == config.logoUrl

    private fun request(url: String, sized: Boolean) {
        // Both maps count here. A pending request and a loaded image both block a repeat, and a
        // url that failed keeps its target, so it is not retried until it leaves the window and is
        // dropped.
        if (url in drawables || url in targets) return
        GlideNetwork.ensureRegistered(context)
        val t = object : CustomTarget<Drawable>() {
            override fun onResourceReady(res: Drawable, transition: Transition<in Drawable>?) {
                drawables[url] = res
                // An animated image with no callback stops at its next frame.
                res.callback = this@NewsAppView
                if (res is Animatable) res.start()  // animated GIF / WebP
                if (isBadge(url)) AppLogger.i("NewsAppView", "badge ready (${res.intrinsicWidth}x${res.intrinsicHeight}) → $url")
                postInvalidate()
                // The ticker may have stopped once the frame settled. An animated image needs it
                // running again, because its frames only appear through redraws.
                if (res is Animatable) postOnAnimation(ticker)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                if (isBadge(url)) AppLogger.e("NewsAppView", "BADGE FAILED TO LOAD → $url")
                else AppLogger.w("NewsAppView", "image failed → $url")
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                (drawables[url] as? Animatable)?.stop()
                drawables.remove(url)
                blurs.remove(url)
            }
        }
        targets[url] = t
        // Story images decode at most at the view's size.
        var req = Glide.with(context.applicationContext).load(url)
        // Requests made before the first layout carry no override. A later size change does not
        // re-request urls already held.
        if (sized && width > 0 && height > 0) req = req.override(width, height)
        req.into(t)
    }

    /** A small downscaled copy of the image; stretched back over the frame
     *  it draws as a blur. Null while the image is still loading or if the
     *  copy cannot be made. */
    private fun blurOf(url: String): Bitmap? {
        // Cached per url, so for a GIF the blur keeps whichever frame was current when it was
        // first made.
        blurs[url]?.let { return it }
        val src = frameBitmap(url) ?: return null // still loading — retry on next frame
        if (src.width <= 0 || src.height <= 0) return null
        val target = BLUR_WIDTH
        // The scale makes the copy BLUR_WIDTH px wide: a 1920×1080 image becomes 96×54.
        val scale = target / src.width
        val sw = max(1, (src.width * scale).roundToInt())
        val sh = max(1, (src.height * scale).roundToInt())
        return try {
            Bitmap.createScaledBitmap(src, sw, sh, true).also { blurs[url] = it }
        } catch (e: Exception) {
            AppLogger.w("NewsAppView", "could not blur '$url': ${e.message}")
            null
        }
    }

    // ── Rendering ────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // White background under every theme.
        fill.shader = null
        fill.alpha = 255
        fill.color = Color.WHITE
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData || config.items.isEmpty()) {
            drawEmpty(canvas, w, h)
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Ending the slide before drawing means the first frame past SLIDE_MS shows the settled
        // story.
        if (slideStartedAt != 0L && now - slideStartedAt >= SLIDE_MS) endSlide()

        if (slideStartedAt != 0L) {
            // With a forward slide, w = 1000 and t = 0.5, the outgoing story sits at dx = -500 and
            // the incoming one at +500. Together they always span exactly one view width.
            val t = ease((now - slideStartedAt) / SLIDE_MS)
            val sign = if (slideForward) 1f else -1f
            // The outgoing story is drawn settled, with a full bar.
            drawSlide(canvas, previousIndex, -sign * w * t, w, h, SETTLED_MS, 1f)
            drawSlide(
                canvas, index, sign * w * (1f - t), w, h,
                now - enteredAt, fraction(now)
            )
        } else {
            drawSlide(canvas, index, 0f, w, h, now - enteredAt, fraction(now))
        }
    }

    /**
     * Whether the loop still has motion to deliver. Once every entrance has
     * settled and no transition or GIF is running, the frame is still and
     * the ticker stops. The blurred theme has no progress bar, so it stops
     * as soon as its content settles.
     */
    private fun needsTick(): Boolean {
        if (slideStartedAt != 0L) return true
        val since = SystemClock.elapsedRealtime() - enteredAt
        if (since < SETTLED_MS) return true
        if (isGifActive()) return true
        if (config.theme == Theme.BLURRED) return false
        // With several stories the ticker keeps running so the bar keeps filling. A single story
        // ticks only until its bar is full at durationMs.
        return config.items.size > 1 || since < config.durationMs
    }

    /** Any GIF on screen right now — current story, outgoing story, or a
     *  badge. Their frames are snapshotted per draw, so they need ticks. */
    private fun isGifActive(): Boolean {
        config.items.getOrNull(index)?.let { item ->
            val url = imageOf(item)
            if (url != null && drawables[url] is GifDrawable) return true
        }
        if (slideStartedAt != 0L) {
            config.items.getOrNull(previousIndex)?.let { item ->
                val url = imageOf(item)
                if (url != null && drawables[url] is GifDrawable) return true
            }
        }
        val icon = config.iconUrl
        if (icon != null && drawables[icon] is GifDrawable) return true
        val logo = config.logoUrl
        return logo != null && drawables[logo] is GifDrawable
    }

    /** Cubic ease-out. */
    private fun ease(t: Float): Float {
        // t = 0.5 gives 1 - 0.125 = 0.875, so most of the motion happens early.
        val x = t.coerceIn(0f, 1f)
        return 1f - (1f - x) * (1f - x) * (1f - x)
    }

    /** 0..1 progress through the current story's display time. */
    private fun fraction(now: Long): Float =
        if (config.durationMs <= 0) 1f
        else ((now - enteredAt).toFloat() / config.durationMs).coerceIn(0f, 1f)

    private fun drawEmpty(canvas: Canvas, w: Float, h: Float) {
        // Text size is 1.6% of the width: w = 1000 gives 16px on a 24px line.
        val size = w / 100f * EMPTY_SIZE
        val line = LEADING_NORMAL * size
        val baseline = baseline(h / 2f - line / 2f, line, size, regular)
        drawText(canvas, EMPTY_MESSAGE, w / 2f, baseline, size, GRAY_600, regular, Paint.Align.CENTER, 1f)
    }

    /**
     * One story in its entrance state, shifted [dx] px horizontally for the
     * slide; skipped once it is fully off screen.
     */
    private fun drawSlide(canvas: Canvas, i: Int, dx: Float, w: Float, h: Float, elapsed: Long, progress: Float) {
        val item = config.items.getOrNull(i) ?: return
        // An offset of a full width or more puts the story entirely off screen.
        if (dx <= -w || dx >= w) return
        canvas.save()
        canvas.translate(dx, 0f)
        when (config.theme) {
            Theme.CLASSIC -> drawClassic(canvas, i, item, w, h, elapsed, progress)
            Theme.BOTTOM -> drawBottom(canvas, i, item, w, h, elapsed, progress)
            Theme.BLURRED -> drawBlurred(canvas, i, item, w, h, elapsed)
            Theme.WHITE_BG -> drawWhiteBg(canvas, i, item, w, h, elapsed, progress)
            Theme.DEFAULT -> drawDefault(canvas, i, item, w, h, elapsed, progress)
        }
        canvas.restore()
    }

    // ── classic: cover + scrim + centred white text block ────────────

    private fun drawClassic(canvas: Canvas, i: Int, item: Item, w: Float, h: Float, elapsed: Long, progress: Float) {
        drawCover(canvas, imageOf(item), w, h)
        drawScrim(canvas, w, h)
        val l = laidOf(i, w, h)
        val p = bp(w, 8f, 8f, 16f, 24f, 24f)
        // Block height is top padding + bar + gap below the bar + text + bottom padding. At w =
        // 1024 (p = 24) with textH = 120 that is 48 + 8 + 24 + 120 = 200.
        val box = p * 2 + PROGRESS_H + p + l.textH
        val cardW = l.blockW
        val cardL = (w - cardW) / 2f
        val cardT = (h - box) / 2f

        drawBar(canvas, cardL + p, cardT + p, l.contentW * PROGRESS_SPAN * progress, PROGRESS_H, Color.WHITE)
        var y = cardT + p + PROGRESS_H + p
        val head = enter(elapsed, 0L)
        // drawLines returns the y below the last line, still shifted by the rise. Subtracting the
        // rise keeps the body's position independent of the title's current offset.
        y = drawLines(canvas, l.titleLines, cardL + p, y + rise(head), l.titleLine, l.titleSize, Color.WHITE, bold, Paint.Align.LEFT, head) - rise(head) + l.gap
        val body = enter(elapsed, BODY_DELAY_MS)
        drawLines(canvas, l.bodyLines, cardL + p, y + rise(body), l.bodyLine, l.bodySize, Color.WHITE, regular, Paint.Align.LEFT, body)
        val badges = badgeRow(w, item)
        drawBadges(canvas, w - badges.width - badges.margin, h - badges.height - badges.margin, badges, enter(elapsed, 0L))
    }

    // ── bottom: cover + red side bar + text at the bottom ────────────

    private fun drawBottom(canvas: Canvas, i: Int, item: Item, w: Float, h: Float, elapsed: Long, progress: Float) {
        drawCover(canvas, imageOf(item), w, h)
        drawScrim(canvas, w, h)
        val l = laidOf(i, w, h)
        val cardL = (w - l.blockW) / 2f
        val textH = l.textH
        // The bar's top sits textH above the bottom insets, and the bar grows downward with
        // progress to the full text height.
        val barT = h - BLOCK_PAD - INNER_MB - textH
        drawBar(canvas, cardL, barT, BAR_W, textH * progress, RED_BAR)

        var y = barT
        val head = enter(elapsed, 0L)
        y = drawLines(canvas, l.titleLines, cardL + TEXT_ML, y + rise(head), l.titleLine, l.titleSize, Color.WHITE, bold, Paint.Align.LEFT, head) - rise(head) + l.gap
        val body = enter(elapsed, BODY_DELAY_MS)
        drawLines(canvas, l.bodyLines, cardL + TEXT_ML, y + rise(body), l.bodyLine, l.bodySize, Color.WHITE, regular, Paint.Align.LEFT, body)
        val badges = badgeRow(w, item)
        // In this theme the badges go to the top-right corner.
        drawBadges(canvas, w - badges.width - badges.margin, badges.margin, badges, enter(elapsed, 0L))
    }

    // ── blurred: cover + blurred framed centre + centred text ────────

    private fun drawBlurred(canvas: Canvas, i: Int, item: Item, w: Float, h: Float, elapsed: Long) {
        val src = imageOf(item)
        drawCover(canvas, src, w, h)
        val l = laidOf(i, w, h)
        val innerPx = w / 100f * 2f
        val innerPy = h / 100f * 2f
        val frameW = w * FRAME_SPAN
        val frameH = h * FRAME_SPAN
        val frameL = (w - frameW) / 2f
        val frameT = (h - frameH) / 2f
        val innerW = frameW - BORDER * 2 - innerPx * 2
        val innerH = frameH - BORDER * 2 - innerPy * 2

        // Content block = wrapped text + both vertical paddings.
        val blockH = l.textH + innerPy * 2
        // Centred within the inner area of the frame.
        val innerL = frameL + BORDER + innerPx + (innerW - l.blockW) / 2f
        val innerT = frameT + BORDER + innerPy + (innerH - blockH) / 2f

        val blur = src?.let { blurOf(it) }
        if (blur != null) {
            canvas.save()
            canvas.clipRect(frameL, frameT, frameL + frameW, frameT + frameH)
            // Uses the same full-view cover geometry as the sharp image, only clipped to the
            // frame, so the blurred centre lines up with the cover around it.
            drawBitmapCover(canvas, blur, w, h)
            canvas.restore()
        }
        // Drawn after the blur so the scrim darkens the frame and its surround alike.
        drawScrim(canvas, w, h)

        // Frame border fades in with the entrance.
        val fa = enter(elapsed, 0L)
        stroke.shader = null
        stroke.color = Color.WHITE
        stroke.alpha = (255 * fa).toInt()
        stroke.strokeWidth = BORDER
        // Inset by half the stroke width so the whole 1px border lies inside the frame.
        box.set(frameL + BORDER * 0.5f, frameT + BORDER * 0.5f, frameL + frameW - BORDER * 0.5f, frameT + frameH - BORDER * 0.5f)
        canvas.drawRect(box, stroke)
        stroke.alpha = 255

        var y = innerT + innerPy
        val cx = innerL + l.blockW / 2f // text-center
        val head = enter(elapsed, 0L)
        y = drawLines(canvas, l.titleLines, cx, y + rise(head), l.titleLine, l.titleSize, Color.WHITE, bold, Paint.Align.CENTER, head) - rise(head) + l.gap
        val body = enter(elapsed, BODY_DELAY_MS)
        drawLines(canvas, l.bodyLines, cx, y + rise(body), l.bodyLine, l.bodySize, Color.WHITE, regular, Paint.Align.CENTER, body)
        val badges = badgeRow(w, item)
        // Centred horizontally inside the border and resting on the frame's bottom edge.
        drawBadges(canvas, frameL + BORDER + (frameW - BORDER * 2 - badges.width) / 2, frameT + frameH - BORDER - badges.height - badges.margin, badges, fa)
    }

    // ── white_bg: white page, text and image columns ─────────────────

    private fun drawWhiteBg(canvas: Canvas, i: Int, item: Item, w: Float, h: Float, elapsed: Long, progress: Float) {
        val l = laidOf(i, w, h)
        // From the lg band (1024px) on, text and image sit side by side; below it the image stacks
        // under the text.
        val splitX = w >= LG
        val side = 16f                       // page inset
        val contentW = w - side * 2
        val colW = if (splitX) contentW / 2 else contentW

        val p = bp(w, 8f, 8f, 16f, 24f, 24f)
        val boxContent = p * 2 + PROGRESS_H + p + l.textH
        val bmp = frameBitmap(imageOf(item))
        // Image width as a share of its column, by width band.
        val sc = bp(w, 1f, 0.65f, 0.65f, 0.9f, 0.9f)
        // Below 475px the image fills its column, from 475px it takes 65%, and from 768px 90%.
        val imgW = if (bmp == null) 0f else sc * colW
        val imgH = if (bmp == null || bmp.width <= 0) 0f else bmp.height * imgW / bmp.width
        // When stacked, the text box already uses part of the 80% cap, so the image gets what is
        // left. Side by side, the image may use the full cap.
        val maxH = h * WRAP_MAX_SPAN - (if (splitX) 0f else boxContent)
        var drawImgW = imgW
        var drawImgH = imgH
        // Scaling keeps the aspect ratio: an image 900px high against maxH = 450 is drawn at half
        // its width and half its height.
        if (drawImgH > maxH && maxH > 0f) {
            drawImgW *= maxH / drawImgH
            drawImgH = maxH
        }
        val boxH = if (splitX) max(boxContent, drawImgH) else boxContent + drawImgH
        // The wrapper is at most 80% of the height, centred vertically.
        val wrapperH = min(boxH, h * WRAP_MAX_SPAN)
        val boxL = side
        val boxT = (h - wrapperH) / 2f

        // Text block centred vertically in its column.
        val textColH = if (splitX) boxH else boxContent
        // outerW is the column width here, so the block is centred within the left column, offset
        // by the page inset.
        val blockL = (l.outerW - l.blockW) / 2f + side
        val blockT = boxT + (textColH - boxContent) / 2f
        drawBar(canvas, blockL + p, blockT + p, l.contentW * PROGRESS_SPAN * progress, PROGRESS_H, Color.BLACK)
        var y = blockT + p + PROGRESS_H + p
        val head = enter(elapsed, 0L)
        y = drawLines(canvas, l.titleLines, blockL + p, y + rise(head), l.titleLine, l.titleSize, Color.BLACK, bold, Paint.Align.LEFT, head) - rise(head) + l.gap
        val body = enter(elapsed, BODY_DELAY_MS)
        drawLines(canvas, l.bodyLines, blockL + p, y + rise(body), l.bodyLine, l.bodySize, Color.BLACK, regular, Paint.Align.LEFT, body)

        // Image below the text, or centred in the right column from the lg band on.
        if (bmp != null && drawImgW > 0f && drawImgH > 0f) {
            val imgL = if (splitX) colW + side + (colW - drawImgW) / 2 else (colW - drawImgW) / 2 + boxL
            val imgT = if (splitX) boxT + (boxH - drawImgH) / 2 else boxT + boxContent
            dst.set(imgL, imgT, imgL + drawImgW, imgT + drawImgH)
            image.alpha = (enter(elapsed, 0L) * 255).toInt()
            canvas.drawBitmap(bmp, null, dst, image)
            image.alpha = 255
        }

        val badges = badgeRow(w, item)
        drawBadges(canvas, w - badges.width - badges.margin, h - badges.height - badges.margin, badges, enter(elapsed, 0L))
    }

    // ── default: boxed image + text with a bounce, centred bar ───────

    private fun drawDefault(canvas: Canvas, i: Int, item: Item, w: Float, h: Float, elapsed: Long, progress: Float) {
        val l = laidOf(i, w, h)
        val frameW = w * BOX_SPAN
        val frameH = h * BOX_SPAN
        val frameL = (w - frameW) / 2f
        val frameT = (h - frameH) / 2f
        val innerW = frameW - BOX_PAD * 2
        val innerH = frameH - BOX_PAD * 2

        val bmp = frameBitmap(imageOf(item))
        val imgW = if (bmp == null) 0f else IMAGE_SPAN * innerW
        val imgH = if (bmp == null || bmp.width <= 0) 0f else bmp.height * imgW / bmp.width
        // The image is capped at 35% of the box height.
        val maxH = innerH * IMAGE_MAX_SPAN
        val dImgW = if (imgH > maxH) imgW * (maxH / imgH) else imgW
        val dImgH = if (imgH > maxH) maxH else imgH

        val badges = badgeRow(w, item)
        // Sums everything stacked in the box: image, the gaps around the text, the badge row, and
        // the bar with its margins. The stack can then be centred as a whole.
        val totalH = dImgH + l.textH + MB_2 * 2 + badges.height + LOGO_MB + RAIL_H + RAIL_MB
        var y = frameT + BOX_PAD + (innerH - totalH) / 2f   // centred vertically

        // Image: centred, bouncing down into place.
        if (bmp != null && dImgW > 0f && dImgH > 0f) {
            // The image starts 46px above its place and the text 46px below, both swinging towards
            // 0.
            val bob = bounce(elapsed, -BOUNCE)
            val imgL = frameL + BOX_PAD + (innerW - dImgW) / 2f
            dst.set(imgL, y + bob, imgL + dImgW, y + bob + dImgH)
            canvas.drawBitmap(bmp, null, dst, image)
        }
        y += dImgH

        val cx = frameL + frameW / 2f
        val head = enter(elapsed, 0L)
        // Text and badges bounce up into place.
        val lift = bounce(elapsed, BOUNCE)
        y += MB_2
        y = drawLines(canvas, l.titleLines, cx, y + lift, l.titleLine, l.titleSize, Color.BLACK, bold, Paint.Align.CENTER, head) - lift + l.gap
        drawLines(canvas, l.bodyLines, cx, y + lift, l.bodyLine, l.bodySize, Color.BLACK, regular, Paint.Align.CENTER, enter(elapsed, BODY_DELAY_MS))
        y += l.bodyLines.size * l.bodyLine + MB_2
        // Badges appear at full opacity here and move only with the bounce.
        drawBadges(canvas, cx - badges.width / 2f, y + lift, badges, 1f)
        y += badges.height + LOGO_MB
        drawCenterBar(canvas, cx, y, innerW * PROGRESS_SPAN * progress, PROGRESS_H, Color.BLACK)
    }

    // ── Layout ───────────────────────────────────────────────────────

    private fun laidOf(i: Int, w: Float, h: Float): Laid =
        laidCache.getOrPut(i) {
            // The cache is keyed by story index only, so width, height and theme changes rely on
            // bind() and onSizeChanged clearing it.
            val item = config.items[i]
            when (config.theme) {
                Theme.CLASSIC -> layoutClassic(item, w)
                Theme.BOTTOM -> layoutBottom(item, w)
                Theme.BLURRED -> layoutBlurred(item, w, h)
                Theme.WHITE_BG -> layoutWhiteBg(item, w)
                Theme.DEFAULT -> layoutDefault(item, w)
            }
        }

    private fun layoutClassic(item: Item, w: Float): Laid {
        val v = w / 100f
        // Padding by width band.
        val p = bp(w, 8f, 8f, 16f, 24f, 24f)
        val title = v * 2.5f
        // From 768px the body uses a fixed 16px size on a 24px line instead of scaling with the
        // width.
        val body = if (w >= MD) 16f else v * 1.5f
        val bodyLine = if (w >= MD) 24f else body * LEADING_NORMAL
        val box = w * BOX_SPAN
        val content = (box - p * 2).coerceAtLeast(0f)
        // The title is clamped to 2 lines and the body to 4.
        return assemble(item, w, box, content, content, title, body, bodyLine, 8f, 2, 4)
    }

    private fun layoutBottom(item: Item, w: Float): Laid {
        val v = w / 100f
        val title = v * 2.2f
        val body = v * 1.3f
        val box = w * BOX_SPAN
        // Text narrows by 16px, leaving room for the bar.
        val content = (box - 16f).coerceAtLeast(0f)
        // Zero limits leave both title and body unclamped.
        return assemble(item, w, box, content, content, title, body, body * LEADING_NORMAL, 8f, 0, 0)
    }

    private fun layoutBlurred(item: Item, w: Float, h: Float): Laid {
        val v = w / 100f
        val innerPx = v * 2f
        val title = v * 1.6f
        val body = v * 1.2f
        val frameW = w * FRAME_SPAN
        val frameInner = frameW - BORDER * 2 - innerPx * 2
        val content = (frameInner - innerPx * 2).coerceAtLeast(0f)
        // The body wraps at 60% of the title width, and the gap is 1% of the view height.
        return assemble(item, frameInner, frameInner, content, content * BODY_SPAN, title, body, body * LEADING_NORMAL, h / 100f * 1f, 2, 3)
    }

    private fun layoutWhiteBg(item: Item, w: Float): Laid {
        val v = w / 100f
        val p = bp(w, 8f, 8f, 16f, 24f, 24f)
        val title = v * 2f
        val body = v * 1.3f
        val contentW = w - 16f * 2                       // page inset
        val colW = if (w >= LG) contentW / 2 else contentW
        val blockW = colW * COLUMN_SPAN
        val content = (blockW - p * 2).coerceAtLeast(0f)
        return assemble(item, colW, blockW, content, content, title, body, body * LEADING_NORMAL, 8f, 2, 3)
    }

    private fun layoutDefault(item: Item, w: Float): Laid {
        val v = w / 100f
        val title = v * 2f
        val body = v * 1.3f
        val frameInner = INNER_SPAN * w - BOX_PAD * 2
        // The text wraps a further 16px inside the box content.
        val content = (frameInner - BOX_PAD * 2).coerceAtLeast(0f)
        return assemble(item, frameInner, frameInner, content, content, title, body, body * LEADING_NORMAL, 8f, 2, 3)
    }

    private fun assemble(
        item: Item, outerW: Float, blockW: Float, contentW: Float, bodyW: Float,
        title: Float, body: Float, bodyLine: Float, gap: Float,
        titleMax: Int, bodyMax: Int
    ): Laid {
        val titleLine = title * LEADING_TIGHT
        var titleLines = wrap(item.title, title, bold, contentW)
        if (titleMax > 0) titleLines = clampLines(titleLines, titleMax, title, bold, contentW)
        var bodyLines = wrap(item.text, body, regular, bodyW)
        if (bodyMax > 0) bodyLines = clampLines(bodyLines, bodyMax, body, regular, bodyW)
        // A 25px title (31.25px line) on 2 lines, an 8px gap and 3 body lines of 24px give 62.5 +
        // 8 + 72 = 142.5.
        val textH = titleLines.size * titleLine + gap + bodyLines.size * bodyLine
        return Laid(titleLines, bodyLines, outerW, blockW, contentW, title, titleLine, body, bodyLine, gap, textH)
    }

    // ── Badges (QR + channel icon/logo) ──────────────────────────────

    /** Resolved badge geometry — the same numbers drive placement and
     *  drawing, so they can never disagree. */
    private class Badge(val qr: Array<BooleanArray>?, val bitmap: Bitmap?, val width: Float, val height: Float, val pad: Float)
    private class BadgeRow(val badges: List<Badge>, val width: Float, val height: Float, val gap: Float, val margin: Float)

    private fun badgeRow(w: Float, item: Item): BadgeRow {
        val badges = mutableListOf<Badge>()
        // Badges grow with the width beyond the lg band, up to 1.7x.
        val s = (w / LG).coerceIn(1f, BADGE_MAX_SCALE)
        val gap = BADGE_GAP * s
        val margin = BADGE_MARGIN * s
        val link = item.linkUrl
        val qrModel = if (config.showQrCode && link != null) QrCode.modules(link) else null
        if (qrModel != null) {
            val pad = bp(w, 8f, 4f, 6f, 8f, 10f) * s
            // At w = 1280, pad = 10 × 1.25 = 12.5 and side = 70 × 1.25 + 25 = 112.5.
            val side = qrSizeFor(w) * s + pad * 2
            badges.add(Badge(qr = qrModel, bitmap = null, width = side, height = side, pad = pad))
        }
        // Icon/logo cards: width and padding by width band.
        val boxW = bp(w, 100f, 50f, 60f, 80f, 100f) * s
        val pad = bp(w, 16f, 9.6f, 11.2f, 14.4f, 16f) * s
        val imgW = (boxW - pad * 2).coerceAtLeast(0f)
        /**
         * distinct() keeps a url used as both icon and logo to a single badge.
         */
        for (url in listOfNotNull(config.iconUrl, config.logoUrl).distinct()) {
            val bmp = frameBitmap(url)
            // An image still loading gives height 2·pad. drawBadges then skips it, but its width
            // stays reserved in the row.
            val imgH = if (bmp == null || bmp.width <= 0) 0f else bmp.height * imgW / bmp.width
            badges.add(Badge(qr = null, bitmap = bmp, width = boxW, height = imgH + pad * 2, pad = pad))
        }
        if (badges.isEmpty()) return BadgeRow(badges, 0f, 0f, gap, margin)
        val width = badges.sumOf { it.width.toDouble() }.toFloat() + gap * (badges.size - 1)
        /**
         * The row is as tall as its tallest badge; shorter ones are centred in drawBadges.
         */
        val height = badges.fold(badges.first().height) { acc, b -> max(acc, b.height) }
        return BadgeRow(badges, width, height, gap, margin)
    }

    private fun qrSizeFor(w: Float): Float = when {
        w < SM -> 40f
        w < MD -> 50f
        w < LG -> 60f
        else -> 70f
    }

    private fun drawBadges(canvas: Canvas, left: Float, top: Float, row: BadgeRow, alpha: Float) {
        val a = alpha.coerceIn(0f, 1f)
        if (a <= 0f || row.badges.isEmpty()) return
        var x = left
        for (b in row.badges) {
            val y = top + (row.height - b.height) / 2f
            val qr = b.qr
            if (qr != null) {
                fill.shader = null; fill.color = Color.WHITE; fill.alpha = (255 * a).toInt()
                canvas.drawRect(x, y, x + b.width, y + b.height, fill)
                fill.alpha = 255
                drawQr(canvas, qr, x + b.pad, y + b.pad, b.width - b.pad * 2, a)
            } else if (b.bitmap != null && b.height > b.pad * 2) {
                dst.set(x + b.pad, y + b.pad, x + b.width - b.pad, y + b.height - b.pad)
                image.alpha = (255 * a).toInt()
                canvas.drawBitmap(b.bitmap, null, dst, image)
                image.alpha = 255
            }
            x += b.width + row.gap
        }
    }

    /**
     * Draws the QR modules, merging each run of dark cells in a row into
     * one rect.
     */
    private fun drawQr(canvas: Canvas, grid: Array<BooleanArray>, left: Float, top: Float, side: Float, alpha: Float) {
        val rows = grid.size
        if (rows == 0 || side <= 0f) return
        // The grid is taken as rectangular, with every row as wide as row 0.
        val cols = grid[0].size
        if (cols == 0) return
        val cw = side / cols
        val ch = side / rows
        // Edge coordinates rounded ONCE, so neighbouring cells always tile
        // with no gap and dark runs fuse across module boundaries.
        val x0 = IntArray(cols + 1) { (left + it * cw).roundToInt() }
        val y0 = IntArray(rows + 1) { (top + it * ch).roundToInt() }
        block.color = Color.BLACK
        block.alpha = (255 * alpha).toInt()
        for (y in 0 until rows) {
            var x = 0
            while (x < cols) {
                if (!grid[y][x]) { x++; continue }
                var e = x
                // Extends e to the end of the run of dark cells, so each run costs one drawRect.
                while (e + 1 < cols && grid[y][e + 1]) e++
                canvas.drawRect(x0[x].toFloat(), y0[y].toFloat(), x0[e + 1].toFloat(), y0[y + 1].toFloat(), block)
                x = e + 1
            }
        }
        block.alpha = 255
    }

    // ── Drawing helpers ──────────────────────────────────────────────

    private fun drawBar(canvas: Canvas, left: Float, top: Float, w: Float, h: Float, color: Int) {
        if (w <= 0f || h <= 0f) return
        fill.shader = null; fill.color = color; fill.alpha = 255
        box.set(left, top, left + w, top + h)
        canvas.drawRoundRect(box, PROGRESS_R, PROGRESS_R, fill)
    }

    /** Progress bar centred on [centerX], growing from both ends. */
    private fun drawCenterBar(canvas: Canvas, centerX: Float, top: Float, w: Float, h: Float, color: Int) {
        if (w <= 0f || h <= 0f) return
        fill.shader = null; fill.color = color; fill.alpha = 255
        box.set(centerX - w / 2f, top, centerX + w / 2f, top + h)
        canvas.drawRoundRect(box, PROGRESS_R, PROGRESS_R, fill)
    }

    /** Half-transparent black over the cover. */
    private fun drawScrim(canvas: Canvas, w: Float, h: Float) {
        fill.shader = null; fill.color = Color.BLACK; fill.alpha = 128
        canvas.drawRect(0f, 0f, w, h, fill)
        fill.alpha = 255
    }

    /** Full-frame centre-crop of the image, or black while it is missing. */
    private fun drawCover(canvas: Canvas, url: String?, w: Float, h: Float) {
        val bmp = frameBitmap(url)
        if (bmp == null) {
            fill.shader = null; fill.color = Color.BLACK; fill.alpha = 255
            canvas.drawRect(0f, 0f, w, h, fill)
            return
        }
        drawBitmapCover(canvas, bmp, w, h)
    }

    private fun drawBitmapCover(canvas: Canvas, bmp: Bitmap, w: Float, h: Float) {
        if (bmp.width <= 0 || bmp.height <= 0) return
        // The larger scale covers the whole view and crops the overflow. 800×800 into 1000×500
        // gives s = 1.25, a 1000×1000 image with its top at -250.
        val s = max(w / bmp.width, h / bmp.height)
        val dw = bmp.width * s
        val dh = bmp.height * s
        dst.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f)
        canvas.drawBitmap(bmp, null, dst, image)
    }

    /** Draws lines top-down, each baseline vertically centred in its own
     *  line box. Returns the y below the last line. */
    private fun drawLines(
        canvas: Canvas, lines: List<String>, x: Float, top: Float, lineH: Float, size: Float,
        color: Int, tf: Typeface, align: Paint.Align, alpha: Float
    ): Float {
        var y = top
        for (line in lines) {
            drawText(canvas, line, x, baseline(y, lineH, size, tf), size, color, tf, align, alpha)
            y += lineH
        }
        return y
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float, size: Float, color: Int, tf: Typeface, align: Paint.Align, alpha: Float) {
        // Empty text, zero size or zero alpha draws nothing.
        if (text.isEmpty() || size <= 0f || alpha <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        label.letterSpacing = 0f
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // label is shared with baseline(), so align and alpha go back to their defaults after
        // every draw.
        label.textAlign = Paint.Align.LEFT
        label.alpha = 255
    }

    /** Word wrap that also hard-breaks words wider than the column. */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        val src = text.trim()
        // A zero-width column yields no lines.
        if (src.isEmpty() || maxWidth <= 0f) return emptyList()
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        val lines = ArrayList<String>()
        var current = ""
        for (raw in src.split(WHITESPACE).filter { it.isNotEmpty() }) {
            val next = if (current.isEmpty()) raw else "$current $raw"
            if (measure.measureText(next) <= maxWidth) {
                current = next
                continue
            }
            if (current.isNotEmpty()) lines.add(current)
            var remainder = raw
            while (measure.measureText(remainder) > maxWidth) {
                // At least one character goes on each line, so a glyph wider than the column still
                // makes progress instead of looping.
                val fit = measure.breakText(remainder, true, maxWidth, null).coerceAtLeast(1)
                lines.add(remainder.substring(0, fit))
                remainder = remainder.substring(fit)
            }
            // The tail of a broken word starts the next line, so later words can join it.
            current = remainder
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines
    }

    /** At most [keep] lines, the last one cut to fit with an ellipsis. */
    private fun clampLines(lines: List<String>, keep: Int, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        if (keep <= 0) return emptyList()
        if (lines.size <= keep) return lines
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        val kept = lines.take(keep).toMutableList()
        var last = kept[keep - 1]
        // If no prefix fits alongside the ellipsis, the line shrinks to nothing and only the
        // ellipsis remains.
        while (last.isNotEmpty() && measure.measureText(last + ELLIPSIS) > maxWidth) {
            last = last.dropLast(1).trimEnd()
        }
        kept[keep - 1] = last + ELLIPSIS
        return kept
    }

    private fun baseline(top: Float, lineHeight: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val fm = label.fontMetrics
        // ascent is negative, so subtracting the mean of ascent and descent centres the glyphs'
        // vertical extent on the middle of the line box.
        return top + lineHeight / 2f - (fm.ascent + fm.descent) / 2f
    }

    /** The value for the active width band (xs→sm→md→lg), base below 475. */
    private fun bp(width: Float, base: Float, xs: Float, sm: Float, md: Float, lg: Float): Float =
        when {
            // Bands include their lower edge: w = 768 takes md, and 767 takes sm.
            width >= LG -> lg
            width >= MD -> md
            width >= SM -> sm
            width >= XS -> xs
            else -> base
        }

    /** Eased 0..1 entrance progress, starting [delay] ms in; settled after SETTLED_MS. */
    private fun enter(elapsed: Long, delay: Long): Float {
        // After SETTLED_MS the content counts as landed even if delay + ENTER_MS runs longer.
        if (elapsed >= SETTLED_MS) return 1f
        // Elapsed 300ms with the 150ms body delay gives 150/600 = 0.25, eased to about 0.578.
        // Before the delay the value stays 0.
        return ease(((elapsed - delay) / ENTER_MS).coerceIn(0f, 1f))
    }

    /** Vertical offset of entering content, shrinking to 0 as it lands. */
    private fun rise(progress: Float): Float = (1f - progress) * RISE

    /** Damped oscillation starting at [from] px and settling to 0. */
    private fun bounce(elapsed: Long, from: Float): Float {
        if (elapsed >= SETTLED_MS) return 0f
        // At 450ms, t = 0.5 and the swing is damped to a quarter of its starting size.
        val t = (elapsed / BOUNCE_MS).coerceIn(0f, 1f)
        if (t >= 1f) return 0f
        val decay = (1f - t) * (1f - t)
        return from * decay * cos(BOUNCE_TURNS * t)
    }

    companion object {
        private const val FRAME_SPAN = 0.8f                // blurred frame

        private const val IMAGE_SPAN = 0.5f                // default image width
        private const val IMAGE_MAX_SPAN = 0.35f           // default image height cap

        private const val BOX_SPAN = 0.9f                  // classic/bottom block, default box
        private const val INNER_SPAN = 0.9f
        private const val BOX_PAD = 8f
        private const val BLOCK_PAD = 8f
        private const val INNER_MB = 24f
        private const val TEXT_ML = 16f
        private const val BODY_SPAN = 0.6f                 // blurred body wrap width

        // The progress bars: rounded, 70% of their column.
        private const val PROGRESS_SPAN = 0.7f
        private const val PROGRESS_H = 8f
        private const val PROGRESS_R = 4f
        private const val BAR_W = 8f                       // bottom theme's side bar
        private const val RAIL_H = 20f
        private const val RAIL_MB = 20f
        private const val WRAP_MAX_SPAN = 0.8f             // white-bg wrapper height cap

        private const val COLUMN_SPAN = 0.95f              // white-bg block inside the column

        private const val BORDER = 1f

        private const val MB_2 = 8f
        private const val LOGO_MB = 4f

        private const val BADGE_GAP = 20f
        private const val BADGE_MARGIN = 28f
        private const val BADGE_MAX_SCALE = 1.7f

        private const val LEADING_NORMAL = 1.5f
        private const val LEADING_TIGHT = 1.25f

        private const val EMPTY_SIZE = 1.6f
        private const val EMPTY_MESSAGE = "No news available"

        // Entrance: a 600ms ease-out rising 18px into place; the body
        // starts 150ms after the title.
        private const val ENTER_MS = 600f
        private const val BODY_DELAY_MS = 150L
        private const val RISE = 18f

        // Default theme's damped bounce.
        private const val BOUNCE_MS = 900f
        private const val BOUNCE = 46f
        private const val BOUNCE_TURNS = 9.4248f

        private const val SLIDE_MS = 300f
        // After this, every entrance and bounce has settled.
        private const val SETTLED_MS = 1500L

        private const val BLUR_WIDTH = 96f                 // width of the blur copy

        /** GIF frame buffers, one per url, redrawn from the drawable on each snapshot. */
        private val gifFrames = HashMap<String, Bitmap>()

        private const val ELLIPSIS = "…"

        // Width bands.
        private const val XS = 475f
        private const val SM = 640f
        private const val MD = 768f
        private const val LG = 1024f

        private val GRAY_600 = Color.parseColor("#4B5563")
        private val RED_BAR = Color.parseColor("#DD3131")

        private val WHITESPACE = Regex("\\s+")
    }
}
