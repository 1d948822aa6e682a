package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.evrodex.disploy.R
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Paints a count-up or countdown timer in a minimal or flip-card style, scaled
 * as one block to fit the view.
 *
 * Numerals are fixed-width (tabular) so the block does not jitter as the value
 * ticks, which is why each run of digits is drawn one glyph per grid cell.
 */
class TimerAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Everything one timer needs to paint: style, units, title, colour, target
     * and completion content.
     */
    data class Config(
        val hasData: Boolean = false,
        val countDown: Boolean = false,
        val style: Style = Style.MINIMAL,
        val units: Units = Units.FULL,
        val title: String = "",
        val subtitle: String = "",
        val background: Int = DEFAULT_BG,
        val targetMs: Long = 0L,
        val invalid: Boolean = false,
        val futureGuard: Boolean = false,
        // The text and the built-in glyph (or none) shown when the countdown finishes.
        val completionMessage: String = "",
        val completionIcon: Completion = Completion.NONE,
    )

    enum class Completion { NONE, THUMBS_UP, BALLOONS, SMILE, TICK }

    enum class Style { MINIMAL, FLIP }

    enum class Units { FULL, DAYS_HOURS, DAYS }

    private var config = Config()
    private var palette = Palette(false)

    fun bind(cfg: Config) {
        config = cfg
        // The palette depends only on the bound background's brightness.
        palette = Palette(isDark(cfg.background))
        // Clearing slots makes the first frame after a bind settle on its values without flipping
        // from the previous config's digits.
        slots.clear()
        AppLogger.i(
            TAG,
            "bind → ${if (cfg.countDown) "countdown" else "countup"} ${cfg.style} units=${cfg.units} " +
                "title='${cfg.title}' target=${cfg.targetMs} invalid=${cfg.invalid} " +
                "guard=${cfg.futureGuard} bg=#${Integer.toHexString(cfg.background)} " +
                "hasData=${cfg.hasData} done='${cfg.completionMessage}'/${cfg.completionIcon}"
        )
        invalidate()
    }

    /**
     * Stop all pending animation and timing callbacks.
     *
     * Unschedules [ticker] immediately so a stray delayed tick can never keep
     * the display awake.
     */
    fun stopAnimations() {
        // View.removeCallbacks drops the runnable whether it was posted with postDelayed or
        // postOnAnimation.
        removeCallbacks(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A tick skipped while detached left no pending callback, so this redraw restarts the
        // chain.
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Unconditional, so no tick can keep the display awake once the view
        // leaves the window.
        stopAnimations()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // View.INVISIBLE/GONE do not always detach, so stop ticking here too.
        if (visibility != VISIBLE) stopAnimations() else invalidate()
    }

    /** Redraws; onDraw then arms the following tick, so there is no per-frame loop. */
    private val ticker = Runnable { invalidate() }

    private fun scheduleNext() {
        // Clearing first keeps at most one pending tick, whichever of the two posts below armed
        // it.
        removeCallbacks(ticker)
        // No data, an invalid config, or a hidden or detached view arms nothing. A later bind,
        // attach or visibility change invalidates the view and restarts the chain through onDraw.
        if (!config.hasData || config.invalid || visibility != VISIBLE || !isAttachedToWindow) return
        // A finished countdown paints one completion frame and never arms another
        // tick, so the finished board holds still and costs nothing. A frame painted
        // just before the target arms one more tick so that completion frame is drawn.
        if (finished(System.currentTimeMillis())) {
            postOnAnimation(ticker)
            return
        }
        if (config.style == Style.FLIP && flipping()) {
            // A flip is mid-animation: re-draw next frame so it animates smoothly.
            postOnAnimation(ticker)
            return
        }
        // Digits only change when the whole second does, so tick at second
        // boundaries instead of 60fps. A guarded count-up paints a blocking
        // message and keeps ticking until the start moment arrives.
        val now = System.currentTimeMillis()
        // At now % 1000 = 300 the tick waits 700 ms to land on the next second. At 999 it would
        // wait only 1 ms, so the 16 ms floor prevents back-to-back redraws. Exactly on a boundary
        // it waits the full 1000 ms.
        postDelayed(ticker, (SECOND_MS - now % SECOND_MS).coerceAtLeast(MIN_TICK_MS))
    }

    /** True while any flip card is still mid-rotation. */
    private fun flipping(): Boolean {
        val now = System.currentTimeMillis()
        // startedAt 0 marks a slot settled on its first value, so it never counts as flipping even
        // though now - 0 is large.
        return slots.values.any { it.startedAt > 0 && now - it.startedAt < FLIP_MS }
    }

    /** True once a countdown has reached its target — the finished frame is static. */
    private fun finished(now: Long): Boolean =
        config.countDown && (config.invalid || now >= config.targetMs)

    /**
     * True while a count-up must show a blocking message instead of counting:
     * the invalid sentinel, or — only when the future guard is on — a start
     * still in the future.
     */
    private fun blocked(now: Long): Boolean =
        !config.countDown && (config.invalid || (config.futureGuard && now < config.targetMs))

    /** Time left for a countdown (never negative), or time elapsed for a count-up. */
    private fun spanFrom(now: Long): Long =
        if (config.countDown) max(0L, config.targetMs - now) else abs(now - config.targetMs)

    /**
     * Days are not capped, so a span of 100 days or more yields three digits and a wider head or
     * card.
     */
    private fun days(span: Long): Int = (span / DAY_MS).toInt()

    /**
     * A span of 90_061_000 ms gives 1 day, 1 hour, 1 minute and 1 second. Each unit takes the
     * remainder of the next larger one.
     */
    private fun hours(span: Long): Int = (span % DAY_MS / HOUR_MS).toInt()

    private fun minutes(span: Long): Int = (span % HOUR_MS / MINUTE_MS).toInt()

    private fun seconds(span: Long): Int = (span % MINUTE_MS / SECOND_MS).toInt()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val now = System.currentTimeMillis()
        // blocked applies only to a count-up and finished only to a countdown, so at most one of
        // pendingStart and done is true.
        val pendingStart = config.hasData && blocked(now)
        val done = config.hasData && finished(now)

        fill.shader = null
        fill.color = if (pendingStart) ERROR_BG else config.background
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData) return
        if (pendingStart) {
            drawError(canvas, w, h)
        } else if (done) {
            drawCompletion(canvas, w, h)
        } else when (config.style) {
            Style.MINIMAL -> drawMinimal(canvas, w, h, now)
            Style.FLIP -> drawFlip(canvas, w, h, now)
        }
        // Every frame that paints timer content re-arms the next tick here. The no-data frame
        // returns above without arming one, and the completion frame only clears any pending tick.
        if (done) removeCallbacks(ticker) else scheduleNext()
    }

    /**
     * Paints the notice shown when a count-up start time is invalid or, under
     * the future guard, has not been reached yet.
     */
    private fun drawError(canvas: Canvas, w: Float, h: Float) {
        val textWidth = maxOf(
            widthOf(ERROR_HEAD, ERROR_HEAD_SIZE, semibold),
            widthOf(ERROR_BODY, ERROR_BODY_SIZE, regular),
        )
        val blockWidth = textWidth
        // The head band is 18 × 1.556 ≈ 28, so the block is about 28 + 8 + 24 = 60 tall before
        // scaling.
        val blockHeight = ERROR_HEAD_SIZE * ERROR_HEAD_LINE + ERROR_GAP +
            ERROR_BODY_SIZE * ERROR_BODY_LINE
        val restore = openBlock(canvas, w, h, blockWidth, blockHeight)
        drawText(
            canvas,
            ERROR_HEAD,
            blockWidth / 2f,
            baseline(0f, ERROR_HEAD_SIZE * ERROR_HEAD_LINE, ERROR_HEAD_SIZE, semibold),
            ERROR_HEAD_SIZE,
            ERROR_TEXT,
            semibold,
            Paint.Align.CENTER,
        )
        drawText(
            canvas,
            ERROR_BODY,
            blockWidth / 2f,
            baseline(
                ERROR_HEAD_SIZE * ERROR_HEAD_LINE + ERROR_GAP,
                ERROR_BODY_SIZE * ERROR_BODY_LINE,
                ERROR_BODY_SIZE,
                regular,
            ),
            ERROR_BODY_SIZE,
            ERROR_TEXT,
            regular,
            Paint.Align.CENTER,
        )
        canvas.restoreToCount(restore)
    }

    /**
     * Paints the finished countdown: an optional circular icon badge, then the
     * message centred below it. The block is sized to its own pieces and scaled
     * like every other view.
     */
    private fun drawCompletion(canvas: Canvas, w: Float, h: Float) {
        val lines = wrap(config.completionMessage, MSG_SIZE, semibold, MSG_MAX_WIDTH)
        // An empty message wraps to no lines and adds 0 width, leaving the block as wide as the
        // badge.
        val messageWidth = lines.maxOfOrNull { widthOf(it, MSG_SIZE, semibold) } ?: 0f
        val messageHeight = lines.size * MSG_LINE
        val blockWidth = maxOf(BADGE, messageWidth)
        val blockHeight = BADGE + BADGE_GAP + messageHeight
        val restore = openBlock(canvas, w, h, blockWidth, blockHeight)

        if (config.completionIcon != Completion.NONE) {
            // Dark disc behind the glyph.
            fill.shader = null
            fill.color = BADGE_FILL
            canvas.drawCircle(blockWidth / 2f, BADGE / 2f, BADGE / 2f, fill)
            drawGlyph(canvas, config.completionIcon, blockWidth / 2f, BADGE / 2f, ICON_SIZE)
        }

        var y = BADGE + BADGE_GAP
        for (line in lines) {
            drawText(
                canvas,
                line,
                blockWidth / 2f,
                baseline(y, MSG_LINE, MSG_SIZE, semibold),
                MSG_SIZE,
                palette.value,
                semibold,
                Paint.Align.CENTER,
            )
            y += MSG_LINE
        }
        canvas.restoreToCount(restore)
    }

    /**
     * Paints the built-in completion icon centred on ([cx], [cy]), its longest
     * side scaled to [size]. Drawables are loaded once per icon.
     */
    private fun drawGlyph(
        canvas: Canvas,
        icon: Completion,
        cx: Float,
        cy: Float,
        size: Float,
    ) {
        val res = when (icon) {
            Completion.THUMBS_UP -> R.drawable.ic_timer_thumbs_up
            Completion.BALLOONS -> R.drawable.ic_timer_balloons
            Completion.SMILE -> R.drawable.ic_timer_smile
            Completion.TICK -> R.drawable.ic_timer_tick
            Completion.NONE -> return
        }
        // getOrPut does not keep a null value, so a drawable that loads as null is requested again
        // on each draw.
        val drawable = glyphs.getOrPut(icon) {
            AppCompatResources.getDrawable(context, res)
        } ?: return
        val iw = drawable.intrinsicWidth
        val ih = drawable.intrinsicHeight
        if (iw <= 0 || ih <= 0) return
        drawable.setBounds(0, 0, iw, ih)
        // Scale the longest side to the target without distorting the artwork.
        val scale = size / max(iw, ih)
        val restore = canvas.save()
        // The translate comes before scale so the offset stays in view units while the drawable
        // paints at its intrinsic bounds.
        canvas.translate(cx - iw * scale / 2f, cy - ih * scale / 2f)
        canvas.scale(scale, scale)
        drawable.draw(canvas)
        canvas.restoreToCount(restore)
    }

    /**
     * Breaks [text] into lines no wider than [maxWidth] at [size]/[tf], packing
     * whole words until the next would overflow. A single word wider than the cap
     * is kept whole (it overflows rather than splitting mid-word).
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        // A message that fits is returned as one unchanged line. Only longer text is split and
        // rebuilt with single spaces.
        if (text.isEmpty()) return emptyList()
        if (widthOf(text, size, tf) <= maxWidth) return listOf(text)
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        for (word in text.split(' ')) {
            // Runs of spaces split into empty strings, which are skipped.
            if (word.isEmpty()) continue
            val candidate = if (line.isEmpty()) word else "$line $word"
            // An empty line always accepts the next word, so a word wider than maxWidth gets a
            // line of its own instead of being dropped.
            if (line.isNotEmpty() && widthOf(candidate, size, tf) > maxWidth) {
                lines.add(line.toString())
                line.setLength(0)
                line.append(word)
            } else {
                line.setLength(0)
                line.append(candidate)
            }
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }

    // --- Minimal ------------------------------------------------------------

    /**
     * Paints the largest leading unit as a large head, the smaller units as a
     * column of value/unit rows beside it and, for a countdown, a trailing
     * label, under an optional title.
     */
    private fun drawMinimal(canvas: Canvas, w: Float, h: Float, now: Long) {
        val span = spanFrom(now)
        val d = days(span)
        val hh = hours(span)
        val mm = minutes(span)
        val ss = seconds(span)
        val down = config.countDown

        val head: String
        val topLabel: String
        val rows = mutableListOf<Card>()
        // For a countdown, 1 d 2 h gives head "01" with HOUR, MIN and SEC rows, and 0 d 0 h 0 m 42
        // s gives head "42" with no rows. A count-up at 0 h 0 m 42 s gives head "00" with a "42"
        // SEC row.
        when {
            d > 0 -> {
                head = pad(d)
                topLabel = DAYS_LEFT
                rows.add(Card(SLOT_HOURS, pad(hh), HOUR_UNIT))
                rows.add(Card(SLOT_MINUTES, pad(mm), MIN_UNIT))
                rows.add(Card(SLOT_SECONDS, pad(ss), SEC_UNIT))
            }
            hh > 0 -> {
                head = pad(hh)
                topLabel = HOURS_LEFT
                rows.add(Card(SLOT_MINUTES, pad(mm), MIN_UNIT))
                rows.add(Card(SLOT_SECONDS, pad(ss), SEC_UNIT))
            }
            // Under a minute a countdown shows only the seconds; a count-up
            // keeps the minute head with a seconds row.
            down && mm <= 0 -> {
                head = pad(ss)
                topLabel = SECONDS_LEFT
            }
            else -> {
                head = pad(mm)
                topLabel = MINUTES_LEFT
                rows.add(Card(SLOT_SECONDS, pad(ss), SEC_UNIT))
            }
        }

        // Only a countdown carries the trailing label.
        val caption = if (down) topLabel else ""

        // A countdown spaces the group wider and sets a smaller title with no gap below it.
        val gap = if (down) MINIMAL_GAP else STACK_GAP
        val titleSize = if (down) CD_MIN_TITLE_SIZE else TITLE_SIZE
        val titleLine = if (down) CD_MIN_TITLE_LINE else TITLE_LINE
        val titleGap = if (down) 0f else STACK_GAP
        val headSize = MINIMAL_HEAD_SIZE
        val headLine = MINIMAL_HEAD_SIZE * LINE
        val captionSize = TRAIL_SIZE
        val captionLine = TRAIL_LINE
        val rowSize = ROW_SIZE
        val rowLine = ROW_LINE

        val headWidth = runWidth(head, headSize, regular)
        var cardsWidth = 0f
        rows.forEach {
            cardsWidth = max(
                cardsWidth,
                runWidth(it.value, rowSize, bold) + ROW_GAP + widthOf(it.label, ROW_UNIT_SIZE, regular),
            )
        }
        val cardsHeight = rows.size * rowLine
        // The head band is 150 × 1.5 = 225. That exceeds three rows of 28 (84) and the 28 caption,
        // so the head normally sets the group height and the rows and caption are centred against
        // it.
        val groupHeight = max(max(headLine, cardsHeight), if (caption.isEmpty()) 0f else captionLine)
        val captionWidth = if (caption.isEmpty()) 0f else widthOf(caption, captionSize, bold)
        // Gaps are added only for parts that exist, so a countdown under a minute is just the
        // head, a gap, the 40 margin and the caption.
        val groupWidth = headWidth +
            (if (rows.isEmpty()) 0f else gap + cardsWidth) +
            (if (caption.isEmpty()) 0f else gap + TRAIL_MARGIN + captionWidth)
        val title = config.title
        val hasTitle = title.isNotEmpty()
        val titleWidth = if (hasTitle) widthOf(title, titleSize, semibold) else 0f
        val headerHeight = if (hasTitle) titleLine + titleGap else 0f
        val blockWidth = max(titleWidth, groupWidth)
        val blockHeight = headerHeight + groupHeight
        val restore = openBlock(canvas, w, h, blockWidth, blockHeight)

        if (hasTitle) {
            drawText(
                canvas,
                title,
                blockWidth / 2f,
                baseline(0f, titleLine, titleSize, semibold),
                titleSize,
                palette.strong,
                semibold,
                Paint.Align.CENTER,
            )
        }
        var x = (blockWidth - groupWidth) / 2f
        val groupTop = headerHeight
        drawRun(canvas, head, x, baseline(groupTop + (groupHeight - headLine) / 2f, headLine, headSize, regular), headSize, palette.strong, regular)
        x += headWidth
        if (rows.isNotEmpty()) {
            x += gap
            var rowY = groupTop + (groupHeight - cardsHeight) / 2f
            rows.forEach {
                val wdt = runWidth(it.value, rowSize, bold)
                drawRun(
                    canvas,
                    it.value,
                    x,
                    baseline(rowY, rowLine, rowSize, bold),
                    rowSize,
                    palette.value,
                    bold,
                )
                drawText(
                    canvas,
                    it.label,
                    x + wdt + ROW_GAP,
                    baseline(rowY, rowLine, ROW_UNIT_SIZE, regular),
                    ROW_UNIT_SIZE,
                    palette.unit,
                    regular,
                )
                rowY += rowLine
            }
            x += cardsWidth
        }
        if (caption.isNotEmpty()) {
            x += gap + TRAIL_MARGIN
            drawText(
                canvas,
                caption,
                x,
                baseline(groupTop + (groupHeight - captionLine) / 2f, captionLine, captionSize, bold),
                captionSize,
                palette.strong,
                bold,
            )
        }
        canvas.restoreToCount(restore)
    }

    // --- Flip ---------------------------------------------------------------

    /**
     * Paints one flip card per unit (days, plus hours unless days-only, plus
     * minutes and seconds for full units), each at least 100×100 with 50-size
     * digits and a caption below, under an optional title and, for a
     * countdown, a subtitle.
     */
    private fun drawFlip(canvas: Canvas, w: Float, h: Float, now: Long) {
        val span = spanFrom(now)
        val d = days(span)
        val hh = hours(span)
        val mm = minutes(span)
        val ss = seconds(span)
        // The days card is always present, so cards is never empty and FLIP_GAP × (size - 1) below
        // is never negative.
        val cards = mutableListOf(Card(SLOT_DAYS, pad(d), DAYS_LABEL))
        if (config.units != Units.DAYS) cards.add(Card(SLOT_HOURS, pad(hh), HOURS_LABEL))
        if (config.units == Units.FULL) {
            cards.add(Card(SLOT_MINUTES, pad(mm), MINUTES_LABEL))
            cards.add(Card(SLOT_SECONDS, pad(ss), SECONDS_LABEL))
        }

        val countDown = config.countDown
        val digitSize = FLIP_CARD * FLIP_DIGIT_RATIO
        val cellH = FLIP_CARD
        val captionSize = if (countDown) CD_LABEL_SIZE else CU_LABEL_SIZE
        val captionLine = CD_LABEL_LINE
        val captionGap = if (countDown) CD_LABEL_MARGIN else CU_LABEL_MARGIN
        val captionTf = if (countDown) semibold else regular
        val captionColor = if (countDown) palette.soft else palette.caption

        val cellW = FloatArray(cards.size)
        val blockW = FloatArray(cards.size)
        // The captions paint uppercase in countdown (used twice: measuring each
        // block and again when drawing), so build their text once.
        val captionText = Array(cards.size) { i ->
            val label = cards[i].label
            // Locale.ENGLISH keeps the uppercasing independent of the device locale.
            if (countDown) label.uppercase(Locale.ENGLISH) else label
        }
        for (i in cards.indices) {
            // A card is at least 100 wide. It grows only when the padded digit run is wider, for
            // example three day digits whose cells total more than 76 at size 50.
            cellW[i] = max(FLIP_CARD, runWidth(cards[i].value, digitSize, bold) + FLIP_CARD_PAD * 2)
            blockW[i] = max(cellW[i], widthOf(captionText[i], captionSize, captionTf))
        }
        val row = blockW.sum() + FLIP_GAP * (cards.size - 1)
        val block = captionGap + cellH + captionLine

        val title = config.title
        val hasTitle = title.isNotEmpty()
        val titleSize = if (countDown) CD_TITLE_SIZE else TITLE_SIZE
        val titleLine = if (countDown) CD_TITLE_LINE else TITLE_LINE
        val titleTf = if (countDown) medium else semibold
        val titleColor = if (countDown) palette.value else palette.strong
        val subtitle = config.subtitle
        val hasSubtitle = countDown && subtitle.isNotEmpty()
        // Title, and for a countdown a regular-weight subtitle beneath it.
        val titleW = if (hasTitle) widthOf(title, titleSize, titleTf) else 0f
        val subW = if (hasSubtitle) {
            widthOf(subtitle, SUB_SIZE, regular)
        } else {
            0f
        }
        val titleH = (if (hasTitle) titleLine else 0f) + (if (hasSubtitle) SUB_LINE else 0f)

        val outerW = max(row, max(titleW, subW))
        // The 40 margin above the cards appears only when a title or subtitle is drawn.
        val blockH = titleH + (if (titleH > 0f) FLIP_ROW_MARGIN_TOP else 0f) + block
        val restore = openBlock(canvas, w, h, outerW, blockH)
        var y = 0f
        if (hasTitle) {
            drawText(canvas, title, outerW / 2f, baseline(y, titleLine, titleSize, titleTf), titleSize, titleColor, titleTf, Paint.Align.CENTER)
            y += titleLine
        }
        if (hasSubtitle) {
            drawText(canvas, subtitle, outerW / 2f, baseline(y, SUB_LINE, SUB_SIZE, regular), SUB_SIZE, palette.soft, regular, Paint.Align.CENTER)
            y += SUB_LINE
        }
        if (titleH > 0f) y += FLIP_ROW_MARGIN_TOP

        var x = (outerW - row) / 2f
        for (i in cards.indices) {
            val cx = x + (blockW[i] - cellW[i]) / 2f  // centre a narrow card under a wide caption
            drawFlipCard(canvas, cx, y, cellW[i], cellH, cards[i].key, cards[i].value, now, digitSize)
            drawText(
                canvas, captionText[i],
                x + blockW[i] / 2f,
                baseline(y + cellH + captionGap, captionLine, captionSize, captionTf),
                captionSize, captionColor, captionTf, Paint.Align.CENTER,
            )
            x += blockW[i] + FLIP_GAP
        }
        canvas.restoreToCount(restore)
    }

    /**
     * Paints one flip card: a settled face whose halves are clipped separately,
     * a mid seam with corner pins and, while a value change is turning, a flap
     * rotated about the seam with a [Camera] perspective transform.
     */
    private fun drawFlipCard(
        canvas: Canvas, left: Float, top: Float, w: Float, h: Float,
        key: String, value: String, now: Long, digit: Float,
    ) {
        val slot = slots.getOrPut(key) { Slot() }
        if (slot.current != value) {
            // The first value a slot ever sees becomes both previous and current, with startedAt
            // left at 0. That value appears settled instead of flipping in from an empty card. A
            // later change records now and starts an 800 ms turn.
            slot.previous = if (slot.current.isEmpty()) value else slot.current
            slot.startedAt = if (slot.current.isEmpty()) 0L else now
            slot.current = value
        }
        // Slots reset on bind, so the very first frame (startedAt == 0) settles on
        // the initial value with no flip; after that every value change turns a flap.
        // A turn timed from a later instant than now (clock stepped back) is treated as finished.
        if (now < slot.startedAt) slot.startedAt = 0L
        val elapsed = if (slot.startedAt == 0L) FLIP_MS else now - slot.startedAt
        // The settled top half switches to the new value half-way through the
        // turn; the settled bottom half switches once the turn completes.
        val lowerShown = if (elapsed >= FLIP_HALF_MS) slot.current else slot.previous
        val upperShown = if (elapsed >= FLIP_MS) slot.current else slot.previous

        // Settled face, each half of the digit clipped on its own.
        drawFlipFace(canvas, left, top, w, h)
        clipHalf(canvas, left, top, w, h, upper = true) {
            drawFlipDigit(canvas, lowerShown, left, top, w, h, digit)
        }
        clipHalf(canvas, left, top, w, h, upper = false) {
            drawFlipDigit(canvas, upperShown, left, top, w, h, digit)
        }
        // Sharp mid seam + corner pins, over the settled halves (not over a turning flap).
        fill.shader = null
        fill.color = palette.rule
        // With FLIP_DIVIDER 1.5 the seam spans 0.75 above and below the card centre. The pins are
        // centred on the card's left and right edges.
        canvas.drawRect(left, top + h / 2f - FLIP_DIVIDER / 2f, left + w, top + h / 2f + FLIP_DIVIDER / 2f, fill)
        canvas.drawCircle(left, top + h / 2f, FLIP_PIN, fill)
        canvas.drawCircle(left + w, top + h / 2f, FLIP_PIN, fill)

        // Once the turn is done, only the settled face is painted and no flap is drawn.
        if (elapsed >= FLIP_MS) return

        // 0 → FLIP_HALF_MS turns the TOP half (angle 0→-90); FLIP_HALF_MS →
        // FLIP_MS turns the BOTTOM half down (angle 90→0). Easing accelerates the
        // first half of the turn and decelerates the second.
        val half = FLIP_HALF_MS.toFloat()
        val turningTop = elapsed < FLIP_HALF_MS
        // With FLIP_MS 800, at elapsed 200 the top turn has raw 0.5, t 0.25 and angle -22.5°. At
        // elapsed 600 the bottom turn has raw 0.5, t 0.75 and angle 22.5°. The flap passes edge-on
        // at the 400 ms midpoint.
        val raw = if (turningTop) elapsed / half else (elapsed - FLIP_HALF_MS) / half
        // t is raw² for the top half and 1 - (1 - raw)² for the bottom, so the turn is fastest as
        // the flap passes the seam.
        val t = if (turningTop) raw * raw else 1f - (1f - raw) * (1f - raw)
        val angle = if (turningTop) -90f * t else 90f * (1f - t)
        // The flap shows the leaving value while the top turns, the new value
        // while the bottom turns.
        val flapValue = if (turningTop) slot.previous else slot.current
        // This save wraps the flap transform, so the concat is undone before the next card is
        // drawn.
        val openCard = canvas.save()
        // save and restore around rotateX stop the rotation from building up on the shared camera
        // across cards and frames. getMatrix overwrites flipMatrix each time.
        camera.save()
        // With h at FLIP_CARD 100 the camera sits at z = -(3 × 100) / 72 ≈ -4.17 units. The eye
        // distance grows with card height, so a taller card gets the same perspective.
        camera.setLocation(0f, 0f, -(FLIP_PERSPECTIVE * h) / CAMERA_UNIT)
        camera.rotateX(angle)
        camera.getMatrix(flipMatrix)
        camera.restore()
        val midX = left + w / 2f
        val midY = top + h / 2f
        // Camera rotates about the origin, so the matrix first moves the card centre to the origin
        // and then moves it back. The flap then hinges on the mid seam rather than on the canvas
        // corner.
        flipMatrix.preTranslate(-midX, -midY)
        flipMatrix.postTranslate(midX, midY)
        canvas.concat(flipMatrix)

        // The clip is applied after concat, so the clipped half rotates with the flap instead of
        // being cut off at the settled seam.
        clipHalf(canvas, left, top, w, h, upper = turningTop) {
            drawFlipFace(canvas, left, top, w, h)
            drawFlipDigit(canvas, flapValue, left, top, w, h, digit)
            // Shadow thickens toward the seam, then lifts as the new lower half unfolds.
            val shade = ((if (turningTop) t else 1f - t) * FLIP_SHADE_ALPHA).toInt()
            fill.shader = null
            fill.color = Color.argb(shade, 0, 0, 0)
            canvas.drawRect(left, top, left + w, top + h, fill)
        }
        canvas.restoreToCount(openCard)
    }

    /** Clips to one settled half (top = [upper], else bottom) and restores the clip. */
    private inline fun clipHalf(
        canvas: Canvas, left: Float, top: Float, w: Float, h: Float,
        upper: Boolean, draw: () -> Unit,
    ) {
        val half = canvas.save()
        if (upper) canvas.clipRect(left, top, left + w, top + h / 2f)
        else canvas.clipRect(left, top + h / 2f, left + w, top + h)
        draw()
        canvas.restoreToCount(half)
    }

    /** Paints a card's unclipped face: white fill and rounded ring. */
    private fun drawFlipFace(canvas: Canvas, left: Float, top: Float, w: Float, h: Float) {
        box.set(left, top, left + w, top + h)
        fill.shader = null
        fill.color = FLIP_CARD_FILL
        canvas.drawRoundRect(box, FLIP_RADIUS, FLIP_RADIUS, fill)
        stroke.color = FLIP_CARD_BORDER
        stroke.strokeWidth = FLIP_BORDER
        // Insetting by half the stroke width keeps the 1px ring inside the filled rounded rect.
        box.inset(FLIP_BORDER / 2f, FLIP_BORDER / 2f)
        canvas.drawRoundRect(box, FLIP_RADIUS, FLIP_RADIUS, stroke)
    }

    /** Draws a card's centred, fixed-width digit at [size]. */
    private fun drawFlipDigit(
        canvas: Canvas, text: String, left: Float, top: Float, w: Float, h: Float, size: Float,
    ) {
        drawRunCentered(canvas, text, left + w / 2f, baseline(top, h, size, bold), size, FLIP_DIGIT_COLOR, bold)
    }

    // --- Shared transform and geometry -------------------------------------

    /**
     * Centres a [blockW]×[blockH] block in the view, scaled so it fills at most
     * [FILL] of each side and is never enlarged past [MAX_SCALE].
     *
     * @return the canvas save count to restore once the block is drawn.
     */
    private fun openBlock(canvas: Canvas, w: Float, h: Float, blockW: Float, blockH: Float): Int {
        // A 1920×1080 view and a 600×300 block give 1920 × 0.75 / 600 = 2.4 and 0.75 × 1080 / 300
        // = 2.7, so the scale is 2.4. An 80×40 block would want 18 and is capped at 4.
        val raw = min(w * FILL / blockW, FILL * h / blockH)
        // A zero-sized block divides to infinity or NaN, so it is drawn at scale 1 instead.
        val scale = if (blockW > 0f && blockH > 0f && !raw.isNaN()) {
            raw.coerceAtMost(MAX_SCALE)
        } else 1f
        val restore = canvas.save()
        // The three steps apply right to left: the block centre moves to the origin, is scaled
        // there, then lands on the view centre.
        canvas.translate(w / 2f, h / 2f)
        canvas.scale(scale, scale)
        canvas.translate(-blockW / 2f, -blockH / 2f)
        return restore
    }

    /** Baseline that centres a block of [size] text inside a [lineHeight] band. */
    private fun baseline(top: Float, lineHeight: Float, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        val m = label.fontMetrics
        // fontMetrics.ascent is negative, so subtracting the midpoint of ascent and descent
        // centres the glyph box in the band. For example, a 36 band with ascent -28 and descent 7
        // gives a baseline at top + 18 + 10.5 = top + 28.5.
        return top + lineHeight / 2f - (m.ascent + m.descent) / 2f
    }

    /** Advance width of [text] at [size], for centring a block before drawing it. */
    private fun widthOf(text: String, size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        return label.measureText(text)
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        baselineY: Float,
        size: Float,
        color: Int,
        tf: Typeface,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.textAlign = align
        canvas.drawText(text, x, baselineY, label)
        // label is shared by every measure and draw helper, so alignment goes back to LEFT for
        // callers that assume it.
        label.textAlign = Paint.Align.LEFT
    }

    /** Width of a numeric grid cell at [size]: the widest digit in [tf]. */
    private fun digitCell(size: Float, tf: Typeface): Float {
        label.typeface = tf
        label.textSize = size
        var widest = 0f
        // Measuring all ten digits makes the cell wide enough for any of them, so a value's width
        // depends only on its length.
        for (c in DIGITS) widest = max(widest, label.measureText(c.toString()))
        return widest
    }

    /** Width of [text] at [size], with digits on the fixed numeric grid. */
    private fun runWidth(text: String, size: Float, tf: Typeface): Float {
        val cell = digitCell(size, tf)
        label.typeface = tf
        label.textSize = size
        var total = 0f
        for (c in text) total += if (c.isDigit()) cell else label.measureText(c.toString())
        return total
    }

    /**
     * Draws [text] starting at [left] with tabular numerals: every digit is
     * centred in a cell of the same width, so ticking values don't shift.
     */
    private fun drawRun(
        canvas: Canvas,
        text: String,
        left: Float,
        baselineY: Float,
        size: Float,
        color: Int,
        tf: Typeface,
    ) {
        if (text.isEmpty() || size <= 0f) return
        val cell = digitCell(size, tf)
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.textAlign = Paint.Align.LEFT
        var x = left
        for (c in text) {
            val glyph = c.toString()
            val ink = label.measureText(glyph)
            if (c.isDigit()) {
                // Each digit is centred in its cell, so a narrow 1 sits in the same slot a wide 0
                // would.
                canvas.drawText(glyph, x + (cell - ink) / 2f, baselineY, label)
                x += cell
            } else {
                canvas.drawText(glyph, x, baselineY, label)
                x += ink
            }
        }
    }

    private fun drawRunCentered(
        canvas: Canvas,
        text: String,
        centerX: Float,
        baselineY: Float,
        size: Float,
        color: Int,
        tf: Typeface,
    ) {
        drawRun(canvas, text, centerX - runWidth(text, size, tf) / 2f, baselineY, size, color, tf)
    }

    private fun isDark(color: Int): Boolean {
        val r = Color.red(color) / 255f
        val g = Color.green(color) / 255f
        val b = Color.blue(color) / 255f
        // Rec. 709 luma: dark enough that gray text would sink into it.
        return LUMA_R * r + LUMA_G * g + LUMA_B * b < DARK_THRESHOLD
    }

    /**
     * Sans-serif at a numeric weight. Pre-P falls back to the nearest built-in step.
     */
    private fun weight(value: Int): Typeface = when {
        // From API 28 any numeric weight is honoured. Earlier, 600 and up map to bold, 500 to 599
        // to the medium family, and anything lower to regular.
        Build.VERSION.SDK_INT >= 28 -> Typeface.create(Typeface.SANS_SERIF, value, false)
        value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        else -> Typeface.SANS_SERIF
    }

    /**
     * 5 becomes "05", 42 stays "42" and 123 stays "123". Values are never negative because spans
     * are clamped or absolute.
     */
    private fun pad(v: Int): String = if (v < 10) "0$v" else v.toString()

    /** One unit to paint: its flip slot key, padded value and label. */
    private class Card(val key: String, val value: String, val label: String)

    /** Fixed per-mode palette, resolved when the background is bound. */
    private class Palette(dark: Boolean) {
        val strong = if (dark) Color.WHITE else Color.BLACK  // minimal head and label · count-up titles
        val value = if (dark) Color.WHITE else VALUE_DARK    // minimal row values · countdown flip titles
        val caption = if (dark) GRAY_300 else GRAY_600       // count-up flip captions
        val unit = if (dark) GRAY_200 else UNIT_GRAY         // minimal unit words
        val soft = if (dark) SOFT_LIGHT else SOFT_DARK       // countdown flip captions · subtitles
        val rule = if (dark) GRAY_500 else GRAY_300          // the mid seam + flip pins
    }

    private class Slot {
        var current: String = ""
        var previous: String = ""
        var startedAt: Long = 0L
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val camera = Camera()
    private val flipMatrix = Matrix()
    private val slots = HashMap<String, Slot>()
    /** Completion drawables, loaded once per [Completion]. */
    private val glyphs = HashMap<Completion, Drawable?>()
    private val regular = Typeface.SANS_SERIF
    private val medium = weight(500)
    private val semibold = weight(600)
    private val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

    companion object {
        private const val TAG = "TimerAppView"
        private const val DAY_MS = 86_400_000L
        private const val HOUR_MS = 3_600_000L
        private const val MINUTE_MS = 60_000L
        private const val SECOND_MS = 1_000L
        private const val MIN_TICK_MS = 16L
        private const val MAX_SCALE = 4f
        private const val FILL = 0.75f         // fraction of each side the block may fill

        // Digits measured for the fixed-width numeric grid.
        private const val DIGITS = "0123456789"

        private const val SLOT_DAYS = "days"
        private const val SLOT_HOURS = "hours"
        private const val SLOT_MINUTES = "minutes"
        private const val SLOT_SECONDS = "seconds"

        private const val DAYS_LEFT = "DAYS LEFT UNTIL"
        private const val HOURS_LEFT = "HOURS LEFT UNTIL"
        private const val MINUTES_LEFT = "MINUTES LEFT UNTIL"
        private const val SECONDS_LEFT = "SECONDS LEFT UNTIL"

        // Minimal row unit words.
        private const val HOUR_UNIT = "HOUR"
        private const val MIN_UNIT = "MIN"
        private const val SEC_UNIT = "SEC"

        // Flip card captions.
        private const val DAYS_LABEL = "Days"
        private const val HOURS_LABEL = "Hours"
        private const val MINUTES_LABEL = "Minutes"
        private const val SECONDS_LABEL = "Seconds"

        // Title and subtitle sizes.
        private const val TITLE_SIZE = 30f
        private const val TITLE_LINE = 36f
        private const val SUB_SIZE = 20f
        private const val SUB_LINE = 28f

        // Count-up flip caption sizing.
        private const val CU_LABEL_SIZE = 20f
        private const val CU_LABEL_LINE = 28f
        private const val CU_LABEL_MARGIN = 16f

        // Countdown title and caption sizing.
        private const val CD_TITLE_SIZE = 36f
        private const val CD_TITLE_LINE = 40f
        private const val CD_MIN_TITLE_SIZE = 24f
        private const val CD_MIN_TITLE_LINE = 32f
        private const val CD_LABEL_SIZE = 18f
        private const val CD_LABEL_LINE = 28f
        private const val CD_LABEL_MARGIN = 12f
        // Minimal trailing label, head and rows.
        private const val TRAIL_SIZE = 20f
        private const val TRAIL_LINE = 28f
        private const val TRAIL_MARGIN = 40f
        private const val MINIMAL_HEAD_SIZE = 150f
        private const val LINE = 1.5f          // head line height, in multiples of its size
        private const val ROW_SIZE = 20f
        private const val ROW_LINE = 28f
        private const val ROW_GAP = 8f
        private const val ROW_UNIT_SIZE = 14f
        private const val MINIMAL_GAP = 20f
        private const val STACK_GAP = 8f

        // Flip card sizing.
        private const val FLIP_CARD = 100f
        private const val FLIP_CARD_PAD = 12f
        private const val FLIP_DIGIT_RATIO = 0.5f
        private const val FLIP_GAP = 16f
        private const val FLIP_ROW_MARGIN_TOP = 40f
        private const val FLIP_RADIUS = 8f      // card corner radius
        private const val FLIP_MS = 800L        // per-card turn
        private const val FLIP_HALF_MS = FLIP_MS / 2   // the top half turns first, then the bottom turns down
        private const val FLIP_DIVIDER = 1.5f   // mid-seam line height, drawn half above and half below centre
        private const val FLIP_PIN = 4f         // corner pin radius
        private const val FLIP_BORDER = 1f      // rounded-card outline: 1px
        private const val FLIP_PERSPECTIVE = 3f   // Camera eye distance, in card heights (softens the turn)
        private const val CAMERA_UNIT = 72f       // pixels per Camera location unit
        private const val FLIP_SHADE_ALPHA = 46f  // deepest mid-flip shadow on a hinging half (~0.18α)
        private const val ICON_SIZE = 35f      // completion glyph size
        private const val BADGE = 64f          // completion badge disc diameter
        private const val BADGE_GAP = 40f      // badge → message gap
        private const val MSG_SIZE = 24f       // completion message size
        private const val MSG_LINE = 32f       // completion message line height
        private const val MSG_MAX_WIDTH = 900f // wrap a long message rather than run off the board

        private const val DARK_THRESHOLD = 0.5f
        // Rec. 709 luma coefficients for colour brightness.
        private const val LUMA_R = 0.2126f
        private const val LUMA_G = 0.7152f
        private const val LUMA_B = 0.0722f

        // Default board background.
        val DEFAULT_BG = Color.parseColor("#F9FAFB")

        // Error board shown while a count-up cannot start.
        private val ERROR_BG = Color.parseColor("#FDCE0B")
        private val ERROR_TEXT = Color.parseColor("#111827")   // grey-900
        private const val ERROR_HEAD_SIZE = 18f
        private const val ERROR_HEAD_LINE = 1.556f         // 28 px reference line
        private const val ERROR_BODY_SIZE = 16f
        private const val ERROR_BODY_LINE = 1.5f
        private const val ERROR_GAP = 8f
        private const val ERROR_HEAD =
            "Sorry, the start time given is in the future or has not been set."
        private const val ERROR_BODY = "Please reconfigure the application again."

        // Raw colours the Palette picks from by background brightness.
        private val VALUE_DARK = Color.parseColor("#2D313A")  // minimal light-mode row values
        private val UNIT_GRAY = Color.parseColor("#555659")   // minimal light-mode unit words
        private val SOFT_DARK = Color.parseColor("#C24B5563") // soft surface text, ~76% on light
        private val SOFT_LIGHT = Color.parseColor("#D1D5DB")  // soft surface text on dark
        private val GRAY_200 = Color.parseColor("#E5E7EB")
        private val GRAY_300 = Color.parseColor("#D1D5DB")
        private val GRAY_500 = Color.parseColor("#6B7280")
        private val GRAY_600 = Color.parseColor("#4B5563")

        // Completion badge disc.
        private val BADGE_FILL = Color.parseColor("#2D313A")

        // Flip palette, the same on every background.
        private val FLIP_CARD_FILL = Color.WHITE
        private val FLIP_CARD_BORDER = GRAY_300
        private val FLIP_DIGIT_COLOR = Color.parseColor("#111827")   // grey-900
    }
}
