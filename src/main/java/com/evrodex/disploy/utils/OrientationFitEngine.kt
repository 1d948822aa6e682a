package com.evrodex.disploy.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Applies a display resolution and orientation to views on the connected screen.
 *
 * The scheduled media arrives with a `resolutionName` ("COVER" / "FIT" / "NONE") and an
 * `orientation` ("0" / "90" / "180" / "270", or a plain "... Portrait").
 *
 * The geometry is applied through an Image's `ScaleType` and a TextureView's
 * transform [Matrix]; both must agree.
 */
internal object OrientationFitEngine {

    /** How an asset is fitted onto its canvas. */
    enum class ObjectFit { STRETCH, CONTAIN, COVER }

    // ── Parsing ───────────────────────────────────────────────────────────────

    /**
     * `FIT` stretches, `NONE` contains; `COVER` and anything unrecognised map to
     * [ObjectFit.COVER].
     */
    fun parseFit(resolutionName: String?): ObjectFit =
        when (resolutionName?.uppercase()?.trim()) {
            "NONE" -> ObjectFit.CONTAIN
            "FIT" -> ObjectFit.STRETCH
            else -> ObjectFit.COVER
        }

    /**
     * Normalise to {0, 90, 180, 270}. Without digits, a "portrait" label is 90;
     * anything else is 0.
     */
    fun parseOrientation(raw: String?): Int {
        // Digits win over the label: "270 Portrait" gives 270 and "450" wraps to 90. All digits
        // are joined, so the label only counts when the string holds none.
        val degrees = raw?.filter { it.isDigit() }?.toIntOrNull()
            ?.let { ((it % 360) + 360) % 360 }
            ?: if (raw?.contains("portrait", ignoreCase = true) == true) 90 else 0
        // Other angles, such as 45, fall back to 0 instead of snapping to the nearest quarter
        // turn.
        return when (degrees) {
            90, 180, 270 -> degrees
            else -> 0
        }
    }

    // ── Fit 1: plain Android Views (Image → ScaleType, TextureView → Matrix) ──

    fun imageScaleType(fit: ObjectFit): ImageView.ScaleType = when (fit) {
        ObjectFit.STRETCH -> ImageView.ScaleType.FIT_XY
        ObjectFit.CONTAIN -> ImageView.ScaleType.FIT_CENTER
        ObjectFit.COVER -> ImageView.ScaleType.CENTER_CROP
    }

    /**
     * The canvas an asset is fitted onto. A 90°/270° turn swaps the final view's
     * width and height, so an asset rotated in place is fitted onto the
     * transposed rectangle.
     */
    fun canvasSize(degrees: Int, boxW: Float, boxH: Float): Pair<Float, Float> =
        if (degrees == 90 || degrees == 270) boxH to boxW else boxW to boxH

    /**
     * Rotate a [View] in place about its centre. The view is sized to the
     * transposed canvas and centred, so after rotation it covers the box.
     */
    fun applyViewOrientation(view: View, boxW: Float, boxH: Float, orientationRaw: String?) {
        val degrees = parseOrientation(orientationRaw)
        val (cw, ch) = canvasSize(degrees, boxW, boxH)
        // Reuse existing FrameLayout params when present.
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(cw.toInt(), ch.toInt())
        // Width and height are overwritten even on reused params, so the size from a previous
        // orientation never survives.
        lp.width = cw.toInt()
        lp.height = ch.toInt()
        lp.gravity = Gravity.CENTER
        view.layoutParams = lp
        // The pivot is the centre of the transposed size. For example, a 1920x1080 box at 90° gets
        // a 1080x1920 view centred by gravity, which covers the box exactly after the turn.
        view.pivotX = cw / 2f
        view.pivotY = ch / 2f
        view.rotation = degrees.toFloat()
    }

    /**
     * Apply rotation and the resolution's fit scale to a TextureView
     * fullscreen video.
     *
     * [boxW] / [boxH]        – physical pixel size of the TextureView on screen.
     * [videoW] / [videoH]    – the video's real pixel dimensions (nullable).
     * [orientationRaw]       – raw orientation string ("0" / "90" / "180" / "270").
     * [resolutionName]       – raw resolution string ("COVER" / "FIT" / "NONE").
     */
    fun applyVideoTransform(
        textureView: TextureView,
        boxW: Float,
        boxH: Float,
        videoW: Int?,
        videoH: Int?,
        orientationRaw: String?,
        resolutionName: String?,
    ) {
        // A zero box would divide by zero in the scale below.
        if (boxW <= 0f || boxH <= 0f) return

        val degrees = parseOrientation(orientationRaw)
        val fit = parseFit(resolutionName)

        val cx = boxW / 2f
        val cy = boxH / 2f
        val (cw, ch) = canvasSize(degrees, boxW, boxH)

        // Fit the video inside the rotated canvas per the resolution name, then
        // convert to a scale relative to the view's own dimensions for the Matrix.
        val vW = videoW?.takeIf { it > 0 }?.toFloat()
        val vH = videoH?.takeIf { it > 0 }?.toFloat()
        // Without both video dimensions the video fills the whole canvas, as with STRETCH.
        val (rw, rh) = if (vW != null && vH != null) fitInCanvas(vW, vH, cw, ch, fit) else (cw to ch)
        // A TextureView stretches its content to the box before the matrix applies, so the fitted
        // size is divided by the box size. Example: a 1920x1080 box at 90° with a 1920x1080 video
        // and NONE. The canvas is 1080x1920, the fitted size 1080x607.5, and the scale 0.5625 on
        // both axes.
        var scx = rw / boxW
        var scy = rh / boxH

        val matrix = Matrix()
        matrix.setScale(scx, scy, cx, cy)
        // The scale comes before the rotation, and both turn about the box centre. After the turn
        // the scaled frame occupies 607.5x1080, centred in the box.
        matrix.postRotate(degrees.toFloat(), cx, cy)
        textureView.setTransform(matrix)
        textureView.invalidate()
    }

