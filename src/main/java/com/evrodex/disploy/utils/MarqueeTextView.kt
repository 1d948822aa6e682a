package com.evrodex.disploy.utils

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A single-line text marquee that moves its label with `translationX`.
 *
 * It is driven by a `Runnable` posted to its own handler, roughly once per
 * frame, which simply stops rescheduling whenever the view is stopped,
 * detached or hidden.
 */
class MarqueeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val label = TextView(context)

    /** RTL: the text rides its leading edge in from the right. */
    private var rtl = false

    /** Scroll speed in pixels per second. */
    private var step = 0f

    /** Distance the text has travelled since its last reset, in pixels. */
    private var travelled = 0f

    private var textW = 0f
    private var running = false
    private var stopped = true

    /** True once a width has been *measured* — not once one is merely available. */
    private var primed = false

    private val tick = object : Runnable {
        override fun run() {
            // This is cleared first so schedule() below can re-post. On an early return it stays
            // clear, so a later attach or visibility change can restart the loop.
            running = false
            if (!canRun()) return
            val now = SystemClock.uptimeMillis()
            // Speed-based rather than per-frame-constant: the text moves by
            // the time actually elapsed since the previous frame.
            if (lastFrame == 0L) lastFrame = now

            if (!primed) prime()   // a view with no width yet cannot move

            // At speed 5 and 32 px text, step is about 117.6 px/s, so a 16 ms frame moves about
            // 1.9 px.
            travelled += step * (now - lastFrame) / 1000f
            lastFrame = now
            val cycle = width + textW
            // One cycle runs from fully off one edge to fully off the other. A width of 400 and
            // textW of 600 give a 1000 px cycle, and travelled 1003 wraps to 3.
            if (cycle > 0f && travelled >= cycle) travelled %= cycle
            apply()
            schedule()
        }
    }

    init {
        // Clip the label to this view.
        setClipChildren(true)
        setClipToPadding(true)
        // The arithmetic below is in LTR coordinates, so the view itself is
        // not allowed to mirror its child. The label carries its own
        // TEXT_DIRECTION instead, set when it is configured.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        label.layoutDirection = View.LAYOUT_DIRECTION_LTR
        label.setSingleLine(true)
        // No ellipsis: the whole string has to scroll.
        label.ellipsize = null
        label.includeFontPadding = false
        // Wrap-content: otherwise the label fills this view, its measured
        // width is the view's width, and the string has nowhere to move.
        addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.CENTER_VERTICAL))
    }

    /**
     * Configure everything, then measure the string exactly once.
     *
     * @param speed scroll amount; null or non-positive uses the default.
     */
    fun bind(text: CharSequence, rightToLeft: Boolean, textSizePx: Float, color: Int, speed: Int?) {
        this.rtl = rightToLeft
        label.setTextColor(color)
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        label.textDirection = if (rtl) View.TEXT_DIRECTION_RTL
                              else View.TEXT_DIRECTION_LTR
        label.text = text

        // Speed scales with the text size and never drops below
        // MIN_PX_PER_SECOND.
        val s = speed?.takeIf { it > 0 } ?: DEFAULT_SCROLL_AMOUNT
        // At 16 px text and speed 5 this comes to about 58.8 px/s, which is raised to 60.
        step = (TICKS_PER_SECOND * s * (textSizePx / REFERENCE_TEXT_PX)).coerceAtLeast(MIN_PX_PER_SECOND)

        // Measure once, here — never from a layout callback.
        measureLabel()

        stopped = text.isEmpty()
        // This forces the start position to be recomputed for the new text. If the width is still
        // 0, onSizeChanged or the first tick primes it instead.
        primed = false
        lastFrame = 0L
        prime()
        apply()
        // Breadcrumbs for a marquee that stands still: `primed` stuck at
        // false means the width arrives but is never observed, `stopped`
        // stuck at true means an early return.
        AppLogger.i(TAG, "bind chars=${text.length} textW=$textW boxW=${width} " +
            "sizePx=$textSizePx rtl=${rtl} pxPerSec=$step primed=$primed stopped=$stopped")
        schedule()
    }

    fun stop() {
        stopped = true
        running = false
        removeCallbacks(tick)
    }

    fun resume() {
        if (label.text.isNullOrEmpty()) return
        stopped = false
        lastFrame = 0L
        schedule()
    }

    // ---- internals -----------------------------------------------------

    private var lastFrame = 0L

    private fun measureLabel() {
        // UNSPECIFIED gives the full single-line width of the string, whatever this view's width
        // is.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        label.measure(unspecified, unspecified)
        textW = label.measuredWidth.toFloat()
        (label.layoutParams as FrameLayout.LayoutParams).apply {
            // The label is pinned to its measured width so later layout passes cannot shrink it to
            // this view.
            width = label.measuredWidth
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            label.layoutParams = this
        }
    }

    /** Sets the starting position once both the box and the text have a width. */
    private fun prime() {
        if (width <= 0 || textW <= 0f) return
        // A string that fits starts fully in view; a longer one starts at the
        // beginning of its cycle.
        travelled = if (textW <= width) textW else 0f
        primed = true
    }

    private fun apply() {
        // RTL moves the text leftwards from the right edge; LTR moves it
        // rightwards from just off the left edge.
        label.translationX = if (rtl) width - travelled else travelled - textW
    }

    private fun canRun() = !stopped && textW > 0f &&
        isAttachedToWindow && visibility == View.VISIBLE && windowVisibility == View.VISIBLE

    private fun schedule() {
        // Several callbacks call schedule(), and the running flag keeps at most one tick posted.
        if (running || !canRun()) return
        running = true
        postDelayed(tick, FRAME_MS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting lastFrame stops time spent detached or hidden from becoming one large jump on
        // the next tick.
        lastFrame = 0L
        schedule()
    }

    override fun onDetachedFromWindow() {
        running = false
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only an unprimed view takes a new start position. A running marquee that is resized
        // keeps its place.
        if (!primed) { prime(); apply() }
        lastFrame = 0L
        schedule()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        lastFrame = 0L
        schedule()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        lastFrame = 0L
        schedule()
    }

    companion object {
        private const val TAG = "MarqueeTextView"
        private const val FRAME_MS = 16L

        /** Text size the scroll speed is scaled against. */
        private const val REFERENCE_TEXT_PX = 16f

        /** Pixels per second per unit of scroll amount at the reference text size. */
        private const val TICKS_PER_SECOND = 11.764706f
        private const val MIN_PX_PER_SECOND = 60f

        private const val DEFAULT_SCROLL_AMOUNT = 5
    }
}
