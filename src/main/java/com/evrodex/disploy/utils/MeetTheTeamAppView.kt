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
import android.os.SystemClock
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evrodex.disploy.data.network.GlideNetwork

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Canvas-drawn "meet the team" card: one person at a time (greeting, name,
 * job title, quote, an optional round photo inside a dotted ring, and a logo
 * top-right), sliding right-to-left to the next person after [Config.delayMs].
 *
 * Animation is time-based, never frame-counted: everything moves on elapsed
 * real time.
 */
class MeetTheTeamAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Everything bind() takes. */
    data class Config(
        val hasData: Boolean = false,
        val greeting: String = "",
        val logoUrl: String = "",
        val delayMs: Long = DEFAULT_DELAY_MS,
        val people: List<Person> = emptyList()
    )

    data class Person(
        val name: String,
        val jobTitle: String,
        val quote: String,
        val photoUrl: String
    )

    private var config = Config()

    /** Still false while View's constructor runs, before the properties exist. */
    private var ready = true

    // ---- Person cycling — a small state machine driven by elapsed real time.
    // phaseStartedAt marks when the current phase (showing `index`, or sliding
    // to `target`) began. Time is SINCE this, never a per-frame counter.

    /** The person being shown when idle, and the slide's destination. */
    private var index = 0
    private var target = 0

    /** True while sliding from `index` to `target`. */
    private var sliding = false
    private var phaseStartedAt = 0L

    /** Everything on slide [i], measured once and reused every frame. */
    private class Slide(
        val hasPhoto: Boolean,
        /** Photo and ring centre. */
        val ringCx: Float, val ringCy: Float,
        val blockLeft: Float, val blockTop: Float,
        val greet: List<String>,
        val name: List<String>,
        val job: List<String>,
        val quote: List<String>
    )

    private val slides = HashMap<Int, Slide>()

    /** The index the photo set was last requested for. */
    private var photoAnchor = -1

    // ---- Paint + measuring
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()
    private val dst = RectF()
    private val regular = weight(400)
    private val bold = weight(700)

    // ---- Photo cache. Images are decoded at a bounded raster size, and only
    // for the slides near the one on screen.

    private val photos = HashMap<String, Bitmap>()
    private val targets = HashMap<String, CustomTarget<Bitmap>>()

    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            schedule()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching released the photos, so they are requested again.
        if (config.hasData) refreshPhotos()
        if (config.hasData && visibility == VISIBLE) {
            phaseStartedAt = SystemClock.elapsedRealtime()
            schedule()
        }
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        releasePhotos()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != VISIBLE) {
            stopAnimations()
        } else if (config.hasData) {
            // Coming back into view restarts the current phase.
            phaseStartedAt = SystemClock.elapsedRealtime()
            schedule()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
    }

    // =============================================================== public API

    /** Push fresh parsed data. State is reset only when the data differs. */
    fun bind(cfg: Config) {
        val identical = cfg == config
        config = cfg
        if (!identical) {
            slides.clear()
            releasePhotos()
            index = 0
            target = 0
            sliding = false
            phaseStartedAt = SystemClock.elapsedRealtime()
            photoAnchor = -1
        }
        AppLogger.i(
            TAG,
            "bind → people=${cfg.people.size} greeting='${cfg.greeting}' " +
                "delay=${cfg.delayMs}ms hasData=${cfg.hasData}"
        )
        relayout()
        refreshPhotos()
        schedule()
        invalidate()
    }

    /** Stop the cycling timer. */
    fun stopAnimations() {
        removeCallbacks(ticker)
    }

    // =========================================================== layout + slides

    /** The canvas changed size or data: nothing measured before this holds. */
    private fun relayout() {
        slides.clear()
        if (index >= config.people.size) index = 0
        if (target >= config.people.size) target = 0
    }

    // ============================================================= cycling

    /**
     * Post the next tick: every frame while sliding, otherwise when the current
     * delay runs out. Nothing is posted without data, while hidden or detached,
     * or with fewer than two people.
     */
    private fun schedule() {
        removeCallbacks(ticker)
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        if (config.people.size < 2) return

        val now = SystemClock.elapsedRealtime()
        advanceState(now)
        if (sliding) {
            // Mid slide a frame late reads as a stutter, so pump every frame.
            postOnAnimation(ticker)
        } else {
            val left = config.delayMs - (now - phaseStartedAt)
            postDelayed(ticker, left.coerceAtLeast(0))
        }
    }

    /**
     * Cross as many phases as [now] demands, instead of one per call.
     *
     * The phase timeline is held forward: a late `now` consumes every phase it
     * arrives inside, and only the un-consumed remainder carries over.
     */
    private fun advanceState(now: Long) {
        val n = config.people.size
        if (n < 2) {
            // Nothing to cycle.
            index = 0
            target = 0
            sliding = false
            phaseStartedAt = now
            return
        }
        if (phaseStartedAt == 0L) phaseStartedAt = now

        // Bounded, so catching up after a long stall stays one frame's work.
        var guard = 0
        while (guard++ < STEP_GUARD) {
            val phase = if (sliding) SLIDE_MS else config.delayMs
            if (phase <= 0 || now - phaseStartedAt < phase) break
            phaseStartedAt += phase
            if (sliding) {
                index = target
                sliding = false
            } else {
                target = if (index < n - 1) index + 1 else 0
                sliding = true
            }
        }
        // Past the bound, the timeline starts over from now.
        if (guard >= STEP_GUARD) phaseStartedAt = now

        if (index != photoAnchor) {
            photoAnchor = index
            refreshPhotos()
        }
    }

    /** The slide position to draw at [now]: `index` at rest, drifting forward to `target` across a slide (the last to 0). */
    private fun position(now: Long): Float {
        if (!sliding) return index.toFloat()
        val t = ((now - phaseStartedAt).coerceIn(0, SLIDE_MS)) / SLIDE_MS.toFloat()
        return index + (target - index).mod(config.people.size) * ease(t)
    }

    // ============================================================ photo loading
    // Holds only the logo and the photos of slides index..index+PREFETCH_AHEAD
    // and slide 0 — everything else is released.

    private fun refreshPhotos() {
        val people = config.people
        val keep = HashSet<String>()
        if (config.logoUrl.isNotEmpty()) {
            keep.add(config.logoUrl)
            request(config.logoUrl, LOGO_RASTER)
        }
        // The visible slide, the next PREFETCH_AHEAD, and the first one, so the
        // wrap-around is already decoded.
        if (people.isNotEmpty()) {
            val warm = ArrayList<Int>(PREFETCH_AHEAD + 2)
            for (k in 0..PREFETCH_AHEAD) warm.add((index + k) % people.size)
            warm.add(0)
            for (i in warm) {
                val url = people[i].photoUrl
                if (url.isNotEmpty()) { keep.add(url); request(url, PHOTO_RASTER) }
            }
        }
        for (url in photos.keys.toList()) if (url !in keep) drop(url)
        // Cancel requests for images that are no longer wanted.
        for (url in targets.keys.toList()) if (url !in keep) drop(url)
    }

    /** Queue a bounded decode. A no-op when the image is held or in flight. */
    private fun request(url: String, raster: Int) {
        if (photos.containsKey(url) || targets.containsKey(url)) return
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
        // Loaded through the application context.
        Glide.with(context.applicationContext).asBitmap().load(url)
            .override(raster, raster)
            .into(target)
    }

    /** Release one image and forget it. */
    private fun drop(url: String) {
        targets.remove(url)?.let {
            try {
                Glide.with(context.applicationContext).clear(it)
            } catch (e: Exception) {
                AppLogger.w(TAG, "could not release '$url': ${e.message}")
            }
        }
        photos.remove(url)
    }

    private fun releasePhotos() {
        // drop() mutates targets; snapshot the keys first.
        for (url in targets.keys.toList()) drop(url)
        photos.clear()
    }

    // ============================================================== slide geometry

    private fun slideFor(i: Int): Slide? {
        slides[i]?.let { return it }

        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return null
        val person = config.people.getOrNull(i) ?: return null

        val pad = PAD
        val cw = max(0f, w - pad * 2)
        val ch = max(0f, h - pad * 2)
        val lg = w >= BREAK_LG
        val hasPhoto = person.photoUrl.isNotEmpty()

        // Widest single word, measured before committing to a column width so the
        // column can be WIDENED to fit it (never past the content width).
        val floor = min(
            cw,
            max(
                max(
                    longestWord(config.greeting, TEXT_MD, regular),
                    longestWord(person.name, TEXT_2XL, bold)
                ),
                max(
                    longestWord(person.jobTitle, TEXT_MD, regular),
                    longestWord(person.quote, TEXT_MD, regular)
                )
            )
        )

        // Text column: the right half beside a photo; without one it is centred,
        // full width below BREAK_LG and half width from it on.
        val colW: Float
        val colLeft: Float
        val ringCx: Float
        if (hasPhoto) {
            colW = max(cw / 2f, floor)
            colLeft = pad + cw - colW
            ringCx = pad + (cw - colW) / 2f
        } else {
            colW = max(if (lg) cw / 2f else cw, floor)
            colLeft = pad + (cw - colW) / 2f
            ringCx = 0f
        }
        val ringCy = pad + ch / 2f

        // Below BREAK_LG the column gives up 16px of height.
        val colH = max(0f, ch - if (lg) 0f else 16f)

        // Measured block — every field wraps and may take several lines, so the
        // whole thing is vertically centred in the text column. The block is as
        // wide as its widest line, capped at the column, and centred in it.
        val blockW = min(
            max(
                max(
                    textWidth(config.greeting, TEXT_MD, regular),
                    textWidth(person.name, TEXT_2XL, bold)
                ),
                max(
                    textWidth(person.jobTitle, TEXT_MD, regular),
                    textWidth(person.quote, TEXT_MD, regular)
                )
            ),
            colW
        )
        val blockLeft = colLeft + (colW - blockW) / 2f

        val greet = wrap(config.greeting, TEXT_MD, regular, blockW)
        val name = wrap(person.name, TEXT_2XL, bold, blockW)
        val job = wrap(person.jobTitle, TEXT_MD, regular, blockW)
        // The quote is clamped to CLAMP lines.
        val quote = clampLines(wrap(person.quote, TEXT_MD, regular, blockW), CLAMP, TEXT_MD, regular, blockW)

        val blockH = greet.size * LINE_MD + MB_2 +
            name.size * LINE_2XL +
            job.size * LINE_MD + MB_2 +
            quote.size * LINE_LG
        val blockTop = pad + (colH - blockH) / 2f

        val slide = Slide(hasPhoto, ringCx, ringCy, blockLeft, blockTop, greet, name, job, quote)
        slides[i] = slide
        return slide
    }

    // =================================================================== drawing

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        fill.shader = null
        fill.alpha = 255
        fill.color = SKY_100
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData || config.people.isEmpty()) return

        val now = SystemClock.elapsedRealtime()
        advanceState(now)
        val at = position(now)
        val first = floor(at).toInt()

        // Clip to the view so a slide moving out never draws past its bounds.
        canvas.save()
        canvas.clipRect(0f, 0f, w, h)
        // Slide `first` stands at -(at-first)w and `first+1` one width to its
        // right, so at most these two are ever on screen; past the last comes slide 0.
        for (i in first..first + 1) {
            if (i < 0) continue
            drawSlide(canvas, i % config.people.size, (i - at) * w, w, h)
        }
        canvas.restore()
    }

    private fun drawSlide(canvas: Canvas, i: Int, dx: Float, w: Float, h: Float) {
        // Don't pay for a slide that is entirely off-canvas.
        if (dx <= -w || dx >= w) return
        val person = config.people.getOrNull(i) ?: return
        val slide = slideFor(i) ?: return

        canvas.save()
        canvas.translate(dx, 0f)

        // The opaque background of slide [i]'s card.
        fill.shader = null
        fill.alpha = 255
        fill.color = Color.WHITE
        canvas.drawRect(0f, 0f, w, h, fill)

        drawBlock(canvas, slide)
        drawLogo(canvas, w)
        if (slide.hasPhoto) {
            drawPhoto(canvas, person.photoUrl, slide.ringCx, slide.ringCy)
        }

        canvas.restore()
    }

    private fun drawBlock(canvas: Canvas, slide: Slide) {
        var y = slide.blockTop
        for (line in slide.greet) {
            drawText(canvas, line, slide.blockLeft, baseline(y, LINE_MD, TEXT_MD, regular), TEXT_MD, regular, Color.BLACK)
            y += LINE_MD
        }
        y += MB_2
        for (line in slide.name) {
            drawText(canvas, line, slide.blockLeft, baseline(y, LINE_2XL, TEXT_2XL, bold), TEXT_2XL, bold, Color.BLACK)
            y += LINE_2XL
        }
        for (line in slide.job) {
            drawText(canvas, line, slide.blockLeft, baseline(y, LINE_MD, TEXT_MD, regular), TEXT_MD, regular, Color.BLACK)
            y += LINE_MD
        }
        y += MB_2
        for (line in slide.quote) {
            drawText(canvas, line, slide.blockLeft, baseline(y, LINE_LG, TEXT_MD, regular), TEXT_MD, regular, GRAY_600)
            y += LINE_LG
        }
    }

    /**
     * The photo, fitted inside a [PHOTO]-sized square and clipped to a circle,
     * then the dotted ring around it.
     */
    private fun drawPhoto(canvas: Canvas, url: String, cx: Float, cy: Float) {
        val bmp = photos[url]
        if (bmp == null || bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) {
            // Nothing decoded yet: draw the ring alone.
            drawRing(canvas, cx, cy)
            return
        }

        // Fit inside PHOTO, aspect preserved.
        val scale = min(PHOTO / bmp.width, PHOTO / bmp.height)
        val drawnW = bmp.width * scale
        val drawnH = bmp.height * scale
        val left = cx - drawnW / 2f
        val top = cy - drawnH / 2f

        val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shaderMatrix.reset()
        shaderMatrix.postScale(scale, scale)
        shaderMatrix.postTranslate(left, top)
        shader.setLocalMatrix(shaderMatrix)
        image.shader = shader

        canvas.save()
        canvas.clipRect(left, top, left + drawnW, top + drawnH)
        canvas.drawCircle(cx, cy, PHOTO / 2f, image)
        canvas.restore()
        image.shader = null

        drawRing(canvas, cx, cy)
    }

    /** The dotted border around the photo, drawn as a ring of dots. */
    private fun drawRing(canvas: Canvas, cx: Float, cy: Float) {
        val radius = (RING - RING_BORDER) / 2f      // midway along the border
        val pitch = RING_BORDER * 2                 // distance between dots
        val dots = max(1, (radius * (2 * Math.PI) / pitch).roundToInt())

        fill.shader = null
        fill.alpha = 255
        fill.color = SKY_500
        for (k in 0 until dots) {
            val angle = 2 * Math.PI * k / dots
            canvas.drawCircle(
                cx + (radius * cos(angle)).toFloat(),
                cy + (radius * sin(angle)).toFloat(),
                RING_BORDER / 2f,
                fill
            )
        }
    }

    /** The logo, aspect-preserving and top-right. */
    private fun drawLogo(canvas: Canvas, w: Float) {
        val url = config.logoUrl
        if (url.isEmpty()) return
        val bmp = photos[url] ?: return
        if (bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) return

        // Fit LOGO_MAX in both directions, never scaling up.
        val fit = min(1f, min(LOGO_MAX / bmp.width, LOGO_MAX / bmp.height))
        val outW = bmp.width * fit
        val outH = bmp.height * fit
        val right = w - LOGO_INSET
        val left = right - outW
        val top = LOGO_INSET

        val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shaderMatrix.reset()
        shaderMatrix.postScale(fit, fit)
        shaderMatrix.postTranslate(left, top)
        shader.setLocalMatrix(shaderMatrix)
        image.shader = shader
        dst.set(left, top, right, top + outH)
        canvas.drawRoundRect(dst, LOGO_RADIUS, LOGO_RADIUS, image)
        image.shader = null
    }

    // ===================================================================== text

    /**
     * Greedy word-wrap so measured height is EXACTLY what draws. Blank text
     * gives no lines; a word wider than the column is broken mid-word rather
     * than clipped at the edge.
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        val body = text.trim()
        if (body.isEmpty() || maxWidth <= 0) return emptyList()
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        if (measure.measureText(body) <= maxWidth) return listOf(body)

        val lines = ArrayList<String>()
        var line = StringBuilder()
        for (word in body.split(' ')) {
            if (word.isEmpty()) continue
            val candidate = if (line.isEmpty()) word else "${line} $word"
            if (measure.measureText(candidate) <= maxWidth) {
                line = StringBuilder(candidate)
                continue
            }
            if (line.isNotEmpty()) {
                lines.add(line.toString())
                line = StringBuilder()
            }
            // A single word wider than the column: break it.
            var rest = word
            while (measure.measureText(rest) > maxWidth && rest.length > 1) {
                var cut = rest.length
                while (cut > 1 && measure.measureText(rest.substring(0, cut)) > maxWidth) cut--
                lines.add(rest.substring(0, cut))
                rest = rest.substring(cut)
            }
            line = StringBuilder(rest)
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }

    /**
     * Keep [limit] lines and end the last with [ELLIPSIS]. The last line is
     * trimmed until it fits [maxWidth] with the ellipsis appended.
     */
    private fun clampLines(lines: List<String>, limit: Int, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        if (lines.size <= limit) return lines
        val kept = ArrayList(lines.subList(0, limit))
        if (kept.isEmpty()) return kept
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        var last = kept[kept.size - 1]
        while (last.isNotEmpty() && measure.measureText("$last$ELLIPSIS") > maxWidth) {
            last = last.dropLast(1).trimEnd()
        }
        kept[kept.size - 1] = "$last$ELLIPSIS"
        return kept
    }

    /** Widest single word — the floor a text column must be at least. */
    private fun longestWord(text: String, size: Float, tf: Typeface): Float {
        val body = text.trim()
        if (body.isEmpty()) return 0f
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        var widest = 0f
        for (word in body.split(' ')) {
            if (word.isEmpty()) continue
            widest = max(widest, measure.measureText(word))
        }
        return widest
    }

    private fun textWidth(text: String, size: Float, tf: Typeface): Float {
        if (text.isEmpty()) return 0f
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        return measure.measureText(text)
    }

    /** Baseline that puts a [size]px line centred in a [lineHeight] band at [top]. */
    private fun baseline(top: Float, lineHeight: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val fm = label.fontMetrics
        return top + lineHeight / 2f - (fm.ascent + fm.descent) / 2f
    }

    private fun drawText(
        canvas: Canvas, text: String, x: Float, baseline: Float,
        size: Float, tf: Typeface, color: Int
    ) {
        if (text.isEmpty() || size <= 0) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.alpha = 255
        label.letterSpacing = 0f
        label.textAlign = Paint.Align.LEFT
        canvas.drawText(text, x, baseline, label)
    }

    // ===================================================================== timing

    /**
     * `cubic-bezier(0.25, 0.1, 0.25, 1)` as an easing of progress [t]. The curve
     * is given over its parameter, so x is solved for with Newton's method (at
     * most [BEZIER_STEPS] iterations), then y is read at that parameter.
     */
    private fun ease(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        if (x <= 0f || x >= 1f) return x

        var u = x
        var converged = false
        repeat(BEZIER_STEPS) {
            if (converged) return@repeat
            val err = curve(u, EASE_X1, EASE_X2) - x
            if (abs(err) < BEZIER_EPSILON) {
                converged = true
                return@repeat
            }
            val slope = slope(u, EASE_X1, EASE_X2)
            if (abs(slope) < BEZIER_EPSILON) {
                converged = true
                return@repeat
            }
            u = (u - err / slope).coerceIn(0f, 1f)
        }
        return curve(u, EASE_Y1, EASE_Y2)
    }

    private fun curve(u: Float, p1: Float, p2: Float): Float {
        val v = 1f - u
        return 3f * v * v * u * p1 + 3f * v * u * u * p2 + u * u * u
    }

    private fun slope(u: Float, p1: Float, p2: Float): Float {
        val v = 1f - u
        return 3f * v * v * p1 + 6f * v * u * (p2 - p1) + 3f * u * u * (1f - p2)
    }

    // ============================================================ typefaces + colours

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

    companion object {
        private const val TAG = "MeetTheTeamAppView"

        /** Default time each person stays on screen. */
        const val DEFAULT_DELAY_MS = 5_000L

        /** Duration of the slide to the next person. */
        private const val SLIDE_MS = 300L

        /** Most lines a quote may take. */
        private const val CLAMP = 10

        private const val ELLIPSIS = ""

        // Newton iterations and tolerance for ease().
        private const val BEZIER_STEPS = 6
        private const val BEZIER_EPSILON = 1e-5f

        /**
         * The CSS easing `cubic-bezier(0.25, 0.1, 0.25, 1)`: (x1, y1, x2, y2) are
         * the handles of a curve pinned at (0,0) and (1,1).
         */
        private const val EASE_X1 = 0.25f
        private const val EASE_Y1 = 0.1f
        private const val EASE_X2 = 0.25f
        private const val EASE_Y2 = 1.0f

        /** Most phases crossed in one catch-up before the timeline starts over. */
        private const val STEP_GUARD = 64

        /** Rendered photo size. */
        private const val PHOTO = 192f
        private const val PHOTO_RASTER = 256
        private const val LOGO_MAX = 50f
        private const val LOGO_INSET = 20f
        private const val LOGO_RASTER = 128
        private const val LOGO_RADIUS = 2f
        private const val RING = 224f
        private const val RING_BORDER = 4f
        private const val PAD = 20f
        private const val BREAK_LG = 1024f
        private const val TEXT_MD = 18f
        private const val TEXT_2XL = 24f
        private const val LINE_LG = 28f
        private const val LINE_MD = 27f
        private const val LINE_2XL = 32f
        private const val MB_2 = 8f
        private const val MB_4 = 16f

        /** Upcoming slides to decode ahead of the visible one. */
        private const val PREFETCH_AHEAD = 2

        private val SKY_100 = Color.parseColor("#e0f2fe")
        private val SKY_500 = Color.parseColor("#0ea5e9")
        private val GRAY_600 = Color.parseColor("#4B5563")
    }
}
