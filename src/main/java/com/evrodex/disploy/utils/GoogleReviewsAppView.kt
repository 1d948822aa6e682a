/*
 * Paints a rotating carousel of review cards onto the canvas, each card holding an avatar, the
 * author, wrapped body text and a star row above a footer with the place's details and a QR code.
 * bind stores a Config, relayout turns the view size into shared geometry held in Laid, and
 * bodyFor measures each review once into a cached Body. onDraw works out the current review and
 * slide progress from time elapsed since cycleStartedAt, while a self-reposting ticker keeps
 * frames coming. Avatars load through Glide for only the current and next review, and QR rasters
 * sit in a small LRU cache; size or config changes clear both layout caches.
 */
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
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Google reviews slide: cycles through reviews, with the place footer and a QR code,
 * drawn straight onto the canvas. Uses the shared [GlideNetwork] / [QrCode] /
 * [ReviewGlyphs] helpers.
 *
 * Each review is laid out to fill its slide: the type sizes come from the view width,
 * and the body's line count comes from measuring real glyphs against the slide height.
 */
class GoogleReviewsAppView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Everything this slide draws, resolved into plain values up front. */
    data class Config(
        val hasData: Boolean = false,
        val placeName: String = "",
        val address: String = "",
        val phone: String = "",
        val placeRating: Double = 0.0,
        val mapsUrl: String = "",
        val reviews: List<Review> = emptyList()
    )

    /**
     * One review as drawn; an empty photoUrl is never requested, so its avatar stays the
     * placeholder circle, and rating is snapped to half stars by starsFor.
     */
    data class Review(
        val author: String,
        val photoUrl: String,
        val rating: Double,
        val text: String
    )

    /**
     * Shared by backgrounds, the placeholder circle and the shadow, so each user sets shader,
     * alpha and colour itself before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)                          // solid fills
    /**
     * No anti-aliasing, so QR modules drawn on pixel-snapped edges stay hard-edged.
     */
    private val block = Paint()                                               // QR modules
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Bitmap filtering smooths glyph bitmaps scaled into dst, whose float size can differ from the
     * rounded raster size.
     */
    private val image = Paint(Paint.FILTER_BITMAP_FLAG)                       // star glyphs, QR
    /**
     * Carries a BitmapShader only for the duration of one drawCircle in drawAvatar.
     */
    private val avatar = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true } // circles
    /**
     * Used for drawing and for font metrics in baseline and labelMetrics.
     */
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)                      // drawText
    /**
     * Set by wrap, clamp, clip and textWidth for measuring only, so measuring never touches the
     * drawing paint.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)                    // wrapping / truncation
    /**
     * Reused on every draw so drawing allocates no new rect or matrix.
     */
    private val dst = RectF()
    private val shaderMatrix = Matrix()

    /**
     * Built once at construction; weight picks the nearest face on older API levels.
     */
    private val regular = weight(400)
    private val medium  = weight(500)
    private val bold    = weight(700)

    // ── Photo loading ────────────────────────────────────────────────────────
    // Keyed by URL.
    private val photos = HashMap<String, Bitmap>()
    /**
     * A URL is here from request until drop, whether still loading or done; photos only gains it
     * when the load succeeds, and presence in either map stops request from starting the load
     * again.
     */
    private val targets = HashMap<String, CustomTarget<Bitmap>>()

    /**
     * Access order (the third argument true) makes this an LRU: a read moves an entry to the end,
     * and once size exceeds QR_CACHE (4) the least recently used raster is evicted.
     */
    private val qrCache = object : LinkedHashMap<String, Bitmap>(QR_CACHE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) = size > QR_CACHE
    }

    // ── Layout + animation state ─────────────────────────────────────────────
    private var config = Config()
    /**
     * Review currently held on screen; onDraw advances it and bind resets it.
     */
    private var index = 0
    /**
     * Elapsed-realtime start of the current review's hold; onDraw moves it forward by whole
     * periods so the time elapsed stays within one period.
     */
    private var cycleStartedAt = 0L
    /**
     * True once initialisers have run; a call reaching onVisibilityChanged before then sees the
     * JVM default false and returns early.
     */
    private var ready = true

    /** Per-slide layout that is the same for every review on a given screen size. */
    private class Laid(
        val authorSize: Float,
        val authorLine: Float,
        val reviewSize: Float,
        val reviewLine: Float,
        val clampLines: Int,
        val contentLeft: Float,
        val contentWidth: Float,
        val footer: RectF,
        val footerPadX: Float,
        val leftWidth: Float,
        val leftHeight: Float,
        val addressLines: List<String>,
        val labelSize: Float,
        val placeStars: List<Star>,
        val qr: RectF
    )

    /**
     * One review's measured layout; scale multiplies every size and spacing when the block would
     * not fit above the footer, and top is where the block starts.
     */
    private class Body(
        val scale: Float,
        val top: Float,
        val authorRowHeight: Float,
        val textLines: List<String>,
        val stars: List<Star>
    )

    /**
     * Glyph key handed to ReviewGlyphs, with its unscaled pixel size.
     */
    private class Star(val key: String, val size: Float)

    /**
     * Null until the view has a size and the config has data; onDraw retries relayout when it is
     * null.
     */
    private var laid: Laid? = null
    /**
     * Keyed by review index and emptied by relayout, so measurements from an old size or config
     * are never reused.
     */
    private val bodies = HashMap<Int, Body>()

    /**
     * Redraws, then lets schedule decide how long until the next wake-up: the end of the hold, or
     * the next frame while a slide is running.
     */
    private val ticker = Runnable {
        invalidate()
        schedule()
    }

    /**
     * @param cfg The slide this view renders. A different config restarts the
     *   rotation from the first review.
     */
    fun bind(cfg: Config) {
        // Data-class equality compares every field, including the review list; the laid == null
        // term also forces a reset on first bind or after a layout that produced nothing, while
        // rebinding an equal config keeps the rotation where it is.
        val changed = cfg != this.config || laid == null
        this.config = cfg
        if (changed) {
            // A new config can carry a different mapsUrl and different reviewers, so old QR
            // rasters and avatars are dropped.
            qrCache.clear()
            releasePhotos()
            index = 0
            // Restarting the clock gives the first review a full hold.
            cycleStartedAt = SystemClock.elapsedRealtime()
        }

        AppLogger.i(TAG, "bind → place='${cfg.placeName}' rating=${cfg.placeRating} " +
                "reviews=${cfg.reviews.size} hasData=${cfg.hasData}")

        // Layout runs before schedule and invalidate so the first frame uses geometry for this
        // config; refreshPhotos relies on index already being reset.
        relayout()
        refreshPhotos()
        schedule()
        invalidate()
    }

    /**
     * Only removes the pending ticker; the clock keeps running, so after a resume onDraw skips the
     * whole periods missed.
     */
    fun stopAnimations() { removeCallbacks(ticker) }

    /**
     * Photos released on detach are requested again for the current index.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshPhotos()
        if (config.hasData && visibility == VISIBLE) schedule()
    }

    /**
     * Stops the ticker and returns Glide's bitmaps while the view is off the window.
     */
    override fun onDetachedFromWindow() {
        stopAnimations()
        releasePhotos()
        super.onDetachedFromWindow()
    }

    /**
     * Hidden views stop posting frames; becoming visible resumes only when there is data.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!ready) return
        if (visibility == VISIBLE) { if (config.hasData) schedule() } else stopAnimations()
    }

    /**
     * A new size changes breakpoints, footer and body measurements, so layout is rebuilt here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Anything rasterised for the old size is now the wrong scale.
        qrCache.clear()
        relayout()
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    private fun schedule() {
        // Clearing first means repeated calls never leave two tickers queued.
        removeCallbacks(ticker)
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        // 10 s hold, 300 ms slide.
        if (config.reviews.size < 2) return
        // With a 10_300 ms period, elapsed 4_000 gives within 4_000, so the ticker fires after
        // 6_000 ms; elapsed 10_150 falls inside the slide, so it fires on the next animation frame
        // and keeps doing so until the slide ends.
        val within = (SystemClock.elapsedRealtime() - cycleStartedAt).coerceAtLeast(0) % (HOLD_MS + SLIDE_MS)
        if (within < HOLD_MS) postDelayed(ticker, HOLD_MS - within) else postOnAnimation(ticker)
    }

    /**
     * Fetch the avatars that the outgoing and incoming slides will show, and drop
     * anything further away, so bitmaps for every reviewer ever seen don't pile up.
     */
    private fun refreshPhotos() {
        val list = config.reviews
        // No reviews means no avatar is wanted at all.
        if (list.isEmpty()) { releasePhotos(); return }

        val wanted = HashSet<String>()
        // With PREFETCH_AHEAD of 1 this covers index and index + 1 modulo the list size; with 3
        // reviews and index 2 it requests the URLs of reviews 2 and 0.
        for (offset in 0 until PREFETCH_AHEAD + 1) {
            val url = list[(index + offset) % list.size].photoUrl
            if (url.isNotEmpty()) {
                wanted.add(url)
                request(url)
            }
        }
        // Release outside the iteration - drop() mutates both maps.
        photos.keys.toList().forEach { if (it !in wanted) drop(it) }
        // This second pass catches loads still in flight, whose URL has not reached photos yet.
        targets.keys.toList().forEach { if (it !in wanted) drop(it) }
    }

    private fun request(url: String) {
        // Already loaded or still loading; refreshPhotos runs every period, so without this each
        // period would restart the same load.
        if (url in photos || url in targets) return
        GlideNetwork.ensureRegistered(context)

        val target = object : CustomTarget<Bitmap>() {
            // Glide delivers here on the main thread; postInvalidate makes the next frame draw the
            // photo in place of the placeholder.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                photos[url] = resource
                postInvalidate()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Leave the placeholder circle.
                AppLogger.w(TAG, "profile photo failed → $url")
            }

            // Glide may reuse the bitmap once the target is cleared, so it must leave photos and
            // no longer be drawn.
            override fun onLoadCleared(placeholder: Drawable?) {
                photos.remove(url)
            }
        }
        // Recorded before the load starts, so a second request for the same URL while loading
        // returns early.
        targets[url] = target
        // The application context ties the request to the app's lifetime rather than a screen's,
        // so release relies on drop; override asks for a 128 × 128 bitmap instead of the source
        // size.
        Glide.with(context.applicationContext)
            .asBitmap()
            .load(url)
            .override(PHOTO_RASTER, PHOTO_RASTER)
            .into(target)
    }

    /**
     * Clearing the target returns its bitmap to Glide; a failure is only logged, so releasing
     * never throws out of a lifecycle callback.
     */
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
        // Keys are copied because drop removes from targets while the loop runs; the clear then
        // empties any photo left behind.
        targets.keys.toList().forEach { drop(it) }
        photos.clear()
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    /** Work out everything that is the same on every review for this screen size. */
    private fun relayout() {
        // Cleared even on the early return below, so stale bodies never outlive a layout change.
        bodies.clear()
        val w = width.toFloat()
        val h = height.toFloat()
        // With laid null, onDraw paints only the background.
        if (w <= 0f || h <= 0f || !config.hasData) { laid = null; return }

        // The type scale is picked by width breakpoint.
        val isLg = w >= BREAK_LG
        val isMd = w >= BREAK_MD
        val isSm = w >= BREAK_SM

        // Width 800 is md but not lg, giving author 24/32, review 16/24 and 6 lines at most; width
        // 600 matches no breakpoint, giving author 16/24, review 16/24 and 10 lines, so review
        // type below sm is larger than at sm (14/20).
        val authorSize = when { isLg -> 30f; isMd -> 24f; else -> 16f }
        val authorLine = when { isLg -> 36f; isMd -> 32f; else -> 24f }
        val reviewSize = when { isLg -> 18f; isMd -> 16f; isSm -> 14f; else -> 16f }
        val reviewLine = when { isLg -> 28f; isMd -> 24f; isSm -> 20f; else -> 24f }
        val clampLines = if (isMd) CLAMP_MD else CLAMP_BASE

        val contentPad = CONTENT_PAD_X
        // Footer side padding: 80 at md and up, 40 at sm, 20 below.
        val footerPadX = when { isMd -> CONTENT_PAD_X; isSm -> SPACE_10; else -> SPACE_5 }
        val labelSize = when { isLg -> LABEL_LG; isSm -> LABEL_SM; else -> LABEL_BASE }

        val placeStars = starsFor(config.placeRating, isRatingRow = true)

        // ── Footer geometry.
        val contentWidth = (w - footerPadX * 2f - QR_BOX).coerceAtLeast(0f)

        measure.letterSpacing = 0f
        val nameWidth = textWidth(config.placeName, TEXT_BASE, bold)
        val addressWidth = textWidth(config.address, TEXT_XS, regular)
        // The phone row reserves an extra SPACE_3, the room drawFooter gives the phone icon.
        val phoneWidth = if (config.phone.isNotEmpty()) textWidth(config.phone, TEXT_XS, regular) + SPACE_3 else 0f
        val labelWidth = textWidth(LABEL_TEXT, labelSize, bold)
        // The leading RATING_STAR stands in for the Google icon's width, and there is one SPACE_1
        // gap after the icon and each star; a 4.5 rating gives 25 + 5 × 25 + label + 6 × 4.
        val ratingWidth = RATING_STAR + placeStars.sumOf { it.size.toDouble() }.toFloat() +
                labelWidth + (placeStars.size + 1) * SPACE_1
        // The widest footer row sets the left column, capped at contentWidth; the address is
        // wrapped to it and the name is clipped to it when drawn.
        val leftWidth = maxOf(nameWidth, addressWidth, phoneWidth, ratingWidth)
            .coerceAtMost(contentWidth)
            .coerceAtLeast(0f)

        // Build the height from the same wrapped address that is drawn.
        val addressLines = wrap(config.address, TEXT_XS, regular, leftWidth)
        // Two address lines plus a phone give 2 × 16 + 24 + 16 + 12 + ratingRowHeight, which is 28
        // when any empty star is present, for a total of 112; the footer is then max(112, 80) + 40
        // = 152 tall.
        val leftHeight = addressLines.size * TEXT_XS_LINE + TEXT_BASE_LINE +
                (if (config.phone.isNotEmpty()) TEXT_XS_LINE else 0f) +
                SPACE_3 + ratingRowHeight(placeStars)
        val footerHeight = maxOf(leftHeight, QR_BOX) + SPACE_10
        val footer = RectF(0f, h - footerHeight, w, h)

        // Centres the QR box vertically within the footer.
        val qrTop = footer.top + (footerHeight - QR_BOX) / 2f
        val qr = RectF(w - footerPadX - QR_BOX, qrTop, w - footerPadX, qrTop + QR_BOX)

        laid = Laid(
            authorSize = authorSize,
            authorLine = authorLine,
            reviewSize = reviewSize,
            reviewLine = reviewLine,
            clampLines = clampLines,
            contentLeft = contentPad,
            contentWidth = (w - contentPad * 2f).coerceAtLeast(0f),
            footer = footer,
            footerPadX = footerPadX,
            leftWidth = leftWidth,
            leftHeight = leftHeight,
            addressLines = addressLines,
            labelSize = labelSize,
            placeStars = placeStars,
            qr = qr
        )
    }

    /**
     * Everything about one review that needs measuring: how many body lines fit, so
     * the block can be vertically centred, and - when it still cannot fit - the
     * factor to shrink its type so it does anyway.
     */
    private fun bodyFor(index: Int): Body? {
        // No layout yet, or an index past the list, yields null and drawSlide skips the slide.
        val page = laid ?: return null
        bodies[index]?.let { return it }
        val review = config.reviews.getOrNull(index) ?: return null

        val stars = starsFor(review.rating, isRatingRow = false)
        // The 24 px covers the gap above and below the star row.
        val starsHeight = (stars.maxOfOrNull { it.size } ?: 0f) + 24f

        // The author row is at least as tall as the avatar.
        val authorHeight = page.authorLine.coerceAtLeast(AVATAR)
        val available = (height - page.footer.height()).coerceAtLeast(0f)
        val fixed = SPACE_5 + authorHeight + starsHeight
        val textBudget = available - fixed
        val maxLines = if (page.reviewLine > 0f) {
            // At height 1080 with a 152 px lg footer: available 928, fixed 20 + 50 + (38 + 24) =
            // 132, and 796 / 28 gives 28 lines, cut to the md/lg cap of 6.
            floor(textBudget / page.reviewLine).toInt().coerceIn(0, page.clampLines)
        } else 0

        val fullLines = wrap(review.text, page.reviewSize, bold, page.contentWidth)
        val textLines = clamp(
            fullLines,
            maxLines.coerceAtMost(page.clampLines).coerceAtLeast(1),
            page.reviewSize, bold, page.contentWidth
        )

        val natural = fixed + textLines.size * page.reviewLine
        // At height 300 with a 152 px md footer, available is 148 and natural is 132 + 24 = 156,
        // so scale is 148 / 156 ≈ 0.95.
        val scale = if (natural > available && natural > 0f) available / natural else 1f

        val blockHeight = natural * scale
        val centredTop = (height - blockHeight) / 2f
        val gap = page.footer.top - blockHeight
        // The block is centred on the whole view unless that would push it into the footer, in
        // which case it sits just above the footer, and it is never above 0; a 300 px block at
        // height 1080 centres at 390, within the gap of 628.
        val top = min(centredTop, gap).coerceAtLeast(0f)

        val body = Body(scale, top, authorHeight, textLines, stars)
        bodies[index] = body
        return body
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // Another draw may have left a shader or a lowered alpha on fill.
        fill.shader = null
        fill.alpha = 255
        fill.color = SKY_100
        canvas.drawRect(0f, 0f, w, h, fill)

        if (!config.hasData) return
        // Retries layout for a frame that arrives before any layout exists; with nothing laid out,
        // only the background shows.
        val page = laid ?: run { relayout(); laid ?: return }
        if (config.reviews.isEmpty()) { drawEmpty(canvas, w, h); return }

        var progress = 0f
        val count = config.reviews.size
        if (count > 1) {
            var elapsed = (SystemClock.elapsedRealtime() - cycleStartedAt).coerceAtLeast(0)
            val period = HOLD_MS + SLIDE_MS
            if (elapsed >= period) {
                // With elapsed 25_000 and period 10_300, advanced is 2: index moves on two
                // reviews, the start moves forward 20_600, and the remaining 4_400 is still in the
                // hold.
                val advanced = (elapsed / period).toInt()
                index = (index + advanced) % count
                cycleStartedAt += advanced * period
                elapsed -= advanced * period
                // Keeps the loaded avatars following the new index.
                refreshPhotos()
            }
            if (elapsed > HOLD_MS) {
                // 150 ms into the slide gives progress 0.5 before easing.
                progress = ((elapsed - HOLD_MS) / SLIDE_MS.toFloat()).coerceIn(0f, 1f)
            }
        }

        canvas.save()
        // Slides are translated up to a full width either side, so drawing is clipped to the view.
        canvas.clipRect(0f, 0f, w, h)
        if (progress <= 0f) {
            drawSlide(canvas, page, index, 0f, w, h)
        } else {
            val next = (index + 1) % count
            // Every review but the last slides left with the next entering from the right; from
            // the last review to the first the direction flips.
            val direction = if (index < count - 1) 1 else -1
            val t = ease(progress)
            drawSlide(canvas, page, index, -t * direction * w, w, h)
            drawSlide(canvas, page, next, (1f - t) * direction * w, w, h)
        }
        canvas.restore()
    }

    private fun drawSlide(canvas: Canvas, page: Laid, i: Int, dx: Float, w: Float, h: Float) {
        // A slide shifted by a full width or more has nothing on screen.
        if (dx <= -w || dx >= w) return
        val review = config.reviews.getOrNull(i) ?: return
        val body = bodyFor(i) ?: return

        canvas.save()
        canvas.translate(dx, 0f)

        fill.shader = null
        fill.alpha = 255
        fill.color = Color.WHITE
        // The card covers the whole view; the footer is painted over it below, so both move
        // together during a slide.
        canvas.drawRect(0f, 0f, w, h, fill)

        val scale = body.scale
        val left = page.contentLeft
        var y = body.top

        // ── Reviewer row ─────────────────────────────────────────────────────
        val avatarSize = AVATAR * scale
        // The avatar is centred vertically within the author row, both scaled by the body's
        // factor.
        drawAvatar(canvas, review.photoUrl, left, y + (body.authorRowHeight * scale - avatarSize) / 2f, avatarSize)
        drawText(
            canvas,
            clip(review.author, page.authorSize * scale, regular,
                page.contentWidth - avatarSize - SPACE_3 * scale),
            left + avatarSize + SPACE_3 * scale,
            baseline(y + (body.authorRowHeight * scale - page.authorLine * scale) / 2f,
                page.authorLine * scale, page.authorSize * scale, regular),
            page.authorSize * scale, regular, Color.BLACK, Paint.Align.LEFT
        )
        // Moves past the author row and the gap under it, both scaled.
        y += (body.authorRowHeight + SPACE_5) * scale

        // ── Body ─────────────────────────────────────────────────────────────
        val bodyLine = page.reviewLine * scale
        for (line in body.textLines) {
            drawText(canvas, line, left,
                baseline(y, bodyLine, page.reviewSize * scale, bold),
                page.reviewSize * scale, bold, Color.BLACK, Paint.Align.LEFT)
            y += bodyLine
        }

        // ── Stars ────────────────────────────────────────────────────────────
        var starLeft = left + SPACE_2 * scale
        val starTop = y + SPACE_3 * scale
        for (star in body.stars) {
            drawGlyph(canvas, star.key, starLeft, starTop, star.size * scale, STAR_COLOR)
            starLeft += star.size * scale + SPACE_1 * scale
        }

        // Drawn inside the translated canvas, so every slide carries its own copy of the footer.
        drawFooter(canvas, page)
        canvas.restore()
    }

    private fun drawFooter(canvas: Canvas, page: Laid) {
        val footer = page.footer

        fill.shader = null
        fill.alpha = 255
        fill.color = FOOTER_BG
        canvas.drawRect(footer, fill)

        val pad = SPACE_10
        val labelSize = page.labelSize
        val left = page.footerPadX
        // Centres the left column within the footer minus its 40 px padding; with footer 152 and
        // leftHeight 112 the text starts at footer.top + 20.
        var y = footer.top + SPACE_5 + (footer.height() - pad - page.leftHeight) / 2f

        // Place name (base)
        drawText(canvas, clip(config.placeName, TEXT_BASE, bold, page.leftWidth), left,
            baseline(y, TEXT_BASE_LINE, TEXT_BASE, bold), TEXT_BASE, bold, Color.BLACK, Paint.Align.LEFT)
        y += TEXT_BASE_LINE

        for (line in page.addressLines) {
            drawText(canvas, line, left, baseline(y, TEXT_XS_LINE, TEXT_XS, regular),
                TEXT_XS, regular, Color.BLACK, Paint.Align.LEFT)
            y += TEXT_XS_LINE
        }

        if (config.phone.isNotEmpty()) {
            val phoneWidth = textWidth(config.phone, TEXT_XS, regular)
            // Because SPACE_3 equals TEXT_XS, the phone number, starting TEXT_XS after the icon,
            // ends exactly at left + leftWidth.
            val iconLeft = left + page.leftWidth - phoneWidth - SPACE_3
            drawGlyph(canvas, "phone", iconLeft, y + 2f, TEXT_XS, Color.BLACK)
            drawText(canvas, config.phone, iconLeft + TEXT_XS, baseline(y, TEXT_XS_LINE, TEXT_XS, regular),
                TEXT_XS, regular, Color.BLACK, Paint.Align.LEFT)
            y += TEXT_XS_LINE
        }

        y += SPACE_3
        val rowHeight = ratingRowHeight(page.placeStars)
        // Vertical centre of the rating row, used to centre the label's glyph box.
        val centre = y + rowHeight / 2f
        var x = left
        drawGlyph(canvas, "google", x, y + (rowHeight - GOOGLE_ICON) / 2f, GOOGLE_ICON, Color.BLACK)
        x += GOOGLE_ICON + SPACE_1
        for (star in page.placeStars) {
            drawGlyph(canvas, star.key, x, y + (rowHeight - star.size) / 2f, star.size, STAR_COLOR)
            x += star.size + SPACE_1
        }
        // The label gets only what is left of the column after the icon and stars, and is clipped
        // to it.
        val labelLine = clip(LABEL_TEXT, labelSize, bold, (left + page.leftWidth - x).coerceAtLeast(0f))
        val metrics = labelMetrics(labelSize, bold)
        drawText(canvas, labelLine, x, centre - (metrics.ascent + metrics.descent) / 2f,
            labelSize, bold, GRAY_LABEL, Paint.Align.LEFT)

        drawQr(canvas, page)
    }

    private fun drawQr(canvas: Canvas, page: Laid) {
        // The QR sits inside its box with QR_PAD of padding on every side.
        val side = (QR_BOX - QR_PAD * 2f).roundToInt()
        if (side <= 0) return
        // With no maps URL, no modules or no memory, nothing is drawn and the box stays
        // footer-coloured.
        val bitmap = qr(config.mapsUrl, side) ?: return
        canvas.drawBitmap(bitmap, page.qr.left + QR_PAD, page.qr.top + QR_PAD, image)
    }

    /** Shown when there are no reviews to display. */
    private fun drawEmpty(canvas: Canvas, w: Float, h: Float) {
        val maxWidth = (w - CONTENT_PAD_X * 2f).coerceAtLeast(0f)
        // The heading is the place's address, wrapped to the padded width.
        val heading = wrap(config.address, EMPTY_HEADING, medium, maxWidth)
        val message = wrap(EMPTY_BODY, EMPTY_BODY_SIZE, regular, maxWidth)

        val blockHeight = heading.size * EMPTY_HEADING_LINE + SPACE_10 +
                message.size * EMPTY_BODY_LINE
        var blockWidth = 0f
        for (line in heading) blockWidth = maxOf(blockWidth, textWidth(line, EMPTY_HEADING, medium))
        for (line in message) blockWidth = maxOf(blockWidth, textWidth(line, EMPTY_BODY_SIZE, regular))
        // The block is centred on its widest line, with every line left-aligned inside it.
        val left = (w - blockWidth) / 2f
        var y = (h - blockHeight) / 2f

        for (line in heading) {
            drawText(canvas, line, left, baseline(y, EMPTY_HEADING_LINE, EMPTY_HEADING, medium),
                EMPTY_HEADING, medium, Color.BLACK, Paint.Align.LEFT)
            y += EMPTY_HEADING_LINE
        }
        y += SPACE_10
        for (line in message) {
            drawText(canvas, line, left, baseline(y, EMPTY_BODY_LINE, EMPTY_BODY_SIZE, regular),
                EMPTY_BODY_SIZE, regular, Color.BLACK, Paint.Align.LEFT)
            y += EMPTY_BODY_LINE
        }
    }

    // ── Avatars ──────────────────────────────────────────────────────────────

    private fun drawAvatar(canvas: Canvas, url: String, left: Float, top: Float, size: Float) {
        if (size <= 0f) return
        val radius = size / 2f
        val cx = left + radius
        val cy = top + radius

        // The shadow goes down first so the photo covers its centre.
        drawAvatarShadow(canvas, cx, cy, radius)

        val photo = photos[url]
        if (photo != null && !photo.isRecycled && photo.width > 0 && photo.height > 0) {
            val shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // Centre-crop: the larger ratio makes the shorter side fill the circle; a 128 × 96
            // photo at size 50 scales by 0.52 to about 67 × 50, and the circle trims the sides.
            val scale = maxOf(size / photo.width, size / photo.height)
            shaderMatrix.reset()
            shaderMatrix.setScale(scale, scale)
            shaderMatrix.postTranslate(
                cx - photo.width * scale / 2f,
                cy - photo.height * scale / 2f
            )
            shader.setLocalMatrix(shaderMatrix)
            avatar.shader = shader
            canvas.drawCircle(cx, cy, radius, avatar)
            // Detached so the paint does not hold the bitmap after the draw.
            avatar.shader = null
        } else {
            fill.shader = null
            fill.alpha = 255
            fill.color = AVATAR_PLACEHOLDER
            canvas.drawCircle(cx, cy, radius, fill)
        }

        // A 1 px ring just inside the photo.
        stroke.shader = null
        stroke.color = BORDER_GRAY
        stroke.alpha = 255
        stroke.strokeWidth = BORDER
        // Inset by half the stroke so the ring lies inside the circle's edge.
        canvas.drawCircle(cx, cy, radius - BORDER / 2f, stroke)
    }

    /**
     * Approximates a soft drop shadow with stacked translucent circles, offset down by
     * [SHADOW_DY] and shrunk by [SHADOW_SPREAD] before growing outwards.
     */
    private fun drawAvatarShadow(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        val steps = SHADOW_STEPS
        // step = 25 / 2 / 6 ≈ 2.08 px, and layerAlpha = 0.1 × 255 / 6 rounds to 4.
        val step = SHADOW_BLUR / 2f / steps
        val layerAlpha = (SHADOW_ALPHA * 255f / steps).roundToInt().coerceAtLeast(1)
        fill.shader = null
        fill.color = Color.BLACK
        fill.alpha = layerAlpha
        // Largest first; for radius 25 the circles run from 32.5 down to about 22.1, centred 20 px
        // lower, and overlapping layers build up to a darker centre.
        for (i in steps downTo 1) {
            val grow = i * step
            canvas.drawCircle(cx, cy + SHADOW_DY, radius - SHADOW_SPREAD + grow, fill)
        }
        fill.alpha = 255
    }

    // ── Small renderers ──────────────────────────────────────────────────────

    private fun drawGlyph(canvas: Canvas, key: String, left: Float, top: Float, size: Float, color: Int) {
        if (size <= 0f) return
        // The raster is requested at the rounded size and stretched into the float-sized dst; a
        // null bitmap draws nothing.
        val bitmap = ReviewGlyphs.bitmap(key, size.roundToInt(), color) ?: return
        dst.set(left, top, left + size, top + size)
        canvas.drawBitmap(bitmap, null, dst, image)
    }

    private fun qr(url: String, side: Int): Bitmap? {
        if (url.isEmpty() || side <= 0) return null
        // Side is part of the key, so each size gets its own raster.
        val key = "$url@$side"
        // A recycled entry is ignored and rebuilt.
        qrCache[key]?.takeIf { !it.isRecycled }?.let { return it }

        val modules = QrCode.modules(url) ?: return null
        val count = modules.size
        if (count == 0) return null
        // Rows come from the outer array and columns from the first row.
        val cells = modules[0].size
        if (cells == 0) return null

        val bitmap = try {
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            AppLogger.w(TAG, "out of memory building a ${side}px QR")
            // Null makes drawQr skip the code for this frame.
            return null
        }
        val canvas = Canvas(bitmap)
        block.color = Color.WHITE
        block.alpha = 255
        canvas.drawRect(0f, 0f, side.toFloat(), side.toFloat(), block)

        // Snap module edges to the nearest pixel so no seams show between them.
        val cellW = side.toFloat() / cells
        val cellH = side.toFloat() / count
        val xs = IntArray(cells + 1) { (it * cellW).roundToInt() }
        val ys = IntArray(count + 1) { (it * cellH).roundToInt() }
        block.color = Color.BLACK

        for (y in 0 until count) {
            var run = -1
            // Runs of dark modules in a row become one rect; looping to cells inclusive flushes a
            // run that reaches the right edge.
            for (x in 0..cells) {
                val dark = x < cells && modules[y][x]
                if (dark && run < 0) run = x
                if (!dark && run >= 0) {
                    canvas.drawRect(xs[run].toFloat(), ys[y].toFloat(), xs[x].toFloat(), ys[y + 1].toFloat(), block)
                    run = -1
                }
            }
        }
        qrCache[key] = bitmap
        return bitmap
    }

    // ── Maths ────────────────────────────────────────────────────────────────

    /**
     * Round a 0-5 rating to the nearest half and turn it into full, half and empty
     * glyphs.
     */
    private fun starsFor(rating: Double, isRatingRow: Boolean): List<Star> {
        // Math.round rounds halves up: 4.3 → 8.6 → 9 → 4.5 gives four full and one half; 4.75 →
        // 9.5 → 10 → 5.0 gives five full.
        val snapped = Math.round(rating * 2.0) / 2.0
        val full = floor(snapped).toInt().coerceIn(0, 5)
        // Out-of-range ratings still produce five glyphs: above 5 gives five full, and a negative
        // rating gives five empty because full is coerced to 0 and no half is added.
        val half = if (snapped % 1.0 == 0.5 && full < 5) 1 else 0
        val empty = (5 - full - half).coerceAtLeast(0)

        val size = if (isRatingRow) RATING_STAR else REVIEW_STAR
        // Empty stars use a slightly larger size than full and half stars.
        val emptySize = if (isRatingRow) RATING_STAR_EMPTY else REVIEW_STAR_EMPTY

        return buildList(5) {
            repeat(full) { add(Star("starfull", size)) }
            if (half == 1) add(Star("starhalf", size))
            repeat(empty) { add(Star("starempty", emptySize)) }
        }
    }

    /**
     * Never shorter than a rating star or the 20 px small-text line.
     */
    private fun ratingRowHeight(stars: List<Star>): Float =
        maxOf(RATING_STAR, (stars.maxOfOrNull { it.size } ?: 0f), TEXT_SM_LINE)

    /**
     * Wrap on spaces to a pixel width. A single token wider than the line is split on
     * glyphs.
     */
    private fun wrap(text: String, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        // Splits on single spaces and drops the empty tokens left by repeated spaces; tabs and
        // newlines stay inside words.
        val words = text.trim().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty() || maxWidth <= 0f) return emptyList()

        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        // Text that fits comes back as one trimmed line with its inner spacing intact.
        if (measure.measureText(text.trim()) <= maxWidth) return listOf(text.trim())

        val lines = ArrayList<String>()
        val current = StringBuilder()

        // Peels off the longest prefix that fits, at least one character, until the rest fits; the
        // remainder stays in current so later words can join it.
        fun breakLongWord(word: String) {
            var rest = word
            while (measure.measureText(rest) > maxWidth && rest.length > 1) {
                var cut = rest.length
                while (cut > 1 && measure.measureText(rest.substring(0, cut)) > maxWidth) cut--
                lines.add(rest.substring(0, cut))
                rest = rest.substring(cut)
            }
            current.append(rest)
        }

        for (word in words) {
            // Words rejoin with one space each, which is also what gets measured.
            val candidate = if (current.isEmpty()) word else "${current} $word"
            if (measure.measureText(candidate) <= maxWidth) {
                current.clear(); current.append(candidate)
            } else {
                if (current.isNotEmpty()) { lines.add(current.toString()); current.clear() }
                if (measure.measureText(word) > maxWidth) breakLongWord(word) else current.append(word)
            }
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        return lines
    }

    /** Keep at most [limit] lines, ending the last one with an ellipsis. */
    private fun clamp(lines: List<String>, limit: Int, size: Float, tf: Typeface, maxWidth: Float): List<String> {
        // A limit at or above the line count returns the lines as they are, with no ellipsis.
        if (lines.size <= limit) return lines
        val out = ArrayList(lines.subList(0, limit))
        if (out.isEmpty()) return out

        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f

        var last = out[out.lastIndex]
        // Drops a character at a time, trimming trailing spaces, until the line plus the ellipsis
        // fits; if nothing fits, the line becomes the ellipsis alone.
        while (last.isNotEmpty() && measure.measureText("$last$ELLIPSIS") > maxWidth) {
            last = last.dropLast(1).trimEnd()
        }
        out[out.lastIndex] = "$last$ELLIPSIS"
        return out
    }

    /** Clip to width with an ellipsis. */
    private fun clip(text: String, size: Float, tf: Typeface, maxWidth: Float): String {
        if (text.isEmpty()) return text
        // No room means the text is dropped entirely rather than drawn past the edge.
        if (maxWidth <= 0f) return ""
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        if (measure.measureText(text) <= maxWidth) return text

        var clipped = text
        while (clipped.isNotEmpty() && measure.measureText("$clipped$ELLIPSIS") > maxWidth) {
            clipped = clipped.dropLast(1).trimEnd()
        }
        // Even one character with the ellipsis did not fit, so nothing is drawn.
        return if (clipped.isEmpty()) "" else "$clipped$ELLIPSIS"
    }

    private fun textWidth(text: String, size: Float, tf: Typeface): Float {
        if (text.isEmpty()) return 0f
        measure.typeface = tf
        measure.textSize = size
        measure.letterSpacing = 0f
        return measure.measureText(text)
    }

    private fun labelMetrics(size: Float, tf: Typeface): Paint.FontMetrics {
        label.typeface = tf
        label.textSize = size
        return label.fontMetrics
    }

    /** Baseline that centres a glyph box of [lineHeight] starting at [top]. */
    private fun baseline(top: Float, lineHeight: Float, size: Float, tf: Typeface): Float {
        val metrics = labelMetrics(size, tf)
        // Ascent is negative; if ascent were −15 and descent 4, a 24 px line gives top + (24 + 11)
        // / 2 = top + 17.5.
        return top + (lineHeight - (metrics.ascent + metrics.descent)) / 2f
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        tf: Typeface,
        color: Int,
        align: Paint.Align
    ) {
        // Empty text or a size scaled to zero draws nothing.
        if (text.isEmpty() || size <= 0f) return
        label.typeface = tf
        label.textSize = size
        label.color = color
        label.alpha = 255
        label.letterSpacing = 0f
        label.textAlign = align
        canvas.drawText(text, x, baseline, label)
        // Alignment goes back to LEFT, the value the rest of the view assumes.
        label.textAlign = Paint.Align.LEFT
    }

    /** Ease-in-out cubic. */
    private fun ease(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        // Symmetric around 0.5: t = 0.25 gives 0.0625 and t = 0.75 gives 0.9375.
        return if (c < 0.5f) 4f * c * c * c else 1f - (-2f * c + 2f).let { it * it * it } / 2f
    }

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
        private const val TAG = "GoogleReviewsAppView"

        // ── Colours ──────────────────────────────────────────────────────────
        private val SKY_100     = Color.parseColor("#e0f2fe")
        private val FOOTER_BG   = Color.parseColor("#f4f4f6")
        private val STAR_COLOR  = Color.parseColor("#ff8c00")
        private val GRAY_LABEL  = Color.parseColor("#808080")
        private val BORDER_GRAY = Color.parseColor("#e5e7eb")
        private val AVATAR_PLACEHOLDER = Color.parseColor("#e5e7eb")

        // ── Timing ───────────────────────────────────────────────────────────
        private const val HOLD_MS = 10_000L
        /**
         * One review's period is 10_300 ms: a 10 s hold followed by a 300 ms slide.
         */
        private const val SLIDE_MS = 300L

        // ── Type scale ───────────────────────────────────────────────────────
        private const val TEXT_XS = 12f;  private const val TEXT_XS_LINE = 16f
        private const val TEXT_SM = 14f;  private const val TEXT_SM_LINE = 20f
        private const val TEXT_BASE = 16f; private const val TEXT_BASE_LINE = 24f
        private const val TEXT_LG = 18f;  private const val TEXT_LG_LINE = 28f
        private const val TEXT_2XL = 24f; private const val TEXT_2XL_LINE = 32f
        private const val TEXT_3XL = 30f; private const val TEXT_3XL_LINE = 36f

        private const val AVATAR = 50f

        // ── Spacing scale (multiples of 4) ───────────────────────────────────
        private const val SPACE_1 = 4f
        private const val SPACE_2 = 8f
        private const val SPACE_3 = 12f
        private const val SPACE_5 = 20f
        private const val SPACE_10 = 40f
        private const val SPACE_20 = 80f
        private const val CONTENT_PAD_X = SPACE_20
        private const val QR_BOX = SPACE_20
        private const val QR_PAD = SPACE_2
        private const val GOOGLE_ICON = 25f
        private const val RATING_STAR = 25f
        private const val RATING_STAR_EMPTY = 28f
        private const val REVIEW_STAR = 35f
        private const val REVIEW_STAR_EMPTY = 38f
        private const val BORDER = 1f
        private const val LINE_HEIGHT = 1.5f

        // ── Empty state ──────────────────────────────────────────────────────
        private const val EMPTY_HEADING = 30f
        private const val EMPTY_HEADING_LINE = 36f
        private const val EMPTY_BODY_SIZE = 24f
        private const val EMPTY_BODY_LINE = 32f
        private const val EMPTY_BODY =
            "There is no reviews found. Please check back later."

        // ── Shadow ───────────────────────────────────────────────────────────
        private const val SHADOW_ALPHA = 0.1f
        private const val SHADOW_BLUR = 25f
        private const val SHADOW_DY = 20f
        private const val SHADOW_SPREAD = 5f
        private const val SHADOW_STEPS = 6

        // ── Breakpoints (sm / md / lg) ───────────────────────────────────────
        private const val BREAK_SM = 640f
        /**
         * Widths are compared in raw pixels, as View.width reports them.
         */
        private const val BREAK_MD = 768f
        private const val BREAK_LG = 1024f

        /**
         * Body lines allowed at md and up, and below md.
         */
        private const val CLAMP_MD = 6
        private const val CLAMP_BASE = 10

        // ── Label copy ───────────────────────────────────────────────────────
        private const val LABEL_TEXT = "based on all reviews"
        private const val ELLIPSIS = "…"

        // ── Labels sized to their breakpoint ─────────────────────────────────
        private const val LABEL_BASE = 12.8f
        private const val LABEL_SM = 14.4f
        private const val LABEL_LG = 16f
        private const val LABEL_LINE = 20f

        // ── Memory ───────────────────────────────────────────────────────────
        private const val PHOTO_RASTER = 128
        /**
         * How many reviews beyond the current one have their avatars loaded.
         */
        private const val PREFETCH_AHEAD = 1
        private const val QR_CACHE = 4
    }
}
