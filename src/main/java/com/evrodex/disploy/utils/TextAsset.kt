package com.evrodex.disploy.utils

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import com.evrodex.disploy.data.model.MediaItem

/**
 * Binds a text [MediaItem] to a box holding a static [TextView] and a
 * [MarqueeTextView].
 *
 * **Background** — taken from [MediaItem.bgColor]; an unparseable or missing
 *   value falls back to black. The foreground is black or white, whichever
 *   contrasts with the background.
 *
 * **Font size** — a fraction of the screen height, capped so the glyphs fit
 *   the box height, and never below a legibility floor.
 *
 * **Scrolling** — when the asset opts in (`MediaTypeID == 4` or `IsScroll`),
 *   [bind] hands the text to [MarqueeTextView]; otherwise it renders as a
 *   static, word-wrapped block.
 *
 * **RTL** — a direction token ("rtl", "rl", "right", "right-to-left", …)
 *   flips the direction. Any other token stays LTR.
 */
object TextAsset {

    /** `MediaTypeID` that marks a text asset as scrolling. */
    private const val TEXT_SCROLL_MEDIA_TYPE_ID = 4

    /** Fraction of the screen height used for the text size. */
    private const val SCREEN_TEXT_FRACTION = 0.05f

    /** Legibility floor (px) — text never shrinks below this, even in a sliver. */
    private const val MIN_TEXT_SIZE_PX = 14f

    /** Fraction of the box height the glyphs may occupy. */
    private const val MAX_BOX_FRACTION = 0.7f

    /** Luminance above which a background reads as "light". */
    private const val LIGHT_BG_THRESHOLD = 0.5

    /**
     * Show [item]'s text into [text] (static) or [scroll] (marquee), tinted per
     * [item]'s background, in a box that is [boxH] px tall (ignored when not
     * positive). This method toggles only the text + scroll children.
     */
    fun bind(
        box: FrameLayout,
        text: TextView,
        scroll: MarqueeTextView,
        item: MediaItem,
        boxH: Float,
    ) {
        // Background — black if absent/unparseable.
        val bg = parseColor(item.bgColor) ?: Color.BLACK
        val fg = contrastOn(bg)
        box.setBackgroundColor(bg)

        // A relative size on the screen height…
        val screenH = box.resources.displayMetrics.heightPixels.toFloat()
        val relative = SCREEN_TEXT_FRACTION * screenH
        // …capped to the box height when known.
        val ceiling = if (boxH > 0f) boxH * MAX_BOX_FRACTION else Float.MAX_VALUE
        // The floor is applied last, so it wins over the box cap. With screenH 1080 the relative
        // size is 54px. A 60px box caps it at 42px, and a 10px box caps it at 7px, but the floor
        // lifts that back to 14px.
        val sizePx = relative.coerceAtMost(ceiling).coerceAtLeast(MIN_TEXT_SIZE_PX)

        val scrolls = shouldScroll(item)

        // Trace of the text decision: MARQUEE = the scroll branch below;
        // STATIC = the wrapping TextView.
        AppLogger.i(
            "TextAsset",
            "bind → ${if (scrolls) "MARQUEE" else "STATIC"}" +
            " mediaType='${item.mediaType}' mediaTypeID=${item.mediaTypeId}" +
            " isScroll=${item.isScroll} scrollPerSec=${item.scrollPerSec}" +
            " direction='${item.direction}' bg='${item.bgColor}' boxH=$boxH screenH=$screenH sizePx=$sizePx",
        )

        // Direction — drives both the scroll and static paths.
        val isRtl = isRightToLeft(item.direction)

        // FileType carries HTML markup (<b> bold, <i> italic, …) — render it
        // via the HTML parser so tags format rather than appear as literal text.
        val html = HtmlCompat.fromHtml(item.fileType.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Block tags can leave line breaks at the ends of the parsed text. Trimming drops them, so
        // the static text stays centred and flatten adds no leading or trailing spaces.
        val spanned = html.trim()

        // Reset layout direction each bind (a reused holder must not carry a
        // prior item's direction).
        box.layoutDirection = View.LAYOUT_DIRECTION_LTR

        if (scrolls) {
            // Scrolling path: hide the static child, hand the text (flattened
            // to one line) to the marquee.
            text.visibility = View.GONE
            scroll.visibility = View.VISIBLE
            scroll.bind(flatten(spanned), isRtl, sizePx, fg, item.scrollPerSec)
        } else {
            // Static path: stop and hide the scroller, render the parsed HTML.
            scroll.stop()
            scroll.visibility = View.GONE
            text.visibility = View.VISIBLE
            text.setTextColor(fg)
            // sizePx is already in pixels, so it is applied as px and not scaled again by the
            // font-size setting.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            // Force the direction from the row's Direction token rather than
            // inferring it from the text content.
            text.layoutDirection =
                if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            text.textDirection =
                if (isRtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
            // Vertically centred, aligned to the start edge, wrapping over
            // as many lines as needed.
            text.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            text.isSingleLine = false
            text.ellipsize = null
            text.text = spanned
        }
    }

    /** Stop any active marquee scroll. */
    fun stopScroll(scroll: MarqueeTextView) = scroll.stop()

    /** Resume the marquee scroll [bind] started. */
    fun resumeScroll(scroll: MarqueeTextView) = scroll.resume()

    /** Whether the asset scrolls: the `IsScroll` flag or `MediaTypeID == 4`. */
    private fun shouldScroll(item: MediaItem): Boolean =
        item.isScroll || item.mediaTypeId == TEXT_SCROLL_MEDIA_TYPE_ID

    /** A direction token that means "right-to-left". */
    private fun isRightToLeft(direction: String?): Boolean {
        val d = direction?.trim()?.lowercase() ?: ""
        // "rtl", "rl" and "right" must match the whole token, so "rightward" stays LTR. The long
        // forms match anywhere after lowercasing, e.g. "Right-To-Left Text".
        return d == "rtl" || d == "rl" || d == "right" ||
            d.contains("right-to-left") || d.contains("righttoleft")
    }

    /** Replace line breaks with spaces so the text plays as one line. */
    private fun flatten(body: CharSequence): CharSequence {
        val sb = SpannableStringBuilder(body)
        for (i in 0 until sb.length) {
            // Each break is swapped for exactly one space, so the length and the loop indices stay
            // valid and spans keep their ranges.
            when (sb[i]) {
                '\n', '\r' -> sb.replace(i, i + 1, " ")
            }
        }
        return sb
    }

    /**
     * Parse a hex colour ("#RRGGBB", "RRGGBB", "#AARRGGBB") to an Android int
     * colour, or null if it can't. Never throws.
     */
    fun parseColor(value: String?): Int? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Bare hex gets a "#" prefix so "FF0000" parses. A colour name such as "red" becomes
        // "#red" and falls back to black.
        val normalised = if (raw.startsWith("#")) raw else "#$raw"
        return try {
            Color.parseColor(normalised)
        } catch (e: IllegalArgumentException) {
            // Caller treats null as "use black".
            AppLogger.w("TextAsset", "Unparseable BGColor '$value' — falling back to black")
            null
        }
    }

    /** High-contrast foreground (white or black) for [bg]. */
    private fun contrastOn(bg: Int): Int =
        if (ColorUtils.calculateLuminance(bg) > LIGHT_BG_THRESHOLD) {
            Color.BLACK
        } else {
            Color.WHITE
        }
}
