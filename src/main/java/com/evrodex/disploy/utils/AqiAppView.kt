/*
 * Draws a framed dark background with an uppercased location heading above up to two yellow cards,
 * one for air quality and one for heat index, each with a large centered value. bind stores a
 * Config and onSizeChanged reacts to new sizes; both call relayout, which precomputes every
 * rectangle, font size and baseline into a Laid snapshot. onDraw only reads that snapshot, and
 * calls relayout itself if the snapshot is missing. The whole column is scaled down uniformly when
 * it is too tall for the view. All drawing shares a few Paint objects and one RectF, so each
 * helper sets the typeface, size, color or alpha it needs before using them.
 */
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
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

class AqiAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Immutable input for bind. When hasData is false, onDraw still paints the background and
     * frame but no heading or cards. aqi and heatIndex are drawn exactly as given.
     */
    data class Config(
        val hasData: Boolean = false,
        val location: String = "",
        val aqi: String = "",
        val heatIndex: String = "",
        val showAqi: Boolean = true,
        val showHeat: Boolean = true,
        val background: Int = DEFAULT_BG
    )

    // ── Design metrics ───────────────────────────────────────────────────────
    companion object {
        private const val TAG = "AqiAppView"

        /**
         * Public because Config uses it as its default background.
         */
        val DEFAULT_BG = Color.parseColor("#101010")

        private val CARD_YELLOW = Color.parseColor("#FFFF00")
        private val PANEL_OVERLAY = Color.argb(38, 0, 0, 0)  // rgba(0,0,0,0.15)

        /**
         * Both breakpoints are compared directly against the view width in pixels, with no density
         * conversion. The same applies to every other metric below.
         */
        private const val BREAK_MD = 768f
        private const val BREAK_LG = 1024f
        private const val PAD = 20f
        private const val SPACE_2 = 8f
        private const val SPACE_4 = 16f
        private const val SPACE_5 = 20f
        private const val CARD_PAD = 20f
        private const val CARD_RADIUS = 12f
        private const val CARD_GAP = 16f
        private const val PANEL_H = 160f
        private const val PANEL_H_MD = 240f
        private const val PANEL_RADIUS = 8f
        private const val PANEL_PAD_X = 20f
        private const val SHADOW_DY = 20f        // 0 20px 25px -5px rgba(0,0,0,0.1)
        private const val SHADOW_BLUR = 25f
        private const val SHADOW_SPREAD = 5f
        private const val SHADOW_ALPHA = 0.10f
        private const val TEXT_BASE = 16f
        private const val TEXT_XL = 20f
        private const val TEXT_XL_LINE = 28f
        /**
         * These are fractions of the view width. At a width of 1000 px they give a title of 18 px,
         * a value of 30 px and a label of 15 px, before scaling.
         */
        private const val TITLE_VW = 0.018f
        private const val VALUE_VW = 0.03f
        private const val LABEL_VW = 0.015f
        // Line height = 1.5 × font size.
        private const val LINE_HEIGHT = 1.5f
        private const val BORDER = 4f
        private const val FRAME_RADIUS = 2f

        private const val LABEL_AQI = "Moderate Air Quality"

        private const val TITLE_AQI = "Air Quality"
        private const val TITLE_HEAT = "Heat Index"
        /**
         * Number of stacked translucent rectangles used to fake the blur in drawCardShadow.
         */
        private const val SHADOW_STEPS = 6
    }

    private var config = Config()

    // ── Paints (allocated once) ──────────────────────────────────────────────
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * fill is shared by the background, cards, panels and shadow layers. stroke is used only for
     * the outer frame.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * label is used both to measure baselines and to draw text. measure is used by wrap and
     * fitted.
     */
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused by the frame and by every shadow layer, so each use overwrites the previous bounds.
     */
    private val box = RectF()

    /**
     * Typefaces are resolved once at construction through weight.
     */
    private val regular = weight(400)
    private val medium = weight(500)
    private val semibold = weight(600)
    private val bold = weight(700)
    /**
     * Null when there is no data, the view has no size, or the area inside the padding and border
     * is empty.
     */
    private var laid: Laid? = null

    /**
     * All coordinates are absolute view pixels, and all sizes already include the layout scale.
     */
    private class Card(
        val rect: RectF,
        val panel: RectF,
        val title: String,
        val titleBaseline: Float,
        val titleBold: Boolean,
        val value: String,
        val valueBaseline: Float,
        val valueSize: Float,
        val label: String,
        val labelBaseline: Float
    )

    /**
     * Font sizes and radii are stored already scaled. locationLines holds the wrapped heading
     * text, measured at the unscaled font size.
     */
    private class Laid(
        val scale: Float,
        val locationSize: Float,
        val locationLine: Float,
        val locationLines: List<String>,
        val locationTop: Float,
        val titleSize: Float,
        val labelSize: Float,
        val cardRadius: Float,
        val panelRadius: Float,
        val cards: List<Card>
    )

    // ── Public API ───────────────────────────────────────────────────────────
    fun bind(cfg: Config) {
        config = cfg
        AppLogger.i(
            TAG,
            "bind → location='${cfg.location}' aqi='${cfg.aqi}' heat='${cfg.heatIndex}' " +
                "showAqi=${cfg.showAqi} showHeat=${cfg.showHeat} hasData=${cfg.hasData}"
        )
        /**
         * Relayout happens before invalidate so the next onDraw sees the new positions.
         */
        relayout()
        invalidate()
    }

    /**
     * Intentionally empty; there is nothing animated to stop.
     */
    fun stopAnimations() {
        // Static composition — no background animation to stop.
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        relayout()
    }

    // ── Measurement ──────────────────────────────────────────────────────────
    /**
     * Computes the positions of the location heading and the cards. The whole
     * column is scaled down uniformly when it does not fit the available height.
     */
    private fun relayout() {
        val width = width.toFloat()
        val height = height.toFloat()
        // Leaves laid null, so onDraw draws only the background and frame.
        if (width <= 0f || height <= 0f || !config.hasData) {
            laid = null
            return
        }

        val isLg = width >= BREAK_LG
        val isMd = width >= BREAK_MD

        val padding = PAD
        val contentLeft = padding + BORDER
        val contentTop = padding + BORDER
        // Padding and border are removed on both sides. For example, a width of 1080 gives a
        // content width of 1080 − 48 = 1032.
        val contentWidth = width - 2f * (padding + BORDER)
        val contentHeight = height - 2f * (padding + BORDER)
        if (contentWidth <= 0f || contentHeight <= 0f) {
            laid = null
            return
        }

        val locationSize = if (isLg) TEXT_XL else TEXT_BASE
        val locationLine = if (isLg) TEXT_XL_LINE else TEXT_BASE * LINE_HEIGHT
        val locationBottomGap = if (isLg) SPACE_5 else SPACE_2
        // Wrapping uses the unscaled font size and the full content width. Any later scale-down
        // shrinks the text but keeps the same line breaks.
        val locationLines = wrap(
            config.location.uppercase(Locale.ENGLISH), locationSize, semibold, contentWidth
        )

        val titleSize = width * TITLE_VW
        val titleLine = titleSize * LINE_HEIGHT
        val valueSize = width * VALUE_VW
        val valueLine = valueSize * LINE_HEIGHT
        val labelSize = width * LABEL_VW
        val labelLine = labelSize * LINE_HEIGHT
        val labelGap = if (isLg) SPACE_4 else SPACE_2
        val panelHeight = if (isMd) PANEL_H_MD else PANEL_H
        // A card holds top padding, the title line, a gap, the panel and bottom padding. At 1080
        // px wide: 40 + 29.16 + 8 + 240 = 317.16.
        val cardNaturalHeight = titleLine + 2f * PAD + SPACE_2 + panelHeight
        val headingNaturalHeight =
            locationLines.size * locationLine + locationBottomGap
        val stackHeight = headingNaturalHeight + cardNaturalHeight
        // Scale never exceeds 1. For example, a 365.16 px stack inside a 252 px content height
        // gives a scale of about 0.69.
        val scale = min(1f, contentHeight / stackHeight)

        // The scaled stack is centered vertically, with the leftover height split evenly above and
        // below.
        val stackTop = contentTop + (contentHeight - stackHeight * scale) / 2f
        val locationTop = stackTop
        val cardTop = locationTop + headingNaturalHeight * scale

        // Each entry pairs a title with whether it is the air-quality card. Only the air-quality
        // title is uppercased. If neither flag is set, no cards are built.
        val visible = ArrayList<Pair<String, Boolean>>(2)
        if (config.showAqi) visible.add(TITLE_AQI.uppercase(Locale.ENGLISH) to true)
        if (config.showHeat) visible.add(TITLE_HEAT to false)

        val cardGap = SPACE_4
        // Only card heights are scaled, not widths. With a content width of 1032, two cards are
        // 508 px each with a 16 px gap; a single card is 516 px and is centered 258 px in from the
        // content edge.
        val cardWidth = if (visible.size >= 2) (contentWidth - cardGap) / 2f else contentWidth / 2f
        var left = contentLeft +
                (contentWidth - (cardWidth * visible.size + cardGap * maxOf(0, visible.size - 1))) / 2f

        val cards = ArrayList<Card>(visible.size)
        for ((title, isAqi) in visible) {
            val rect = RectF(left, cardTop, left + cardWidth, cardTop + cardNaturalHeight * scale)
            // titleTop is actually the panel's top edge, below the top padding, the title line and
            // the gap.
            val titleTop = rect.top + (PAD + titleLine + SPACE_2) * scale
            val panelInset = PANEL_PAD_X * scale
            val panel = RectF(
                rect.left + panelInset,
                titleTop,
                rect.right - panelInset,
                titleTop + panelHeight * scale
            )
            val value = if (isAqi) config.aqi else config.heatIndex
            val subLabel = if (isAqi) LABEL_AQI.uppercase(Locale.ENGLISH) else ""

            // The air-quality block stacks the value, a gap and the label. The heat block is just
            // the value line. The block is centered vertically inside the panel.
            val valueBlock = if (isAqi) valueLine + labelGap + labelLine else valueLine
            val valueBlockHeight = valueBlock * scale
            val valueTop = panel.top + (panel.height() - valueBlockHeight) / 2f
            // The value font shrinks when the text is wider than the panel minus its horizontal
            // padding on both sides.
            val effectiveValueSize = fitted(
                value, valueSize * scale, bold, panel.width() - 2f * PAD * scale
            )

            cards.add(
                Card(
                    rect = rect,
                    panel = panel,
                    title = title,
                    titleBaseline = baseline(
                        rect.top + PAD * scale,
                        titleLine * scale,
                        titleSize * scale,
                        if (isAqi) semibold else regular
                    ),
                    titleBold = isAqi,
                    value = value,
                    valueBaseline = baseline(
                        valueTop,
                        valueLine * scale,
                        effectiveValueSize,
                        bold
                    ),
                    valueSize = effectiveValueSize,
                    label = subLabel,
                    labelBaseline = baseline(
                        valueTop + (valueLine + labelGap) * scale,
                        labelLine * scale,
                        labelSize * scale,
                        medium
                    )
                )
            )
            // Cards sit side by side, separated by the unscaled gap.
            left += cardWidth + cardGap
        }

        laid = Laid(
            scale = scale,
            locationSize = locationSize * scale,
            locationLine = locationLine * scale,
            locationLines = locationLines,
            locationTop = locationTop,
            titleSize = titleSize * scale,
            labelSize = labelSize * scale,
            cardRadius = CARD_RADIUS * scale,
            panelRadius = PANEL_RADIUS * scale,
            cards = cards
        )
    }

    // ── Drawing ──────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // With no size there is nothing to draw, and laid would be null anyway.
        if (w <= 0f || h <= 0f) return

        fill.color = config.background
        canvas.drawRect(0f, 0f, w, h, fill)
        stroke.color = android.graphics.Color.BLACK
        stroke.strokeWidth = BORDER
        // The stroke is centered on its path, so insetting by half the border width keeps the full
        // 4 px line inside the view.
        box.set(
            BORDER / 2f, BORDER / 2f,
            w - BORDER / 2f, h - BORDER / 2f
        )
        canvas.drawRoundRect(box, FRAME_RADIUS, FRAME_RADIUS, stroke)

        // Background and frame are drawn even without data.
        if (!config.hasData) return

        // Falls back to computing layout on demand; if that still yields nothing, only the frame
        // stays drawn.
        val state = laid ?: run { relayout(); laid ?: return }

        var y = state.locationTop
        // Each heading line is centered at the view's horizontal midpoint and advances by the
        // scaled line height.
        for (line in state.locationLines) {
            drawText(
                canvas, line, w / 2f,
                baseline(y, state.locationLine, state.locationSize, semibold), state.locationSize,
                semibold, android.graphics.Color.WHITE
            )
            y += state.locationLine
        }
        for (card in state.cards) drawCard(canvas, card, state)
    }

    private fun drawCard(canvas: Canvas, card: Card, state: Laid) {
        // Draw order matters: shadow first, then the card, then the panel, then the text, each
        // painting over the last.
        drawCardShadow(canvas, card.rect, state.cardRadius, state.scale)

        fill.color = CARD_YELLOW
        canvas.drawRoundRect(card.rect, state.cardRadius, state.cardRadius, fill)
        // The translucent black overlay darkens the yellow card under the panel.
        fill.color = PANEL_OVERLAY
        canvas.drawRoundRect(card.panel, state.panelRadius, state.panelRadius, fill)

        val cx = card.rect.centerX()
        drawText(
            canvas, card.title, cx, card.titleBaseline, state.titleSize,
            if (card.titleBold) semibold else regular, android.graphics.Color.BLACK
        )
        drawText(
            canvas, card.value, cx, card.valueBaseline, card.valueSize, bold,
            android.graphics.Color.BLACK
        )
        // The heat card's label is empty, so only the air-quality card draws one.
        if (card.label.isNotEmpty()) {
            drawText(
                canvas, card.label, cx, card.labelBaseline, state.labelSize, medium,
                android.graphics.Color.BLACK
            )
        }
    }

    /**
     * Approximates a soft drop shadow by stacking translucent rounded
     * rectangles that grow outward, offset downward by [SHADOW_DY].
     */
    private fun drawCardShadow(canvas: Canvas, rect: RectF, radius: Float, scale: Float) {
        // The rectangle first shrinks by spread, then each layer grows outward by i × step. At
        // scale 1, step is 25 / 2 / 6 ≈ 2.08, so the outermost layer extends about 12.5 px beyond
        // the shrunken rectangle.
        val spread = SHADOW_SPREAD * scale
        val step = (SHADOW_BLUR * scale / 2f) / SHADOW_STEPS
        fill.color = android.graphics.Color.BLACK
        // Each layer gets alpha round(0.10 × 255 / 6) = 4. Overlapping layers build up a darker
        // center, and coerceAtLeast keeps every layer visible.
        fill.alpha = (SHADOW_ALPHA * 255f / SHADOW_STEPS)
            .roundToInt()
            .coerceAtLeast(1)
        // Layers are drawn from the largest to the smallest, all shifted down by the scaled
        // offset.
        for (i in SHADOW_STEPS downTo 1) {
            val grow = i * step
            box.set(
                rect.left + spread - grow,
                rect.top + spread - grow + SHADOW_DY * scale,
                rect.right - spread + grow,
                rect.bottom - spread + grow + SHADOW_DY * scale
            )
            canvas.drawRoundRect(box, radius + grow, radius + grow, fill)
        }
        // Restores full opacity on the shared fill paint for later users.
        fill.alpha = 255
    }

    // ── Text helpers ─────────────────────────────────────────────────────────
    /** Greedy word wrap; a single word wider than the line stays whole. */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        val value = text.trim()
        if (value.isEmpty() || maxWidth <= 0f) return emptyList()
        measure.typeface = tf
        measure.textSize = size
        // Fast path: text that fits keeps its original inner spacing as one line.
        if (measure.measureText(value) <= maxWidth) return listOf(value)

        // Runs of whitespace collapse to single spaces in the wrapped output.
        val words = value.split(Regex("\\s+"))
        val lines = ArrayList<String>()
        var current = StringBuilder()
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // The isEmpty check places an overlong word on its own line instead of looping or
            // dropping it.
            if (measure.measureText(candidate) <= maxWidth || current.isEmpty()) {
                current = StringBuilder(candidate)
            } else {
                lines.add(current.toString())
                current = StringBuilder(word)
            }
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }

    /**
     * Return the effective point size that makes [text] fit its box width.
     */
    private fun fitted(text: String, size: Float, tf: Typeface, maxWidth: Float): Float {
        if (text.isEmpty() || maxWidth <= 0f) return size
        measure.typeface = tf
        measure.textSize = size
        val actual = measure.measureText(text)
        // The size scales linearly with the overflow. For example, a size of 30 measuring 600 px
        // in a 450 px box becomes 450 / 600 × 30 = 22.5.
        return if (actual <= maxWidth) size else maxWidth / actual * size
    }

    /** Baseline that Canvas.drawText expects for optical vertical centering. */
    private fun baseline(top: Float, line: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val metrics = label.fontMetrics
        return top + line / 2f - (metrics.ascent + metrics.descent) / 2f
    }

    private fun drawText(
        canvas: Canvas, text: String, cx: Float, baseline: Float, size: Float, tf: Typeface,
        color: Int
    ) {
        // Empty text or a non-positive size draws nothing.
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.textAlign = Paint.Align.CENTER
        canvas.drawText(text, cx, baseline, label)
        // Restores the default alignment on the shared label paint.
        label.textAlign = Paint.Align.LEFT
    }

    private fun weight(value: Int): Typeface {
        // API 28 and later accept numeric weights directly. Older versions map 600 and above to
        // bold, 500 to the medium sans-serif family, and everything else to plain sans-serif.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.SANS_SERIF, value, false)
        } else {
            when {
                value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                else -> Typeface.SANS_SERIF
            }
        }
    }
}
