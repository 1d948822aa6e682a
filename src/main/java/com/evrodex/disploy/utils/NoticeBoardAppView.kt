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
import android.graphics.drawable.Animatable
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
import kotlin.math.roundToInt

/**
 * The native Notice Board "app", drawn straight onto a single [Canvas].
 *
 * Each edit builds one `Config` and the board repaints from it in one place, so it can never
 * show a mix of fields from two different edits.
 *
 * Layout is scaled from the view's own size in [relayout].
 */
class NoticeBoardAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** Horizontal text alignment. */
    enum class Align { LEFT, CENTER, RIGHT }

    /**
     * Everything the board can show, gathered once per edit.
     */
    data class Config(
        val hasData: Boolean = false,

        val content: String = "",
        val align: Align = Align.LEFT,

        /** Empty means no background image; only the fallback color is drawn */
        val backgroundUrl: String = "",

        /** Empty means no icon */
        val iconUrl: String = "",

        /** Draws a translucent black scrim over the background */
        val darkOverlay: Boolean = false,

        /** Draws the text white instead of black */
        val whiteText: Boolean = false,
    )

    /** Result of [relayout], kept until the next relayout */
    private class Laid(
        val lines: List<String>,
        val size: Float,
        val lineHeight: Float,
        val textLeft: Float,
        val textRight: Float,
        val textTop: Float,
        val icon: RectF,
    )

    private var config = Config()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val image = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private var laid: Laid? = null

    /**
     * Background drawable, owned here so animated backgrounds can be started and stopped.
     */
    internal var art: Drawable? = null
    private var artTarget: CustomTarget<Drawable>? = null
    private var artUrl = ""
    internal var artReadyAt = 0L

    /** icon bounds, recomputed on every draw */
    private val iconBox = RectF()

    /**
     * Redraws while a fade-in runs, then stops: the background dissolves from the fallback to its
     * real first frame over [FADE_MS].
     */
    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            if (fadingIn()) postOnAnimation(this)
        }
    }

    /** cached shader for the icon bitmap, rebuilt when the bitmap changes */
    private var shader: BitmapShader? = null
    private val shaderMatrix = Matrix()

    private var shaderKey: Bitmap? = null
    private val medium = weight(500)

    /**
     * Every edit funnels through here: take the config, then fetch + lay + draw from it.
     *
     * The SVG and the background finish later and redraw through their own callbacks.
     */
    fun bind(cfg: Config) {
        // Compared before config is replaced, because the old URL lives only in artUrl.
        val artChanged = cfg.backgroundUrl != artUrl
        config = cfg
        // dropArt must run before requestArt: it resets artUrl to empty, and requestArt skips any
        // URL equal to artUrl, so without the reset a new URL would still load but the old request
        // would never be cleared.
        if (artChanged) dropArt()
        AppLogger.i(TAG, "bind → chars=${cfg.content.length} align=${cfg.align} dark=${cfg.darkOverlay} white=${cfg.whiteText} bg=${cfg.backgroundUrl.isNotEmpty()} icon=${cfg.iconUrl.isNotEmpty()}")
        requestArt()
        requestIcon()
        relayout()
        invalidate()
    }

    /**
     * Stops the fade-in redraw loop.
     */
    fun stopAnimations() {
        removeCallbacks(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestArt()
    }

    override fun onDetachedFromWindow() {
        stopAnimations()
        // onAttachedToWindow loads the background again, since artUrl is reset here.
        dropArt()
        super.onDetachedFromWindow()
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === art || super.verifyDrawable(who)

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) stopAnimations()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
        requestArt()
    }

    /**
     * Nothing is drawn until the loader calls back. drawIcon then reads the cached bitmap through
     * SvgLoader.get.
     */
    private fun requestIcon() {
        val url = config.iconUrl
        if (url.isEmpty()) return
        SvgLoader.load(url, { relayout(); invalidate() })
    }

    /**
     * Loads the background decoded at the view's size.
     */
    private fun requestArt() {
        val url = config.backgroundUrl
        if (url.isEmpty() || url == artUrl) return
        // Returns before artUrl is set, so the call from onSizeChanged retries once the view has a
        // size.
        if (width <= 0 || height <= 0) return  // re-entered from onSizeChanged once we own the space
        // Recorded before the load starts, so repeat calls from attach, resize or bind do not
        // start a second request for the same URL.
        artUrl = url

        GlideNetwork.ensureRegistered(context)

        val target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // a drawable that lands after its edit was superseded must not paint over the
                // edit that replaced it
                if (url != config.backgroundUrl) return
                art = resource
                resource.callback = this@NoticeBoardAppView
                artReadyAt = SystemClock.elapsedRealtime()
                (resource as? Animatable)?.start()
                // Removing first keeps a single ticker loop running, even if a second image lands
                // mid-fade.
                removeCallbacks(ticker)
                postOnAnimation(ticker)
                invalidate()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // the box keeps its fallback color
                AppLogger.w(TAG, "background failed → $url")
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                (art as? Animatable)?.stop()
                art = null
                artReadyAt = 0L
            }
        }
        artTarget = target

        // Decoding at the view's pixel size keeps a large image from being held at full
        // resolution.
        Glide.with(context.applicationContext).load(url).override(width, height).into(target)
    }

    /**
     * Releases the current background request and drawable.
     */
    private fun dropArt() {
        artTarget?.let {
            try {
                Glide.with(context.applicationContext).clear(it)
            } catch (e: Exception) {
                AppLogger.w(TAG, "could not release '$artUrl': ${e.message}")
            }
        }
        // artUrl is cleared too, so the next requestArt loads again even for the same URL.
        artTarget = null
        (art as? Animatable)?.stop()
        art = null
        artUrl = ""
        artReadyAt = 0L
    }

    /**
     * A zero artReadyAt means there is no image or no fade pending, so the ticker stops.
     */
    internal fun fadingIn() =
        artReadyAt != 0L && SystemClock.elapsedRealtime() - artReadyAt < FADE_MS

    /**
     * Computes the text box, font size, wrapped lines and icon slot from the view size, scaled
     * against a [BASE_W]×[BASE_H] design.
     */
    private fun relayout() {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) { laid = null; return }

        // one design unit in pixels
        val u = minOf(w / BASE_W, h / BASE_H)
        // At 1920 wide, txW = 1536, so left = 192 + 16·1.776 ≈ 220.4.
        val txW = w * CONTENT_SPAN
        val txH = h * CONTENT_SPAN
        val left = (w - txW) / 2f + u * PAD_X
        val right = (w + txW) / 2f - u * PAD_X
        val top = (h - txH) / 2f + u * PAD_Y
        val bottom = (h + txH) / 2f - PAD_Y * u
        val maxW = (right - left).coerceAtLeast(1f)
        val maxH = (bottom - top).coerceAtLeast(1f)

        var size = webSize(config.content) * u
        if (!fits(size, maxW, maxH)) {
            // binary-search the largest size that still fits
            var lo = minOf(FIT_MIN * u, size)
            var hi = size
            // Each pass halves the range. At u ≈ 1.776 the span of about 74.6 px narrows to about
            // 0.005 px after 14 passes.
            repeat(FIT_PASSES) {
                val mid = (lo + hi) / 2f
                if (fits(mid, maxW, maxH)) lo = mid else hi = mid
            }
            size = lo
        }
        var lines = split(size, maxW)

        // At least one line is always kept, even when maxH is smaller than one line height.
        val cap = (maxH / (size * LINE_HEIGHT)).toInt().coerceAtLeast(1)
        if (lines.size > cap) lines = clamp(lines, cap, size, maxW)

        // icon slot in the bottom-right corner
        val side = ICON * u
        val iconRight = w - u * ICON_RIGHT
        val iconBottom = h - ICON_BOTTOM * u
        laid = Laid(
            lines, size, size * LINE_HEIGHT, left, right, top,
            RectF(iconRight - side, iconBottom - side, iconRight, iconBottom),
        )
    }

    /** Font size in design units: shrinks for content longer than [MAX_LENGTH] characters,
     * never below [FONT_FLOOR]. */
    private fun webSize(content: String): Float {
        // Example: 300 characters gives 220/300·52 ≈ 38.1 units. At 440 characters the result
        // would be 26, which is raised to the 35 floor.
        val length = content.length
        if (length > MAX_LENGTH) return maxOf(MAX_LENGTH.toFloat() / length * FONT_BASE, FONT_FLOOR)
        return FONT_BASE
    }

    private fun fits(size: Float, maxW: Float, maxH: Float): Boolean {
        if (size <= 0f) return false
        return split(size, maxW).size * size * LINE_HEIGHT <= maxH
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        drawBackground(canvas, w, h)
        // the dimmer darkens everything beneath it, so it has to land before the text
        if (config.darkOverlay) {
            fill.shader = null
            fill.color = Color.BLACK
            fill.alpha = SCRIM_ALPHA
            canvas.drawRect(0f, 0f, w, h, fill)
            // fill is shared with the background pass, so its alpha is restored after the scrim.
            fill.alpha = 255
        }
        // without data only the background is drawn
        if (!config.hasData) return

        // laid is null when relayout last ran at zero size, so it is retried here before giving
        // up.
        val l = laid ?: run { relayout(); laid } ?: return
        drawContent(canvas, l)
        drawIcon(canvas, l)
    }

    /**
     * Fallback color, then the background image center-cropped and faded in.
     */
    private fun drawBackground(canvas: Canvas, w: Float, h: Float) {
        fill.shader = null
        fill.alpha = 255
        fill.color = FALLBACK_BG
        canvas.drawRect(0f, 0f, w, h, fill)

        val drawable = art ?: return
        // fade in over FADE_MS after the image arrived
        val fade = if (artReadyAt == 0L) 1f
        else ((SystemClock.elapsedRealtime() - artReadyAt) / FADE_MS).coerceIn(0f, 1f)
        if (fade <= 0f) return

        // center-crop to the view
        val iw = drawable.intrinsicWidth
        val ih = drawable.intrinsicHeight
        if (iw > 0 && ih > 0) {
            val scale = maxOf(w / iw, h / ih)
            val dw = iw * scale
            val dh = ih * scale
            drawable.setBounds(
                ((w - dw) / 2f).roundToInt(), ((h - dh) / 2f).roundToInt(),
                ((w + dw) / 2f).roundToInt(), ((h + dh) / 2f).roundToInt()
            )
        } else {
            // no intrinsic size: stretch to fill
            drawable.setBounds(0, 0, w.roundToInt(), h.roundToInt())
        }

        drawable.alpha = (255f * fade).roundToInt().coerceIn(0, 255)
        drawable.draw(canvas)
        // The drawable keeps its alpha between draws, so it is reset here.
        drawable.alpha = 255
    }

    private fun drawContent(canvas: Canvas, l: Laid) {
        if (l.lines.isEmpty()) return

        label.typeface = medium
        label.textSize = l.size
        label.letterSpacing = 0f

        label.color = if (config.whiteText) Color.WHITE else Color.BLACK
        label.alpha = 255

        val x: Float
        when (config.align) {
            Align.CENTER -> { label.textAlign = Paint.Align.CENTER; x = (l.textLeft + l.textRight) / 2f }
            Align.RIGHT -> { label.textAlign = Paint.Align.RIGHT; x = l.textRight }
            else -> { label.textAlign = Paint.Align.LEFT; x = l.textLeft }
        }

        // baseline that vertically centers each line's glyphs within its line height
        val fm = label.fontMetrics
        // ascent is negative, so this baseline puts the midpoint of ascent and descent on the
        // middle of the line.
        var y = l.textTop + l.lineHeight / 2f - (fm.ascent + fm.descent) / 2f

        for (line in l.lines) {
            // a blank line keeps its height but draws nothing
            if (line.isNotEmpty()) canvas.drawText(line, x, y, label)
            y += l.lineHeight
        }
        // The paint is shared across draws, so it is left in its default alignment.
        label.textAlign = Paint.Align.LEFT
    }

    private fun drawIcon(canvas: Canvas, l: Laid) {
        if (config.iconUrl.isEmpty()) return
        val icon = SvgLoader.get(config.iconUrl) ?: return
        if (icon.width <= 0 || icon.height <= 0) return

        // fitted inside the slot keeping its aspect ratio, centered, never stretched
        val box = l.icon
        val aspect = icon.width.toFloat() / icon.height
        // Example: a 2:1 icon in a 64-unit slot is drawn 64 units wide and 32 units high.
        val dw = if (aspect >= 1f) box.width() else box.height() * aspect
        val dh = if (aspect >= 1f) box.width() / aspect else box.height()

        iconBox.set(
            box.centerX() - dw / 2f, box.centerY() - dh / 2f,
            box.centerX() + dw / 2f, box.centerY() + dh / 2f
        )
        // Rebuilt only when a different bitmap object arrives. Identity is compared, not content.
        val sh = if (shaderKey === icon && shader != null) shader!!
        else BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also {
            shader = it; shaderKey = icon
        }
        shaderMatrix.reset()
        // The matrix maps bitmap pixels onto iconBox, so the shader fills exactly the fitted rect.
        shaderMatrix.setScale(iconBox.width() / icon.width, iconBox.height() / icon.height)
        shaderMatrix.postTranslate(iconBox.left, iconBox.top)
        sh.setLocalMatrix(shaderMatrix)
        image.shader = sh

        canvas.drawRect(iconBox, image)
        image.shader = null
    }

    /**
     * Wraps the content: explicit line breaks are kept, a paragraph that overflows its line wraps
     * at whitespace, and a word wider than the box is broken where it overflows. Trailing empty
     * lines are dropped.
     */
    private fun split(size: Float, maxW: Float): List<String> {
        if (maxW <= 0f || size <= 0f) return emptyList()
        // The measure paint must match label's typeface and size, or wrapping would disagree with
        // what is drawn.
        measure.typeface = medium
        measure.textSize = size
        measure.letterSpacing = 0f

        val lines = ArrayList<String>()
        for (paragraph in config.content.split('\n')) {
            // trailing whitespace is dropped, leading whitespace is kept
            val line = paragraph.trimEnd()
            if (line.isEmpty()) {
                lines.add("")
                continue
            }
            if (measure.measureText(line) <= maxW) {
                lines.add(line)
                continue
            }

            // Once a paragraph needs wrapping, runs of whitespace collapse to single spaces and
            // its leading whitespace is lost. Leading whitespace survives only in paragraphs that
            // fit on one line.
            var current = ""
            for (word in line.split(WHITESPACE).filter { it.isNotEmpty() }) {
                val next = if (current.isEmpty()) word else "$current $word"
                if (measure.measureText(next) <= maxW) {
                    current = next
                    continue
                }
                if (current.isNotEmpty()) lines.add(current)
                // a single word wider than the whole box is broken into pieces that fit
                var rest = word
                while (measure.measureText(rest) > maxW) {
                    // At least one character is taken each pass, so a glyph wider than maxW cannot
                    // loop forever.
                    val fit = measure.breakText(rest, true, maxW, null).coerceAtLeast(1)
                    lines.add(rest.substring(0, fit))
                    rest = rest.substring(fit)
                }
                // The leftover piece of a broken word starts the next line and can still have
                // words joined to it.
                current = rest
            }
            if (current.isNotEmpty()) lines.add(current)
        }
        // Trailing blank lines would otherwise count toward fits() and shrink the font for
        // nothing.
        while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)
        return lines
    }

    /** Keeps the first [cap] lines and ends the last kept one with an ellipsis. */
    private fun clamp(lines: List<String>, cap: Int, size: Float, maxW: Float): List<String> {
        if (cap <= 0) return emptyList()
        if (lines.size <= cap) return lines
        // This is the same measuring setup as split, so the ellipsis width matches the drawn text.
        measure.typeface = medium
        measure.textSize = size
        measure.letterSpacing = 0f
        val kept = lines.take(cap).toMutableList()
        val tail = kept[cap - 1]
        // drop characters until the ellipsis fits
        var trimmed = tail
        while (trimmed.isNotEmpty() && measure.measureText("$trimmed$ELLIPSIS") > maxW) {
            // The trimEnd keeps the ellipsis from following a space. If every character is
            // dropped, the line is just the ellipsis.
            trimmed = trimmed.dropLast(1).trimEnd()
        }
        kept[cap - 1] = "$trimmed$ELLIPSIS"
        return kept
    }

    /**
     * The typeface at a CSS weight.
     *
     * Before API 28 weights map to bold, medium or regular.
     */
    private fun weight(value: Int): Typeface {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the numeric weight is passed straight through, without italics.
            return Typeface.create(Typeface.SANS_SERIF, value, false)
        }
        return when {
            value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            else -> Typeface.SANS_SERIF
        }
    }

    companion object {
        private const val TAG = "NoticeBoardAppView"

        private const val ELLIPSIS = "…"
        private const val MAX_LENGTH = 220

        /** design size the layout is scaled against */
        private const val BASE_W = 1081f
        private const val BASE_H = 608f
        private const val FONT_BASE = 52f
        private const val FONT_FLOOR = 35f
        private const val LINE_HEIGHT = 1.0f
        private const val SCRIM_ALPHA = 128
        private const val CONTENT_SPAN = 0.8f
        private const val PAD_X = 16f
        private const val PAD_Y = 8f
        private const val FIT_MIN = 10f
        private const val FIT_PASSES = 14

        /** icon slot size and insets in design units */
        private const val ICON = 64f
        private const val ICON_RIGHT = 16f
        private const val ICON_BOTTOM = 28f

        private val FALLBACK_BG = Color.parseColor("#F9FAFB")

        // runs of whitespace separate words
        private val WHITESPACE = Regex("\\s+")
        private const val FADE_MS = 320f
    }
}
