package com.evrodex.disploy.utils

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Endless dots loader: each dot slides across horizontally while scaling in at
 * the start of the cycle and out at its end. [Handle] pauses, resumes or
 * cancels all dots together.
 */
object DotsLoader {

    /** Total duration of one cycle. */
    private const val CYCLE_MS = 3000L

    /** Fraction of the cycle spent scaling in at the start and out at the end. */
    private const val POP_FRACTION = 0.06f

    /** Horizontal offset, in dp, each dot travels either side of its rest position. */
    private const val TRAVEL_DP = 18f

    /** Animators for each dot, in index order. */
    class Handle(private val animators: List<ObjectAnimator>) {
        /**
         * Skips animators that have not started or are already paused.
         */
        fun pause() = animators.forEach { if (it.isStarted && !it.isPaused) it.pause() }
        fun resume() = animators.forEach { if (it.isPaused) it.resume() }
        /**
         * Cancel leaves each dot at its current translation and scale; nothing is reset.
         */
        fun cancel() = animators.forEach { it.cancel() }
    }

    /**
     * Starts the loading animation on [dots] ([TRAVEL_DP] is converted to pixels
     * with each dot's display metrics). Returns a [Handle] for pause/resume/cancel.
     */
    fun start(vararg dots: View): Handle {
        // Each dot starts a set interval (CYCLE_MS / dots.size) further into the
        // cycle than the previous one, so the dots run out of phase.
        val staggerMs = CYCLE_MS / dots.size
        // With 3 dots the stagger is 1000 ms, so the dots start 0, 1000 and 2000 ms into the
        // cycle.
        return Handle(dots.mapIndexed { index, dot ->
            val travel = dpToPx(dot, TRAVEL_DP)
            // Each dot moves from +travel to -travel, a total of 2 × 18 dp right to left.
            val translateX = PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_X,
                Keyframe.ofFloat(0f, travel),
                Keyframe.ofFloat(1f, -travel)
            )
            // Scale in at the start of the cycle and out at its end
            val scaleX = PropertyValuesHolder.ofKeyframe(
                View.SCALE_X,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(POP_FRACTION, 1f),
                Keyframe.ofFloat(1f - POP_FRACTION, 1f),
                Keyframe.ofFloat(1f, 0f)
            )
            // With 0.06 × 3000 the dot grows over the first 180 ms, holds, then shrinks over the
            // last 180 ms.
            val scaleY = PropertyValuesHolder.ofKeyframe(
                View.SCALE_Y,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(POP_FRACTION, 1f),
                Keyframe.ofFloat(1f - POP_FRACTION, 1f),
                Keyframe.ofFloat(1f, 0f)
            )
            // One animator per dot carries all three properties, which is the unit Handle
            // controls.
            ObjectAnimator.ofPropertyValuesHolder(dot, translateX, scaleX, scaleY).apply {
                duration = CYCLE_MS
                repeatCount = ObjectAnimator.INFINITE
                // Linear timing makes the keyframe fractions map straight to elapsed time.
                interpolator = LinearInterpolator()
                start()
                // The seek comes after start(), so it moves the running animator into its cycle
                // offset.
                currentPlayTime = index * staggerMs
            }
        })
    }

    /** Converts [dp] to pixels using [view]'s own display metrics. */
    private fun dpToPx(view: View, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.resources.displayMetrics)
}
