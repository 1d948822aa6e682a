/*
 * Renders WallPost items directly on a Canvas in five layout ordinals, fetching images through
 * Glide into a URL-keyed bitmap cache. setConfig resets paging, scroll and palette state, then
 * runs resetState, preloadImages and scheduleAnimation. scheduleAnimation advances currentIndex on
 * a wall-clock timer, or scrollOffset when auto-scroll applies to FLUID. It queues frameRunnable
 * every frame during transitions, or once before the next step. onDraw paints from that index, the
 * timing fields and the layouts cached by buildLayout and computeLayout, then an optional header.
 * Lifecycle callbacks restart timers and release or re-request images.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.evrodex.disploy.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.BezierUtils;
import unnamed.Branches;
import unnamed.ClampUtils;
import unnamed.Closeables;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FrameRunnable;
import unnamed.GlideWarmer;
import unnamed.GradientPalette;
import unnamed.GridArea;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.IntRangeIterator;
import unnamed.IntStepRange;
import unnamed.IterableUtils;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.PlacedPost;
import unnamed.PlatformIcons;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.StringUtils;
import unnamed.TileLayout;
import unnamed.WallLayout;
import unnamed.WallPost;
import unnamed.WallsIoConfig;

// Custom-drawn Walls.io post wall with several layouts.
public final class WallsIoAppView extends View {
    public static final int accentLight = Color.parseColor("");
    public static final int accentDark = Color.parseColor("");
    public static final int highlightColor = Color.parseColor("");
    /**
     * gridTints and gridFallbacks are parallel three-entry arrays. The ordinal-4 grid picks one
     * index per post with pickIndex on the post id, fills the card with gridTints at that index,
     * and uses gridFallbacks at the same index for an image area whose bitmap is not cached yet.
     * Both arrays must therefore keep the same length.
     */
    public static final int[] gridTints = {Color.parseColor(""), Color.parseColor(""),
            Color.parseColor("")};
    public static final int[] gridFallbacks = {Color.parseColor(""), Color.parseColor(""),
            Color.parseColor("")};
    public static final int textColor = Color.parseColor("");
    public static final int subtitleColor = Color.parseColor("");
    public static final int borderColor = Color.parseColor("");
    /**
     * This colour is built from explicit channels. Alpha 89 of 255 is roughly 35 percent, and the
     * masonry branch draws it as a rounded rectangle 2 px below each card to act as a shadow.
     */
    public static final int shadowColor = Color.argb(89, 0, 34, 45);
    public static final int tileColor = Color.parseColor("");
    public static final int placeholderColor = Color.parseColor("");
    public static final int avatarFallbackColor = Color.parseColor("");
    public static final int brandColor = Color.parseColor("");
    /**
     * fallbackLayouts is one row holding one cell; computeLayout uses it only when layoutPresets
     * yields no element. Each entry of layoutPresets below is a grid given as rows of region ids.
     * Cells sharing an id merge into one tile spanning their bounding box. The first row's length
     * sets the column count, and the number of rows sets the row count.
     */
    public static final List fallbackLayouts = ListFactory.single(ListFactory.single(""));
    // grid card layout presets
    public static final List layoutPresets = ListFactory.of(new List[]{ListFactory.single(ListFactory.of(new String[]{"", ""})),
            ListFactory.single(ListFactory.of(new String[]{"", "", ""})), ListFactory.single(ListFactory.of(new String[]{"", "", ""})),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", ""}), ListFactory.of(new String[]{"", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", ""}), ListFactory.of(new String[]{"", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", ""}), ListFactory.of(new String[]{"", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", ""}), ListFactory.of(new String[]{"", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", ""}), ListFactory.of(new String[]{"", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", ""}), ListFactory.of(new String[]{"", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", ""}), ListFactory.of(new String[]{"", "", ""}),
            ListFactory.of(new String[]{"", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", ""}), ListFactory.of(new String[]{"", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", ""}), ListFactory.of(new String[]{"", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", ""}), ListFactory.of(new String[]{"", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", ""}), ListFactory.of(new String[]{"", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", "", ""})}),
            ListFactory.of(new List[]{ListFactory.of(new String[]{"", "", "", "", ""}), ListFactory.of(new String[]{"", "", "", "", ""}),
            ListFactory.of(new String[]{"", "", "", "", ""})})});
    /**
     * noiseShader holds the repeating noise tile once it is decoded. noiseLoaded is set before the
     * first decode attempt, so a missing or undecodable resource is tried only once per instance.
     */
    public BitmapShader noiseShader;
    public boolean noiseLoaded;
    /**
     * cachedLayout is valid only while cachedCount equals the current post count. The value -1,
     * set by the constructor, resetState and setConfig, can never match a count, so it forces
     * computeLayout to rebuild.
     */
    public TileLayout cachedLayout;
    /**
     * currentIndex is the position in config.posts of the first post shown. The ordinal-2 and
     * ordinal-4 branches show currentIndex, currentIndex + 1 and so on. resetState pulls it back
     * to 0 when it points past the list.
     */
    public int currentIndex;
    /**
     * scheduleAnimation sets holdPosition on one due step when a KIOSK post hasDetails, so that
     * step keeps the same post and the following step advances. The ordinal-0 branch of onDraw
     * switches to its full text layout while the flag is set.
     */
    public boolean holdPosition;
    /**
     * nextStepTime is the elapsedRealtime at which the last step was due; the next step fires once
     * now reaches nextStepTime + getIntervalMs(). lastStepTime mirrors it after each step. It
     * drives the entry animations in onDraw and the idle check in scheduleAnimation.
     */
    public long nextStepTime;
    public long lastStepTime;
    /**
     * scrollOffset is how far, in pixels, the masonry content has scrolled up; it is only used
     * when config.autoScroll is set. lastScrollTime is the clock reading of the previous scroll
     * update and is used to measure each frame's delta.
     */
    public float scrollOffset;
    public long lastScrollTime;
    /**
     * previousPalette and previousGradient describe the background being faded out, and
     * transitionStart is when that fade began. drawBackground drops the previous pair once the 500
     * ms fade completes.
     */
    public GradientPalette previousPalette;
    public long transitionStart;
    /**
     * currentGradient is built lazily from currentPalette in drawBackground, because a
     * LinearGradient fixes its end points at creation. It is dropped when a step picks a new
     * palette, or when lastGradientKey no longer matches the view size; setConfig and
     * onSizeChanged clear that key.
     */
    public LinearGradient currentGradient;
    public LinearGradient previousGradient;
    public WallsIoConfig config;
    public GradientPalette currentPalette;
    public String lastGradientKey;
    /**
     * The paints, rects, matrix and path below are reused by every draw call instead of being
     * allocated per frame. Each draw therefore sets the shader, colour, alpha and style it relies
     * on rather than trusting earlier state. Alpha or shader overrides, such as those in
     * drawAvatar and drawBackdrop, are reset to 255 and null once drawn.
     */
    public final Paint fillPaint;
    public final Paint bitmapPaint;
    public final TextPaint textPaint;
    public final TextPaint measurePaint;
    public final Typeface lightTypeface;
    public final Typeface regularTypeface;
    public final Typeface boldTypeface;
    public final Typeface heavyTypeface;
    public final Matrix shaderMatrix;
    public final Rect srcRect;
    public final RectF destRect;
    public final RectF itemRect;
    public final Path clipPath;
    /**
     * bitmapCache maps an image or avatar URL to its loaded bitmap, and pendingTargets maps the
     * same URL to the Glide target requested for it. loadImage skips a URL present in either map,
     * and releaseTarget removes the URL from both.
     */
    public final HashMap bitmapCache;
    public final HashMap pendingTargets;
    /**
     * layoutItems holds the masonry placement from buildLayout, in post order. layoutKey records
     * the width, height, post count and header flag it was built for. resetState and setConfig
     * empty both, which forces a rebuild.
     */
    public final ArrayList layoutItems;
    public String layoutKey;
    public int cachedCount;
    public final FrameRunnable frameRunnable;
    /**
     * ready stays false until the constructor's final assignment. onVisibilityChanged therefore
     * ignores any call that arrives while the superclass constructor is still running and the
     * fields are unset.
     */
    public final boolean ready;

    public WallsIoAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        EmptyLists noPosts = EmptyLists.INSTANCE;
        WallLayout fluid = WallLayout.FLUID;
        // The default config uses FLUID and EmptyLists.INSTANCE for its posts, so no post is
        // stepped or drawn until setConfig replaces it.
        config = new WallsIoConfig(false, fluid, "", "", "", false, true, false, 25, 5, 10000L, 60000L, noPosts);
        currentPalette = randomPalette();
        lastGradientKey = "";
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, so fills, circles and text drawn with these paints are
        // anti-aliased.
        fillPaint = new Paint(1);
        bitmapPaint = CollectionUtils.createPaint(1, true);
        textPaint = new TextPaint(1);
        measurePaint = new TextPaint(1);
        // Weights 300, 400, 600 and 700 are resolved once here. createTypeface maps them to true
        // weights only on API 28 and later.
        lightTypeface = createTypeface(300);
        regularTypeface = createTypeface(400);
        boldTypeface = createTypeface(600);
        heavyTypeface = createTypeface(700);
        shaderMatrix = new Matrix();
        srcRect = new Rect();
        destRect = new RectF();
        itemRect = new RectF();
        clipPath = new Path();
        bitmapCache = new HashMap<>();
        pendingTargets = new HashMap<>();
        layoutItems = new ArrayList<>();
        layoutKey = "";
        // -1 never equals a post count, so the first computeLayout call always builds a layout.
        cachedCount = -1;
        // scheduleAnimation removes frameRunnable before posting it again, so repeated calls do
        // not queue extra copies.
        frameRunnable = new FrameRunnable(this, 22);
        ready = true;
    }

    // stable pseudo-random index derived from the key
    public static int pickIndex(int count, String key) {
        // A count of 1 or less, or an empty key, always yields 0, and the same key always gives
        // the same index. The loop computes the 31-multiplier string hash, since (h << 5) - h
        // equals h * 31, with int wraparound. It then takes the fractional part of sin(|hash|) *
        // 10000, which lies in [0, 1) even when the sine is negative, and scales it to [0, count);
        // the clamp only covers floating rounding. Example: a fractional part of 0.73 with count 3
        // gives floor(2.19) = 2.
        if (count > 1 && key.length() != 0) {
            int hash = 0;
            for (int index = 0; index < key.length(); index++) {
                hash = (hash << 5) - hash + key.charAt(index);
            }
            double noise = Math.sin(Math.abs(hash)) * 10000.0;
            return ClampUtils.clampInt((int) Math.floor((noise - Math.floor(noise)) * count), 0, count - 1);
        }
        return 0;
    }

    /**
     * On API 28 and later, Typeface.create takes the numeric weight directly. Earlier releases use
     * style 1 (Typeface.BOLD) for 600 and above, the sans-serif-medium family for 500 to 599, and
     * plain sans-serif otherwise, so weight 300 renders at regular weight there.
     */
    public static Typeface createTypeface(int weight) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.SANS_SERIF, weight, false);
        }
        if (weight >= 600) {
            return Typeface.create(Typeface.SANS_SERIF, 1);
        }
        if (weight >= 500) {
            return Typeface.create("sans-serif-medium", 0);
        }
        return Typeface.SANS_SERIF;
    }

    /**
     * Scales the requested alpha by the colour's own alpha instead of replacing it. Example:
     * shadowColor has alpha 89, so withAlpha(shadowColor, 128) gives 128 * 89 / 255 = 44 with
     * integer division. An opaque colour such as -1 with 179 keeps 179.
     */
    public static int withAlpha(int color, int alpha) {
        int source = Color.alpha(color);
        return Color.argb(ClampUtils.clampInt(ClampUtils.clampInt(alpha, 0, 255) * source / 255, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Greedy word wrap: words are appended while the measured line still fits maxWidth; otherwise
     * the line is emitted and the word starts a new one. Empty text, a non-positive width or
     * maxLines <= 0 returns EmptyLists.INSTANCE; any other input returns at most maxLines lines.
     * measureCardHeight and onDraw both size text from these line counts, so cards stay consistent
     * only while both wrap with the same paint settings and widths.
     */
    public static List wrapLines(String text, TextPaint paint, float maxWidth, int maxLines) {
        if (text.length() == 0 || maxWidth <= 0.0F || maxLines <= 0) {
            return EmptyLists.INSTANCE;
        }
        ArrayList out = new ArrayList<>();
        // Each chunk from the first split is wrapped independently and starts on a new line. A
        // blank chunk becomes an empty line, which keeps the vertical gap it represents.
        for (String paragraph : (List<String>) StringUtils.split(text, new char[]{})) {
            if (out.size() >= maxLines) {
                break;
            }
            String lastLine = "";
            if (StringUtils.isBlank(paragraph)) {
                out.add("");
                continue;
            }
            Iterator words = StringUtils.split(paragraph, new char[]{}).iterator();
            String line = "";
            // The labelled loop lets the hard-break loop below jump straight to the next word once
            // the line budget is used up. That word test then falls through to the exit.
            wordLoop:
            while (true) {
                if (words.hasNext()) {
                    String word = (String) words.next();
                    if (out.size() < maxLines) {
                        if (word.length() == 0) {
                            continue;
                        }
                        String next;
                        if (line.length() == 0) {
                            next = word;
                        } else {
                            next = CollectionUtils.concat3(line, " ", word);
                        }
                        if (paint.measureText(next) <= maxWidth) {
                            line = next;
                            continue;
                        }
                        // The current line is flushed before the overflowing word is handled. If
                        // that flush reaches maxLines, the remaining words of the chunk are
                        // discarded.
                        if (line.length() > 0) {
                            out.add(line);
                            if (out.size() >= maxLines) {
                                break;
                            }
                            line = "";
                        }
                        // A word wider than maxWidth on its own is cut with breakText. fitted is
                        // forced to at least 1, so a single glyph wider than maxWidth still counts
                        // as one character rather than zero. The tail that fits becomes the new
                        // current line.
                        if (!(paint.measureText(word) <= maxWidth)) {
                            // hard-break words wider than a line
                            while (true) {
                                if (word.length() <= 0 || out.size() >= maxLines) {
                                    continue wordLoop;
                                }
                                int fitted = paint.breakText(word, true, maxWidth, null);
                                if (fitted < 1) {
                                    fitted = 1;
                                }
                                if (fitted >= word.length()) {
                                    break;
                                }
                                word = CollectionUtils.addPrefix(word, 0, fitted, out, fitted);
                            }
                        }
                        line = word;
                        continue;
                    }
                }
                lastLine = line;
                break;
            }
            // The unfinished last line of the chunk is added only while room remains.
            if (lastLine.length() > 0 && out.size() < maxLines) {
                out.add(lastLine);
            }
        }
        // Reaching the cap sends the final line through ellipsize, which leaves it unchanged when
        // it already fits maxWidth and otherwise trims it to the width.
        if (out.size() >= maxLines) {
            int last = maxLines - 1;
            out.set(last, ellipsize(out.get(last) + "", paint, maxWidth));
        }
        if (out.size() > maxLines) {
            return out.subList(0, maxLines);
        }
        return out;
    }

    /**
     * Clamps the input to [0, 1] and passes the complement, as each of three factors, with 1.0 to
     * CollectionUtils.minusProduct. Callers pass elapsed time divided by a duration, so times
     * before the start or after the end are flattened to the curve's end points.
     */
    public static float easeOut(float value) {
        float inverse = 1.0F - ClampUtils.clampFloat(value, 0.0F, 1.0F);
        return CollectionUtils.minusProduct(inverse, inverse, inverse, 1.0F);
    }

    /**
     * Returns the text unchanged when it fits maxWidth. Otherwise breakText counts the leading
     * characters that fit in maxWidth minus the width of the appended suffix; that prefix is
     * trimmed of trailing whitespace and the suffix is added. Empty text, a non-positive width, or
     * a width where no character fits gives the literal returned at the end.
     */
    public static String ellipsize(String text, TextPaint paint, float maxWidth) {
        if (text.length() != 0 && !(maxWidth <= 0.0F)) {
            if (paint.measureText(text) <= maxWidth) {
                return text;
            }
            int count = paint.breakText(text, true, maxWidth - paint.measureText(""), null);
            if (count > 0) {
                return BezierUtils.concat(StringUtils.trimEnd(text.substring(0, count)).toString(), "");
            }
        }
        return "";
    }

    // fits a box of the given aspect ratio centered into the cell
    public static void fitRect(RectF dest, float ratio, float x, float y, float right, float bottom) {
        // Scales a box with width/height ratio `ratio` to the largest size that fits inside the
        // cell. Example: a 400 x 300 cell with ratio 2 gives scale min(200, 300) = 200, so the box
        // is 400 x 200 and is offset vertically within the cell. A non-positive ratio or an empty
        // cell leaves dest equal to the whole cell.
        float cellW = right - x;
        float cellH = bottom - y;
        if (!(ratio <= 0.0F) && !(cellW <= 0.0F) && !(cellH <= 0.0F)) {
            float scale = Math.min(cellW / ratio, cellH / 1.0F);
            float boxW = ratio * scale;
            float boxH = 1.0F * scale;
            float boxX = BezierUtils.centerOffset(cellW, boxW, 2.0F, x);
            float boxY = BezierUtils.centerOffset(cellH, boxH, 2.0F, y);
            dest.set(boxX, boxY, boxW + boxX, boxH + boxY);
            return;
        }
        dest.set(x, y, right, bottom);
    }

    /**
     * Converts HSL-style inputs to HSV. With lightness l and saturation s, v = l + s * min(l, 1 -
     * l), and HSV saturation is 2 * (1 - l / v), or 0 when v is 0. Example: s = 0.5 and l = 0.5
     * give v = 0.75 and saturation 2 * (1 - 0.667) = 0.667.
     */
    public static int hsvColor(float hue, float saturation, float lightness) {
        float value = Math.min(lightness, 1.0F - lightness) * saturation + lightness;
        return Color.HSVToColor(new float[]{hue, ClampUtils.clampFloat(value <= 0.0F ? 0.0F : (1.0F - lightness / value) * 2.0F, 0.0F, 1.0F),
                ClampUtils.clampFloat(value, 0.0F, 1.0F)});
    }

    /**
     * A post counts as having details only when it has media plus either text or an author. For
     * such posts, getIntervalMs halves KIOSK intervals and scheduleAnimation holds them for one
     * extra step in KIOSK. The ordinal-2 tiles also alternate between photo and details for them.
     */
    public static boolean hasDetails(WallPost post) {
        return (post.hasImage || post.hasVideo) && (post.text.length() > 0 || post.hasAuthor);
    }

    /**
     * Hue is a whole degree from 0 to 359, and saturation and lightness are whole percentages from
     * 20 to 79. The end colour uses the opposite hue with the same saturation and lightness, so
     * hue 200 pairs with 20.
     */
    public static GradientPalette randomPalette() {
        float hue = (float) Math.floor(Math.random() * 360.0);
        float saturation = (float) Math.floor(Math.random() * 60.0 + 20.0) / 100.0F;
        float lightness = (float) Math.floor(Math.random() * 60.0 + 20.0) / 100.0F;
        return new GradientPalette(hsvColor(hue, saturation, lightness), hsvColor((hue + 180.0F) % 360.0F, saturation, lightness), 9);
    }

    /**
     * Prefers the loaded bitmap's real ratio; for example, 1920 x 1080 gives 1.78. Without a
     * usable bitmap it uses the post's stored ratio if that is positive and finite, since NaN
     * fails the > 0 test. Otherwise it returns 1.
     */
    public static float aspectRatio(Bitmap bitmap, float fallback) {
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            return (float) bitmap.getWidth() / bitmap.getHeight();
        }
        if (fallback > 0.0F && Math.abs(fallback) <= Float.MAX_VALUE) {
            return fallback;
        }
        return 1.0F;
    }

    /**
     * Drops both cached layouts so they are rebuilt for the current size and posts. currentIndex
     * is kept unless it points past the end of the list.
     */
    public final void resetState() {
        layoutItems.clear();
        layoutKey = "";
        cachedLayout = null;
        cachedCount = -1;
        if (config.posts.isEmpty()) {
            currentIndex = 0;
            return;
        }
        if (currentIndex >= config.posts.size()) {
            currentIndex = 0;
        }
    }

    /**
     * Cancels every pending request through releaseTarget, which also drops the matching cached
     * bitmap, then clears any bitmaps left in the cache.
     */
    public final void clearTargets() {
        Iterator iterator = CollectionUtils.keyIterator(pendingTargets);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            releaseTarget(key);
        }
        bitmapCache.clear();
    }

    /**
     * Requests a square bitmap of size x size for url, unless that URL is already cached or in
     * flight. The listener is stored in pendingTargets before the request starts, so a repeated
     * call is skipped and releaseTarget can cancel an unfinished load. Glide is bound to the
     * application context.
     */
    public final void loadImage(int size, String url) {
        if (!bitmapCache.containsKey(url)) {
            HashMap targets = pendingTargets;
            if (!targets.containsKey(url)) {
                GlideWarmer warmer = GlideWarmer.INSTANCE;
                Context context = getContext();
                warmer.init(context);
                ImageLoadListener listener = new ImageLoadListener(this, url, 17);
                targets.put(url, listener);
                ImageRequest request = (ImageRequest) Glide.with(getContext().getApplicationContext()).asBitmap().load(url).override(size, size);
                request.into(listener, null, request, Logger.callbackExecutor);
            }
        }
    }

    // steps the index/offset and preps next transition
    public final void scheduleAnimation() {
        // Removing frameRunnable first keeps at most one copy queued from here. Nothing is
        // scheduled unless the config has data and the view is VISIBLE (0) and attached. A hidden
        // or detached view therefore stays still until a later call, such as from setConfig,
        // onAttachedToWindow or onVisibilityChanged.
        FrameRunnable runnable = frameRunnable;
        removeCallbacks(runnable);
        if (this.config.hasData && getVisibility() == 0 && isAttachedToWindow()) {
            long now = SystemClock.elapsedRealtime();
            List posts = this.config.posts;
            boolean empty = posts.isEmpty();
            WallLayout fluid = WallLayout.FLUID;
            if (!empty) {
                // A nextStepTime of 0 means there is no step baseline yet. Seeding it with now
                // makes the first step wait a full interval.
                if (this.nextStepTime == 0L) {
                    this.nextStepTime = now;
                }
                WallsIoConfig current = this.config;
                // Every layout except auto-scrolling FLUID advances by discrete steps; the else
                // branch scrolls continuously instead.
                if (!current.autoScroll || current.layout != fluid) {
                    int perPage = getVisibleCount();
                    if (perPage < 1) {
                        perPage = 1;
                    }
                    // Page arithmetic for the non-paged layouts: perPage is getVisibleCount(), at
                    // least 1, and pages is the ceiling of posts / perPage. Example: 25 posts with
                    // 6 per page give 5 pages.
                    int pages = (int) (float) Math.ceil((float) posts.size() / perPage);
                    if (pages < 1) {
                        pages = 1;
                    }
                    WallLayout layout = this.config.layout;
                    WallLayout kiosk = WallLayout.KIOSK;
                    boolean paged = layout == kiosk || layout == WallLayout.BILLBOARD;
                    int steps = 0;
                    int nextSteps;
                    while (true) {
                        nextSteps = steps + 1;
                        // Catch-up loop: each pass takes one step if at least one interval has
                        // passed since nextStepTime. It advances nextStepTime by exactly one
                        // interval, so timing does not drift. Example: a 10000 ms interval with
                        // nextStepTime 25000 ms in the past gives two steps and leaves
                        // nextStepTime 5000 ms behind now. After 64 passes the loop gives up, and
                        // the check after it resets nextStepTime to now instead of replaying a
                        // long backlog.
                        if (steps >= 64) {
                            break;
                        }
                        long interval = getIntervalMs();
                        if (interval <= 0L) {
                            break;
                        }
                        long stepTime = this.nextStepTime;
                        if (now - stepTime < interval) {
                            break;
                        }
                        lastStepTime = this.nextStepTime = stepTime + interval;
                        WallPost post = (WallPost) ListUtils.getOrNull(this.currentIndex, posts);
                        // In KIOSK, a post with details is held for one extra step: the first due
                        // step only sets holdPosition, and the next clears it and advances.
                        // Because getIntervalMs halves the interval for such posts, these two
                        // steps are half a slide duration apart.
                        if (this.config.layout == kiosk && post != null && hasDetails(post) && !holdPosition) {
                            holdPosition = true;
                        } else {
                            holdPosition = false;
                            int index = this.currentIndex;
                            int nextIndex;
                            // KIOSK and BILLBOARD move one post at a time and wrap at the end.
                            // Other layouts jump to the start of the next page. Example with 25
                            // posts and 6 per page: index 6 goes to 12, and index 24, on page 4,
                            // wraps to 0.
                            if (paged) {
                                index++;
                                nextIndex = index % posts.size();
                            } else {
                                nextIndex = (index / perPage + 1) % pages * perPage;
                            }
                            this.currentIndex = nextIndex;
                            // Each advance starts a background cross-fade. The current palette and
                            // gradient become the previous pair, a new random palette is drawn,
                            // and transitionStart marks where drawBackground's fade begins.
                            // preloadImages then shifts the preload window to the new index.
                            this.transitionStart = this.nextStepTime;
                            this.previousPalette = currentPalette;
                            this.previousGradient = this.currentGradient;
                            currentPalette = randomPalette();
                            this.currentGradient = null;
                            preloadImages();
                        }
                        steps = nextSteps;
                    }
                    if (nextSteps >= 64) {
                        this.nextStepTime = now;
                    }
                } else {
                    // The frame delta is clamped to 0..250 ms, so a stalled or resumed view moves
                    // at most a quarter second's worth. Speed is clamped to 1..200 px per second.
                    // Example: a 16 ms frame at speed 25 moves 0.4 px.
                    long delta = ClampUtils.clampLong(now - lastScrollTime, 0L, 250L);
                    lastScrollTime = now;
                    float offset = this.scrollOffset;
                    this.scrollOffset = delta / 1000.0F * ClampUtils.clampInt(this.config.scrollSpeed, 1, 200) + offset;
                    buildLayout(getWidth());
                    Iterator iterator = layoutItems.iterator();
                    Float contentBottom;
                    if (!iterator.hasNext()) {
                        contentBottom = null;
                    } else {
                        float bottom = ((PlacedPost) iterator.next()).bottom;
                        while (iterator.hasNext()) {
                            bottom = Math.max(bottom, ((PlacedPost) iterator.next()).bottom);
                        }
                        contentBottom = bottom;
                    }
                    // maxScroll is the lowest card bottom plus a 12 px margin, minus the view
                    // height. When everything fits (maxScroll <= 0) or the offset has passed the
                    // end, scrolling restarts from the top.
                    float maxScroll = (contentBottom != null ? contentBottom.floatValue() : 0.0F) + 12.0F - getHeight();
                    if (maxScroll <= 0.0F || this.scrollOffset > maxScroll) {
                        this.scrollOffset = 0.0F;
                    }
                }
            }
            WallsIoConfig current = this.config;
            if (!current.autoScroll || current.layout != fluid) {
                long sinceStep = now - lastStepTime;
                // Transition windows measured from the last step: 1500 ms for ordinal 0, 2500 ms
                // for ordinal 2, and 500 ms for the remaining stepping ordinals. Ordinal 3 has no
                // idle state and gets a frame every time, because its text overlay follows a
                // 20-second cycle in onDraw.
                int ordinal = current.layout.ordinal();
                // keep animating frames while a transition is still running
                if (ordinal != 0 ? ordinal != 2 ? ordinal != 3 && !(sinceStep < 500.0F) : !(sinceStep < 2500.0F) : !(sinceStep < 1500.0F)) {
                    // Outside a transition window the view only needs to wake for the next step.
                    // The delay is the time left until nextStepTime + interval, clamped to
                    // 16..1000 ms, so the step is re-checked at least once a second. Example: a
                    // 10000 ms interval with 9700 ms elapsed waits 300 ms.
                    postDelayed(runnable, ClampUtils.clampLong(getIntervalMs() - (now - this.nextStepTime), 16L, 1000L));
                    return;
                }
            }
            postOnAnimation(runnable);
        }
    }

    /**
     * Only a config that differs by equals resets the wall. It releases images, empties caches,
     * zeroes the index, hold flag and scroll, picks a fresh palette and sets every timer to now.
     * An equal config keeps position and timers, but the calls at the end still run, so the layout
     * caches are rebuilt and frame scheduling is re-armed on every call.
     */
    public final void setConfig(WallsIoConfig next) {
        boolean unchanged = next.equals(this.config);
        this.config = next;
        if (!unchanged) {
            clearTargets();
            layoutItems.clear();
            layoutKey = "";
            cachedLayout = null;
            cachedCount = -1;
            this.currentIndex = 0;
            holdPosition = false;
            this.scrollOffset = 0.0F;
            this.currentPalette = randomPalette();
            this.previousPalette = null;
            lastGradientKey = "";
            long now = SystemClock.elapsedRealtime();
            nextStepTime = now;
            lastStepTime = now;
            transitionStart = now;
            lastScrollTime = now;
        }
        WallLayout layout = next.layout;
        int size = next.posts.size();
        boolean header = next.showHeader;
        boolean autoScroll = next.autoScroll;
        long slide = next.slideDuration;
        boolean hasData = next.hasData;
        // Builds a one-line summary of the key settings and sends it to logcat, AnalyticsLogger
        // and Logger.
        StringBuilder builder = new StringBuilder("bind \u2192 layout=");
        builder.append(layout);
        builder.append(" posts=");
        builder.append(size);
        builder.append(" header=");
        MathUtils.appendFlags(builder, header, " autoScroll=", autoScroll, " slide=");
        String summary = builder.append(slide).append("ms hasData=").append(hasData).toString();
        Log.i("Disploy", "[WallsIoAppView] ".concat(summary));
        AnalyticsLogger.INSTANCE.log("", "WallsIoAppView", summary, null);
        Logger.log("", "WallsIoAppView", summary);
        // Order matters: resetState clamps currentIndex before preloadImages reads it.
        // scheduleAnimation runs after both, so any step it takes preloads from a valid index.
        resetState();
        preloadImages();
        scheduleAnimation();
        invalidate();
    }

    /**
     * Builds the tile grid used by the ordinal-2 branch and by getVisibleCount. The result is
     * cached by post count alone, so a different list of the same size reuses the grid. The preset
     * comes from pickIndex seeded with the first post's id, so the same wall keeps the same grid
     * across rebuilds.
     */
    public final TileLayout computeLayout() {
        int count = config.posts.size();
        TileLayout cached = cachedLayout;
        if (cached != null && cachedCount == count) {
            return cached;
        }
        ArrayList fitting = new ArrayList<>();
        List candidates = fitting;
        Iterable presets = WallsIoAppView.layoutPresets;
        for (Object preset : presets) {
            // A preset qualifies when its number of distinct region ids, counted over all rows, is
            // at most the post count, so every tile can get its own post.
            if (ListUtils.toList(ListUtils.toMutableSet(IterableUtils.flatten((List) preset))).size() <= count) {
                fitting.add(preset);
            }
        }
        if (fitting.isEmpty()) {
            // no preset fits: use the one with the fewest regions
            Iterator iterator = presets.iterator();
            Object smallest;
            // The preset with the fewest distinct regions wins. Ties keep the earliest preset,
            // because only a strictly smaller count replaces it.
            if (!iterator.hasNext()) {
                smallest = null;
            } else {
                smallest = iterator.next();
                if (iterator.hasNext()) {
                    int smallestSize = ListUtils.toList(ListUtils.toMutableSet(IterableUtils.flatten((List) smallest))).size();
                    do {
                        Object preset = iterator.next();
                        int presetSize = ListUtils.toList(ListUtils.toMutableSet(IterableUtils.flatten((List) preset))).size();
                        if (smallestSize > presetSize) {
                            smallest = preset;
                            smallestSize = presetSize;
                        }
                    } while (iterator.hasNext());
                }
            }
            List chosen = (List) smallest;
            candidates = ListFactory.single(chosen == null ? fallbackLayouts : chosen);
        }
        WallPost first = (WallPost) ListUtils.firstOrNull(config.posts);
        String firstId;
        if (first != null) {
            firstId = first.id;
        } else {
            firstId = null;
        }
        // An empty post list or a null id seeds with the empty key, for which pickIndex returns 0.
        String seed = firstId == null ? "" : firstId;
        List preset = (List) candidates.get(pickIndex(candidates.size(), seed));
        List firstRow = (List) ListUtils.firstOrNull(preset);
        int columns = firstRow != null ? firstRow.size() : 1;
        // Each region's bounding box is collected as [minColumn, minRow, maxColumn, maxRow]. The
        // LinkedHashMap keeps first-appearance order, which reads row by row, so area i lines up
        // with post currentIndex + i in onDraw.
        LinkedHashMap slots = new LinkedHashMap<>();
        int row = 0;
        for (Object rowCells : preset) {
            int column = 0;
            for (Object cell : (List) rowCells) {
                String regionId = (String) cell;
                int[] box = (int[]) slots.get(regionId);
                if (box == null) {
                    slots.put(regionId, new int[]{column, row, column, row});
                } else {
                    box[0] = Math.min(box[0], column);
                    box[1] = Math.min(box[1], row);
                    box[2] = Math.max(box[2], column);
                    box[3] = Math.max(box[3], row);
                }
                column++;
            }
            row++;
        }
        Iterable boxes = slots.values();
        ArrayList areas = new ArrayList<>(IterableUtils.sizeOrDefault(boxes, 10));
        int index = 0;
        for (Object value : boxes) {
            int[] box = (int[]) value;
            int left = box[0];
            int top = box[1];
            // Spans are inclusive box sizes, and each area gets a delay of 0.3 per position.
            // Example: rows [a, a, b] and [a, a, c] give a at 0,0 spanning 2 x 2, and b and c at
            // column 2, rows 0 and 1, each 1 x 1. Their delays are 0, 0.3 and 0.6; onDraw
            // multiplies these by 500 ms, staggering the fades by 150 ms.
            areas.add(new GridArea(left, top, box[2] - left + 1, box[3] - top + 1, index * 0.3F));
            index++;
        }
        TileLayout layout = cachedLayout = new TileLayout(areas, columns, preset.size());
        cachedCount = count;
        return layout;
    }

    // masonry placement: each card goes into the currently shortest column
    public final void buildLayout(float width) {
        // The layout is rebuilt only when width, height, post count or the header flag change, or
        // when nothing is cached. Example: width 1000 gives 3 columns, each 325.33 px wide after
        // 24 px of outer margin, with cards 307.33 px wide after 9 px on each side. Each column
        // starts 12 px below the 65 px header, or 12 px from the top when there is no header.
        String key = width + ":" + getHeight() + ":" + this.config.posts.size() + ":" + this.config.showHeader;
        boolean same = ListFactory.areEqual(layoutKey, key);
        ArrayList items = layoutItems;
        if (!same || items.isEmpty()) {
            items.clear();
            layoutKey = key;
            int columns = getColumnCount();
            float columnWidth = (width - 24.0F) / columns;
            float cardWidth = columnWidth - 18.0F;
            float[] columnBottoms = new float[columns];
            WallsIoConfig current = this.config;
            for (int column = 0; column < columns; column++) {
                columnBottoms[column] = (current.showHeader ? 65.0F : 0.0F) + 12.0F;
            }
            for (WallPost post : (List<WallPost>) current.posts) {
                IntRangeIterator range = (IntRangeIterator) new IntStepRange(0, columns - 1, 1).iterator();
                Object shortest;
                if (!range.hasNext) {
                    shortest = null;
                } else {
                    shortest = range.next();
                    if (range.hasNext) {
                        float shortestBottom = columnBottoms[((Number) shortest).intValue()];
                        do {
                            Object candidate = range.next();
                            float candidateBottom = columnBottoms[((Number) candidate).intValue()];
                            // Strict comparison means ties go to the leftmost column.
                            if (Float.compare(shortestBottom, candidateBottom) > 0) {
                                shortest = candidate;
                                shortestBottom = candidateBottom;
                            }
                        } while (range.hasNext);
                    }
                }
                Integer target = (Integer) shortest;
                int column;
                if (target != null) {
                    column = target;
                } else {
                    column = 0;
                }
                // The card is measured at its final width and placed 9 px below the column's
                // current bottom; the column's bottom then moves 9 px past the card, so
                // consecutive cards are 18 px apart. onDraw re-measures with the same width
                // formula, so drawn cards match the height they were placed at.
                float cardHeight = measureCardHeight(post, cardWidth);
                float left = MathUtils.mulAdd(column, columnWidth, 12.0F, 9.0F);
                float top = columnBottoms[column] + 9.0F;
                float bottom = cardHeight + top;
                items.add(new PlacedPost(post, left, top, bottom));
                columnBottoms[column] = bottom + 9.0F;
            }
        }
    }

    /**
     * Without a cached bitmap, a filled circle in avatarFallbackColor stands in. Otherwise a
     * BitmapShader centre-crops the image: the shorter side is scaled to size and the overflow is
     * split evenly. Example: a 200 x 100 bitmap at size 50 scales by 0.5 to 100 x 50 and shifts
     * left 25 px, so its middle 50 x 50 fills the circle.
     */
    public final void drawAvatar(Canvas canvas, String url, float x, float y, float size, int alpha) {
        float half = size / 2.0F;
        Bitmap bitmap = (Bitmap) bitmapCache.get(url);
        if (bitmap == null) {
            fillPaint.setShader(null);
            fillPaint.setColor(withAlpha(avatarFallbackColor, alpha));
            canvas.drawCircle(x + half, y + half, half, fillPaint);
            return;
        }
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(x - (bitmap.getWidth() * scale - size) / 2.0F, y - (bitmap.getHeight() * scale - size) / 2.0F);
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        fillPaint.setShader(shader);
        fillPaint.setAlpha(alpha);
        canvas.drawCircle(x + half, y + half, half, fillPaint);
        // Resetting the shader and alpha keeps fillPaint usable for the next solid fill.
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
    }

    /**
     * Text is sized with fitTextSize: it starts at 3.5 percent of the width and shrinks no further
     * than about 45 percent of that, to fit 86 percent of the height above the footer. It is
     * wrapped to at most 12 lines, each line centred horizontally, and the block centred
     * vertically in that height.
     */
    public final void drawTitleText(Canvas canvas, float width, float height, WallPost post, float footerHeight, int alpha) {
        String text = post.text;
        if (text.length() != 0) {
            float contentW = CollectionUtils.minusProduct(width, 0.06F, 2.0F, width);
            float available = height - footerHeight;
            float fitted = fitTextSize(text, contentW, available * 0.86F, width * 0.035F, 1.33F, 12, this.boldTypeface, 0.45F);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(fitted);
            textPaint.setColor(withAlpha(-1, alpha));
            List wrapped = wrapLines(text, textPaint, contentW, 12);
            float lineHeight = 1.33F * fitted;
            // The first baseline is half the unused height above the block plus one text size.
            // Example: 600 px available and 4 lines at size 30 (line height 39.9) give (600 -
            // 159.6) / 2 + 30 = 250.2.
            float baseline = (available - wrapped.size() * lineHeight) / 2.0F + fitted;
            for (String line : (List<String>) wrapped) {
                canvas.drawText(line, (width - textPaint.measureText(line)) / 2.0F, baseline, textPaint);
                baseline += lineHeight;
            }
        }
    }

    /**
     * Footer row for cards: avatar, name and optional handle on the left, platform badge on the
     * right, all centred on the row's middle. The avatar is 60 percent of the height capped at 36,
     * so a 66 px footer gets 36. The badge is requested at 72 percent of that, rounded to 26.
     */
    public final void drawCardFooter(Canvas canvas, WallPost post, float x, float y, float cardWidth, float height, int textColorValue) {
        String avatar = post.avatarUrl;
        if (!(height <= 0.0F)) {
            float avatarSize = Math.min(0.6F * height, 36.0F);
            float textX = x + 15.0F;
            float row = height / 2.0F + y;
            String handle = post.authorHandle;
            if (avatar.length() > 0) {
                drawAvatar(canvas, avatar, textX, row - avatarSize / 2.0F, avatarSize, 255);
                textX += 9.0F + avatarSize;
            }
            Bitmap badge = PlatformIcons.get(RoundUtils.roundToInt(avatarSize * 0.72F), textColorValue, post.source);
            float badgeRight = x + cardWidth - 15.0F;
            float priceRight = badgeRight - (badge != null ? badge.getWidth() : 0);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(14.0F);
            textPaint.setColor(textColorValue);
            // With a handle, the name sits just above the middle and the handle 16.1 px lower.
            // Without one, the name is centred vertically using the midpoint of ascent and
            // descent.
            boolean twoLine = handle.length() > 0;
            float baseline;
            if (twoLine) {
                baseline = row - 1.0F;
            } else {
                float descent = textPaint.descent();
                baseline = row - (textPaint.ascent() + descent) / 2.0F;
            }
            canvas.drawText(ellipsize(post.authorName, textPaint, priceRight - textX - 7.5F), textX, baseline, textPaint);
            if (twoLine) {
                textPaint.setTypeface(regularTypeface);
                textPaint.setTextSize(12.04F);
                // White text (-1) gets a handle in white at 179 of 255, about 70 percent; any
                // other text colour uses subtitleColor for the handle.
                textPaint.setColor(textColorValue == -1 ? withAlpha(-1, 179) : subtitleColor);
                canvas.drawText(handle, textX, baseline + 16.1F, textPaint);
            }
            if (badge != null) {
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(badge, badgeRight - badge.getWidth(), row - badge.getHeight() / 2.0F, bitmapPaint);
            }
        }
    }

    /**
     * Lays out a text-only card: the body in 22 px text with 28.16 px line spacing (22 x 1.28),
     * framed by a 50 px heavy literal above the first line and another after the last. The block
     * height used for centring is lines x 28.16 + 130, where 130 = 50 + 15 above and 15 + 50
     * below. measureCardHeight uses the same figure.
     */
    public final void drawCenteredTitle(Canvas canvas, WallPost post, float x, float y, float cardWidth, float height, int color) {
        Typeface regular = this.regularTypeface;
        textPaint.setTypeface(regular);
        textPaint.setTextSize(22.0F);
        textPaint.setColor(color);
        List lines = wrapLines(post.text, textPaint, cardWidth - 40.0F, 12);
        float top = Math.max(0.0F, (height - (lines.size() * 22.0F * 1.28F + 130.0F)) / 2.0F) + y;
        Typeface heavy = this.heavyTypeface;
        textPaint.setTypeface(heavy);
        textPaint.setTextSize(50.0F);
        canvas.drawText("", (cardWidth - textPaint.measureText("")) / 2.0F + x, top + 50.0F, textPaint);
        float cursor = top + 65.0F;
        textPaint.setTypeface(regular);
        textPaint.setTextSize(22.0F);
        for (String line : (List<String>) lines) {
            float baseline = cursor + 22.0F;
            canvas.drawText(line, (cardWidth - textPaint.measureText(line)) / 2.0F + x, baseline, textPaint);
            cursor = baseline + 6.1599994F;
        }
        textPaint.setTypeface(heavy);
        textPaint.setTextSize(50.0F);
        canvas.drawText("", (cardWidth - textPaint.measureText("")) / 2.0F + x, cursor + 15.0F + 50.0F, textPaint);
    }

    /**
     * Fills dest without distortion by cropping the middle of source. Example: a 1000 x 500 source
     * into a 300 x 300 rect gives scale max(0.3, 0.6) = 0.6 and a 500 x 500 crop starting at x
     * 250. A zero-sized source or rect draws nothing.
     */
    public final void drawCenterCrop(Canvas canvas, Bitmap source, RectF dest, Paint paint) {
        if (source.getWidth() > 0 && source.getHeight() > 0) {
            float scale = Math.max(dest.width() / source.getWidth(), dest.height() / source.getHeight());
            if (!(scale <= 0.0F)) {
                int cropW = ClampUtils.clampInt(RoundUtils.roundToInt(dest.width() / scale), 1, source.getWidth());
                int cropH = ClampUtils.clampInt(RoundUtils.roundToInt(dest.height() / scale), 1, source.getHeight());
                int cropX = (source.getWidth() - cropW) / 2;
                int cropY = (source.getHeight() - cropH) / 2;
                srcRect.set(cropX, cropY, cropW + cropX, cropH + cropY);
                canvas.drawBitmap(source, srcRect, dest, paint);
            }
        }
    }

    // cross-fades the palette gradients and overlays the noise tile
    public final void drawBackground(Canvas canvas, float width, float height, long now) {
        // The gradients are recreated when the size changes, because their end points are fixed at
        // creation.
        String key = width + ":" + height;
        if (!ListFactory.areEqual(lastGradientKey, key)) {
            lastGradientKey = key;
            this.currentGradient = null;
            this.previousGradient = null;
        }
        if (this.currentGradient == null) {
            GradientPalette palette = this.currentPalette;
            this.currentGradient = new LinearGradient(0.0F, 0.0F, width, height, palette.startColor, palette.endColor, Shader.TileMode.CLAMP);
        }
        if (this.previousGradient == null) {
            GradientPalette older = this.previousPalette;
            if (older != null) {
                this.previousGradient = new LinearGradient(0.0F, 0.0F, width, height, older.startColor, older.endColor, Shader.TileMode.CLAMP);
            }
        }
        // progress follows easeOut over 500 ms from transitionStart. While it is below 1, the old
        // gradient is painted opaque and the new one drawn on top at alpha progress x 255; at 1
        // the old pair is dropped. Before the first step there is no previous gradient, so the new
        // one simply fades in over whatever lies behind the view.
        float progress = easeOut((now - transitionStart) / 500.0F);
        if (progress < 1.0F) {
            LinearGradient previous = this.previousGradient;
            if (previous != null) {
                fillPaint.setShader(previous);
                fillPaint.setAlpha(255);
                canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
            }
        } else {
            this.previousPalette = null;
            this.previousGradient = null;
        }
        LinearGradient current = this.currentGradient;
        if (current != null) {
            fillPaint.setShader(current);
            fillPaint.setAlpha(ClampUtils.clampInt(RoundUtils.roundToInt(progress * 255.0F), 0, 255));
            canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
        }
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        BitmapShader shader = noiseShader;
        // The noise tile is decoded once. Because noiseLoaded is set before the attempt, a failed
        // load is logged once and not retried on later frames. Closeables.closeFinally closes the
        // stream on both the success and failure paths.
        if (shader == null && !noiseLoaded) {
            noiseLoaded = true;
            try {
                InputStream stream = getResources().openRawResource(R.raw.wallsio_noise);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    shader = bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null;
                } catch (Throwable error) {
                    Closeables.closeFinally(stream, error);
                    throw error;
                }
                Closeables.closeFinally(stream, null);
            } catch (Exception e) {
                String message = BezierUtils.append("noise tile missing \u2192 ", e.getMessage());
                Log.w("Disploy", "[WallsIoAppView] ".concat(message));
                AnalyticsLogger.INSTANCE.log("", "WallsIoAppView", message, null);
                Logger.log("", "WallsIoAppView", message);
                shader = null;
            }
            noiseShader = shader;
        }
        // The tile repeats across the view at alpha 26 of 255, about 10 percent.
        if (shader != null) {
            fillPaint.setShader(shader);
            fillPaint.setAlpha(26);
            canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
            fillPaint.setShader(null);
            fillPaint.setAlpha(255);
        }
    }

    /**
     * Draws the post's platform icon centred on the given point, at alpha x alphaFactor; for
     * example, alpha 255 with factor 0.05 gives 13. Nothing is drawn when showPlatformIcon is off,
     * the size is not positive, or PlatformIcons returns no icon for the source.
     */
    public final void drawBackdrop(Canvas canvas, WallPost post, float size, float centerX, float centerY, float alphaFactor, int alpha) {
        if (config.showPlatformIcon && !(size <= 0.0F)) {
            Bitmap backdrop = PlatformIcons.get(RoundUtils.roundToInt(size), -1, post.source);
            if (backdrop != null) {
                int globalAlpha = ClampUtils.clampInt(RoundUtils.roundToInt(alpha * alphaFactor), 0, 255);
                bitmapPaint.setAlpha(globalAlpha);
                canvas.drawBitmap(backdrop, centerX - backdrop.getWidth() / 2.0F, centerY - backdrop.getHeight() / 2.0F, bitmapPaint);
                bitmapPaint.setAlpha(255);
            }
        }
    }

    /**
     * Removes the key's pending target and clears it through Glide, logging rather than throwing
     * if clearing fails. It then drops any cached bitmap under the same key. A key present in only
     * one map, or in neither, is handled the same way.
     */
    public final void releaseTarget(String key) {
        RequestTarget target = (RequestTarget) pendingTargets.remove(key);
        if (target != null) {
            try {
                Glide.with(getContext().getApplicationContext()).clear(target);
            } catch (Exception e) {
                String message = BezierUtils.append("could not clear target \u2192 ", e.getMessage());
                Log.w("Disploy", "[WallsIoAppView] ".concat(message));
                AnalyticsLogger.INSTANCE.log("", "WallsIoAppView", message, null);
                Logger.log("", "WallsIoAppView", message);
            }
        }
        bitmapCache.remove(key);
    }

    // shrinks the text size until the wrapped text fits the height
    public final float fitTextSize(String text, float maxWidth, float maxHeight, float startSize, float lineSpacing, int maxLines, Typeface typeface, float minScale) {
        // Starting from startSize, the size shrinks by 8 percent per pass until wrapped lines x
        // size x lineSpacing fits maxHeight. It stops once the size falls to startSize x minScale
        // or after 32 passes. Example: start 40 with minScale 0.45 sets a floor of 18. After nine
        // shrinks the size is 18.89 and is still tested; if that fails it drops to 17.38 and is
        // returned untested, up to 8 percent under the floor. Empty text or a non-positive box
        // returns startSize.
        if (text.length() == 0 || maxHeight <= 0.0F || maxWidth <= 0.0F) {
            return startSize;
        }
        measurePaint.setTypeface(typeface);
        int steps = 0;
        float size = startSize;
        while (true) {
            int nextSteps = steps + 1;
            if (steps >= 32 || !(size > startSize * minScale)) {
                return size;
            }
            measurePaint.setTextSize(size);
            if (wrapLines(text, measurePaint, maxWidth, maxLines).size() * size * lineSpacing <= maxHeight) {
                break;
            }
            size *= 0.92F;
            steps = nextSteps;
        }
        return size;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching released every image, so the wanted ones are requested again.
        preloadImages();
        // Timers restart from now, so the first step waits a full interval and the entry
        // animations replay, instead of jumping ahead for the time spent detached.
        if (config.hasData && getVisibility() == 0) {
            long now = SystemClock.elapsedRealtime();
            nextStepTime = now;
            lastStepTime = now;
            transitionStart = now;
            lastScrollTime = now;
            scheduleAnimation();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops frames and releases all Glide targets and bitmaps before the base class detaches.
        removeCallbacks(frameRunnable);
        clearTargets();
        super.onDetachedFromWindow();
    }

    // draws the current layout, then the header bar
    @Override
    public final void onDraw(Canvas canvas) {
        // A zero-sized view draws nothing. Each ordinal branch paints its own full background
        // first, and the header is drawn afterwards, on top of the content.
        float width = getWidth();
        float height = getHeight();
        if (!(width <= 0.0F) && !(height <= 0.0F)) {
            long now = SystemClock.elapsedRealtime();
            int ordinal = this.config.layout.ordinal();
            if (ordinal == 0) {
                drawBackground(canvas, width, height, now);
                WallPost post = (WallPost) ListUtils.getOrNull(this.currentIndex, this.config.posts);
                if (post != null) {
                    String avatar = post.avatarUrl;
                    String text = post.text;
                    boolean hasAuthor = post.hasAuthor;
                    boolean useHero = post.hasImage;
                    // forceFull selects the text layout: it applies while holdPosition is set, or
                    // when the post has no image or video. A post with an image under forceFull
                    // gets a split layout, with the photo on the left at 52 percent of the inner
                    // width less the gap and the text on the right.
                    boolean forceFull = this.holdPosition || !(useHero || post.hasVideo);
                    long sinceStep = now - lastStepTime;
                    float elapsed = sinceStep < 0L ? 0L : sinceStep;
                    // Entry motion is measured from lastStepTime. Content alpha follows easeOut
                    // over 1500 ms. The whole scene is scaled about the centre by 1 + 0.5 x (1 -
                    // easeOut) over 800 ms, settling toward scale 1.
                    float entryT = easeOut(elapsed / 1500.0F);
                    float flipScale = (1.0F - easeOut(elapsed / 800.0F)) * 0.5F + 1.0F;
                    int fullAlpha = CollectionUtils.scaleClamp(entryT, 255.0F, 0, 255);
                    int saveFlip = canvas.save();
                    canvas.scale(flipScale, flipScale, width / 2.0F, height / 2.0F);
                    // footerH acts as the top margin here: content spans from footerH to footerH +
                    // contentBottom, where contentBottom is the height minus that margin and minus
                    // a further 7 percent at the bottom. Example: height 1080 with the header
                    // gives a margin of 75.6, since 7 percent beats 65, and a content height of
                    // 928.8.
                    float footerH = this.config.showHeader ? Math.max(65.0F, height * 0.07F) : height * 0.07F;
                    float contentBottom = height - footerH - 0.07F * height;
                    float padX = width * 0.05F;
                    float textW = width - padX * 2.0F;
                    float gap = 0.035F * width;
                    boolean split = forceFull && useHero;
                    float photoW;
                    if (split) {
                        photoW = (textW - gap) * 0.52F;
                    } else {
                        photoW = textW;
                    }
                    float textX;
                    if (split) {
                        textX = padX + photoW + gap;
                    } else {
                        textX = padX;
                    }
                    if (split) {
                        textW = textW - photoW - gap;
                    }
                    // The full layout places a faint, 5 percent platform icon behind the text,
                    // sized up to 95 percent of the text area. The media-only view puts an icon 13
                    // percent of the width wide, at 15 percent alpha, in the bottom-right corner,
                    // inset 2 percent of the width from the edges.
                    if (forceFull) {
                        drawBackdrop(canvas, post, Math.min(textW, contentBottom) * 0.95F, textW / 2.0F + textX, contentBottom / 2.0F + footerH, 0.05F, fullAlpha);
                    } else {
                        float iconSize = width * 0.13F;
                        float margin = 0.02F * width;
                        float half = iconSize / 2.0F;
                        drawBackdrop(canvas, post, iconSize, width - margin - half, height - margin - half, 0.15F, fullAlpha);
                    }
                    if (useHero && !(photoW <= 0.0F) && !(contentBottom <= 0.0F)) {
                        Bitmap bmp = (Bitmap) bitmapCache.get(post.imageUrl);
                        fitRect(destRect, aspectRatio(bmp, post.aspectRatio), padX, footerH, padX + photoW, footerH + contentBottom);
                        // A drop shadow in brandColor, at 35 percent of the content alpha, is
                        // offset down and right by 1.5 percent of the shorter view edge. Until the
                        // bitmap arrives, the fitted rect is filled with placeholderColor.
                        float offset = Math.min(getWidth(), getHeight()) * 0.015F;
                        fillPaint.setShader(null);
                        int shadowAlpha = RoundUtils.roundToInt(fullAlpha * 0.35F);
                        fillPaint.setColor(withAlpha(brandColor, shadowAlpha));
                        itemRect.set(destRect.left + offset, destRect.top + offset, destRect.right + offset, destRect.bottom + offset);
                        canvas.drawRect(itemRect, fillPaint);
                        if (bmp == null) {
                            fillPaint.setColor(withAlpha(placeholderColor, fullAlpha));
                            canvas.drawRect(destRect, fillPaint);
                        } else {
                            bitmapPaint.setAlpha(fullAlpha);
                            srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                            canvas.drawBitmap(bmp, srcRect, destRect, bitmapPaint);
                            bitmapPaint.setAlpha(255);
                        }
                    }
                    // Author block sizes follow the shorter view edge and the content height: the
                    // avatar is min(10 percent of the edge, 16 percent of the height), and the
                    // name is min(38 percent of the avatar, 5 percent of the height). The block
                    // reserves max(avatar, 2.4 x name) plus a 2.5 percent gap above the title. The
                    // author block and title are centred vertically as one unit.
                    if (forceFull && (!(textW <= 0.0F) && !(contentBottom <= 0.0F))) {
                        float minEdge = Math.min(getWidth(), getHeight());
                        float textRight = textX + textW;
                        float avatarSize = Math.min(minEdge * 0.1F, contentBottom * 0.16F);
                        float avatarGap = avatarSize * 0.28F;
                        float nameSize = Math.min(0.38F * avatarSize, contentBottom * 0.05F);
                        float infoGap = minEdge * 0.025F;
                        float infoTotal = Math.max(avatarSize, 2.4F * nameSize);
                        String handle = post.authorHandle;
                        float titleGap;
                        if (hasAuthor) {
                            titleGap = infoTotal + infoGap;
                        } else {
                            titleGap = 0.0F;
                        }
                        float titleH = Math.max(0.0F, contentBottom - titleGap);
                        boolean hasTitle = text.length() > 0;
                        float titleSize;
                        if (!hasTitle) {
                            titleSize = 0.0F;
                        } else {
                            // The title starts at 5.5 percent of the shorter edge and may shrink
                            // to 22 percent of that, to fit up to 40 light-weight lines in the
                            // space left under the author block.
                            titleSize = fitTextSize(text, textW, titleH, minEdge * 0.055F, 1.25F, 40, this.lightTypeface, 0.22F);
                        }
                        List wrappedLines;
                        if (!hasTitle) {
                            wrappedLines = EmptyLists.INSTANCE;
                        } else {
                            textPaint.setTypeface(lightTypeface);
                            textPaint.setTextSize(titleSize);
                            wrappedLines = wrapLines(text, textPaint, textW, 40);
                        }
                        float titleLine = titleSize * 1.25F;
                        float titleY = Math.max(0.0F, (contentBottom - (wrappedLines.size() * titleLine + titleGap)) / 2.0F) + footerH;
                        if (hasAuthor) {
                            float centerY = infoTotal / 2.0F + titleY;
                            float textStart;
                            if (avatar.length() > 0) {
                                drawAvatar(canvas, avatar, textX, centerY - avatarSize / 2.0F, avatarSize, fullAlpha);
                                textStart = avatarSize + avatarGap + textX;
                            } else {
                                textStart = textX;
                            }
                            textPaint.setTypeface(regularTypeface);
                            textPaint.setTextSize(nameSize);
                            textPaint.setColor(withAlpha(-1, fullAlpha));
                            float baseline;
                            // Without a handle, the name is centred on the avatar. With one, the
                            // name sits 0.15 name sizes above centre and the handle, at half
                            // alpha, 1.05 name sizes lower.
                            if (handle.length() == 0) {
                                float descent = textPaint.descent();
                                baseline = centerY - (textPaint.ascent() + descent) / 2.0F;
                            } else {
                                baseline = centerY - 0.15F * nameSize;
                            }
                            canvas.drawText(ellipsize(post.authorName, textPaint, textRight - textStart), textStart, baseline, textPaint);
                            if (handle.length() > 0) {
                                textPaint.setColor(withAlpha(-1, RoundUtils.roundToInt(fullAlpha * 0.5F)));
                                canvas.drawText(handle, textStart, nameSize * 1.05F + baseline, textPaint);
                            }
                            titleY += titleGap;
                        }
                        if (!wrappedLines.isEmpty()) {
                            textPaint.setTypeface(lightTypeface);
                            textPaint.setTextSize(titleSize);
                            textPaint.setColor(withAlpha(-1, fullAlpha));
                            Iterator iterator = wrappedLines.iterator();
                            while (iterator.hasNext()) {
                                canvas.drawText((String) iterator.next(), textX, titleY + titleSize, textPaint);
                                titleY += titleLine;
                            }
                        }
                    }
                    canvas.restoreToCount(saveFlip);
                }
            } else if (ordinal == 1) {
                // Masonry branch: white background, placement from buildLayout, and a vertical
                // shift by scrollOffset only when autoScroll is on.
                fillPaint.setShader(null);
                fillPaint.setColor(-1);
                canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
                buildLayout(width);
                WallsIoConfig current = this.config;
                float scrollY;
                if (current.autoScroll) {
                    scrollY = this.scrollOffset;
                } else {
                    scrollY = 0.0F;
                }
                float headerH = current.showHeader ? 65.0F : 0.0F;
                float cardW = (width - 24.0F) / getColumnCount() - 18.0F;
                ArrayList items = layoutItems;
                int size = items.size();
                int position = 0;
                while (position < size) {
                    PlacedPost item = (PlacedPost) items.get(position);
                    position++;
                    float top = item.top;
                    float ty = top - scrollY;
                    // Cards entirely below the view, or entirely above the header line, are
                    // skipped. Cards partly covered by the header are still drawn.
                    if (!(ty > height) && !(item.bottom - top + ty < headerH)) {
                        WallPost post = item.post;
                        float cx = item.x;
                        float cardH = measureCardHeight(post, cardW);
                        boolean hasAuthor = post.hasAuthor;
                        String text = post.text;
                        float right = cx + cardW;
                        float bottom = ty + cardH;
                        // Card chrome is drawn in order: a shadow offset 2 px down in shadowColor,
                        // the white body, then a 1 px outline in borderColor, each with 20 px
                        // corners. The paint goes back to FILL afterwards because fillPaint is
                        // shared.
                        itemRect.set(cx, ty + 2.0F, right, bottom + 2.0F);
                        fillPaint.setShader(null);
                        fillPaint.setColor(shadowColor);
                        canvas.drawRoundRect(itemRect, 20.0F, 20.0F, fillPaint);
                        itemRect.set(cx, ty, right, bottom);
                        fillPaint.setColor(-1);
                        canvas.drawRoundRect(itemRect, 20.0F, 20.0F, fillPaint);
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(1.0F);
                        fillPaint.setColor(borderColor);
                        canvas.drawRoundRect(itemRect, 20.0F, 20.0F, fillPaint);
                        fillPaint.setStyle(Paint.Style.FILL);
                        boolean hasImage = post.hasImage;
                        float textStart;
                        if (hasImage) {
                            // The photo spans the card width at height cardW / aspectRatio, the
                            // same value measureCardHeight counted, and is clipped to the card's
                            // rounded outline. The text starts below it.
                            float photoH = cardW / post.aspectRatio;
                            int saveCard = canvas.save();
                            clipPath.reset();
                            clipPath.addRoundRect(itemRect, 20.0F, 20.0F, Path.Direction.CW);
                            canvas.clipPath(clipPath);
                            textStart = ty + photoH;
                            destRect.set(cx, ty, right, textStart);
                            Bitmap bmp = (Bitmap) bitmapCache.get(post.imageUrl);
                            if (bmp != null) {
                                drawCenterCrop(canvas, bmp, destRect, bitmapPaint);
                            } else {
                                fillPaint.setColor(placeholderColor);
                                canvas.drawRect(destRect, fillPaint);
                            }
                            canvas.restoreToCount(saveCard);
                        } else {
                            textStart = ty;
                        }
                        if (text.length() > 0) {
                            if (hasImage) {
                                textPaint.setTypeface(regularTypeface);
                                textPaint.setTextSize(14.0F);
                                textPaint.setColor(textColor);
                                // Text under a photo is regular 14 px, wrapped with 15 px in from
                                // each side. The first baseline is 29 px below the photo and each
                                // line adds 17.92 px (14 x 1.28), matching the 1.28 factor and 30
                                // px padding in measureCardHeight.
                                List lines = wrapLines(text, textPaint, cardW - 30.0F, 12);
                                float titleY = textStart + 15.0F + 14.0F;
                                for (String line : (List<String>) lines) {
                                    canvas.drawText(line, cx + 15.0F, titleY, textPaint);
                                    titleY += 17.92F;
                                }
                            } else {
                                // Text-only cards centre their title in the height above the 66 px
                                // author footer, when that footer is present.
                                float textHeight = cardH - (hasAuthor ? 66.0F : 0.0F);
                                drawCenteredTitle(canvas, post, cx, textStart, cardW, textHeight, WallsIoAppView.textColor);
                            }
                        }
                        if (hasAuthor) {
                            drawCardFooter(canvas, post, cx, bottom - 66.0F, cardW, 66.0F, WallsIoAppView.textColor);
                        }
                    }
                }
            } else if (ordinal == 2) {
                // Tile branch: the grid from computeLayout starts below 10 percent of the height
                // plus the header. The content width is the view width less 40, with 20 px
                // gutters. Example: width 1080 with 3 columns gives tiles (1040 - 40) / 3 = 333.3
                // px wide, and a 2-column span of 2 x 333.3 + 20 = 686.7 px.
                drawBackground(canvas, width, height, now);
                TileLayout computedLayout = computeLayout();
                float contentTop = height * 0.1F + (this.config.showHeader ? 65.0F : 0.0F);
                float contentW = width - 40.0F;
                float contentH = height - contentTop - 20.0F;
                if (!(contentW <= 0.0F) && !(contentH <= 0.0F)) {
                    int columns = computedLayout.columns;
                    float tileW = (contentW - (columns - 1) * 20.0F) / columns;
                    int rows = computedLayout.rows;
                    float tileH = (contentH - (rows - 1) * 20.0F) / rows;
                    if (!(tileW <= 0.0F) && !(tileH <= 0.0F)) {
                        long sinceStart = now - lastStepTime;
                        if (sinceStart < 0L) {
                            sinceStart = 0L;
                        }
                        ArrayList areas = computedLayout.areas;
                        int count = areas.size();
                        for (int tile = 0; tile < count; tile++) {
                            GridArea area = (GridArea) areas.get(tile);
                            // Tile i shows post currentIndex + i. Tiles past the end of the list
                            // stay empty rather than wrapping.
                            WallPost post = (WallPost) ListUtils.getOrNull(this.currentIndex + tile, this.config.posts);
                            if (post != null) {
                                String avatar = post.avatarUrl;
                                String headline = post.text;
                                float tx = CollectionUtils.stepOffset(tileW, 20.0F, area.column, 20.0F);
                                float ty = CollectionUtils.stepOffset(tileH, 20.0F, area.row, contentTop);
                                int columnSpan = area.columnSpan;
                                float tw = (columnSpan - 1) * 20.0F + columnSpan * tileW;
                                int rowSpan = area.rowSpan;
                                float th = rowSpan * tileH + (rowSpan - 1) * 20.0F;
                                // Each tile fades in over 500 ms, after its own delay of
                                // area.delay x 500 ms from the last step. A tile still inside its
                                // delay is not drawn.
                                long tileElapsed = sinceStart - (long) (area.delay * 500.0F);
                                if (tileElapsed < 0L) {
                                    tileElapsed = 0L;
                                }
                                float fade = easeOut(tileElapsed / 500.0F);
                                if (!(fade <= 0.0F)) {
                                    int tileAlpha = CollectionUtils.scaleClamp(fade, 255.0F, 0, 255);
                                    float right = tx + tw;
                                    float bottom = ty + th;
                                    itemRect.set(tx, ty, right, bottom);
                                    int saveTile = canvas.save();
                                    clipPath.reset();
                                    clipPath.addRoundRect(itemRect, 20.0F, 20.0F, Path.Direction.CW);
                                    canvas.clipPath(clipPath);
                                    Bitmap bmp = (Bitmap) bitmapCache.get(post.imageUrl);
                                    boolean hasImage = post.hasImage;
                                    if (hasImage && bmp != null) {
                                        bitmapPaint.setAlpha(tileAlpha);
                                        destRect.set(itemRect);
                                        drawCenterCrop(canvas, bmp, destRect, bitmapPaint);
                                        bitmapPaint.setAlpha(255);
                                    } else {
                                        fillPaint.setShader(null);
                                        fillPaint.setColor(withAlpha(tileColor, tileAlpha));
                                        canvas.drawRect(itemRect, fillPaint);
                                    }
                                    // The swap period is the slide duration, at least 1000 ms.
                                    // Example: with 10000 ms, a qualifying tile shows its photo
                                    // 0-9999 ms after the step and its darkened details
                                    // 10000-19999 ms after it.
                                    long slide = this.config.slideDuration;
                                    if (slide < 1000L) {
                                        slide = 1000L;
                                    }
                                    // image tiles alternate between photo and details every slide
                                    boolean rotate = hasImage && hasDetails(post) && sinceStart / slide % 2L == 1L;
                                    // Details are drawn for text-only tiles, and for image tiles
                                    // during their odd periods over a black veil at 55 percent of
                                    // the tile alpha. Padding is 10 percent of the tile on each
                                    // axis. The avatar is 16 percent of the tile's shorter side
                                    // and the name 36 percent of the avatar.
                                    if (!hasImage || rotate) {
                                        if (hasImage) {
                                            fillPaint.setShader(null);
                                            fillPaint.setColor(withAlpha(-16777216, RoundUtils.roundToInt(tileAlpha * 0.55F)));
                                            canvas.drawRect(itemRect, fillPaint);
                                        }
                                        float padX = tw * 0.1F;
                                        float padY = th * 0.1F;
                                        float avatarSize = Math.min(tw, th) * 0.16F;
                                        float nameSize = avatarSize * 0.36F;
                                        float textY = ty + padY;
                                        boolean hasAuthor = post.hasAuthor;
                                        String handle = post.authorHandle;
                                        if (hasAuthor) {
                                            float left = tx + padX;
                                            if (avatar.length() > 0) {
                                                drawAvatar(canvas, avatar, left, textY, avatarSize, tileAlpha);
                                                left = MathUtils.mulAdd(avatarSize, 0.3F, avatarSize, left);
                                            }
                                            textPaint.setTypeface(regularTypeface);
                                            textPaint.setTextSize(nameSize);
                                            textPaint.setColor(withAlpha(-1, tileAlpha));
                                            canvas.drawText(ellipsize(post.authorName, textPaint, right - padX - left), left, 0.45F * avatarSize + textY,
                                                    textPaint);
                                            if (handle.length() > 0) {
                                                textPaint.setTextSize(nameSize * 0.82F);
                                                textPaint.setColor(withAlpha(-1, RoundUtils.roundToInt(tileAlpha * 0.5F)));
                                                canvas.drawText(handle, left, 0.85F * avatarSize + textY, textPaint);
                                            }
                                            textY = MathUtils.mulAdd(th, 0.04F, avatarSize, textY);
                                        }
                                        if (headline.length() != 0) {
                                            float bodySize = Math.min(tw, th) * 0.09F;
                                            float bodyWidth = tw - padX * 2.0F;
                                            // The body starts at 9 percent of the shorter side and
                                            // may shrink to 35 percent of that, to fit up to 10
                                            // lines between the current text position and the
                                            // bottom padding. The baseline advances by 1.35 sizes
                                            // before each line is drawn.
                                            float fitted = fitTextSize(headline, bodyWidth, bottom - padY - textY, bodySize, 1.35F, 10, this.lightTypeface, 0.35F);
                                            textPaint.setTypeface(lightTypeface);
                                            textPaint.setTextSize(fitted);
                                            textPaint.setColor(withAlpha(-1, tileAlpha));
                                            for (String line : (List<String>) wrapLines(headline, textPaint, bodyWidth, 10)) {
                                                textY = 1.35F * fitted + textY;
                                                canvas.drawText(line, tx + padX, textY, textPaint);
                                            }
                                        }
                                    }
                                    canvas.restoreToCount(saveTile);
                                }
                            }
                        }
                    }
                }
            } else if (ordinal == 3) {
                // Single-post branch on an accentDark background. Everything fades in over 1000 ms
                // from the last step. An author footer takes a height of 11 percent of the width,
                // such as 118.8 px at width 1080, and the photo is fitted into the space above it.
                fillPaint.setShader(null);
                fillPaint.setColor(accentDark);
                canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
                WallPost post = (WallPost) ListUtils.getOrNull(this.currentIndex, this.config.posts);
                if (post != null) {
                    String avatar = post.avatarUrl;
                    boolean hasImage = post.hasImage;
                    boolean hasAuthor = post.hasAuthor;
                    long elapsed = now - lastStepTime;
                    if (elapsed < 0L) {
                        elapsed = 0L;
                    }
                    int alpha = ClampUtils.clampInt(RoundUtils.roundToInt(easeOut(elapsed / 1000.0F) * 255.0F), 0, 255);
                    float footerH;
                    if (hasAuthor) {
                        footerH = 0.11F * width;
                    } else {
                        footerH = 0.0F;
                    }
                    float photoBottom = height - footerH;
                    if (hasImage) {
                        Bitmap bmp = (Bitmap) bitmapCache.get(post.imageUrl);
                        fitRect(destRect, aspectRatio(bmp, post.aspectRatio), 0.0F, 0.0F, width, photoBottom);
                        if (bmp != null) {
                            bitmapPaint.setAlpha(alpha);
                            srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                            canvas.drawBitmap(bmp, srcRect, destRect, bitmapPaint);
                            bitmapPaint.setAlpha(255);
                        } else {
                            fillPaint.setShader(null);
                            fillPaint.setColor(withAlpha(placeholderColor, alpha));
                            canvas.drawRect(destRect, fillPaint);
                        }
                    }
                    int overlay = highlightColor;
                    if (!hasImage) {
                        drawTitleText(canvas, width, height, post, footerH, alpha);
                    } else if (post.text.length() > 0) {
                        // text overlay fades in for part of each 20 s cycle
                        float cycle = elapsed % 20000L / 20000.0F;
                        float textFade;
                        // Within each 20 s period the text is hidden for 0-10 s, fades in over
                        // 10-10.8 s, stays fully shown until 19.2 s, and fades out by 20 s. The
                        // veil behind it is highlightColor at half the text alpha.
                        if (cycle < 0.5F) {
                            textFade = 0.0F;
                        } else if (cycle < 0.54F) {
                            textFade = (cycle - 0.5F) / 0.04F;
                        } else if (cycle < 0.96F) {
                            textFade = 1.0F;
                        } else {
                            textFade = 1.0F - (cycle - 0.96F) / 0.04F;
                        }
                        if (textFade > 0.0F) {
                            int textAlpha = CollectionUtils.scaleClamp(alpha, textFade, 0, 255);
                            fillPaint.setShader(null);
                            fillPaint.setColor(withAlpha(overlay, RoundUtils.roundToInt(textAlpha * 0.5F)));
                            canvas.drawRect(0.0F, 0.0F, width, photoBottom, fillPaint);
                            drawTitleText(canvas, width, height, post, footerH, textAlpha);
                        }
                    }
                    // The author footer strip is highlightColor at half alpha. Padding is 3
                    // percent of the width, the name 2.5 percent and the avatar 6 percent; the
                    // handle is 62 percent of the name size at half alpha. The badge is requested
                    // at 1.2 name sizes at the right edge, and the name is ellipsized to stop 1
                    // percent of the width before the badge.
                    if (hasAuthor) {
                        fillPaint.setShader(null);
                        float halfAlpha = alpha * 0.5F;
                        fillPaint.setColor(withAlpha(overlay, RoundUtils.roundToInt(halfAlpha)));
                        canvas.drawRect(0.0F, photoBottom, width, height, fillPaint);
                        float padX = width * 0.03F;
                        float nameSize = width * 0.025F;
                        float avatarSize = width * 0.06F;
                        float footerTop = photoBottom + nameSize;
                        String handle = post.authorHandle;
                        float textStart;
                        if (avatar.length() > 0) {
                            drawAvatar(canvas, avatar, padX, footerTop, avatarSize, alpha);
                            textStart = MathUtils.mulAdd(width, 0.0075F, avatarSize, padX);
                        } else {
                            textStart = padX;
                        }
                        Bitmap badge = PlatformIcons.get(RoundUtils.roundToInt(1.2F * nameSize), -1, post.source);
                        float badgeRight = width - padX;
                        float textRight = badgeRight - (badge != null ? badge.getWidth() : 0) - width * 0.01F;
                        textPaint.setTypeface(boldTypeface);
                        textPaint.setTextSize(nameSize);
                        textPaint.setColor(withAlpha(-1, alpha));
                        canvas.drawText(ellipsize(post.authorName, textPaint, textRight - textStart), textStart, footerTop + nameSize, textPaint);
                        if (handle.length() > 0) {
                            textPaint.setTypeface(regularTypeface);
                            textPaint.setTextSize(0.62F * nameSize);
                            textPaint.setColor(withAlpha(-1, RoundUtils.roundToInt(halfAlpha)));
                            canvas.drawText(handle, textStart, nameSize * 1.85F + footerTop, textPaint);
                        }
                        if (badge != null) {
                            bitmapPaint.setAlpha(alpha);
                            canvas.drawBitmap(badge, badgeRight - badge.getWidth(), footerTop, bitmapPaint);
                            bitmapPaint.setAlpha(255);
                        }
                    }
                }
            } else if (ordinal == 4) {
                // Kiosk-grid branch on black: getKioskColumns x getRowCount cells. Gaps are 1
                // percent of the width, 0.8 percent from 960 px up, and 1.5 percent below 580 px.
                // Example: 1200 x 800 gives 3 columns, a 9.6 px gap, rows round(800 / (400 x
                // 0.75)) = 3, and cells (1200 - 38.4) / 3 = 387.2 px wide.
                fillPaint.setShader(null);
                fillPaint.setColor(-16777216);
                canvas.drawRect(0.0F, 0.0F, width, height, fillPaint);
                int columns = getKioskColumns();
                int rows = getRowCount();
                float gapRatio = 0.01F;
                if (getWidth() >= 960) {
                    gapRatio = 0.008F;
                } else if (getWidth() < 580) {
                    gapRatio = 0.015F;
                }
                float gap = width * gapRatio;
                float headerH;
                if (this.config.showHeader) {
                    headerH = 65.0F;
                } else {
                    headerH = 0.0F;
                }
                float cellW = (width - (columns + 1) * gap) / columns;
                float cellH = (height - headerH - (rows + 1) * gap) / rows;
                if (!(cellW <= 0.0F) && !(cellH <= 0.0F)) {
                    int cells = columns * rows;
                    for (int cell = 0; cell < cells; cell++) {
                        WallPost post = (WallPost) ListUtils.getOrNull(this.currentIndex + cell, this.config.posts);
                        // Cells fill left to right, then top to bottom, starting from
                        // currentIndex. The loop stops at the first missing post instead of
                        // wrapping.
                        if (post == null) {
                            break;
                        }
                        float left = CollectionUtils.stepOffset(cellW, gap, cell % columns, gap);
                        float top = CollectionUtils.stepOffset(cellH, gap, cell / columns, headerH + gap);
                        int[] tints = gridTints;
                        // The tint comes from the post id, so a post keeps its colour across
                        // redraws and pages.
                        int tint = pickIndex(tints.length, post.id);
                        float right = left + cellW;
                        float bottom = top + cellH;
                        itemRect.set(left, top, right, bottom);
                        fillPaint.setShader(null);
                        fillPaint.setColor(tints[tint]);
                        canvas.drawRoundRect(itemRect, 20.0F, 20.0F, fillPaint);
                        boolean hasAuthor = post.hasAuthor;
                        float footerH;
                        if (hasAuthor) {
                            // The footer is 22 percent of the cell height, capped at 66 px. The
                            // image is centre-cropped into the area above it, and text-only posts
                            // centre their title there.
                            footerH = Math.min(cellH * 0.22F, 66.0F);
                        } else {
                            footerH = 0.0F;
                        }
                        if (post.hasImage) {
                            int saveCell = canvas.save();
                            clipPath.reset();
                            clipPath.addRoundRect(itemRect, 20.0F, 20.0F, Path.Direction.CW);
                            canvas.clipPath(clipPath);
                            destRect.set(left, top, right, bottom - footerH);
                            Bitmap bmp = (Bitmap) bitmapCache.get(post.imageUrl);
                            if (bmp != null) {
                                drawCenterCrop(canvas, bmp, destRect, bitmapPaint);
                            } else {
                                fillPaint.setColor(gridFallbacks[tint]);
                                canvas.drawRect(destRect, fillPaint);
                            }
                            canvas.restoreToCount(saveCell);
                        } else if (post.text.length() > 0) {
                            drawCenteredTitle(canvas, post, left, top, cellW, cellH - footerH, -1);
                        }
                        if (hasAuthor) {
                            drawCardFooter(canvas, post, left, bottom - footerH, cellW, footerH, -1);
                        }
                    }
                }
            } else {
                Branches.unexpected();
                return;
            }
            // The header is drawn last, over every layout, and is 65 px tall. KIOSK and BRICKS get
            // no bar and white text at 179 of 255. GRID and BILLBOARD get an accentLight bar with
            // white text, and any other layout gets a white bar with textColor text.
            int headerColor = -1;
            WallsIoConfig current = this.config;
            if (current.showHeader) {
                WallLayout layout = current.layout;
                boolean brand = layout == WallLayout.GRID || layout == WallLayout.BILLBOARD;
                boolean overlayHeader = layout == WallLayout.KIOSK || layout == WallLayout.BRICKS;
                if (!overlayHeader) {
                    fillPaint.setShader(null);
                    fillPaint.setColor(brand ? accentLight : -1);
                    canvas.drawRect(0.0F, 0.0F, width, 65.0F, fillPaint);
                }
                if (!overlayHeader && !brand) {
                    headerColor = textColor;
                }
                // PlatformIcons.get receives the header text colour for the logo. The title starts
                // 12 px after the logo, or 20 px from the edge without one. An empty title falls
                // back to config.fallbackTitle, and the text is ellipsized to leave 20 px on the
                // right. The baseline centres the text on 32.5, half the bar height.
                Bitmap logo = PlatformIcons.get(RoundUtils.roundToInt(33.8F), headerColor, "wallsio");
                float textX;
                if (logo != null) {
                    bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(logo, 20.0F, (65.0F - logo.getHeight()) / 2.0F, bitmapPaint);
                    textX = logo.getWidth() + 12.0F + 20.0F;
                } else {
                    textX = 20.0F;
                }
                textPaint.setTypeface(lightTypeface);
                textPaint.setTextSize(18.2F);
                textPaint.setColor(withAlpha(headerColor, overlayHeader ? 179 : 255));
                String title = this.config.title;
                String headerText = ellipsize(title.length() == 0 ? this.config.fallbackTitle : title, textPaint, width - textX - 20.0F);
                float descent = textPaint.descent();
                canvas.drawText(headerText, textX, 32.5F - (textPaint.ascent() + descent) / 2.0F, textPaint);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size invalidates the gradients and both layouts, and may change how many posts are
        // visible, so the preload window is recomputed.
        super.onSizeChanged(w, h, oldw, oldh);
        lastGradientKey = "";
        resetState();
        preloadImages();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view stops frames. Showing it restarts all timers from now, as
        // onAttachedToWindow does, before scheduling.
        if (ready) {
            if (visibility != 0) {
                removeCallbacks(frameRunnable);
                return;
            }
            if (config.hasData) {
                long now = SystemClock.elapsedRealtime();
                nextStepTime = now;
                lastStepTime = now;
                transitionStart = now;
                lastScrollTime = now;
                scheduleAnimation();
            }
        }
    }

    /**
     * Card height is the photo at textWidth / aspectRatio, plus the text, plus 66 px for the
     * author footer, and never less than 90. Text under a photo uses 14 px lines at 1.28 spacing
     * with 30 px padding; otherwise 22 px lines plus 130 px for the text-only frame. Example:
     * width 307.33, ratio 1.5, 3 lines and an author give 204.89 + 83.76 + 66 = 354.65.
     */
    public final float measureCardHeight(WallPost post, float textWidth) {
        boolean hasImage = post.hasImage;
        String text = post.text;
        float total = 0.0F;
        if (hasImage) {
            total = 0.0F + textWidth / post.aspectRatio;
        }
        if (text.length() > 0) {
            float textHeight;
            if (post.hasImage) {
                measurePaint.setTypeface(regularTypeface);
                measurePaint.setTextSize(14.0F);
                textHeight = wrapLines(text, measurePaint, textWidth - 30.0F, 12).size() * 14.0F * 1.28F + 30.0F;
            } else {
                measurePaint.setTypeface(regularTypeface);
                measurePaint.setTextSize(22.0F);
                textHeight = wrapLines(text, measurePaint, textWidth - 40.0F, 12).size() * 22.0F * 1.28F + 130.0F;
            }
            total += textHeight;
        }
        return Math.max(post.hasAuthor ? total + 66.0F : total, 90.0F);
    }

    /**
     * Masonry column count by view width: 5 from 1700 px, 4 from 1100, 3 from 800, 2 from 500,
     * otherwise 1.
     */
    public final int getColumnCount() {
        if (getWidth() >= 1700) {
            return 5;
        }
        if (getWidth() >= 1100) {
            return 4;
        }
        if (getWidth() >= 800) {
            return 3;
        }
        if (getWidth() >= 500) {
            return 2;
        }
        return 1;
    }

    public final int getKioskColumns() {
        if (getWidth() >= 960) {
            return 3;
        }
        if (getWidth() >= 580) {
            return 2;
        }
        return 1;
    }

    /**
     * Rows keep cells roughly 4:3, with a row height of 0.75 times the column width. Example: 1000
     * x 600 gives 2 columns of 500, and rows = 600 / 375 = 1.6, rounded to 2. An unsized view or a
     * non-finite result gives 1.
     */
    public final int getRowCount() {
        if (getWidth() > 0 && getHeight() > 0) {
            float columnWidth = (float) getWidth() / getKioskColumns();
            if (columnWidth <= 0.0F) {
                return 1;
            }
            float rows = getHeight() / (columnWidth * 0.75F);
            if (Math.abs(rows) <= Float.MAX_VALUE) {
                return Math.max(1, RoundUtils.roundToInt(rows));
            }
        }
        return 1;
    }

    /**
     * Posts shown at once, used as the page size in scheduleAnimation and for the preload window:
     * 1 for ordinals 0 and 3, every post for ordinal 1, the tile count for ordinal 2, and columns
     * x rows for ordinal 4.
     */
    public final int getVisibleCount() {
        int ordinal = config.layout.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                return config.posts.size();
            }
            if (ordinal == 2) {
                return computeLayout().areas.size();
            }
            if (ordinal != 3) {
                if (ordinal == 4) {
                    int columns = getKioskColumns();
                    return getRowCount() * columns;
                }
                Branches.unexpected();
                return 0;
            }
        }
        return 1;
    }

    /**
     * Step interval: slideDuration with a 1000 ms floor, halved in KIOSK when the current post
     * hasDetails. Example: 10000 ms becomes 5000 ms for such a post, so its held step and its
     * advancing step together take one full slide duration.
     */
    public final long getIntervalMs() {
        WallsIoConfig current = this.config;
        long base = current.slideDuration;
        if (base < 1000L) {
            base = 1000L;
        }
        if (current.layout == WallLayout.KIOSK) {
            WallPost post = (WallPost) ListUtils.getOrNull(currentIndex, current.posts);
            if (post != null && hasDetails(post)) {
                base /= 2L;
            }
        }
        return base;
    }

    /**
     * Keeps images for a window of posts that starts at currentIndex and wraps around: 3 posts for
     * ordinals 0 and 3, up to 40 for ordinal 1, and twice getVisibleCount otherwise, with a
     * minimum of 1. For example, 6 tiles preload 12 posts. Images load at 1920 px for ordinals 0
     * and 3 and 640 px elsewhere; avatars load at 200 px. Any cached bitmap or pending request
     * whose URL falls outside the window is then released, and an empty post list releases
     * everything.
     */
    public final void preloadImages() {
        List posts = config.posts;
        if (posts.isEmpty()) {
            clearTargets();
            return;
        }
        HashSet keep = new HashSet<>();
        int ordinal = config.layout.ordinal();
        int count = 1;
        int horizon;
        if (ordinal != 0) {
            if (ordinal == 1) {
                horizon = Math.min(posts.size(), 40);
            } else if (ordinal != 3) {
                horizon = getVisibleCount() * 2;
            } else {
                horizon = 3;
            }
        } else {
            horizon = 3;
        }
        if (horizon >= 1) {
            count = horizon;
        }
        for (int step = 0; step < count; step++) {
            WallPost post = (WallPost) posts.get((currentIndex + step) % posts.size());
            String image = post.imageUrl;
            String avatar = post.avatarUrl;
            if (image.length() > 0) {
                keep.add(image);
                int layoutOrdinal = config.layout.ordinal();
                loadImage(layoutOrdinal != 0 && layoutOrdinal != 3 ? 640 : 1920, image);
            }
            if (avatar.length() > 0) {
                keep.add(avatar);
                loadImage(200, avatar);
            }
        }
        Iterator cached = CollectionUtils.keyIterator(bitmapCache);
        while (cached.hasNext()) {
            String key = (String) cached.next();
            if (!keep.contains(key)) {
                releaseTarget(key);
            }
        }
        Iterator pending = CollectionUtils.keyIterator(pendingTargets);
        while (pending.hasNext()) {
            String key = (String) pending.next();
            if (!keep.contains(key)) {
                releaseTarget(key);
            }
        }
    }

    /**
     * Constructor used by XML inflation; a defStyleAttr of 0 applies no default style attribute.
     */
    public WallsIoAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Code-only constructor with no attributes.
     */
    public WallsIoAppView(Context context) {
        this(context, null, 0);
    }
}
