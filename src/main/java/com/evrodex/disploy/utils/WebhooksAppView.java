/*
 * Renders a carousel of webhook posts, one full-width slide per post, drawn entirely on a canvas.
 * bind installs a new WebhookViewState, clears the per-slide layout cache, starts image loads
 * through prefetchImages and arms the timer in scheduleAdvance. onDraw draws the current slide
 * when idle, or the outgoing and incoming slides side by side during a 300 ms eased slide.
 * drawSlide lays out a slide on first use and caches that layout by slide index. The bitmap,
 * pending-load and blurred-raster maps are shared by the loading, drawing and release code, and
 * the view keeps them in step on resize, detach and rebind.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.a;
import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AvatarLayout;
import unnamed.BezierUtils;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FontLoader;
import unnamed.FrameRunnable;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.ImageTile;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.PixelGridDecoder;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.SlideLayout;
import unnamed.StringUtils;
import unnamed.TimeFormatter;
import unnamed.WebhookPost;
import unnamed.WebhookViewState;

/**
 * Draws webhook posts as horizontally sliding slides.
 *
 * <p>Posts with images show up to four of them as a grid on the left with the
 * text to the right; other posts show the Webhooks app icon on the left. Under
 * the text an optional author header (avatar + name) and an optional pixel
 * grid are drawn. Images are loaded via Glide and cached as bitmaps; each
 * image tile gets a blurred, enlarged copy of itself as its backdrop.
 */
public final class WebhooksAppView extends View {

    /**
     * Colour of the relative-time line drawn under the title; the title, the body and the header
     * name are drawn black.
     */
    public static final int MUTED_TEXT = 0xFF4B5563;

    /**
     * The paints are shared by every draw step, and each step resets shader, colour, alpha,
     * typeface and size before use, because the previous step leaves them changed.
     */
    public final Paint fillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint   = CollectionUtils.createPaint(Paint.ANTI_ALIAS_FLAG, true);
    public final Paint gridPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used only to measure text during layout and never to draw, so measuring cannot disturb the
     * state of textPaint.
     */
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused output rects that avoid allocation while drawing; tempRect holds the grown tile rect
     * from raster creation until the cover-fit, so nothing may write it in between.
     */
    public final RectF scratchRect   = new RectF();
    public final RectF tempRect      = new RectF();
    public final Path clipPath       = new Path();
    /**
     * Maps url to loaded Bitmap; only urls found here are drawn, and sizing code treats a missing
     * entry as height 0.
     */
    public final HashMap bitmapCache;
    /**
     * Maps url to the target of a request already started; an entry here makes requestImage skip
     * that url.
     */
    public final HashMap loadingTargets;
    /**
     * Maps "url#raster" plus a width to a blurred backdrop bitmap; these bitmaps are created here,
     * so they are recycled whenever they are evicted, on resize and in clearBitmaps.
     */
    public final HashMap rasterCache;
    /**
     * Maps a font resource id to its Typeface, including the fallback chosen when loading fails.
     */
    public final HashMap typefaceCache;
    /**
     * Stays false until the constructor body runs, so callbacks that arrive earlier can tell that
     * the fields are not yet set.
     */
    public final boolean ready;
    public WebhookViewState viewState = new WebhookViewState();
    /**
     * currentIndex is the slide drawn when idle; previousIndex is the slide that leaves to the
     * left during a transition.
     */
    public int currentIndex;
    public int previousIndex;
    /**
     * Base time for the remaining slide time in scheduleAdvance; it is reset whenever the view is
     * shown or bound again, so a full slide duration always passes first.
     */
    public long lastAdvanceTime;
    /**
     * 0 means no slide change is running; otherwise it is the elapsedRealtime at which the 300 ms
     * slide began. onDraw, prefetchImages and scheduleAdvance all branch on it.
     */
    public long transitionStartTime;
    public long dataSetTime;
    /**
     * Maps slide index to SlideLayout; because the key is only an index, it must be cleared
     * whenever the posts or the size change, as bind, onSizeChanged and clearBitmaps do.
     */
    public final HashMap layoutCache = new HashMap();

    /**
     * Posted by scheduleAdvance, and removed on detach and whenever the view is hidden.
     */
    public final FrameRunnable advanceRunnable = new FrameRunnable(this, 24);

    public WebhooksAppView(Context context) {
        this(context, null);
    }