    /**
     * Size an asset with natural size ([vW] x [vH]) to display on a canvas of
     * ([cw] x [ch]) per [fit].
     *
     * [ObjectFit.CONTAIN] fits fully inside.
     */
    fun fitInCanvas(vW: Float, vH: Float, cw: Float, ch: Float, fit: ObjectFit): Pair<Float, Float> =
        when (fit) {
            ObjectFit.STRETCH -> cw to ch
            ObjectFit.CONTAIN -> {
                // [vW] and [vH] must be positive; the video path filters out zero sizes.
                val s = min(cw / vW, ch / vH)
                (vW * s) to (vH * s)
            }
            ObjectFit.COVER -> {
                // COVER overflows the canvas on one axis. For example, 1920x1080 onto 1080x1920
                // scales by 1.78 to about 3413x1920.
                val s = max(cw / vW, ch / vH)
                (vW * s) to (vH * s)
            }
        }

    // ── Fit 2: composition coordinate mapping ─────────────────────────────────

    /**
     * Width/height/scale of the composition canvas the timeline percentages were
     * authored against. For a portrait composition at 0°/180° the canvas is the
     * portrait rectangle (short side × long side) fitted to the physical screen.
     *
     * @return (canvasW, canvasH, scale) where scale maps composition px → physical px.
     */
    fun compositionCanvas(
        screenW: Float,
        screenH: Float,
        degrees: Int,
        isPortrait: Boolean,
    ): Triple<Float, Float, Float> {
        // A portrait composition on a landscape screen is letterboxed. On 1920x1080 the canvas is
        // 1080x1920 at scale 0.5625, drawn as 607.5x1080.
        if (isPortrait && (degrees == 0 || degrees == 180)) {
            val cw = min(screenW, screenH)
            val ch = max(screenW, screenH)
            val scale = min(screenW / cw, screenH / ch)
            return Triple(cw, ch, scale)
        }
        // Rotated compositions fill the transposed screen at scale 1.
        val (cw, ch) = canvasSize(degrees, screenW, screenH)
        return Triple(cw, ch, 1f)
    }

    /**
     * Physical-pixel rect of a section given in composition percentages.
     * Mirrors the canvas → scale → rotate pipeline so the rect lines up
     * with where the section actually lands on a rotated physical screen.
     */
    fun sectionPhysicalRect(
        screenW: Float,
        screenH: Float,
        degrees: Int,
        isPortrait: Boolean,
        leftPercent: Double,
        topPercent: Double,
        widthPercent: Double,
        heightPercent: Double,
    ): RectF {
        val (cw, ch, scale) = compositionCanvas(screenW, screenH, degrees, isPortrait)
        val secX = (leftPercent / 100.0).toFloat() * cw
        val secY = (topPercent / 100.0).toFloat() * ch
        val secW = (widthPercent / 100.0).toFloat() * cw
        val secH = (heightPercent / 100.0).toFloat() * ch
        val secCx = secX + secW / 2f
        val secCy = secY + secH / 2f

        // The section centre is taken relative to the canvas centre and scaled. It is then rotated
        // about the screen centre, matching applyViewOrientation.
        val vx = (secCx - cw / 2f) * scale
        val vy = (secCy - ch / 2f) * scale
        val rad = Math.toRadians(degrees.toDouble())
        val cosA = cos(rad).toFloat()
        val sinA = sin(rad).toFloat()
        val rx = vx * cosA - vy * sinA
        val ry = vx * sinA + vy * cosA

        val physCx = screenW / 2f + rx
        val physCy = screenH / 2f + ry
        val baseW = secW * scale
        val baseH = secH * scale
        // Example: a 1920x1080 screen at 90°, not portrait, with section 0/0/50/50. The canvas is
        // 1080x1920, and the centre offset (-270,-480) rotates to (480,-270). That gives the rect
        // 960,0 to 1920,540.
        val (physW, physH) = if (degrees == 90 || degrees == 270) baseH to baseW else baseW to baseH

        return RectF(physCx - physW / 2f, physCy - physH / 2f, physCx + physW / 2f, physCy + physH / 2f)
    }
}
