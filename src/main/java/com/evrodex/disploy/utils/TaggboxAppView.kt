/*
 * Renders a list of posts as a masonry grid of rounded cards over a background colour and optional
 * backdrop image, and scrolls the grid upward on its own. bind and onSizeChanged reset the scroll
 * state, then call relayout, which computes every card's geometry in track coordinates into laid,
 * and then refreshBitmaps, which asks Glide for images only for cards inside a window around the
 * viewport. The ticker runnable, posted on animation frames, calls step to advance translateY by
 * elapsed time, invalidates, and reposts itself while the track is taller than the view. onDraw
 * translates the canvas by -translateY and draws only the cards that intersect the view. Loaded
 * bitmaps and their Glide targets are kept in two maps keyed by URL; entries leave the window, the
 * detach path or a size change through drop.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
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
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws a Taggbox wall as a masonry grid of cards that scrolls automatically.
 * Cards are laid out once per config/size change; images are loaded only for
 * cards near the visible window.
 */
class TaggboxAppView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Wall-wide settings. Being a data class, two configs with equal fields compare equal, and
     * bind relies on that to keep scroll position and images when the same settings arrive again.
     */
    data class Config(
        val hasData: Boolean = false,

        val themeId: Int = 62,

        val wallName: String = "",

        val background: Int = Color.WHITE,
        val backgroundImage: String = "",

        val columns: Int = 0,                 // 0 = automatic, use minPostWidth
        val minPostWidth: Float = 300f,
        val gutter: Float = 10f,
        val cardPadding: Float = 0f,

        val cardColor: Int = Color.WHITE,
        val cardRadius: Float = 6f,

        val textColor: Int = Color.BLACK,
        val authorColor: Int = Color.BLACK,
        val fontSize: Float = 14f,

        val centerText: Boolean = false,

        val showAuthor: Boolean = true,
        val showTime: Boolean = true,

        val hideContent: Boolean = false,
        val trimContent: Boolean = false,

        // Maximum number of text lines per card; 0 = no limit.
        val lineTrim: Int = 0,
        val textDecorate: Boolean = false,
        val hashtagHighlight: Boolean = false,
        val hashtagColor: Int = Color.BLACK,

        // Pixels scrolled per 16.6 ms frame.
        val speed: Float = 0.4f,
        val loopScroll: Boolean = true,

        val posts: List<Post> = emptyList(),
    )

    /**
     * One post as it is drawn. Optional colours and font size override the
     * wall-wide values from [Config].
     */
    data class Post(
        val id: String = "",

        val hasMedia: Boolean = false,
        val isVideo: Boolean = false,
        val mediaUrl: String = "",

        val content: String = "",
        val contentTitle: String = "",
        val hideContent: Boolean = false,

        val authorName: String = "",
        val authorHandle: String = "",
        val authorPhoto: String = "",
        val showAuthor: Boolean = true,
        val showTime: Boolean = true,
        val timeText: String = "",
        val networkIcon: String = "",
        val networkName: String = "",

        // Number of stars drawn; 0 = none.
        val rating: Int = 0,

        val cardColor: Int? = null,
        val textColor: Int? = null,
        val authorColor: Int? = null,
        val iconColor: Int = Color.BLACK,
        val fontSize: Float? = null,
    )

    // ── resolved geometry ────────────────────────────────────────────────────

    /** A post placed in track coordinates with its resolved geometry. */
    private class Card(
        val post: Post,
        val rect: RectF,

        val media: RectF?,

        val avatar: RectF?,
        val nameBaseline: Float,
        val nameText: String,
        val handleText: String,
        val handleWidth: Float,
        val timeText: String,
        val timeWidth: Float,
        val infoLeft: Float,
        val subBaseline: Float,
        val iconLeft: Float,
        val iconTop: Float,

        val ratingTop: Float,
        val ratingLeft: Float,

        val lines: List<String>,
        val lineTop: Float,
        val textLeft: Float,
        val textWidth: Float,
        val centered: Boolean,

        val fontSize: Float,
        val lineHeight: Float,

        val cardColor: Int,
        val textColor: Int,
        val authorColor: Int,
    )

    /**
     * Output of relayout. trackHeight is the bottom of the tallest column including its trailing
     * half-gutter, and it is the full scrollable height compared against the view height.
     */
    private class Laid(
        val cards: List<Card>,
        val trackHeight: Float,
        // Pixel side requested for media, derived from the card's inner width.
        val mediaRaster: Int,
        val iconSize: Float,
        val starSize: Float,
    )

    // ── drawing state ────────────────────────────────────────────────────────

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used for every bitmap draw; drawCircle sets a shader on it only for the duration of one
     * oval.
     */
    private val image = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Shared by drawText and baseline, so its typeface and size are overwritten on every call;
     * drawText restores alignment and alpha afterwards.
     */
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Scratch paint for measuring text; textWidth, wrap and ellipsize set its typeface and size,
     * and breakWord relies on whatever wrap left in it.
     */
    private val measure = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle reused by the backdrop, the shadow layers and the icon chip; nothing keeps
     * it across calls.
     */
    private val box = RectF()
    private val shaderMatrix = Matrix()
    private val starPath = Path()

    /**
     * Rebuilt for each card to clip its contents.
     */
    private val clipPath = Path()

    /**
     * Laid is null whenever the view has no size or the config has no data.
     */
    private var config = Config()
    private var laid: Laid? = null

    /**
     * Typefaces are resolved once, when the view is built.
     */
    private val regular = weight(400)
    private val medium = weight(500)
    private val bold = weight(700)
    private val serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL)

    /**
     * translateY is the current scroll offset in track pixels. startedAt marks the start of the
     * initial delay, and a lastFrameAt of 0 means the next step only records the time without
     * moving.
     */
    private var translateY = 0f
    private var startedAt = 0L
    private var lastFrameAt = 0L

    // Scroll position at which bitmap requests were last refreshed.
    private var prefetchedAt = -1f

    /**
     * bitmaps holds finished images; targets holds every request that was started, whether or not
     * it has finished, so a URL present in either map is not requested again.
     */
    private val bitmaps = HashMap<String, Bitmap>()
    private val targets = HashMap<String, CustomTarget<Bitmap>>()

    /**
     * onVisibilityChanged does nothing while this is false.
     */
    private var ready = true

    // ── Entry point ──────────────────────────────────────────────────────────

    fun bind(cfg: Config) {
        // An equal config with an existing layout keeps scroll position and images.
        val unchanged = cfg == config && laid != null
        // Stored before relayout and refreshBitmaps, which both read config.
        config = cfg

        // A different config or a missing layout drops the old images and starts again from the
        // top, after a fresh start delay.
        if (!unchanged) {
            releaseBitmaps()
            translateY = 0f
            startedAt = SystemClock.elapsedRealtime()
            lastFrameAt = 0L
        }

        // Logs the bound wall's name, theme, post count, columns, speed and hasData.
        AppLogger.i(TAG,"bind → wall='${cfg.wallName}' theme=${cfg.themeId} " +
                    "posts=${cfg.posts.size} columns=${cfg.columns} speed=${cfg.speed} hasData=${cfg.hasData}",)

        // Layout must exist before refreshBitmaps, which picks images by card position.
        relayout()
        refreshBitmaps()

        // Starts the ticker if scrolling is possible, then draws the new state.
        schedule()
        invalidate()
    }

    /**
     * Stops the scroll ticker without discarding layout, scroll position, or
     * loaded images.
     */
    fun stopAnimations() {
        // Only the pending frame callback is removed, so schedule can resume from the same
        // translateY.
        removeCallbacks(ticker)
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onAttachedToWindow() {
        // Must run before the early return so a paused or hidden wall still shows its images once
        // it is drawn.
        super.onAttachedToWindow()
        // Detaching released the bitmaps, so the ones in view are requested again.
        if (config.hasData) refreshBitmaps()

        // Without data or while hidden there is nothing to animate.
        if (!config.hasData || visibility != VISIBLE) return

        // Restart the start delay and the frame clock.
        startedAt = SystemClock.elapsedRealtime(); lastFrameAt = 0L

        // schedule still checks that the track overflows the view.
        schedule()
    }

    /**
     * The ticker is stopped first so no frame runs against released bitmaps.
     */
    override fun onDetachedFromWindow() {
        stopAnimations()
        releaseBitmaps()
        super.onDetachedFromWindow()
    }

    /**
     * Also called for ancestor visibility changes; visibility here is the value passed in, while
     * schedule later reads the view's own visibility.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // While not ready, visibility changes are ignored.
        if (!ready) return

        // Hiding only pauses; showing again resumes with no new start delay.
        if (visibility != VISIBLE) stopAnimations()
        else if (config.hasData) {
            // The next frame only re-anchors the clock instead of advancing by
            // the time spent hidden.
            lastFrameAt = 0L; schedule()
        }
    }

    /**
     * Column count, widths and media raster all depend on the width, so the wall is rebuilt from
     * the top.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Images were requested for the old geometry.
        releaseBitmaps()
        // The scroll offset returns to the top and the start delay is restarted.
        translateY = 0f
        startedAt = SystemClock.elapsedRealtime()
        lastFrameAt = 0L
        // The same rebuild order as bind: layout, then images, then the ticker.
        relayout()
        refreshBitmaps()
        schedule()
    }

    /**
     * Removing first guarantees at most one ticker is queued, however many times this is called.
     */
    private fun schedule() {
        removeCallbacks(ticker)
        if (!config.hasData || visibility != VISIBLE || !isAttachedToWindow) return
        val g = laid ?: return
        // For example, a track of 900 px in a 1000 px view never scrolls.
        if (g.trackHeight <= height) return  // fits the screen → no scrolling
        // With loopScroll off, step clamps translateY to trackHeight - height, so this stops the
        // ticker once the wall is at rest.
        if (!config.loopScroll && translateY >= g.trackHeight - height) return  // at rest at the end

        // Runs the ticker on the next animation frame.
        postOnAnimation(ticker)
    }

    /**
     * One frame: move, redraw, then decide whether another frame is needed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            step()
            invalidate()
            schedule()
        }
    }

    /**
     * Advances translateY by time rather than by frame count, so the speed stays the same when
     * frames are dropped.
     */
    private fun step() {
        val g = laid ?: return
        val viewport = height.toFloat()
        if (g.trackHeight <= viewport) return

        val now = SystemClock.elapsedRealtime()
        // During the start delay lastFrameAt is kept current, so the first movement after the
        // delay uses a one-frame delta instead of the whole delay.
        if (now - startedAt < START_DELAY_MS) { lastFrameAt = now; return }
        // A zeroed clock is only anchored here; movement resumes on the following frame.
        if (lastFrameAt == 0L) { lastFrameAt = now; return }

        // Cap the frame delta so a long stall doesn't jump the wall.
        val dt = (now - lastFrameAt).coerceAtMost(MAX_FRAME_MS)
        // The clock is advanced after the delta is capped, so the skipped time is dropped rather
        // than made up later.
        lastFrameAt = now

        // speed is in pixels per 16.6 ms frame.
        translateY += config.speed * dt / FRAME_MS

        // Space left below the viewport. Example: track 3000, viewport 1000 and translateY 1750
        // leave 250, which is under LOOP_MARGIN, so a looping wall jumps to 0.
        val remaining = g.trackHeight - (translateY + viewport)
        // The jump happens before the end is reached, so the wall returns to the top without
        // coming to rest first.
        if (config.loopScroll && remaining < LOOP_MARGIN) translateY = 0f
        // Without looping the wall comes to rest with its last cards at the bottom.
        if (!config.loopScroll && remaining < 0) translateY = g.trackHeight - viewport

        // Images are refreshed every PREFETCH_STEP px of movement; a loop jump back to 0 also
        // passes this test and refreshes at once.
        if (kotlin.math.abs(translateY - prefetchedAt) >= PREFETCH_STEP) refreshBitmaps()
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private fun relayout() {
        // Lays posts out in order into the shortest column and records every draw coordinate, so
        // onDraw does no measuring of layout.
        val w = width.toFloat()
        val h = height.toFloat()

        // Without width, height or data there is no layout, and onDraw and schedule both return
        // early.
        if (w <= 0 || h <= 0 || !config.hasData) { laid = null; return }
        // Automatic columns: a width of 1080 with minPostWidth 300 gives floor(3.6) = 3; a width
        // of 200 gives 0, coerced to 1. minPostWidth is floored at 1 to avoid dividing by zero.
        val cols = if (config.columns > 0) config.columns
            else floor(w / max(1f, config.minPostWidth)).toInt().coerceAtLeast(1)

        // Continuing the example: colW 360, gutter 10, pad 5, slotW 350; with no card padding
        // innerW is 350 and textW is 330.
        val colW = w / cols
        val gutter = max(0f, config.gutter)
        val pad = gutter / 2f
        val slotW = (colW - gutter).coerceAtLeast(1f)
        val cardPad = max(0f, config.cardPadding)
        val innerW = (slotW - cardPad * 2).coerceAtLeast(1f)
        val textW = (innerW - WRAPPER_PAD * 2).coerceAtLeast(1f)
        val iconSize = SOCIAL_ICON
        // At width 1080 this is 0.0025 * 1080 + 21 = 23.7 px.
        val starSize = STAR_VW * w + STAR_BASE

        // The author row reserves ICON_COLUMN on the right for the network icon; with textW 330,
        // authorW is 300 and infoMax is 300 - 44 - 10 - 10 = 236.
        val authorW = (textW - ICON_COLUMN).coerceAtLeast(0f)
        val infoMax = (authorW - AVATAR - AVATAR_GAP - INFO_PAD_RIGHT).coerceAtLeast(0f)
        // Running bottom of each column, in track coordinates, starting at 0.
        val heights = FloatArray(cols)
        val cards = ArrayList<Card>(config.posts.size)

        for (post in config.posts) {
            // Shortest column; earlier columns win near-ties.
            var column = 0
            for (index in 1 until cols) {
                if (heights[index] < heights[column] - EPSILON) column = index
            }
            // Cards sit half a gutter inside their column on each side.
            val left = column * colW + pad
            val top = heights[column] + pad
            // Author, rating and text are inset by the card padding plus CONTENT_GAP.
            val textLeft = left + cardPad + CONTENT_GAP

            // Per-post values win over wall-wide ones when set.
            val fontSize = post.fontSize ?: config.fontSize
            val lineHeight = fontSize * LINE_HEIGHT
            val cardColor = post.cardColor ?: config.cardColor
            val textColor = post.textColor ?: config.textColor
            val authorColor = post.authorColor ?: config.authorColor

            // y is a cursor moving down the card; each section advances it.
            var y = top + cardPad

            // Media is a square innerW on a side at the very top of the card, and only when the
            // post has media and a non-empty URL.
            val mediaUrl = if (post.hasMedia) post.mediaUrl else ""
            val media = if (mediaUrl.isNotEmpty()) {
                RectF(left + cardPad, y, left + cardPad + innerW, y + innerW).also { y = it.bottom }
            } else null

            // An author row needs the wall flag, the post flag and a non-empty name.
            val author = config.showAuthor && post.showAuthor && post.authorName.isNotEmpty()
            val rating = post.rating > 0

            // Rated posts are always centred; text-decorated posts are centred only when they have
            // no media.
            val centered = rating || config.centerText || (!post.hasMedia && config.textDecorate)

            val body = bodyOf(post)

            // lineTrim caps the line count; 0 leaves it unlimited.
            val lines = if (body.isEmpty()) emptyList() else wrap(body, fontSize, regular, textW, config.lineTrim)

            // A card with only media has no body, so it gets no content gaps and ends right below
            // the image.
            val hasBody = author || rating || lines.isNotEmpty()

            var avatar: RectF? = null
            var nameBaseline = 0f
            var handleText = ""
            var handleWidth = 0f
            var timeText = ""
            var timeWidth = 0f
            var infoLeft = 0f
            var subBaseline = 0f
            var iconLeft = 0f
            var iconTop = 0f
            var ratingTop = 0f
            var ratingLeft = 0f
            var lineTop = 0f

            // A gap above the first body section.
            if (hasBody) y += CONTENT_GAP

            if (author) {
                avatar = RectF(textLeft, y, textLeft + AVATAR, y + AVATAR)
                infoLeft = avatar.right + AVATAR_GAP

                // The icon starts where authorW ends, leaving ICON_COLUMN for it at the right edge
                // of the text area.
                iconLeft = textLeft + authorW
                // Centred vertically in the author row: (44 - 24) / 2 = 10 px below the row top.
                iconTop = y + (AUTHOR_ROW - iconSize) / 2f

                handleText = post.authorHandle

                // The time shows only when both the wall and the post allow it.
                timeText = if (config.showTime && post.showTime) post.timeText else ""

                // The handle may take at most 65% of infoMax (236 * 0.65 ≈ 153 px) and the time at
                // most 35% (≈ 83 px), so both fit beside each other.
                handleWidth = if (handleText.isNotEmpty()) {
                    min(textWidth(handleText, SUB_SIZE, medium), infoMax * HANDLE_MAX_FRACTION)
                } else 0f

                timeWidth = if (timeText.isNotEmpty()) {
                    min(textWidth(timeText, SUB_SIZE, medium), infoMax * TIME_MAX_FRACTION)
                } else 0f

                // Name line, gap and sub line make 16.8 + 4 + 12 = 32.8 px, centred in the 44 px
                // row, so nameTop is 5.6 px below the row top.
                val subSpace = NAME_LINE + NAME_GAP + SUB_LINE
                val nameTop = y + (AUTHOR_ROW - subSpace) / 2f

                nameBaseline = baseline(nameTop, NAME_LINE, NAME_SIZE, bold)
                subBaseline = baseline(nameTop + NAME_LINE + NAME_GAP, SUB_LINE, SUB_SIZE, medium)

                // The row's full height is used even when the name block is shorter.
                y += AUTHOR_ROW
            }

            // Each star takes starSize + 6 px; five stars at 23.7 take 148.5 px and are centred
            // within textW.
            if (rating) {
                y += RATING_PAD
                ratingTop = y + STAR_MARGIN
                val ratingWidth = post.rating * (starSize + 6f)
                ratingLeft = textLeft + max(0f, (textW - ratingWidth) / 2f)

                // A row of stars plus padding above and below.
                y += starSize + 6f + RATING_PAD
            }

            // 10 px above the first text line; the text block is lines * lineHeight tall.
            if (lines.isNotEmpty()) {
                y += 10f
                lineTop = y
                y += lines.size * lineHeight
            }

            // A matching gap below the last body section.
            if (hasBody) y += CONTENT_GAP

            // The card height includes the bottom card padding, with a floor of MIN_CARD_HEIGHT so
            // an empty post still has a rectangle.
            val cardHeight = max(y + cardPad - top, MIN_CARD_HEIGHT)
            val border = RectF(left, top, left + slotW, top + cardHeight)
            // The next card in this column starts another pad below, so vertical and horizontal
            // gaps both equal the gutter.
            heights[column] = top + cardHeight + pad

            cards.add(Card(
                post = post,
                rect = border,
                media = media,
                avatar = avatar,
                nameBaseline = nameBaseline,
                nameText = post.authorName,
                handleText = handleText,
                handleWidth = handleWidth,
                timeText = timeText,
                timeWidth = timeWidth,
                infoLeft = infoLeft,
                subBaseline = subBaseline,
                iconLeft = iconLeft,
                iconTop = iconTop,
                ratingTop = ratingTop,
                ratingLeft = ratingLeft,
                lines = lines,
                lineTop = lineTop,
                textLeft = textLeft,
                textWidth = textW,
                centered = centered,
                fontSize = fontSize,
                lineHeight = lineHeight,
                cardColor = cardColor,
                textColor = textColor,
                authorColor = authorColor))
        }

        // Track height is the tallest column. The media raster is innerW rounded up and clamped to
        // 96..640; in the example, 350 stays 350.
        laid = Laid(cards, trackHeight = heights.maxOrNull() ?: 0f, iconSize=iconSize,
            starSize=starSize,
            mediaRaster = ceil(innerW).toInt()
                .coerceIn(MEDIA_RASTER_MIN, MEDIA_RASTER_MAX))
    }

    /**
     * Title and content joined by a newline, optionally trimmed; empty when the
     * post's text is hidden.
     */
    private fun bodyOf(post: Post): String {
        // The wall-wide hideContent hides text only on posts with media, while the post's own flag
        // hides it always.
        if (config.hideContent && post.hasMedia) return ""
        if (post.hideContent) return ""
        // The title comes first; blank parts are skipped so no stray newline appears.
        val raw = listOf(post.contentTitle, post.content)
            .filter { it.isNotEmpty() }.joinToString("\n")
        if (raw.isEmpty()) return ""
        // Example: an 80-character body with trimContent becomes its first 50 characters, trailing
        // space removed, plus "...".
        return if (config.trimContent && raw.length > TRIM_LENGTH) raw.take(TRIM_LENGTH).trimEnd() + "..." else raw
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // The background and backdrop are drawn even without data, so an empty wall still shows
        // its colours.
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        // Background colour first, then the backdrop image over it.
        fill.color = config.background
        canvas.drawRect(0f, 0f, w, h, fill)
        drawBackdrop(canvas, w, h)

        // Without data only the background is drawn.
        if (!config.hasData) return

        // If no layout exists yet, one is built here; if that still yields none, the cards are
        // skipped.
        val g = laid ?: run { relayout(); laid ?: return }

        // Cull cards outside the visible window.
        val top = translateY
        val bottom = translateY + h

        canvas.save()
        // Cards keep track coordinates; the canvas offset does the scrolling.
        canvas.translate(0f, -translateY)

        for (card in g.cards) {
            // Only cards that overlap the window are drawn.
            if (card.rect.bottom < top || card.rect.top > bottom) continue
            drawCard(canvas, card, g)
        }

        canvas.restore()
    }

    /** Backdrop image scaled to cover the view, centred. */
    private fun drawBackdrop(canvas: Canvas, w: Float, h: Float) {
        if (config.backgroundImage.isEmpty()) return
        val bitmap = bitmaps[config.backgroundImage] ?: return

        // Cover scaling: a 1280x720 bitmap on a 1080x1920 view uses max(0.84, 2.67) = 2.67, so the
        // image fills the height and its sides are cut off evenly.
        val scale = max(w / bitmap.width, h / bitmap.height)
        val dw = bitmap.width * scale
        val dh = bitmap.height * scale
        box.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f)
        canvas.drawBitmap(bitmap, null, box, image)
    }

    /**
     * box-shadow: hori=1px vert=1px blur=5px color=rgba(0,0,0,0.129),
     * approximated by stacked translucent rounded rects.
     *
     * Drawn before the card's clip is applied.
     */
    private fun drawCardShadow(canvas: Canvas, rect: RectF) {
        // Each of 4 layers grows by 0.625 px: offsets of 2.5, 1.875, 1.25 and 0.625 px. Each layer
        // has alpha round(255 * 0.129 * 0.25) = 8, and their overlap darkens toward the card edge.
        val radius = SHADOW_BLUR * 0.125f
        val alpha = (255f * SHADOW_ALPHA * 0.25f).roundToInt().coerceAtLeast(1)
        fill.color = Color.BLACK
        fill.alpha = alpha
        for (step in SHADOW_STEPS downTo 1) {
            val grow = step * radius
            box.set(
                rect.left - grow + SHADOW_DX,
                rect.top - grow + SHADOW_DY,
                rect.right + grow + SHADOW_DX,
                rect.bottom + grow + SHADOW_DY,
            )
            canvas.drawRoundRect(
                box,
                config.cardRadius + grow,
                config.cardRadius + grow,
                fill,
            )
        }
        // Put back to opaque because fill is shared with every later draw.
        fill.alpha = 255
    }

    private fun drawCard(canvas: Canvas, card: Card, g: Laid) {
        // The shadow is drawn before the clip, so it lands outside the card; the card body then
        // covers its inner part.
        drawCardShadow(canvas, card.rect)

        fill.color = card.cardColor
        canvas.drawRoundRect(card.rect, config.cardRadius, config.cardRadius, fill)

        // Clip card contents to the rounded card shape.
        canvas.save()
        clipPath.reset()
        clipPath.addRoundRect(card.rect, config.cardRadius, config.cardRadius, Path.Direction.CW)
        // Everything drawn until restore is cut to the rounded card.
        canvas.clipPath(clipPath)

        // Sections draw in layout order: media, author row, stars, then text.
        card.media?.let { drawMedia(canvas, card, it) }
        card.avatar?.let { drawAuthor(canvas, card, it, g)  }
        if (card.post.rating > 0) drawRating(canvas, card, g)
        if (card.lines.isNotEmpty()) drawContent(canvas, card)

        canvas.restore()
    }

    private fun drawMedia(canvas: Canvas, card: Card, rect: RectF) {
        // Faint placeholder shown until the image arrives.
        fill.color = MEDIA_PLACEHOLDER
        // The placeholder stays when the image is missing or failed.
        canvas.drawRect(rect, fill)

        // The bitmap is stretched into the square; it was requested as a centre-cropped square, so
        // its shape already matches.
        val bitmap = bitmaps[card.post.mediaUrl] ?: return
        canvas.drawBitmap(bitmap, null, rect, image)
    }

    private fun drawAuthor(canvas: Canvas, card: Card, avatarRect: RectF, g: Laid) {
        fill.color = AVATAR_PLACEHOLDER

        // The grey circle shows until the photo loads, then the photo is drawn over it.
        canvas.drawOval(avatarRect, fill)
        card.avatar.let {
            val bitmap = bitmaps[card.post.authorPhoto] ?: return@let
            drawCircle(canvas, bitmap, avatarRect)
        }

        // The name may run up to 10 px short of the network icon.
        val infoWidth = max(0f, card.iconLeft - card.infoLeft - 10)
        drawText(canvas, ellipsize(card.nameText, NAME_SIZE, bold, infoWidth), card.infoLeft, card.nameBaseline, NAME_SIZE, bold, card.authorColor, 1f)

        // The sub row runs left to right: handle, separator dot, time.
        var x = card.infoLeft

        if (card.handleText.isNotEmpty()) {
            drawText(canvas, ellipsize(card.handleText, SUB_SIZE, medium, card.handleWidth), x, card.subBaseline, SUB_SIZE, medium, card.authorColor, SUB_ALPHA)
            // Advanced by the capped width from layout, not by the width of the drawn text.
            x += card.handleWidth
        }

        // The dot appears only between two parts, never alone.
        if (card.handleText.isNotEmpty() && card.timeText.isNotEmpty()) {
            fill.color = card.authorColor
            fill.alpha = (255 * 0.8).roundToInt()
            // The dot is placed about a third of the text size above the baseline, near the middle
            // of the letters.
            canvas.drawCircle(x + SEPARATOR_MARGIN + SEPARATOR / 2f, card.subBaseline - SUB_SIZE / 3f, SEPARATOR / 2f, fill)
            fill.alpha = 255
            x += SEPARATOR + SEPARATOR_MARGIN * 2
        }

        if (card.timeText.isNotEmpty()) {
            drawText(canvas, ellipsize(card.timeText, SUB_SIZE, medium, card.timeWidth), x, card.subBaseline, SUB_SIZE, medium, card.authorColor, SUB_ALPHA)
        }

        drawNetworkIcon(canvas, card, g)

    }

    /**
     * Uses the glyph bitmap when BrandGlyphs yields one; otherwise it draws a chip with the
     * network's first letter, and draws nothing when there is no name.
     */
    private fun drawNetworkIcon(canvas: Canvas, card: Card, g: Laid) {
        val size = g.iconSize.roundToInt()
        val bitmap = card.post.networkIcon.takeIf { it.isNotEmpty() }
            ?.let { BrandGlyphs.bitmap(it, size, card.post.iconColor) }

        if (bitmap != null) {
            // The glyph is centred horizontally in the icon square and aligned to its top.
            canvas.drawBitmap(bitmap, card.iconLeft + (g.iconSize - bitmap.width) / 2f, card.iconTop, image)
            return
        }

        // No glyph: draw the network's initial on a rounded chip.
        val initial = card.post.networkName.trim().take(1).uppercase(Locale.ENGLISH)
        if (initial.isEmpty()) return

        box.set(card.iconLeft, card.iconTop,
            card.iconLeft + g.iconSize, card.iconTop + g.iconSize)

        fill.color = card.post.iconColor
        canvas.drawRoundRect(box, CHIP_RADIUS, CHIP_RADIUS, fill)

        // The letter is centred in the chip; it is black when TaggboxApp.isLight reports the chip
        // colour as light, and white otherwise.
        drawText(canvas, initial, box.centerX(), baseline(box.top, g.iconSize, g.iconSize * CHIP_TEXT, bold),
            g.iconSize * CHIP_TEXT, bold, color = if (TaggboxApp.isLight(card.post.iconColor)) {
                Color.BLACK }
                else Color.WHITE, alpha = 1f, center = true
        )
    }

    private fun drawRating(canvas: Canvas, card: Card, g: Laid) {
        // The same STAR_MARGIN inset and starSize + 6 spacing that layout used to centre the row.
        var x = card.ratingLeft + STAR_MARGIN
        repeat(card.post.rating) {
            drawStar(canvas, x, card.ratingTop, g.starSize, STAR_COLOR)
            x += g.starSize + 6f
        }
    }

    /**
     * Ten vertices 36° apart, alternating between the outer radius and 0.42 of it, starting
     * straight up, make a five-pointed star.
     */
    private fun drawStar(canvas: Canvas, left: Float, top: Float, size: Float, color: Int) {
        val cx= left + size / 2f
        val cy= top + size / 2f
        val outer= size / 2f
        val inner= outer * STAR_INNER

        starPath.reset()
        repeat(10) { index ->
            val radius = if (index % 2 == 0) outer else inner
            val degrees = -90.0 + 36.0 * index   // first point faces up
            val radians = Math.toRadians(degrees)
            val x = cx + radius * cos(radians).toFloat()
            val y = cy + radius * sin(radians).toFloat()

            if (index == 0) starPath.moveTo(x, y) else starPath.lineTo(x, y)
        }
        starPath.close()

        fill.color = color
        canvas.drawPath(starPath, fill)
    }

    private fun drawContent(canvas: Canvas, card: Card) {
        var y = card.lineTop

        // The serif face and decorate apply only to cards without media, matching the centring
        // rule in layout.
        val styled = config.textDecorate && !card.post.hasMedia
        val tf = if (styled) serif else regular

        // Lines were wrapped with the regular face, so the serif face may draw a little wider or
        // narrower than the width that was measured.
        card.lines.forEachIndexed { index, text0 ->

            val text = if (styled) decorate(text0, index, card.lines.size) else text0

            val base = baseline(y, card.lineHeight, card.fontSize, tf)
            // Lines without '#' take the faster single drawText path.
            if (config.hashtagHighlight && text.contains('#')) {
                drawHighlighted(
                    canvas,
                    card,
                    text,
                    base,
                    tf,
                )
            } else {
                // Centred lines are drawn with CENTER alignment at the middle of the text area.
                val x = if (card.centered) card.textLeft + card.textWidth / 2f else card.textLeft
                drawText(canvas, text, x, base, card.fontSize, tf, card.textColor, 1f, card.centered)
            }

            y += card.lineHeight
        }
    }

    /**
     * Draws a line token by token, with `#`-tokens in bold and the hashtag colour.
     */
    private fun drawHighlighted(canvas: Canvas, card: Card, line: String, baseline: Float, face: Typeface) {
        // A token is a hashtag if it starts with '#', and it is measured and drawn bold.
        fun isTag(token: String) = token.startsWith('#')
        fun faceOf(token: String) = if (isTag(token)) bold else face

        // Splits on single spaces, so runs of spaces yield empty tokens that still add space
        // widths.
        val tokens = line.split(' ')
        var width = 0f
        // The full width is measured first so a centred line can start at the right x.
        tokens.forEachIndexed { index, token ->
            width += textWidth(token, card.fontSize, faceOf(token))
            if (index < tokens.size - 1) width += textWidth(" ", card.fontSize, face)
        }

        var x = if (card.centered) card.textLeft + (card.textWidth - width) / 2f else card.textLeft

        tokens.forEachIndexed { index, token ->
            val tokenFace = faceOf(token)
            val segmentWidth = textWidth(token, card.fontSize, tokenFace)
            drawText(
                canvas,
                token,
                x,
                baseline,
                card.fontSize,
                tokenFace,
                if (isTag(token)) config.hashtagColor else card.textColor,
                1f,
                false
            )

            x += segmentWidth
            // Spaces are measured in the base face, the same as in the first pass.
            if (index < tokens.size - 1) x += textWidth(" ", card.fontSize, face)
        }
    }

    /**
     * Adds the decoration prefix to the first line and the suffix to the last.
     */
    private fun decorate(line: String, index: Int, total: Int): String {
        // The prefix goes only on the first line and the suffix only on the last; a one-line body
        // gets both.
        val lead = if (index == 0) "" else ""
        val trail = if (index == total - 1) "" else ""
        return "$lead$line$trail"
    }

    // ── Viewport windowed bitmaps ──────────────────────────────────────────────

    private fun refreshBitmaps() {
        // Recorded so step can tell when the view has scrolled PREFETCH_STEP further.
        prefetchedAt = translateY
        val g = laid

        // Keys still needed; everything else is released below.
        val keep = HashSet<String>()

        if (config.backgroundImage.isNotEmpty()) {
            keep.add(config.backgroundImage)
            // The backdrop is always kept and is fitted, not cropped, at 1280 px, since
            // drawBackdrop does its own cover scaling.
            request(config.backgroundImage, BACKDROP_RASTER, crop = false)
        }

        if (g != null) {
            // Example: height 1000 and translateY 2000 give a window from 1500 to 4000 in track
            // coordinates.
            val top = translateY - height * BEHIND_VIEWPORTS
            val bottom = translateY + height * (1f + AHEAD_VIEWPORTS)

            g.cards.forEach { card ->
                if (card.rect.bottom < top || card.rect.top > bottom) return@forEach

                // Only cards whose layout reserved media or an avatar ask for those images.
                if (card.media != null && card.post.mediaUrl.isNotEmpty()) {
                    keep.add(card.post.mediaUrl)
                    request(card.post.mediaUrl, g.mediaRaster)
                }

                if (card.avatar != null && card.post.authorPhoto.isNotEmpty()) {
                    keep.add(card.post.authorPhoto)
                    request(card.post.authorPhoto, AVATAR_RASTER)
                }
            }
        }

        // Keys are copied first because drop changes both maps.
        bitmaps.keys.toList().forEach { key -> if (key !in keep) drop(key) }
        // The second pass catches requests still in flight, which have a target but no bitmap yet.
        targets.keys.toList().forEach { key -> if (key !in keep) drop(key) }
    }

    private fun request(url: String, raster: Int, crop: Boolean = true) {
        // An image already loaded or already requested is not asked for again.
        if (bitmaps.containsKey(url) || targets.containsKey(url)) return

        // Called before every new load.
        GlideNetwork.ensureRegistered(context)

        val target = object : CustomTarget<Bitmap>() {
            // Glide delivers results on the main thread; postInvalidate redraws so the image
            // replaces its placeholder.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                bitmaps[url] = resource
                postInvalidate()
            }
            // A failed load leaves the placeholder drawn.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                AppLogger.w(TAG,"media failed → $url")
            }
            // When Glide clears the target, its bitmap is removed here so it is never drawn after
            // it has been cleared.
            override fun onLoadCleared(placeholder: Drawable?) { bitmaps.remove(url) }
        }
        // The target is registered before the load starts, so a repeat request for the same URL
        // returns early even if the image arrives at once.
        targets[url] = target

        // Loads through the application context, so requests do not follow an activity's
        // lifecycle, and asks for a raster-by-raster square, centre-cropped unless crop is false.
        Glide.with(context.applicationContext)
            .asBitmap()
            .load(url)
            .override(raster, raster)
            .let { if (crop) it.centerCrop() else it.fitCenter() }
            .into(target)
    }

    private fun drop(url: String) {
        // Clearing stops an unfinished load and hands the target's bitmap back to Glide; a failure
        // here is logged rather than thrown.
        targets.remove(url)?.let {
            try {
                Glide.with(context.applicationContext).clear(it)
            } catch (e: Exception) {
                AppLogger.w(TAG,"could not release '$url': ${e.message}")
            }
        }
        // The bitmap is removed even when no target was stored for the URL.
        bitmaps.remove(url)
    }

    private fun releaseBitmaps() {
        // Clearing the bitmaps afterwards also removes any entry that had no target.
        targets.keys.toList().forEach(::drop)
        bitmaps.clear()
    }

    private fun drawCircle(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        // Cover-scales the bitmap around the circle's centre, so a non-square photo fills the
        // avatar without stretching.
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val scale = max(rect.width() / bitmap.width, rect.height() / bitmap.height)
        shaderMatrix.reset()
        shaderMatrix.setScale(scale, scale)
        shaderMatrix.postTranslate(rect.centerX() - bitmap.width * scale / 2f, rect.centerY() - bitmap.height * scale / 2f)

        shader.setLocalMatrix(shaderMatrix)
        image.shader = shader
        canvas.drawOval(rect, image)
        // Cleared so later bitmap draws with this paint use no shader.
        image.shader = null
    }

    // ── Text ─────────────────────────────────────────────────────────────────

    /** Word wrap, then force-break words wider than the line. `clamp` limits the line count last. */
    private fun wrap(
        text: String, size: Float, face: Typeface, maxWidth: Float, clamp: Int,
    ): List<String> {
        // Each newline starts a new paragraph, and a blank paragraph becomes an empty line.
        if (text.isEmpty() || maxWidth <= 0) return emptyList()

        measure.typeface = face
        measure.textSize = size

        val lines = ArrayList<String>()

        text.split('\n').forEach { source ->
            val trimmed = source.trim()

            if (trimmed.isEmpty()) {
                lines.add("")
                return@forEach
            }

            // Words are split on any run of whitespace, so spacing inside a line collapses to
            // single spaces.
            val words = trimmed.split(Regex("\\s+"))
            var line = StringBuilder()

            words.forEach { word ->
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (measure.measureText(candidate) <= maxWidth) {
                    line = StringBuilder(candidate)
                } else if (line.isEmpty()) {
                    val pieces = breakWord(word, maxWidth)
                    pieces.dropLast(1).forEach(lines::add)
                    line = StringBuilder(pieces.lastOrNull().orEmpty())
                } else {
                    lines.add(line.toString())
                    line = StringBuilder()
                    breakWord(word, maxWidth).forEach {
                        if (line.isEmpty()) line = StringBuilder(it) else { lines.add(line.toString()); line = StringBuilder(it) }
                    }
                }
            }

            if (line.isNotEmpty()) lines.add(line.toString())
        }

        // Trailing blank lines would only add height.
        while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)

        // Example: clamp 3 with 5 lines keeps the first 3 and runs ellipsize with force on the
        // third.
        if (clamp > 0 && lines.size > clamp) {
            val clamped = lines.subList(0, clamp).toMutableList()
            clamped[clamp - 1] = ellipsize(clamped[clamp - 1], size, face, maxWidth, force = true)
            return clamped
        }

        return lines
    }

    private fun breakWord(word: String, maxWidth: Float): List<String> {
        if (measure.measureText(word) <= maxWidth) return listOf(word)

        val pieces = ArrayList<String>()
        var piece = StringBuilder()

        word.forEach { char ->
            val candidate = "$piece$char"
            // A piece always takes at least one character, so a single character wider than
            // maxWidth still moves the loop forward.
            if (measure.measureText(candidate) <= maxWidth || piece.isEmpty()) {
                piece = StringBuilder(candidate)
            } else {
                pieces.add(piece.toString()); piece = StringBuilder(char.toString())
            }
        }

        if (piece.isNotEmpty()) pieces.add(piece.toString())
        return pieces
    }

    private fun ellipsize(text: String, size: Float, face: Typeface, maxWidth: Float, force: Boolean = false): String {
        // Empty text or no width returns the text unchanged.
        if (text.isEmpty() || maxWidth <= 0) return text

        measure.typeface = face
        measure.textSize = size

        // With force the ellipsis is appended even when the text fits.
        if (!force && measure.measureText(text) <= maxWidth) return text
        if (force && measure.measureText(text + "") <= maxWidth) return text + ""

        var end = text.length
        // Drops one character at a time from the end until the rest, with its suffix, fits; if
        // nothing fits, the result is empty.
        while (end > 0 && measure.measureText(text.substring(0, end) + "") > maxWidth) end--
        if (end <= 0) return ""
        return text.substring(0, end) + ""
    }

    /**
     * Uses the shared measure paint and leaves it set to this face and size.
     */
    private fun textWidth(text: String, size: Float, face: Typeface): Float {
        measure.typeface = face
        measure.textSize = size
        return measure.measureText(text)
    }

    /**
     * Baseline for text vertically centered in [top, top+lineHeight], using the
     * font's actual ascent/descent.
     */
    private fun baseline(top: Float, lineHeight: Float, size: Float, face: Typeface): Float {
        label.typeface = face
        label.textSize = size
        val m = label.fontMetrics
        // Example: ascent -13 and descent 3.5 in a 21 px line from top 0 give 10.5 + 4.75 = 15.25.
        return top + lineHeight / 2f - (m.ascent + m.descent) / 2f
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float,
                         size: Float, tf: Typeface, color: Int,  alpha: Float,center: Boolean = false) {
        // Empty text and non-positive sizes draw nothing.
        if (text.isEmpty() || size <= 0) return

        label.typeface = tf
        label.textSize = size
        label.color = color
        // Set after the colour because setting a colour also replaces the paint's alpha.
        label.alpha = (255 * alpha).roundToInt().coerceIn(0, 255)
        label.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT

        canvas.drawText(text, x, baseline, label)

        // Back to left alignment and full opacity for the next caller of the shared paint.
        label.textAlign = Paint.Align.LEFT
        label.alpha = 255
    }

    private fun weight(value: Int): Typeface {
        // From API 28 the exact numeric weight is used; before that, 600 and above map to bold,
        // 500 to 599 to the medium family, and the rest to regular.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(Typeface.SANS_SERIF, value, false)
        }
        return when {
            value >= 600 -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            value >= 500 -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            else -> Typeface.SANS_SERIF
        }
    }

    companion object {
        private const val TAG = "TaggboxAppView"

        // Delay before scrolling starts after a (re)start.
        private const val START_DELAY_MS = 2_000L

        // Reference frame duration for `speed`.
        private const val FRAME_MS = 16.6f

        // Upper bound for one frame's time delta.
        private const val MAX_FRAME_MS = 100L

        // Distance from the track end at which a looping wall jumps back to the top.
        private const val LOOP_MARGIN = 300f

        /**
         * Space above and below the row of stars.
         */
        private const val RATING_PAD = 20f

        // Positioning
        private const val WRAPPER_PAD = 10f
        private const val CONTENT_GAP = 10f

        // Author
        private const val SOCIAL_ICON = 24f
        private const val ICON_COLUMN = 30f
        private const val AVATAR = 44f
        private const val AVATAR_GAP = 10f

        /**
         * Sizes of the name and handle/time lines within the 44 px author row.
         */
        private const val NAME_LINE = 16.8f
        private const val NAME_SIZE = 14f
        private const val SUB_LINE = 12f
        private const val SUB_SIZE = 10f
        private const val NAME_GAP = 4f

        // Typography
        private const val LINE_HEIGHT = 1.5f
        private const val SEPARATOR = 4f
        private const val SEPARATOR_MARGIN = 6f
        private const val AUTHOR_ROW = 44f
        private const val INFO_PAD_RIGHT = 10f
        private const val TRIM_LENGTH = 50

        // Stars scale gently with viewport width.
        private const val STAR_BASE = 21f
        private const val STAR_VW = 0.0025f
        private const val STAR_MARGIN = 3f
        private const val STAR_INNER = 0.42f
        private const val CHIP_TEXT = 0.62f
        private const val CHIP_RADIUS = 4f
        /**
         * Limits on the square media request size, whatever the card width.
         */
        private const val MEDIA_RASTER_MIN = 96
        private const val MEDIA_RASTER_MAX = 640
        private val STAR_COLOR = Color.parseColor("#ff8c00")
        /**
         * Shares of infoMax that the handle and the time may each take.
         */
        private const val HANDLE_MAX_FRACTION = 0.65f
        private const val TIME_MAX_FRACTION = 0.35f
        private const val MIN_CARD_HEIGHT = 1f

        private const val BACKDROP_RASTER = 1280

        private const val SUB_ALPHA = 0.8f

        //box-shadow
        private const val SHADOW_DX = 1f
        private const val SHADOW_DY = 1f
        private const val SHADOW_BLUR = 5f
        private const val SHADOW_ALPHA = 0.129f
        /**
         * Number of stacked shadow layers.
         */
        private const val SHADOW_STEPS = 4

        // Image window: half a viewport behind, one viewport ahead of the visible one.
        private const val BEHIND_VIEWPORTS = 0.5f
        private const val AHEAD_VIEWPORTS = 1f
        private const val PREFETCH_STEP = 120f  // scroll distance between refreshes

        /**
         * Avatars are 44 px on screen but are requested at 96 px.
         */
        private const val AVATAR_RASTER = 96

        /**
         * Tolerance used when picking the shortest column.
         */
        private const val EPSILON = 0.001f

        /**
         * Black at alpha 8 for media and 51 for avatars.
         */
        private val MEDIA_PLACEHOLDER = Color.argb((255 * .03f).roundToInt(), 0, 0, 0)
        private val AVATAR_PLACEHOLDER = Color.argb((255 * .2f).roundToInt(), 0, 0, 0)
    }
}
