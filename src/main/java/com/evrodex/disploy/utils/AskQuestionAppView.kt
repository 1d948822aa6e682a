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
import kotlin.math.max
import kotlin.math.min

/**
 * Renders a rounded white [Config.qrUrl] card with the [Config.question] below it, centred together as
 * a single block that fits regardless of how big the question wraps:
 *  - isFilterBitmap = false on the image paint so the QR image stays pixel-crisp
 *  - a BitmapShader that renders the QR image fit-centre (centred, aspect kept)
 *  - the layout is a fixed 1000×562 reference scaled to the view's actual pixels by
 *    `min(w/1000, h/562)`; if the block is taller than the fillable height it is shrunk (never
 *    clipped / overlapped) and centred as one stack
 *  - enter animation: translateY ~28u → 0 + alpha 0→255, ease-out-cubic, 700 ms from `animStartedAt`
 *  - the ticker starts on attach / show and stops on detach / hide.
 */
class AskQuestionAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Everything [bind] needs. [hasData] false → solid [background] only.
     */
    data class Config(
        val hasData: Boolean = false,
        val question: String = "",
        val qrUrl: String = "",
        val background: Int = DEFAULT_BG
    )

    /**
     * Apply a config: start the enter clock, kick off the image load, lay out, then post the ticker
     * so the first frame invalidates after the enter timeline is defined.
     */
    fun bind(cfg: Config) {
        config = cfg
        /**
         * Rebinding resets the clock, so every bind replays the enter animation from zero.
         */
        animStartedAt = SystemClock.elapsedRealtime()
        AppLogger.i(TAG, "bind → question='${cfg.question.take(60)}' qr=${cfg.qrUrl.isNotEmpty()} hasData=${cfg.hasData}")
        /**
         * The load callback re-lays out and redraws, so the card can appear after bind once the
         * image is available.
         */
        prefetch()
        relayout()
        startTicker()
        invalidate()
    }

    /** Stop the ticker. The next [bind] restarts it when data is bound. */
    fun stopAnimations() {
        removeCallbacks(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching stops the ticker, so reattaching must restart it, or a half-finished enter
        // animation would freeze.
        if (config.hasData && visibility == VISIBLE) startTicker()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        super.onDetachedFromWindow()
    }

    /**
     * Visibility changes don't fire a window-attach callback, so react here: run the ticker only while
     * VISIBLE. Ignored until construction has completed ([ready]).
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility != VISIBLE) stopAnimations() else if (config.hasData) startTicker()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Every length scales with the view size, so a size change recomputes the whole stack.
        relayout()
    }

    // ---- render ----

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        // Full-screen solid backdrop.
        fill.shader = null
        fill.color = config.background
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData) return
        // laid is null until a non-zero size has been laid out; retry once, and if the view is
        // still empty draw only the backdrop.
        val l = laid ?: run {
            relayout()
            laid ?: return
        }
        val u = l.unit

        // Enter animation.
        val elapsed = SystemClock.elapsedRealtime() - animStartedAt
        // Long divided by a Float gives a Float. At 350 ms, t = 0.5, eased = 0.875, alpha = 223
        // and dy = 3.5u.
        val t = (elapsed / ENTER_MS).coerceIn(0f, 1f)
        val eased = easeOutCubic(t)
        val alpha = (255f * eased).toInt().coerceIn(0, 255)
        // At t = 0 nothing is visible, so skip drawing the content.
        if (alpha == 0) return
        val dy = (1f - eased) * ENTER_DY * u

        // save/restore keeps the slide offset from leaking into later drawing on this canvas.
        canvas.save()
        canvas.translate(0f, dy)

        // The QR card (white rounded rect).
        drawCard(canvas, l, u, alpha)

        // Question — below the card.
        drawBlock(canvas, l.questionLines, w / 2f, l.questionTop, QUESTION_LINE * u, QUESTION_SIZE * u, bold, alpha)

        canvas.restore()
    }

    /** Render the QR image inside a white rounded card. [qr] is drawn AS-IS fitted via a BitmapShader. */
    private fun drawCard(canvas: Canvas, l: Laid, u: Float, alpha: Int) {
        val radius = CARD_RADIUS * u
        // Solid white card.
        fill.shader = null
        fill.color = 0xFFFFFFFF.toInt()
        fill.alpha = alpha
        canvas.drawRoundRect(l.card, radius, radius, fill)
        // fill is shared with the backdrop, so put back full opacity after the fade.
        fill.alpha = 255

        val qr = SvgLoader.get(config.qrUrl)
        if (qr != null && qr.width > 0 && qr.height > 0) {
            val inset = CARD_PAD * u
            // The fit box is a square inside the padded card. At u = 1 it is 260 − 2·16 = 228 px.
            val box = minOf(l.card.width() - 2 * inset, l.card.height() - 2 * inset)
            if (box <= 0f) return
            val aspect = qr.width.toFloat() / qr.height.toFloat()
            val dw: Float; val dh: Float
            // The long side fills the box. A 200×100 image gives aspect 2, so it is drawn at
            // 228×114.
            if (aspect >= 1f) { dw = box; dh = box / aspect } else { dh = box; dw = box * aspect }

            target.set(
                l.card.centerX() - dw / 2f, l.card.centerY() - dh / 2f,
                l.card.centerX() + dw / 2f, l.card.centerY() + dh / 2f
            )
            // The shader is rebuilt only when the loader returns a different Bitmap instance;
            // otherwise it is reused.
            val shaderLocal = if (shaderKey === qr && shader != null) shader!!
            else BitmapShader(qr, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shaderKey = qr; shader = it }
            shaderMatrix.reset()
            // Scale bitmap pixels to target pixels first, then translate, so the offset stays in
            // view pixels.
            shaderMatrix.setScale(target.width() / qr.width, target.height() / qr.height)
            shaderMatrix.postTranslate(target.left, target.top)
            shaderLocal.setLocalMatrix(shaderMatrix)
            image.shader = shaderLocal
            image.alpha = alpha
            canvas.drawRect(target, image)
            // Drop the shader so the paint does not keep the bitmap once the draw is done.
            image.shader = null
            image.alpha = 255
        }
    }

    private fun drawBlock(
        canvas: Canvas,
        lines: List<String>,
        cx: Float,
        top: Float,
        lineH: Float,
        size: Float,
        tf: Typeface,
        alpha: Int
    ) {
        var y = top
        for (s in lines) {
            drawText(canvas, s, cx, baseline(y, lineH, size, tf), size, alpha)
            y += lineH
        }
    }

    private fun drawText(canvas: Canvas, s: String, cx: Float, baseline: Float, size: Float, alpha: Int) {
        if (s.isEmpty() || size <= 0f) return
        label.typeface = bold
        label.textSize = size
        label.color = Color.WHITE
        label.alpha = alpha
        label.letterSpacing = 0f
        label.textAlign = Paint.Align.CENTER
        // The shadow scales with text size: at 40 px the radius is 11.2 and the drop is 2.
        label.setShadowLayer(SHADOW_RADIUS * size, 0f, SHADOW_DY * size, SHADOW_COLOR)
        canvas.drawText(s, cx, baseline, label)
        // label is also used by baseline(), so reset the per-draw state it changed.
        label.clearShadowLayer()
        label.textAlign = Paint.Align.LEFT
        label.alpha = 255
    }

    // ---- layout ----

    private fun prefetch() {
        val url = config.qrUrl
        if (url.isEmpty()) return
        SvgLoader.load(url, { relayout(); invalidate() })
    }

    /**
     * Restart the ticker iff a block is bound, the view is VISIBLE, and ATTACHED; removing first
     * prevents double-posting.
     */
    private fun startTicker() {
        removeCallbacks(ticker)
        // The removal above still happens on this early return, so calling this while hidden,
        // detached or unbound also cancels the ticker.
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        postOnAnimation(ticker)
    }

    private fun animating(): Boolean = (SystemClock.elapsedRealtime() - animStartedAt) < ENTER_MS

    private class Laid(
        val unit: Float,
        val card: RectF,
        val questionTop: Float,
        val questionLines: List<String>
    )

    /**
     * Resolve the stack in px: start from U = min(w/1000, h/562), then re-fit vertically — if the stack
     * is taller than (h − 2*PAD_Y*U), multiply U by that ratio and re-measure, up to [SHRINK_PASSES]
     * times, so the QR card + question always fits.
     */
    private fun relayout() {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) { laid = null; return }

        /**
         * A 1920×1080 view gives min(1.92, 1.922) = 1.92.
         */
        var u = min(w / BASE_W, h / BASE_H)
        var m = metricsFor(u, w)
        var pass = 0
        while (pass < SHRINK_PASSES) {
            val fillable = h - 2f * PAD_Y * u
            // A non-positive fillable height ends the loop, so u is never scaled by zero or a
            // negative ratio.
            if (fillable <= 0f || m.stackHeight <= fillable) break
            // The text wrap width does not shrink in step with u, so the stack may wrap to fewer
            // lines and need more than one pass. After SHRINK_PASSES passes the result is used as
            // is.
            u *= fillable / m.stackHeight
            m = metricsFor(u, w)
            pass++
        }

        val top = PAD_Y * u
        val bot = h - PAD_Y * u
        val pad = (bot - top - m.stackHeight) / 2f
        /**
         * An overflowing stack gives a negative pad; max pins the block to the top padding instead
         * of going above it.
         */
        val blockTop = max(top, top + pad)

        val card = QR_CARD * u
        val cardLeft = (w - card) / 2f
        val cardRect = RectF(cardLeft, blockTop, cardLeft + card, blockTop + card)
        val questionTop = cardRect.bottom + CARD_MB * u
        laid = Laid(u, cardRect, questionTop, m.questionLines)
    }

    private class Metrics(val questionLines: List<String>, val stackHeight: Float)

    /**
     * Wrap all content at unit [u] into [w], returning the wrapped lines + total block height:
     *  - block width = min(TEXT_MAX_W unit px, w − 2*PAD_X unit px)
     *  - question wrapped at QUESTION_SIZE × u, line step QUESTION_LINE × u
     */
    private fun metricsFor(u: Float, w: Float): Metrics {
        /**
         * On very narrow views this can be zero or negative; wrap then returns no lines.
         */
        val textMaxW = min(TEXT_MAX_W * u, w - 2f * PAD_X * u)
        val questionLines = wrap(config.question, QUESTION_SIZE * u, bold, textMaxW)

        val qrH = QR_CARD * u
        /**
         * An empty question adds no lines, so the stack is 300u (card plus margin).
         */
        val questionH = questionLines.size * (QUESTION_LINE * u)
        val stackHeight = qrH + CARD_MB * u + questionH
        return Metrics(questionLines, stackHeight)
    }

    /**
     * Greedy word-wrap:
     * accumulate words into a line while measured width <= maxWidth; when the next word would overflow,
     * emit the line and start a new one (a single word longer than the width stays on its own line). If
     * the result exceeds [MAX_LINES], keep the first MAX_LINES and fold the overflow into the last,
     * ellipsized to fit.
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        val src = text.trim()
        if (src.isEmpty() || maxWidth <= 0f) return emptyList()
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f

        // Splitting on runs of whitespace turns newlines and repeated spaces into single spaces.
        val words = src.split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // An empty current line always takes the word, so a word wider than maxWidth gets its
            // own line instead of an empty line being emitted.
            if (measure.measureText(candidate) <= maxWidth || current.isEmpty()) {
                current = StringBuilder(candidate)
            } else {
                lines.add(current.toString())
                current = StringBuilder(word)
            }
        }
        if (current.isNotEmpty()) lines.add(current.toString())

        if (lines.size <= MAX_LINES) return lines
        val clipped = lines.subList(0, MAX_LINES).toMutableList()
        val extra = lines.subList(MAX_LINES, lines.size).joinToString(" ")
        clipped[MAX_LINES - 1] = clip("${clipped[MAX_LINES - 1]} $extra", maxWidth)
        return clipped
    }

    /** Trim [text] with a trailing [ELLIPSIS] so its width <= [maxWidth]. */
    private fun clip(text: String, maxWidth: Float): String {
        if (measure.measureText(text) <= maxWidth) return text
        var s = text
        while (s.isNotEmpty() && measure.measureText(s + ELLIPSIS) > maxWidth) {
            // trimEnd keeps a space from sitting before the ellipsis.
            s = s.dropLast(1).trimEnd()
        }
        // If even the ellipsis alone is too wide, an empty line is returned.
        return if (s.isEmpty()) "" else s + ELLIPSIS
    }

    /** Baseline so a line centres in its line cell. */
    private fun baseline(top: Float, lineH: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val fm = label.fontMetrics
        // ascent is negative, so this centres the glyph box. With lineH 50, ascent −37 and descent
        // 9, the baseline is top + 39.
        return top + lineH / 2f - (fm.ascent + fm.descent) / 2f
    }

    // ---- helpers ----

    private fun easeOutCubic(x: Float): Float {
        val t = x.coerceIn(0f, 1f)
        val inv = 1f - t
        return 1f - inv * inv * inv
    }

    /**
     * Numeric weights need API 28; older devices fall back to the bold or medium sans families.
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

    // ---- state ----

    private var config: Config = Config()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * With no bitmap filtering, scaled QR modules keep hard edges.
     */
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = false }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A separate paint for measuring keeps layout from changing label mid-draw.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private val target = RectF()
    private val shaderMatrix = Matrix()
    private var shader: BitmapShader? = null
    private var shaderKey: Bitmap? = null

    private var laid: Laid? = null

    /** Elapsed-realtime when the live block was bound — the enter animation starts here. */
    private var animStartedAt: Long = 0L

    /** True once init completes. Guards [onVisibilityChanged] from firing before the ticker is built. */
    private var ready: Boolean = false

    private val bold = weight(700)

    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            // Stop reposting once ENTER_MS has passed; the final invalidate draws the settled
            // frame.
            if (animating()) postOnAnimation(this)
        }
    }

    companion object {
        private const val TAG = "AskQuestionAppView"

        /** Fixed reference design the spec px values are authored against (16:9). */
        private const val BASE_W = 1000f
        private const val BASE_H = 562f

        private const val PAD_X = 60f
        private const val PAD_Y = 40f

        /** Rounded white QR card — side length in unit px. */
        private const val QR_CARD = 260f
        /** Inner padding of the QR image inside the card, unit px. */
        private const val CARD_PAD = 16f
        /** Corner radius of the QR card, unit px. */
        private const val CARD_RADIUS = 20f
        /** Margin between the QR card and the question below it, unit px. */
        private const val CARD_MB = 40f

        /** Question — layout unit px at U=1. */
        private const val QUESTION_SIZE = 40f
        private const val QUESTION_LINE = 50f

        /** Block width ceiling, unit px. */
        private const val TEXT_MAX_W = 780f

        private const val MAX_LINES = 3
        /** Maximum re-fits if the stack still overflows. */
        private const val SHRINK_PASSES = 3

        private const val ENTER_MS = 700f
        private const val ENTER_DY = 28f
        private const val ELLIPSIS = "\u2026"

        private const val SHADOW_RADIUS = 0.28f
        private const val SHADOW_DY = 0.05f
        private val SHADOW_COLOR = Color.argb(64, 0, 0, 0)

        /** Slate-900 default backdrop. */
        val DEFAULT_BG = Color.parseColor("#0F172A")
    }

    // Declared after all properties so [ready] only becomes true once they are initialized.
    init {
        ready = true
    }
}