    public WebhooksAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebhooksAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only the avatar ring is drawn with strokePaint, so its style is set once here.
        strokePaint.setStyle(Paint.Style.STROKE);
        bitmapCache = new HashMap();
        loadingTargets = new HashMap();
        rasterCache = new HashMap();
        typefaceCache = new HashMap();
        // From here on onVisibilityChanged may touch advanceRunnable and viewState.
        ready = true;
    }

    /**
     * Horizontal 7-tap box blur of every row of {@code src}, written transposed
     * into {@code dst} so that a second call with swapped sizes blurs the columns.
     */
    public static void blurPass(int width, int height, int[] src, int[] dst) {
        // Each row is blurred independently; its result becomes column row of dst, so the next
        // call can process the former columns as rows.
        for (int row = 0; row < height; row++) {
            int rowStart = row * width;
            int alpha = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            // Primes the running sums for x = 0 with offsets -3..3; clamping repeats the first
            // pixel for the negative offsets, so that pixel counts four times.
            for (int offset = -3; offset <= 3; offset++) {
                int pixel = src[ClampUtils.clampInt(offset, 0, width - 1) + rowStart];
                // Alpha uses >>> so the sign bit of the packed int cannot spill into the sum; the
                // other channels are masked after >>.
                alpha += pixel >>> 24 & 0xff;
                red += pixel >> 16 & 0xff;
                green += pixel >> 8 & 0xff;
                blue += pixel & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Writes the transposed position; integer division truncates, so seven pixels of
                // alpha 255 give 1785 / 7 = 255, and one white pixel among six black ones gives
                // 255 / 7 = 36 per channel.
                dst[x * height + row] = alpha / 7 << 24 | red / 7 << 16 | green / 7 << 8 | blue / 7;
                int last = width - 1;
                // Slides the window one step by removing pixel x-3 and adding pixel x+4, so the
                // sums cover x-2..x+4 for the next x; near the right edge clamping repeats the
                // last pixel.
                int outgoing = src[ClampUtils.clampInt(x - 3, 0, last) + rowStart];
                int incoming = src[ClampUtils.clampInt(x + 4, 0, last) + rowStart];
                alpha += (incoming >>> 24 & 0xff) - (outgoing >>> 24 & 0xff);
                red += (incoming >> 16 & 0xff) - (outgoing >> 16 & 0xff);
                green += (incoming >> 8 & 0xff) - (outgoing >> 8 & 0xff);
                blue += (incoming & 0xff) - (outgoing & 0xff);
            }
        }
    }

    /** Fits the bitmap inside {@code bounds}, keeping its aspect ratio, centred. */
    public static void fitInside(Bitmap bitmap, RectF bounds, RectF out) {
        // The smaller ratio wins so the whole bitmap fits; a 400x200 bitmap in a 100x100 box
        // scales by 0.25 to 100x50 and sits 25 below the box top.
        float scale = Math.min(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        float fitW = bitmap.getWidth() * scale;
        float fitH = bitmap.getHeight() * scale;
        float left = bounds.centerX() - fitW / 2.0F;
        float top = bounds.centerY() - fitH / 2.0F;
        out.set(left, top, fitW + left, fitH + top);
    }

    /** One coordinate of a cubic bezier from 0 to 1 with control points {@code cx1} and {@code cx2}. */
    public static float bezierEase(float u, float cx1, float cx2) {
        // Used for both curves of the slide easing: x with controls 0.25 and 0.25, y with 0.1 and
        // 1.0. At u = 0 it gives 0 and at u = 1 it gives 1.
        float inv = 1.0F - u;
        float threeInv = 3.0F * inv;
        return BezierUtils.bezierPoint(u, u, u, CollectionUtils.bezierTerm(threeInv, u, u, cx2, MathUtils.cubic(threeInv, inv, u, cx1)));
    }

    /** Urls a post needs: up to four images, the avatar if shown, and the app icon for posts without images. */
    public final ArrayList collectImageUrls(WebhookPost post) {
        // Urls come in drawing order: images first, then the avatar, then the app icon.
        ArrayList images = post.images;
        String avatarUrl = post.avatarUrl;
        int capacity = images.size() + 2;
        ArrayList urls = new ArrayList<>(capacity);
        urls.addAll(ListUtils.take(post.images, 4));
        // Uses the same condition that buildAvatarLayout uses to give the header a circle, so only
        // a header that draws an avatar loads one.
        if (viewState.showHeader && avatarUrl.length() > 0) {
            urls.add(avatarUrl);
        }
        // This icon url must match the bitmapCache key that drawSlide looks up for the background
        // rect of slides without images.
        if (!post.hasImages) {
            urls.add("https://assets.example/AppIcons/Webhooks.png");
        }
        return urls;
    }

    /**
     * Preferred header width: the unwrapped measure of the author name at 14 in the semibold face,
     * plus 48, plus 48 more when there is an avatar url. A name measuring 120 gives 216 with an
     * avatar and 168 without.
     */
    public final float postHeight(WebhookPost post) {
        Typeface font = loadFont(R.font.poppins_semibold, 600);
        float padding = (post.avatarUrl.length() > 0 ? 48.0f : 0.0f) + 48.0f;
        return measureTextHeight(14.0f, font, post.authorName) + padding;
    }

    /**
     * Narrowest header width: the widest word of the name plus the same padding as postHeight.
     */
    public final float postWidth(WebhookPost post) {
        Typeface font = loadFont(R.font.poppins_semibold, 600);
        float padding = (post.avatarUrl.length() > 0 ? 48.0f : 0.0f) + 48.0f;
        return measureMaxLineWidth(14.0f, font, post.authorName) + padding;
    }

    /**
     * Returns a baseline that centres the font's ascent-to-descent box in [y, y+height]; with
     * height 48, ascent -28 and descent 8 the box is 36 tall, so the baseline is y + 6 + 28 = y +
     * 34.
     */
    public final float centerTextY(float y, float height, float textSize, Typeface font) {
        Paint measure = measurePaint;
        measure.setTypeface(font);
        measure.setTextSize(textSize);
        Paint.FontMetrics fm = measure.getFontMetrics();
        return ((height - (fm.descent - fm.ascent)) / 2.0f) + y - fm.ascent;
    }

    /**
     * Swap in a new data set. A different state drops all loaded images and
     * starts at the first slide; the advance timer restarts from now.
     */
    public final void bind(WebhookViewState newState) {
        // The posts are read before the state is swapped; they are used below for logging only.
        java.util.List posts = newState.posts;
        // Only a state that is not equal resets images and the slide index; an equal state keeps
        // the loaded bitmaps and the current slide.
        boolean sameState = newState.equals(viewState);
        viewState = newState;
        if (!sameState) {
            clearBitmaps();
            currentIndex = previousIndex = 0;
        }
        // Any running transition is cancelled and the slide timer starts over; the layouts are
        // dropped in every case, so they are rebuilt against the new state.
        transitionStartTime = 0;
        lastAdvanceTime = SystemClock.elapsedRealtime();
        dataSetTime = SystemClock.elapsedRealtime();
        layoutCache.clear();

        int posts_size = posts.size();
        long dur = newState.slideDurationMs;
        boolean hold = newState.holdOnLast;
        boolean hasData = newState.hasData;
        // Only the first post's title, cut to 40, goes into the log line.
        WebhookPost first = (WebhookPost) ListUtils.firstOrNull(posts);
        String firstTitle = first != null ? StringUtils.truncate(40, first.title) : null;
        String bindMsg = "bind \u2192 posts=" + posts_size + " slide=" + dur + "ms holdOnLast=" + hold
                + " hasData=" + hasData + " first='" + (firstTitle != null ? firstTitle : "") + "'";
        // The same message goes to the platform log, AnalyticsLogger and Logger.
        Log.i("Signage", "[WebhooksView] ".concat(bindMsg));
        AnalyticsLogger.INSTANCE.log("I", "WebhooksView", bindMsg, null);
        Logger.log("I", "WebhooksView", bindMsg);
        // Loads start before the timer is armed, so the current and next slides' images are
        // requested at once; invalidate then repaints with the new data.
        prefetchImages();
        scheduleAdvance();
        invalidate();
    }

    /** Keeps the first {@code maxLines} lines, shortening the last one with an ellipsis to fit. */
    public final List ellipsizeLines(List lines, int maxLines, float textSize, Typeface font, float maxWidth) {
        // A list within the limit is returned as is, even when one of its lines is wider than
        // maxWidth; no ellipsis is added then.
        if (lines.size() <= maxLines) {
            return lines;
        }
        Paint measure = measurePaint;
        measure.setTypeface(font);
        measure.setTextSize(textSize);
        // Copied because subList is a view of the caller's list and the copy is modified below.
        ArrayList kept = new ArrayList<>(lines.subList(0, maxLines));
        String last = (String) kept.remove(kept.size() - 1);
        // Shortens the last kept line until line plus ellipsis fits maxWidth or the line is empty.
        // For example, "Deploy finished" that fits only as "Deploy fin…" loses characters until
        // that width is reached.
        while (last.length() > 0 && measure.measureText(last.concat("\u2026")) > maxWidth) {
            last = CollectionUtils.dropLast(1, last);
        }
        // The ellipsis is appended even when the line shrank to nothing, so a truncated block
        // always ends in "…".
        kept.add(last.concat("\u2026"));
        return kept;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching released every image, so the wanted ones are requested again.
        prefetchImages();
        // lastAdvanceTime is reset so the shown slide gets a full duration after reattaching.
        if (viewState.hasData && getVisibility() == View.VISIBLE) {
            lastAdvanceTime = SystemClock.elapsedRealtime();
            scheduleAdvance();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // The timer stops first so no advance runs while images are released; clearBitmaps also
        // drops pending loads and recycles the rasters.
        removeCallbacks(advanceRunnable);
        clearBitmaps();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Skips calls that arrive before the constructor body has run, when advanceRunnable and
        // viewState are still unset.
        if (ready) {
            if (visibility == View.VISIBLE) {
                if (viewState.hasData) {
                    // A full slide duration restarts on becoming visible; any other visibility
                    // stops the timer, so hidden views do not advance.
                    lastAdvanceTime = SystemClock.elapsedRealtime();
                    scheduleAdvance();
                }
            } else {
                removeCallbacks(advanceRunnable);
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The real view size is used; drawing with no size does nothing.
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }

        // The shared paint may still hold a shader or alpha from the last draw, so it is reset
        // before painting the white base.
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0f, 0f, w, h, fillPaint);
        // Without data or posts only the white base is shown.
        if (!viewState.hasData || viewState.posts.isEmpty()) {
            return;
        }

        // Idle: only the current slide is drawn, at x = 0.
        if (transitionStartTime == 0) {
            drawSlide(0, w, h, currentIndex, canvas);
            return;
        }

        // Linear progress over 300 ms, clamped; 150 ms in gives 0.5, and anything past 300 gives
        // 1.
        float elapsed = (float) (SystemClock.elapsedRealtime() - transitionStartTime);
        float linear = ClampUtils.clampFloat(elapsed / 300.0f, 0.0f, 1.0f);
        float eased;
        if (linear <= 0f || linear >= 1f) {
            eased = linear;
        } else {
            // Newton's method: find the curve parameter whose x equals the linear progress.
            float t = linear;
            int i = 0;
            while (i < 6) {
                float deriv;
                float f = bezierEase(t, 0.25f, 0.25f);
                float dx = f - linear;
                if (Math.abs(dx) < 1e-5f) {
                    break;
                }
                float mt = (1.0f - t);
                // Derivative of the x curve: 3(1-t)²·0.25 + 6(1-t)t·(0.25-0.25) + 3t²·(1-0.25),
                // built term by term; a near-zero slope ends the search to avoid dividing by it.
                f = MathUtils.cubic(mt, 3.0f, mt, 0.25f);
                f = CollectionUtils.bezierTerm(mt, 6.0f, t, 0.0f, f);
                f = CollectionUtils.bezierTerm(t, 3.0f, t, 0.75f, f);
                deriv = f;
                if (Math.abs(deriv) < 1e-5f) {
                    break;
                }
                // Each step is clamped to [0, 1] so t stays on the curve.
                t = ClampUtils.clampFloat(t - dx / deriv, 0.0f, 1.0f);
                i++;
            }
            // The y curve at the found t gives the eased progress.
            eased = bezierEase(t, 0.1f, 1.0f);
        }

        // The outgoing slide moves left while the incoming one enters from the right edge; with w
        // = 1000 and eased 0.5 they sit at -500 and 500.
        drawSlide(-w * eased, w, h, previousIndex, canvas);
        drawSlide((1.0f - eased) * w, w, h, currentIndex, canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layouts and blurred raster widths both depend on the view size, so both are discarded;
        // the loaded bitmaps stay.
        super.onSizeChanged(w, h, oldw, oldh);
        layoutCache.clear();
        java.util.Iterator ri = rasterCache.values().iterator();
        while (ri.hasNext()) {
            ((Bitmap) ri.next()).recycle();
        }
        rasterCache.clear();
    }

    public final void drawSlide(float dx, float w, float h, int slideIndex, Canvas canvas) {
        // A layout is built once per slide index and reused on every later frame until the cache
        // is cleared.
        SlideLayout layout = (SlideLayout) layoutCache.get(slideIndex);
        if (layout == null) {
            // An index outside the post list draws nothing.
            WebhookPost source = (WebhookPost) ListUtils.getOrNull(slideIndex, viewState.posts);
            if (source == null) {
                return;
            }
            String title = source.title;
            String body = source.body;
            long timestamp = source.timestamp;
            // The layout uses the view's own size rather than the w and h arguments.
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            if (viewWidth <= 0f || viewHeight <= 0f) {
                return;
            }
            // Slides with images: a tile collage fills the left part and the text column sits to
            // its right.
            if (source.hasImages) {
                // Image grid on the left, text column on the right.
                Typeface titleFont = loadFont(R.font.poppins_bold, 700);
                Typeface bodyFont = loadFont(R.font.poppins_regular, 400);
                String time = TimeFormatter.formatRelative(timestamp, System.currentTimeMillis());
                // Natural column width is the largest unwrapped measure among title, time, body
                // and header or grid content, plus 80 for a 40-pixel inset on each side.
                float naturalWidth = Math.max(
                        Math.max(measureTextHeight(30.0f, titleFont, title), measureTextHeight(18.0f, bodyFont, time)),
                        Math.max(measureTextHeight(15.0f, bodyFont, body), contentHeight(source))) + 80.0f;
                // Minimum column width uses the widest single word of each text, so no word has to
                // be cut.
                float minWidth = Math.max(
                        Math.max(measureMaxLineWidth(30.0f, titleFont, title), measureMaxLineWidth(18.0f, bodyFont, time)),
                        Math.max(measureMaxLineWidth(15.0f, bodyFont, body), contentWidth(source))) + 80.0f;
                // The collage takes half the width unless that leaves the text less than minWidth:
                // with width 1280 and minWidth 800 the split moves from 640 to 480.
                float splitX = viewWidth / 2.0f;
                if (viewWidth - splitX < minWidth) {
                    splitX = viewWidth - minWidth;
                }
                // A negative split becomes 0, which leaves no collage and skips tile building
                // below.
                float collageWidth = ClampUtils.clampFloat(splitX < 0.0f ? 0.0f : splitX, 0.0f, viewWidth);
                float textZone = viewWidth - collageWidth;
                // Natural width is limited to the text zone but never drops below minWidth.
                float columnWidth = Math.max(minWidth, Math.min(naturalWidth, textZone));
                float textWidth = Math.max(1.0f, columnWidth - 80.0f);
                // Centres the column in the text zone, then applies the 40-pixel inset.
                float originX = (textZone - columnWidth) / 2.0f + collageWidth + 40.0f;
                // Titles keep at most 2 lines and bodies at most 5, wrapped first and then cut
                // with an ellipsis.
                List titleLines = ellipsizeLines(wrapText(title, titleFont, 30.0f, textWidth), 2, 30.0f, titleFont, textWidth);
                List bodyLines = ellipsizeLines(wrapText(body, bodyFont, 15.0f, textWidth), 5, 15.0f, bodyFont, textWidth);
                AvatarLayout avatar = buildAvatarLayout(source, textWidth);
                // Block heights: 48 per title line plus 12, 35 more for a time line, 32 per body
                // line plus 12, plus the avatar height. originY centres their sum, so 2 title
                // lines, a time line and 3 body lines give 251, and a 600-high view starts at
                // 174.5.
                float titleBlock = titleLines.size() * 48.0f + 12.0f;
                float headBlock = time.length() > 0 ? titleBlock + 35.0f : titleBlock;
                // Views narrower than 1024 subtract 16 from the height first, which lifts the
                // block by 8.
                float originY = (viewHeight - (viewWidth >= 1024.0f ? 0.0f : 16.0f)
                        - (bodyLines.size() * 32.0f + 12.0f + (avatar != null ? avatar.height : 0.0f) + headBlock)) / 2.0f;
                float titleEnd = MathUtils.mulAdd(titleLines.size(), 48.0f, originY, 12.0f);
                float bodyTop = time.length() > 0 ? titleEnd + 35.0f : titleEnd;
                // The avatar block starts after the title, time and body blocks, using the same
                // sizes that centred the block.
                float avatarY = MathUtils.mulAdd(bodyLines.size(), 32.0f, 12.0f, bodyTop);
                ArrayList images = source.images;
                // At most four images become tiles.
                List shown = ListUtils.take(images, 4);
                int count = shown.size();
                List tiles;
                if (count != 0 && collageWidth > 0.0f && viewHeight > 0.0f) {
                    // A post with exactly one image uses one column; any other count uses two, so
                    // two images sit side by side and four form a 2x2 grid.
                    int columns = images.size() == 1 ? 1 : 2;
                    int rows;
                    // Three images use two rows: the first spans the left column, and the others
                    // fill slots 1 and 3 on the right.
                    if (count == 3) {
                        rows = 2;
                    } else {
                        rows = (int) (float) Math.ceil((float) count / columns);
                    }
                    // Column width after the 8-pixel gutters: a 640-wide collage with two columns
                    // gives 316.
                    float cellWidth = (collageWidth - (columns - 1) * 8.0f) / columns;
                    // Only multi-image collages get rounded corners.
                    float radius = images.size() > 1 ? 8.0f : 0.0f;
                    // Grid slot and row span of each image; with three images the first spans both rows.
                    int[] slots = new int[count];
                    int[] spans = new int[count];
                    for (int n = 0; n < count; n++) {
                        spans[n] = 1;
                    }
                    if (count == 3) {
                        slots[0] = 0;
                        spans[0] = 2;
                        slots[1] = 1;
                        slots[2] = 3;
                    } else {
                        for (int n = 0; n < count; n++) {
                            slots[n] = n;
                        }
                    }
                    // Each row needs the tallest single-row tile at cell width. An image not yet
                    // in bitmapCache contributes 0, so such rows ask for nothing.
                    float[] rowNeeds = new float[rows];
                    for (int n = 0; n < count; n++) {
                        if (spans[n] == 1) {
                            int row = slots[n] / columns;
                            if (row < rows) {
                                rowNeeds[row] = Math.max(rowNeeds[row], scaledBitmapHeight((String) shown.get(n), cellWidth));
                            }
                        }
                    }
                    // A spanning tile's height, minus the gaps it covers, is compared with its
                    // rows' sum; a shortfall is split evenly. Needing 600 over rows of 200 and 250
                    // gives 592 - 450 = 142, so each row gains 71.
                    for (int n = 0; n < count; n++) {
                        int span = spans[n];
                        if (span > 1) {
                            int firstRow = slots[n] / columns;
                            int lastRow = Math.min(rows - 1, firstRow + span - 1);
                            int gaps = lastRow - firstRow;
                            float need = scaledBitmapHeight((String) shown.get(n), cellWidth) - gaps * 8.0f;
                            float have = 0.0f;
                            for (int row = firstRow; row <= lastRow; row++) {
                                have += rowNeeds[row];
                            }
                            if (need > have) {
                                float extra = (need - have) / (gaps + 1);
                                for (int row = firstRow; row <= lastRow; row++) {
                                    rowNeeds[row] += extra;
                                }
                            }
                        }
                    }
                    // Share the view height: rows that need less than an even share get
                    // what they need, the rest split what remains.
                    float[] rowHeights = new float[rows];
                    int lastRowIndex = rows - 1;
                    // The height left for rows excludes the 8-pixel gaps between them.
                    float remaining = Math.max(0.0f, viewHeight - lastRowIndex * 8.0f);
                    boolean[] settled = new boolean[rows];
                    int open = rows;
                    // Rows whose missing height fits an even share are settled at exactly their
                    // need, and the share is recomputed for the rest. With 600 to give and needs
                    // of 100 and 700, the first row settles at 100 and the second, still short,
                    // takes the remaining 500.
                    while (open > 0 && remaining > 0.01f) {
                        float share = remaining / open;
                        boolean settledAny = false;
                        for (int row = 0; row < rows; row++) {
                            if (!settled[row]) {
                                float need = rowNeeds[row];
                                float missing = need - rowHeights[row];
                                if (!(missing > share)) {
                                    remaining -= missing;
                                    rowHeights[row] = need;
                                    settled[row] = true;
                                    open--;
                                    settledAny = true;
                                }
                            }
                        }
                        // When no row fits its share, the open rows split what remains and the
                        // loop ends.
                        if (!settledAny) {
                            for (int row = 0; row < rows; row++) {
                                if (!settled[row]) {
                                    rowHeights[row] += share;
                                }
                            }
                            remaining = 0.0f;
                        }
                    }
                    // Height left after all rows settle is spread evenly, so when no image has
                    // loaded, two rows of a 608-high view get 300 each.
                    if (remaining > 0.01f) {
                        float share = remaining / rows;
                        for (int row = 0; row < rows; row++) {
                            rowHeights[row] += share;
                        }
                    }
                    // Row tops are running sums of row height plus gap.
                    float[] rowTops = new float[rows + 1];
                    for (int row = 0; row < rows; row++) {
                        rowTops[row + 1] = rowTops[row] + rowHeights[row] + 8.0f;
                    }
                    ArrayList built = new ArrayList<>(count);
                    for (int n = 0; n < count; n++) {
                        int slot = slots[n];
                        int row = slot / columns;
                        int column = slot % columns;
                        if (row < rows) {
                            int endRow = Math.min(lastRowIndex, row + spans[n] - 1);
                            float left = column * (cellWidth + 8.0f);
                            // A tile reaches from its first row's top to its last row's bottom,
                            // covering the gaps in between; spanning rows of 271 and 321 give 271
                            // + 8 + 321 = 600.
                            float tileHeight = rowTops[endRow] + rowHeights[endRow] - rowTops[row];
                            float top = rowTops[row];
                            RectF bounds = new RectF(left, top, left + cellWidth, top + tileHeight);
                            String url = (String) shown.get(n);
                            built.add(new ImageTile(bounds, url, radius));
                        }
                    }
                    tiles = built;
                } else {
                    // With no images or no collage width the slide shows text only.
                    tiles = EmptyLists.EMPTY;
                }
                // A null background rect marks this as an image slide; drawing uses that to pick
                // smaller gaps after the title and time.
                layout = new SlideLayout(tiles, null, originX, originY, titleLines, 30.0f, 48.0f, time, 18.0f, 27.0f,
                        bodyLines, 15.0f, 32.0f, avatar, avatarY);
            } else {
                // App icon on the left, text column on the right.
                Typeface titleFont = loadFont(R.font.poppins_bold, 700);
                Typeface bodyFont = loadFont(R.font.poppins_regular, 400);
                String time = TimeFormatter.formatRelative(timestamp, System.currentTimeMillis());
                // The body gets a leading space before measuring and wrapping, so its first line
                // starts with it.
                String bodyText = " ".concat(body);
                float naturalWidth = Math.max(
                        Math.max(measureTextHeight(24.0f, titleFont, title), measureTextHeight(14.0f, bodyFont, time)),
                        Math.max(measureTextHeight(20.0f, bodyFont, bodyText), contentHeight(source)));
                float minWidth = Math.max(
                        Math.max(measureMaxLineWidth(24.0f, titleFont, title), measureMaxLineWidth(14.0f, bodyFont, time)),
                        Math.max(measureMaxLineWidth(20.0f, bodyFont, bodyText), contentWidth(source)));
                // The icon zone starts at 30% of the width and shrinks to fit minWidth plus 80,
                // never below 64; width 1000 and minWidth 700 give 220.
                float iconZone = viewWidth * 0.3f;
                if (iconZone + 80.0f + minWidth > viewWidth) {
                    iconZone = Math.max(64.0f, viewWidth - 80.0f - minWidth);
                }
                // Text width is the natural width limited to the room beside the icon, but never
                // below minWidth.
                float textWidth = Math.max(minWidth, Math.min(naturalWidth, Math.max(1.0f, viewWidth - iconZone - 80.0f)));
                float originX = iconZone + 40.0f;
                // Title and body here have no line limit and no ellipsis.
                List titleLines = wrapText(title, titleFont, 24.0f, textWidth);
                List bodyLines = wrapText(bodyText, bodyFont, 20.0f, textWidth);
                AvatarLayout avatar = buildAvatarLayout(source, textWidth);
                // Block sizes differ from image slides: 32 per title line plus 20, 40 more for a
                // time line, 28 per body line plus 12, with no adjustment for narrow views.
                float titleBlock = titleLines.size() * 32.0f + 20.0f;
                float headBlock = time.length() > 0 ? titleBlock + 40.0f : titleBlock;
                float originY = (viewHeight - (bodyLines.size() * 28.0f + 12.0f
                        + (avatar != null ? avatar.height : 0.0f) + headBlock)) / 2.0f;
                float titleEnd = MathUtils.mulAdd(titleLines.size(), 32.0f, originY, 20.0f);
                float bodyTop = time.length() > 0 ? titleEnd + 40.0f : titleEnd;
                float avatarY = MathUtils.mulAdd(bodyLines.size(), 28.0f, 12.0f, bodyTop);
                // A 64x64 icon is centred in the icon zone and vertically in the view.
                float iconLeft = (iconZone - 64.0f) / 2.0f;
                float iconTop = (viewHeight - 64.0f) / 2.0f;
                RectF iconRect = new RectF(iconLeft, iconTop, iconLeft + 64.0f, 64.0f + iconTop);
                layout = new SlideLayout(EmptyLists.EMPTY, iconRect, originX, originY, titleLines, 24.0f, 32.0f, time,
                        14.0f, 20.0f, bodyLines, 20.0f, 28.0f, avatar, avatarY);
            }
            layoutCache.put(slideIndex, layout);
        }
        float originX = layout.originX;
        RectF background = layout.background;
        // The post is fetched again because its pixel grid text is read while drawing.
        WebhookPost post = (WebhookPost) ListUtils.getOrNull(slideIndex, viewState.posts);
        if (post == null) {
            return;
        }
        // The clip is set in view coordinates before translating, so each slide only paints inside
        // the view. The slide then fills its own white base, and save is restored at the end.
        int save = canvas.save();
        canvas.clipRect(0f, 0f, w, h);
        canvas.translate(dx, 0f);
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0f, 0f, w, h, fillPaint);
        Iterator im_it = layout.slides.iterator();
        while (im_it.hasNext()) {
            ImageTile it = (ImageTile) im_it.next();
            String url = it.url;
            float radius = it.radius;
            RectF bounds = it.bounds;
            // Tiles whose image has not loaded are skipped.
            Bitmap bmp = (Bitmap) bitmapCache.get(url);
            if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
                continue;
            }
            // A failed/absent load just leaves the white slate.
            int save2 = canvas.save();
            // Multi-image tiles are clipped to a rounded rect, and a single image is clipped to
            // its square rect; the backdrop overflow is cut by this clip.
            if (radius > 0f) {
                clipPath.reset();
                clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
                canvas.clipPath(clipPath);
            } else {
                canvas.clipRect(bounds);
            }
            fillPaint.setShader(null);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setAlpha(255);
            canvas.drawRect(bounds, fillPaint);
            // Backdrop: a small, blurred copy of the image covering the tile grown by 10 %.
            float mx = bounds.width() * 0.100000024f / 2.0f;
            float my = bounds.height() * 0.100000024f / 2.0f;
            tempRect.set(bounds.left - mx, bounds.top - my, bounds.right + mx, bounds.bottom + my);
            float dstW = tempRect.width();
            Bitmap result = null;
            if (dstW > 0f) {
                Bitmap src = (Bitmap) bitmapCache.get(url);
                if (src != null && src.getWidth() > 0 && src.getHeight() > 0) {
                    // Raster width comes from the grown width times a fixed factor, rounded to a
                    // multiple of 16 and clamped to 32..320, so tiles of close widths share one
                    // cached raster.
                    int rw = ClampUtils.clampInt(RoundUtils.round(dstW * 0.1590909f / 16) * 16, 32, 320);
                    String ck = url
                        + "#raster" + rw;
                    result = (Bitmap) rasterCache.get(ck);
                    if (result == null) {
                        // Height keeps the source aspect and is at least 1; a 1600x900 source at
                        // width 160 gives 90.
                        int rh = Math.max(1, RoundUtils.round((float) (src.getHeight() * rw) / src.getWidth()));
                        try {
                            result = Bitmap.createScaledBitmap(src, rw, rh, true);
                            // setPixels below needs a mutable bitmap, and a scaled bitmap may be
                            // the source itself; blurring that would change the bitmap held in
                            // bitmapCache, so a copy is taken.
                            if (result == src || !result.isMutable()) {
                                result = result.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        } catch (Exception e) {
                            String msg = MathUtils.concat("could not raster '", url, "': ", e.getMessage());
                            Log.w("Signage", "[WebhooksView] ".concat(msg));
                            AnalyticsLogger.INSTANCE.log("W", "WebhooksView", msg, null);
                            Logger.log("W", "WebhooksView", msg);
                            result = null;
                        }
                        if (result != null) {
                            if (src.hasAlpha()) {
                                result.setHasAlpha(true);
                            }
                            int rasterW = result.getWidth();
                            int rasterH = result.getHeight();
                            // Rasters of width or height 1 are left unblurred.
                            if (rasterW > 1 && rasterH > 1) {
                                int pixelCount = rasterW * rasterH;
                                int[] pixels = new int[pixelCount];
                                result.getPixels(pixels, 0, rasterW, 0, 0, rasterW, rasterH);
                                int[] buffer = new int[pixelCount];
                                // Each pair of passes blurs rows into buffer (transposed), then
                                // blurs the former columns back into pixels, restoring the
                                // orientation; three box passes approximate a Gaussian blur.
                                for (int pass = 0; pass < 3; pass++) {
                                    blurPass(rasterW, rasterH, pixels, buffer);
                                    blurPass(rasterH, rasterW, buffer, pixels);
                                }
                                result.setPixels(pixels, 0, rasterW, 0, 0, rasterW, rasterH);
                            }
                            rasterCache.put(ck, result);
                        }
                    }
                }
            }
            if (result != null) {
                // Cover-fit the blurred copy over the grown tile.
                float fs = Math.max(tempRect.width() / result.getWidth(), tempRect.height() / result.getHeight());
                float fw = result.getWidth() * fs;
                float fh = result.getHeight() * fs;
                float fx = tempRect.centerX() - fw / 2;
                float fy = tempRect.centerY() - fh / 2;
                RectF r_o = scratchRect;
                r_o.set(fx, fy, fx + fw, fy + fh);
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(result, null, r_o, bitmapPaint);
            }
            // The image itself is fitted inside the tile and letterboxed over its blurred
            // backdrop.
            fitInside(bmp, bounds, scratchRect);
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(bmp, null, scratchRect, bitmapPaint);
            canvas.restoreToCount(save2);
        }

        // Only slides without images have a background rect; the icon is fitted inside it.
        if (background != null) {
            Bitmap bmp = (Bitmap) bitmapCache.get("https://assets.example/AppIcons/Webhooks.png");
            if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                fitInside(bmp, background, scratchRect);
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(bmp, null, scratchRect, bitmapPaint);
            }
        }

        // y walks down through the title lines, and the other blocks start from where it ends.
        float y = layout.originY;

        java.util.List titleLines = layout.titleLines;
        float lineHeight = layout.titleLineHeight;
        if (!titleLines.isEmpty()) {
            float textSize = layout.titleTextSize;
            Typeface font = loadFont(R.font.poppins_bold, 700);
            textPaint.setTypeface(font);
            textPaint.setTextSize(textSize);
            textPaint.setColor(0xFF000000);
            textPaint.setAlpha(255);
            Iterator to_it = titleLines.iterator();
            while (to_it.hasNext()) {
                String line = (String) to_it.next();
                // Each title line is vertically centred in its own line height at the column's
                // left edge.
                canvas.drawText(line, originX, centerTextY(y, lineHeight, textSize, font), textPaint);
                y += lineHeight;
            }
        }

        // The gap after the title is 12 on image slides and 20 on icon slides.
        float specY = y + ((background == null) ? 12.0f : 20.0f);
        String subtitle = layout.subtitle;
        // The time line is drawn only when non-empty and adds its line height plus a gap of 8 or
        // 20.
        if (subtitle.length() > 0) {
            float textSize = layout.specTextSize;
            Typeface font = loadFont(R.font.poppins_regular, 400);
            textPaint.setTypeface(font);
            textPaint.setTextSize(textSize);
            textPaint.setColor(MUTED_TEXT);
            textPaint.setAlpha(255);
            canvas.drawText(subtitle, originX, centerTextY(specY, layout.specLineHeight, textSize, font), textPaint);
            specY += layout.specLineHeight + ((background == null) ? 8.0f : 20.0f);
        }

        float subHeight = layout.subtitleLineHeight;
        Typeface smallFont = loadFont(R.font.poppins_regular, 400);
        textPaint.setTypeface(smallFont);
        textPaint.setTextSize(layout.subtitleTextSize);
        textPaint.setColor(0xFF000000);
        textPaint.setAlpha(255);
        // A one-element array carries the running y through the body lines.
        float[] arr_y = new float[1];
        arr_y[0] = specY;
        Iterator it = layout.specLines.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            canvas.drawText(line, originX, centerTextY(arr_y[0], subHeight, layout.subtitleTextSize, smallFont), textPaint);
            arr_y[0] += layout.subtitleLineHeight;
        }
        AvatarLayout avatar = layout.avatar;
        if (avatar != null) {
            float avatarY = layout.avatarY;
            String text = post.pixelGrid;
            int avatarSave = canvas.save();
            // The avatar block is drawn in local coordinates, since AvatarLayout rects start at
            // 0,0.
            canvas.translate(originX, avatarY);
            // The oval clip keeps the white fill and the avatar image round; the image is inset 2
            // pixels, fitted inside, and the clip is restored before the ring is drawn.
            if (avatar.circle != null) {
                RectF circle = avatar.circle;
                int circleSave = canvas.save();
                clipPath.reset();
                clipPath.addOval(circle, Path.Direction.CW);
                canvas.clipPath(clipPath);
                fillPaint.setShader(null);
                fillPaint.setColor(0xFFFFFFFF);
                fillPaint.setAlpha(255);
                canvas.drawOval(circle, fillPaint);
                Bitmap avatarBmp = (Bitmap) bitmapCache.get(avatar.imageUrl);
                if (avatarBmp != null && avatarBmp.getWidth() > 0 && avatarBmp.getHeight() > 0) {
                    scratchRect.set(circle.left + 2f, circle.top + 2f, circle.right - 2f, circle.bottom - 2f);
                    tempRect.set(scratchRect);
                    fitInside(avatarBmp, tempRect, scratchRect);
                    bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(avatarBmp, null, scratchRect, bitmapPaint);
                }
                canvas.restoreToCount(circleSave);
                strokePaint.setColor(0xFF000000);
                strokePaint.setAlpha(255);
                // A 2-pixel stroke on an oval inset by 1 lies entirely within the circle's bounds.
                strokePaint.setStrokeWidth(2.0f);
                scratchRect.set(circle.left + 1f, circle.top + 1f, circle.right - 1f, circle.bottom - 1f);
                canvas.drawOval(scratchRect, strokePaint);
            }
            if (!avatar.lines.isEmpty()) {
                Typeface fontBold = loadFont(R.font.poppins_semibold, 600);
                textPaint.setTypeface(fontBold);
                textPaint.setTextSize(14.0f);
                textPaint.setColor(0xFF000000);
                textPaint.setAlpha(255);
                // Lines start 24 inside the name rect; lineSpacing is its width less 24 on each
                // side, centred lines use its middle, and scaleY starts 24 below the rect top.
                float lineHeight2 = avatar.nameRect.left + 24f;
                float lineSpacing = Math.max(0f, avatar.nameRect.width() - 48f);
                float scaleY = avatar.nameRect.top + 24f;
                if (avatar.centered) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                }
                java.util.Iterator it_nm = avatar.lines.iterator();
                while (it_nm.hasNext()) {
                    String line = (String) it_nm.next();
                    float cx = avatar.centered ? lineHeight2 + (lineSpacing / 2) : lineHeight2;
                    // Each name line is centred in a 20-pixel band.
                    canvas.drawText(line, cx, centerTextY(scaleY, 20.0f, 14.0f, fontBold), textPaint);
                    scaleY += 20f;
                }
                // The alignment is reset because textPaint is shared with the other text.
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            if (avatar.gridRect != null) {
                RectF square = avatar.gridRect;
                // The grid is inset 16 on each side, so a 100x100 rect gives a 68x68 drawing area
                // on white.
                scratchRect.set(square.left + 16f, square.top + 16f, square.right - 16f, square.bottom - 16f);
                if (scratchRect.width() > 0f && scratchRect.height() > 0f) {
                    fillPaint.setShader(null);
                    fillPaint.setColor(0xFFFFFFFF);
                    fillPaint.setAlpha(255);
                    canvas.drawRect(scratchRect, fillPaint);
                    // Null or empty decode results leave only the white square.
                    boolean[][] cells = PixelGridDecoder.INSTANCE.decode(text);
                    if (cells != null && cells.length != 0 && cells[0].length != 0) {
                        // Row count comes from the outer array and column count from the first
                        // row.
                        int yNum = cells.length;
                        int xNum = cells[0].length;
                        float cw = scratchRect.width() / xNum;
                        float ch = scratchRect.height() / yNum;
                        // Cell edges are rounded to whole pixels so neighbouring cells meet without seams.
                        float[] xEdge = new float[xNum + 1];
                        for (int i = 0; i < xEdge.length; i++) {
                            // With left 16, width 68 and four columns, the edges are 16, 33, 50,
                            // 67 and 84.
                            xEdge[i] = RoundUtils.round((i * cw) + scratchRect.left);
                        }
                        float[] ye = new float[yNum + 1];
                        for (int i = 0; i < ye.length; i++) {
                            ye[i] = RoundUtils.round((i * ch) + scratchRect.top);
                        }
                        gridPaint.setColor(0xFF000000);
                        gridPaint.setAlpha(255);
                        for (int row = 0; row < yNum; row++) {
                            int col = 0;
                            while (col < xNum) {
                                if (cells[row][col]) {
                                    // Draw each horizontal run of filled cells as one rectangle.
                                    int end = col + 1;
                                    while (end < xNum && cells[row][end]) {
                                        end++;
                                    }
                                    // One rectangle covers the run from xEdge[col] to xEdge[end],
                                    // and the scan resumes after it.
                                    canvas.drawRect(xEdge[col], ye[row], xEdge[end], ye[row + 1], gridPaint);
                                    col = end;
                                } else {
                                    col++;
                                }
                            }
                        }
                    }
                }
            }
            canvas.restoreToCount(avatarSave);
        }
        canvas.restoreToCount(save);
    }

    public final void releaseBitmap(String url) {
        // The pending target is removed and passed to the call below; a failure there is logged to
        // all three sinks.
        RequestTarget target = (RequestTarget) loadingTargets.remove(url);
        if (target != null) {
            try {
                a.c(getContext().getApplicationContext()).o(target);
            } catch (Exception e) {
                String msg = MathUtils.concat("could not release '", url, "': ", e.getMessage());
                Log.w("Signage", "[WebhooksView] ".concat(msg));
                AnalyticsLogger.INSTANCE.log("W", "WebhooksView", msg, null);
                Logger.log("W", "WebhooksView", msg);
            }
        }
        // The bitmap leaves the cache whether or not that call failed; it is not recycled here.
        bitmapCache.remove(url);
    }

    public final Typeface loadFont(int fontRes, int weight) {
        // Fonts are cached by resource id, so layout and draw do not reload them every frame.
        Typeface cached = (Typeface) typefaceCache.get(fontRes);
        if (cached != null) {
            return cached;
        }
        Typeface typeface;
        try {
            typeface = FontLoader.load(getContext(), fontRes);
        } catch (Exception e) {
            String msg = "bundled font " + fontRes + " unavailable: " + e.getMessage();
            Log.w("Signage", "[WebhooksView] ".concat(msg));
            AnalyticsLogger.INSTANCE.log("W", "WebhooksView", msg, null);
            Logger.log("W", "WebhooksView", msg);
            typeface = null;
        }
        // The fallback is a sans-serif face: API 28 and later get the requested weight, and older
        // versions use BOLD for weights of 600 and up.
        if (typeface == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                typeface = Typeface.create(Typeface.SANS_SERIF, weight, false);
            } else {
                typeface = Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
        // The fallback is cached too, so a font that failed to load is neither retried nor logged
        // again.
        typefaceCache.put(fontRes, typeface);
        return typeface;
    }

    public final float contentHeight(WebhookPost post) {
        // Like postHeight, but 0 when the header is hidden; 100 is added when a grid is drawn.
        float base = viewState.showHeader ? postHeight(post) : 0.0f;
        return base + (viewState.showPixelGrid && post.pixelGrid.length() > 0 ? 100.0f : 0.0f);
    }

    public final float contentWidth(WebhookPost post) {
        // Max rather than sum, because buildAvatarLayout puts the grid below the header when both
        // do not fit in one row.
        return Math.max(viewState.showHeader ? postWidth(post) : 0.0f, viewState.showPixelGrid && post.pixelGrid.length() > 0 ? 100.0f : 0.0f);
    }

    /**
     * Lays out the author header and the pixel grid within {@code avZone}. The grid
     * sits beside the header, or below it when both do not fit in one row.
     */
    public final AvatarLayout buildAvatarLayout(WebhookPost post, float avZone) {
        String url = post.avatarUrl;
        WebhookViewState state = this.viewState;
        boolean showHeader = state.showHeader;
        // The grid is drawn only when enabled and the post has grid text; with neither header nor
        // grid, null is returned and callers add no height.
        boolean showGrid = state.showPixelGrid && post.pixelGrid.length() > 0;
        if (!showHeader && !showGrid) {
            return null;
        }
        Typeface nameFont = loadFont(R.font.poppins_semibold, 600);
        boolean hasImage = showHeader && url.length() > 0;
        float av = hasImage ? 48.0f : 0.0f;
        // side is true when header and grid both show and postWidth + 100 exceeds the zone; for
        // example, zone 400 and postWidth 250 give 350, so side stays false and they share a row.
        boolean side = showHeader && showGrid && postWidth(post) + 100.0f > avZone;
        float frameW;
        java.util.List lines;
        boolean centered;
        float textH;
        if (showHeader) {
            // When sharing a row, the header gets the zone minus the 100-pixel grid column.
            float available = side || !showGrid ? avZone : avZone - 100.0f;
            float minW = postWidth(post);
            String name = post.authorName;
            // Header width is the preferred width limited to the available room, but never below
            // the narrowest width.
            frameW = Math.max(minW, Math.min(postHeight(post), available));
            float textW = Math.max(1.0f, frameW - av - 48.0f);
            lines = wrapText(name, nameFont, 14.0f, textW);
            // Centred only when the whole name fits on one line.
            centered = measureTextHeight(14.0f, nameFont, name) <= textW;
            // Height is at least the 48-pixel avatar: one name line gives max(48, 20 + 48) = 68.
            textH = Math.max(av, lines.size() * 20.0f + 48.0f);
        } else {
            lines = EmptyLists.EMPTY;
            textH = 0.0f;
            frameW = 0.0f;
            centered = true;
        }
        float h;
        // Stacked: header then grid. Side by side: the taller of the two. Grid alone: 100.
        if (showHeader && showGrid && side) {
            h = textH + 100.0f;
        } else if (showHeader && showGrid) {
            h = Math.max(textH, 100.0f);
        } else if (showHeader) {
            h = textH;
        } else {
            h = 100.0f;
        }
        // The avatar circle is centred vertically in the header band: (68 - 48) / 2 = 10 from the
        // top.
        RectF circle = hasImage ? new RectF(0.0f, (textH - 48.0f) / 2.0f, 48.0f, (textH - 48.0f) / 2.0f + 48.0f) : null;
        float nameH = lines.size() * 20.0f + 48.0f;
        float nameTop = (textH - nameH) / 2.0f;
        // The name rect starts right of the avatar and spans the rest of the header width.
        RectF nameRect = new RectF(av, nameTop, Math.max(0.0f, frameW - av) + av, nameH + nameTop);
        float avTop = 0.0f;
        // The grid starts below the header when stacked, or is centred vertically when sharing a
        // row.
        if (showHeader && showGrid && side) {
            avTop = textH;
        } else if (showHeader && showGrid) {
            avTop = (h - 100.0f) / 2.0f;
        }
        // The grid is right-aligned at the zone's edge.
        RectF gridRect = showGrid ? new RectF(avZone - 100.0f, avTop, avZone, 100.0f + avTop) : null;
        return new AvatarLayout(h, circle, url, nameRect, lines, centered, gridRect);
    }

    public final float scaledBitmapHeight(String url, float width) {
        // Unloaded images count as height 0, which the row sizing in drawSlide relies on.
        Bitmap bmp = (Bitmap) bitmapCache.get(url);
        if (bmp == null) {
            return 0;
        }
        if (bmp.getWidth() > 0 && bmp.getHeight() > 0) {
            // Height at the given width keeps the aspect: an 800x600 bitmap at width 300 gives
            // 225.
            return width * bmp.getHeight() / bmp.getWidth();
        }
        return 0;
    }

    /** Width of the widest single word, i.e. the narrowest the text can be wrapped. */
    public final float measureMaxLineWidth(float textSize, Typeface font, String text) {
        float max = 0;
        // Empty text measures 0; empty pieces from repeated spaces are skipped.
        if (text.length() == 0) {
            return max;
        }
        Paint measure = measurePaint;
        measure.setTypeface(font);
        measure.setTextSize(textSize);
        java.util.List words = StringUtils.split(text, new char[]{' '});
        java.util.Iterator iterator = words.iterator();
        while (iterator.hasNext()) {
            String word = (String) iterator.next();
            if (word.length() != 0) {
                max = Math.max(max, measure.measureText(word));
            }
        }
        return max;
    }

    /** Loads the images of the current and next slide (and of the outgoing one while sliding) and drops all others. */
    public final void prefetchImages() {
        HashSet wanted = new HashSet<>();
        int size = viewState.posts.size();
        if (size > 0) {
            // Offsets 0 and 1 cover the current and next slide modulo the count; with one post
            // both are the same post and the set removes duplicates.
            for (int offset = 0; offset < 2; offset++) {
                ArrayList urls = collectImageUrls((WebhookPost) viewState.posts.get((currentIndex + offset) % size));
                for (int n = 0; n < urls.size(); n++) {
                    String url = (String) urls.get(n);
                    wanted.add(url);
                    // requestImage returns early for urls that are loaded or already loading.
                    requestImage(url);
                }
            }
            // The outgoing slide's images are kept while it is still on screen.
            if (transitionStartTime != 0L) {
                WebhookPost previous = (WebhookPost) ListUtils.getOrNull(previousIndex, viewState.posts);
                if (previous != null) {
                    ArrayList urls = collectImageUrls(previous);
                    for (int n = 0; n < urls.size(); n++) {
                        String url = (String) urls.get(n);
                        wanted.add(url);
                        requestImage(url);
                    }
                }
            }
        }
        // Snapshots are iterated because releaseBitmap removes entries from the maps being
        // scanned.
        Iterator loaded = CollectionUtils.keySnapshot(bitmapCache);
        while (loaded.hasNext()) {
            String url = (String) loaded.next();
            if (!wanted.contains(url)) {
                releaseBitmap(url);
            }
        }
        Iterator pending = CollectionUtils.keySnapshot(loadingTargets);
        while (pending.hasNext()) {
            String url = (String) pending.next();
            if (!wanted.contains(url)) {
                releaseBitmap(url);
            }
        }
        // Raster keys are reduced to their url by StringUtils.stripRasterSuffix and kept only for
        // wanted urls; the others are recycled.
        Iterator rasters = CollectionUtils.keySnapshot(rasterCache);
        while (rasters.hasNext()) {
            String key = (String) rasters.next();
            if (!wanted.contains(StringUtils.stripRasterSuffix(key))) {
                Bitmap bmp = (Bitmap) rasterCache.remove(key);
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }
    }

    public final void clearBitmaps() {
        // Every pending load is released; the loaded bitmaps are only dropped from the map, while
        // the rasters, created here, are recycled.
        Iterator pending = CollectionUtils.keySnapshot(loadingTargets);
        while (pending.hasNext()) {
            releaseBitmap((String) pending.next());
        }
        bitmapCache.clear();
        java.util.Iterator ri = rasterCache.values().iterator();
        while (ri.hasNext()) {
            ((Bitmap) ri.next()).recycle();
        }
        rasterCache.clear();
        // Layouts are dropped too, since tile row heights were sized from bitmaps that are now
        // gone.
        layoutCache.clear();
    }

    public final void requestImage(String url) {
        // Empty urls, loaded urls and urls already loading are skipped.
        if (url.length() != 0 && !bitmapCache.containsKey(url)) {
            if (!loadingTargets.containsKey(url)) {
                Context context = getContext();
                GlideWarmer.INSTANCE.ensureInitialized(context);
                ImageLoadListener target = new ImageLoadListener(this, url, 19);
                // The target is registered before the request starts, so a repeat call returns
                // early and releaseBitmap can find it by url.
                loadingTargets.put(url, target);
                ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext()).e().C(url).j(1600, 1600);
                // The request is started with Logger.callbackExecutor.
                request.into(target, null, request, Logger.callbackExecutor);
            }
        }
    }

    public final void scheduleAdvance() {
        FrameRunnable runnable = this.advanceRunnable;
        // Any earlier post is removed first, so at most one is pending.
        removeCallbacks(runnable);
        if (viewState.hasData && getVisibility() == View.VISIBLE && isAttachedToWindow()) {
            // During a transition the runnable runs every animation frame.
            if (transitionStartTime != 0L) {
                postOnAnimation(runnable);
                return;
            }
            // With fewer than two posts there is nothing to rotate, and it is only rechecked every
            // 30 s.
            if (viewState.posts.size() < 2) {
                postDelayed(runnable, 30000L);
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - lastAdvanceTime;
            // Waits the rest of the slide duration, at least 1 ms: a 10000 ms slide with 4000 ms
            // elapsed waits 6000.
            postDelayed(runnable, Math.max(1L, viewState.slideDurationMs - elapsed));
        }
    }

    public final float measureTextHeight(float textSize, Typeface font, String text) {
        // Returns 0 for empty text or a non-positive size; otherwise it gives
        // CollectionUtils.measureTextWidth for the whole string on one line, which callers use as
        // a natural width.
        if (text.length() == 0 || textSize <= 0) {
            return 0;
        }
        return CollectionUtils.measureTextWidth(measurePaint, font, textSize, text);
    }

    public final List wrapText(String text, Typeface font, float textSize, float maxWidth) {
        if (text.length() == 0) {
            return EmptyLists.EMPTY;
        }
        TextPaint measure = measurePaint;
        // Text that fits is returned as one line with its spacing intact.
        if (CollectionUtils.measureTextWidth(measure, font, textSize, text) <= maxWidth) {
            return ListFactory.singletonList(text);
        }
        java.util.List words = new ArrayList();
        // Splitting on spaces drops empty pieces, so runs of spaces collapse when text is wrapped;
        // text made only of spaces gives no lines.
        for (Object part : StringUtils.split(text, new char[]{' '})) {
            if (((String) part).length() > 0) {
                words.add(part);
            }
        }
        if (words.isEmpty()) {
            return EmptyLists.EMPTY;
        }
        List lines = new ArrayList();
        StringBuilder currentLine = new StringBuilder();
        for (int n = 0; n < words.size(); n++) {
            String w = (String) words.get(n);
            String line = currentLine.length() == 0 ? w : CollectionUtils.joinWithSpace(currentLine, " ", w);
            // Greedy wrapping: a word moves to a new line only when the current line is non-empty,
            // so a word wider than maxWidth stays whole on its own line.
            if (measure.measureText(line) > maxWidth && currentLine.length() != 0) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(w);
            } else {
                currentLine = new StringBuilder(line);
            }
        }
        // The last line being built is added after the loop.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

}
