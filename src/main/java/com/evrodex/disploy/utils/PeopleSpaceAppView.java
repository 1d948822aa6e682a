/*
 * Renders a timed slideshow of people on a canvas: an optional title, a background image or
 * colour, and pages of person cards, one person per page in single mode or three per page in multi
 * mode. bind stores a PeopleSpaceState, recomputes size metrics and the wrapped title, prefetches
 * images and schedules frames. onDraw derives the page and a fade progress from the time since
 * startTime, then builds and caches a per-page layout the first time that page is drawn. Images
 * arrive through image requests into the bitmaps map, keyed by URL. pendingRequests holds the
 * in-flight targets, so prefetching can cancel anything outside the current and next page.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.BezierUtils;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.ErrorUtils;
import unnamed.FontLoader;
import unnamed.FrameRunnable;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.IterableUtils;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.MultiPageLayout;
import unnamed.PeopleSpaceFont;
import unnamed.PeopleSpacePerson;
import unnamed.PeopleSpaceState;
import unnamed.PersonCardLayout;
import unnamed.RequestTarget;
import unnamed.SinglePageLayout;
import unnamed.SlideTransform;
import unnamed.StringUtils;

public final class PeopleSpaceAppView extends View {

    /**
     * Painted over the whole view at the start of every draw, before the hasData check, so a view
     * without data still shows this fill.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("#f9fafb");

    public static final int TEXT_COLOR = Color.parseColor("#4b5563");

    /**
     * Black at alpha 26 of 255; drawGlow keeps it solid up to an inner radius and then fades it to
     * fully transparent.
     */
    public static final int GLOW_COLOR = Color.argb(26, 0, 0, 0);
    /**
     * Starts as a default PeopleSpaceState until bind replaces it; bind compares the incoming
     * state against this one with equals.
     */
    public PeopleSpaceState state = new PeopleSpaceState();
    /**
     * All zero until recomputeLayout runs with a nonzero view size; text sizes and avatarSize are
     * read from here during layout and drawing.
     */
    public SlideTransform metrics = new SlideTransform(0f, 0f, 0f, 0f);
    /**
     * Wrapped title, one string per row; it stays empty while the view has no size or the title is
     * blank.
     */
    public List titleLines = EmptyLists.INSTANCE;
    /**
     * Per-page layouts keyed by page index, for single mode and multi mode respectively.
     * recomputeLayout clears both because the layouts depend on view size, metrics and fonts.
     */
    public final HashMap singleCache = new HashMap();
    public final HashMap multiCache = new HashMap();
    /**
     * Loaded bitmaps keyed by URL, read by drawAvatar and by the background draw; entries leave
     * only through releaseImage or releaseAll.
     */
    public final HashMap bitmaps = new HashMap();
    /**
     * In-flight request targets keyed by URL; requestImage checks this map and bitmaps to avoid
     * requesting the same URL twice.
     */
    public final HashMap pendingRequests = new HashMap();
    /**
     * Keyed by family ordinal times 1000 plus weight, so for example ordinal 2 at weight 400 is
     * stored under 2400.
     */
    public final HashMap typefaceCache = new HashMap();
    /**
     * Posted with postOnAnimation or postDelayed; scheduleNextFrame removes it before posting, so
     * at most one tick is queued at a time.
     */
    public final FrameRunnable frameTicker = new FrameRunnable(this, 3);
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG; the same flag is used for the glow and text paints below.
     */
    public final Paint backgroundPaint = new Paint(1);
    public final Paint imagePaint = CollectionUtils.createPaint(1, true);
    public final Paint glowPaint = new Paint(1);
    /**
     * drawText uses this paint for every text run, names and bodies included, and baselineY
     * measures font metrics with it.
     */
    public final TextPaint titlePaint = new TextPaint(1);
    /**
     * Used only for measuring, in wrapText, title-width measurement and ellipsis trimming, so
     * measuring never changes the state of the paint used for drawing.
     */
    public final TextPaint bodyPaint = new TextPaint(1);
    /**
     * Shared by drawAvatar and the background draw; each caller resets it before use.
     */
    public final Matrix shaderMatrix = new Matrix();
    public final boolean initialized;
    /**
     * Left offset applied to every title line so that the widest line is centred in the available
     * width.
     */
    public float titleInset;
    /**
     * Height of the whole title block, used to place the title and the multi-mode cards below it.
     */
    public float titleBlockHeight;
    /**
     * Base for all slide timing. bind, attaching to a window and becoming visible reset it, so the
     * show restarts at page 0 with a fade-in.
     */
    public long startTime;

    /**
     * -1 matches no real page, so the next onDraw calls prefetchPages for whatever page it
     * computes.
     */
    public int currentPage = -1;


    /**
     * On API 28 and later the exact numeric weight is applied, non-italic. Older APIs can only
     * switch to style 1, which is Typeface.BOLD, at weight 600 or above. For example, weight 500
     * on API 26 returns the typeface unchanged.
     */
    public static Typeface applyWeight(Typeface typeface, int weight) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            Typeface create = Typeface.create(typeface, weight, false);
            return create;
        }

        if (weight >= 600) {
            Typeface bold = Typeface.create(typeface, 1);
            typeface = bold;
        }

        return typeface;
    }

    public PeopleSpaceAppView(Context context) {
        // defaults 6 has bit 2 set, so the four-argument constructor passes a null attribute set,
        // which is already null here.
        this(context, null, 6, 0);
    }

    public PeopleSpaceAppView(Context context, AttributeSet attributeSet) {
        // defaults 4 leaves bit 2 clear, so attributeSet is kept and the style attribute becomes
        // 0.
        this(context, attributeSet, 4, 0);
    }

    public PeopleSpaceAppView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Assigned only after super returns. If the View constructor triggers onVisibilityChanged,
        // this flag is still false, and that callback skips frameTicker and state, which are still
        // null at that point.
        initialized = true;
    }

    // Bit 2 of defaults drops the attribute set; the style attribute always falls back to 0.
    public PeopleSpaceAppView(Context context, AttributeSet attributeSet, int defaults, int flags) {
        this(context, (defaults & 2) != 0 ? null : attributeSet, 0);
    }

    public final void bind(PeopleSpaceState state) {
        String backgroundUrl = state.backgroundUrl;
        // Equality is checked before the field is overwritten. Only a different state releases
        // images and resets currentPage, so rebinding an equal state keeps loaded bitmaps while
        // still restarting the timing below.
        boolean unchanged = state.equals(this.state);
        this.state = state;
        if (!unchanged) {
            releaseAll();
            this.currentPage = -1;
        }
        this.startTime = SystemClock.elapsedRealtime();
        String type = state.multi ? "Multy" : "Single";
        int size = state.people.size();
        String title = state.title;
        long slideMillis = state.slideMillis;
        float opacity = state.opacity;
        // Log text only: the URL when one is set, otherwise the colour as eight hex digits, so an
        // ARGB value of 0xFF112233 is logged as #FF112233.
        String background = backgroundUrl.length() > 0 ? backgroundUrl : String.format("#%08X", Arrays.copyOf(new Object[]{Integer.valueOf(state.backgroundColor)}, 1));
        boolean hasData = state.hasData;
        String message = "bind → type=" + type + " people=" + size + " title='" + title + "' slide=" + slideMillis + "ms opacity=" + opacity + " background=" + background + " hasData=" + hasData;
        Log.i("Disploy", "[PeopleSpaceAppView] ".concat(message));
        AnalyticsLogger.INSTANCE.log("I", "PeopleSpaceAppView", message, null);
        Logger.log("I", "PeopleSpaceAppView", message);
        // Must run after the state is assigned because metrics and the title wrap read
        // state.multi, state.title and state.titleFont. At zero size it only clears the caches,
        // and onSizeChanged redoes the work later.
        recomputeLayout();
        // The timing has just restarted, so images for page 0, page 1 and the background are
        // requested, and anything else is released.
        prefetchPages(0);
        scheduleNextFrame();
        invalidate();
    }

    // One coordinate of a cubic bezier with control points 0 and controlPoint2 and end point 1.
    public static float cubicBezier(float t, float controlPoint2) {
        float inverse = 1.0F - t;
        float threeInverse = 3.0F * inverse;
        return BezierUtils.product3Plus(t, t, t, CollectionUtils.product4Plus(threeInverse, t, t, controlPoint2, MathUtils.product4(threeInverse, inverse, t, 0.0F)));
    }

    // Finds t for the given x with Newton steps, then returns the eased y at t.
    public static float easeProgress(float linear) {
        float clamped = ClampUtils.clamp(linear, 0.0F, 1.0F);
        // Inputs are clamped first, so 1.3 becomes 1; both ends return directly without iterating.
        if (clamped <= 0.0F || clamped >= 1.0F) {
            return clamped;
        }
        float t = clamped;
        // Newton iteration on the x curve, at most six steps, starting from t equal to x. For x =
        // 0.5 the first step sees x(0.5) = 0.3425 and slope 1.185, and moves t to about 0.633.
        for (int i = 0; i < 6; i++) {
            // The x curve uses control values 0 and 0.58 and the y curve uses 0 and 1, giving the
            // same shape as the CSS ease-out curve cubic-bezier(0, 0, 0.58, 1).
            float error = cubicBezier(t, 0.58F) - clamped;
            if (Math.abs(error) < 1.0E-5F) {
                return cubicBezier(t, 1.0F);
            }
            float inverse = 1.0F - t;
            // Derivative of the x curve: 6(1-t)t times 0.58 plus 3t² times 0.42, where 0.42 is 1
            // minus 0.58.
            float slope = CollectionUtils.product4Plus(t, 3.0F, t, 0.42000002F, CollectionUtils.product4Plus(inverse, 6.0F, t, 0.58F, MathUtils.product4(inverse, 3.0F, inverse, 0.0F)));
            // A near-flat slope would make the division below blow up, so the current t is
            // accepted instead.
            if (Math.abs(slope) < 1.0E-5F) {
                return cubicBezier(t, 1.0F);
            }
            // Clamping keeps t inside the curve's parameter range even when a step overshoots.
            t = ClampUtils.clamp(t - (error / slope), 0.0F, 1.0F);
        }
        // Reached when six steps do not converge within 1e-5; the last estimate is still used.
        return cubicBezier(t, 1.0F);
    }

    public final Typeface loadFont(int resId, Typeface system, int weight) {
        Typeface typeface;
        try {
            // Any exception from loading the bundled resource is logged as a warning and treated
            // like a missing font.
            typeface = FontLoader.load(getContext(), resId);
        } catch (Exception e) {
            String message = "bundled font " + resId + " unavailable: " + e.getMessage();
            Log.w("Disploy", "[PeopleSpaceAppView] ".concat(message));
            AnalyticsLogger.INSTANCE.log("W", "PeopleSpaceAppView", message, null);
            Logger.log("W", "PeopleSpaceAppView", message);
            typeface = null;
        }
        // A null or failed load falls back to the given system family, with the weight applied as
        // applyWeight allows.
        return typeface == null ? applyWeight(system, weight) : typeface;
    }

    public final Typeface resolveTypeface(PeopleSpaceFont family, int weight) {
        // Weights stay below 1000 in this class, which keeps keys of different families apart; for
        // example ordinal 1 at weight 600 maps to 1600.
        int cacheKey = family.ordinal() * 1000 + weight;
        Integer key = cacheKey;

        HashMap cache = typefaceCache;
        Typeface typeface = (Typeface) cache.get(key);
        if (typeface != null) {
            return typeface;
        }
        int ordinal = family.ordinal();
        // Ordinal 0 loads a bundled Poppins file with a sans-serif fallback, ordinal 1 loads
        // Dancing Script with a serif fallback, ordinal 2 is system serif and ordinal 3 is system
        // sans-serif.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        ErrorUtils.noWhenBranchMatched();
                        return null;
                    }
                    Typeface sansSerif = Typeface.SANS_SERIF;
                    typeface = applyWeight(sansSerif, weight);
                } else {
                    Typeface serif = Typeface.SERIF;
                    typeface = applyWeight(serif, weight);
                }
            } else {
                // Weight 650 selects semibold here, 550 selects medium and 400 selects regular.
                typeface = loadFont(weight >= 600 ? R.font.dancing_script_semibold : weight >= 500 ? R.font.dancing_script_medium : R.font.dancing_script_regular, Typeface.SERIF, weight);
            }
        } else {
            // Poppins uses higher thresholds: 700 or more is bold, 600 to 699 is semibold, and
            // anything lower is regular.
            typeface = loadFont(weight >= 700 ? R.font.poppins_bold : weight >= 600 ? R.font.poppins_semibold : R.font.poppins_regular, Typeface.SANS_SERIF, weight);
        }
        // Cached after the first resolution, so draw loops can call this every frame without
        // reloading fonts.
        cache.put(cacheKey, typeface);
        return typeface;
    }

    /**
     * Draws the bitmap for url as a centre-cropped circle inside the square at left/top with side
     * size.
     */
    public final void drawAvatar(Canvas canvas, String url, float left, float top, float size) {
        Bitmap bitmap = (Bitmap) bitmaps.get(url);

        // Missing, recycled or empty bitmaps and nonpositive sizes draw nothing, so an avatar
        // simply appears once its image has loaded.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || size <= 0.0F) {
            return;
        }
        // The larger ratio makes the image cover the square. A 200×100 bitmap at size 50 scales by
        // 0.5 to 100×50 and is shifted 25 px left so that its middle is centred.
        float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = shaderMatrix;
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left + ((size - (bitmap.getWidth() * scale)) / 2.0F), top + ((size - (bitmap.getHeight() * scale)) / 2.0F));
        bitmapShader.setLocalMatrix(matrix);
        Paint paint = imagePaint;
        paint.setShader(bitmapShader);
        float radius = size / 2.0F;
        canvas.drawCircle(left + radius, top + radius, radius, paint);
        // Cleared because imagePaint is also used for the background, which sets its own shader.
        paint.setShader(null);
    }

    public final void releaseAll() {
        // releaseImage removes each URL from both pendingRequests and bitmaps.
        Iterator iterator = CollectionUtils.keyIterator(pendingRequests);
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            releaseImage(url);
        }

        // Also drops bitmaps that had already finished loading and therefore no longer have a
        // pending request.
        bitmaps.clear();
    }

    /**
     * The shadow is solid GLOW_COLOR up to radius minus half the blur and fades to transparent at
     * radius plus half the blur. With radius 95 and blur 25, the solid part ends at 82.5, the fade
     * ends at 107.5, and the middle stop sits at about 0.767.
     */
    public final void drawGlow(Canvas canvas, float centerX, float centerY, float radius, float blur) {
        float halfBlur = blur / 2.0F;
        float inner = Math.max(0.0F, radius - halfBlur);
        float outer = radius + halfBlur;
        // Also prevents the division by outer when building the gradient stops.
        if (outer <= 0.0F) {
            return;
        }
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, outer, new int[]{GLOW_COLOR, GLOW_COLOR, 0}, new float[]{0.0F, inner / outer, 1.0F}, Shader.TileMode.CLAMP);
        Paint paint = glowPaint;
        paint.setShader(radialGradient);
        canvas.drawCircle(centerX, centerY, outer, paint);
        paint.setShader(null);
    }

    public final void drawText(float x, float y, float textSize, float letterSpacing, int color, Canvas canvas, Paint.Align align, Typeface typeface, String text) {
        // Empty strings and nonpositive sizes are skipped before the shared paint is touched.
        if (text.length() == 0 || textSize <= 0.0F) {
            return;
        }
        // Every property is set on each call because the paint is shared by all text; the
        // alignment is put back to LEFT after the draw.
        TextPaint textPaint = titlePaint;
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        textPaint.setAlpha(Color.alpha(color));
        textPaint.setLetterSpacing(letterSpacing);
        textPaint.setTextAlign(align);
        canvas.drawText(text, x, y, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    public final float baselineY(float topBoundary, float height, float fontSize, Typeface typeface) {
        Paint.FontMetrics fontMetrics = CollectionUtils.fontMetrics(titlePaint, typeface, fontSize);
        // Ascent and descent are measured for this font and size, and the baseline is derived from
        // the row centre at topBoundary plus height/2, so each line sits vertically centred in its
        // row.
        return CollectionUtils.centerBaseline(fontMetrics.ascent, fontMetrics.descent, 2.0F, height / 2.0F + topBoundary);
    }

    /**
     * Each title line gets a row 1.5 times titleSize tall and is drawn at weight 700. With
     * titleSize 20, consecutive rows start 30 px apart.
     */
    public final void drawTitles(Canvas canvas, float leftX, float topY) {
        if (titleLines.isEmpty()) {
            return;
        }
        Typeface typeface = resolveTypeface(state.titleFont, 700);
        float y = topY;
        for (String line : (List<String>) titleLines) {
            float titleSize = metrics.titleSize;
            drawText(leftX + titleInset, baselineY(y, titleSize * 1.5F, titleSize, typeface), metrics.titleSize, 0.0F, state.titleColor, canvas, Paint.Align.LEFT, typeface, line);
            y += metrics.titleSize * 1.5F;
        }
    }

    public static float percentOf(float base, float percent) {
        // For example percentOf(800, 2.4) returns 19.2.
        return (percent * base) / 100.0F;
    }

    /**
     * Width breakpoints: 1024 or more uses xlarge when one is given, otherwise large; 768 or more
     * uses large; 400 or more uses medium; 200 or more uses small; anything below uses xsmall. A
     * width of 500 returns medium.
     */
    public static float responsiveValue(float width, float xsmall, float small, float medium, float large, Float xlarge) {
        if (width >= 1024.0F && xlarge != null) {
            return xlarge;
        }

        if (width >= 768.0F) {
            return large;
        }

        if (width >= 400.0F) {
            return medium;
        }

        return width >= 200.0F ? small : xsmall;
    }

    public final void recomputeLayout() {
        // Cleared before the size check, so a zero-size pass still leaves no stale page layouts.
        singleCache.clear();
        multiCache.clear();
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0F || height <= 0.0F) {
            return;
        }
        // Three text sizes are percentages of the width, and the last value is used directly as
        // the avatar side in pixels. In single mode at width 800, the first value is 1.875
        // percent, which is 15 px, and the avatar side is 160.
        metrics = state.multi ? new SlideTransform(percentOf(width, responsiveValue(width, 1.875F, 4.0F, 3.0F, 2.0F, null)), percentOf(width, responsiveValue(width, 1.2F, 3.0F, 2.4F, 1.2F, Float.valueOf(1.2F))), percentOf(width, responsiveValue(width, 0.9F, 2.4F, 2.0F, 0.9F, Float.valueOf(0.9F))), responsiveValue(width, 160.0F, 80.0F, 112.0F, 96.0F, Float.valueOf(128.0F))) : new SlideTransform(percentOf(width, responsiveValue(width, 1.875F, 3.0F, 2.4F, 1.875F, Float.valueOf(1.875F))), percentOf(width, responsiveValue(width, 1.875F, 3.0F, 2.4F, 1.475F, Float.valueOf(1.475F))), percentOf(width, responsiveValue(width, 1.042F, 2.4F, 2.0F, 1.042F, Float.valueOf(1.042F))), responsiveValue(width, 224.0F, 96.0F, 160.0F, 160.0F, Float.valueOf(192.0F)));
        // Multi mode draws titles at x = 8, so 8 px of padding on each side is removed from the
        // title width.
        float available = state.multi ? width - 16.0F : width;
        Typeface typeface = resolveTypeface(state.titleFont, 700);
        // Strategy 0 breaks the title by characters rather than at spaces.
        List wrapped = wrapText(state.title, metrics.titleSize, typeface, 0.0F, available, 0);
        titleLines = wrapped;
        Iterator it = wrapped.iterator();
        Float widest;
        if (!it.hasNext()) {
            widest = null;
        } else {
            String first = (String) it.next();
            TextPaint textPaint = bodyPaint;
            float maxWidth = first.length() == 0 ? 0.0F : CollectionUtils.measureText(textPaint, typeface, metrics.titleSize, 0.0F, first);
            while (it.hasNext()) {
                String line = (String) it.next();
                maxWidth = Math.max(maxWidth, line.length() == 0 ? 0.0F : CollectionUtils.measureText(textPaint, typeface, metrics.titleSize, 0.0F, line));
            }
            widest = maxWidth;
        }
        // Centres the widest line: with 784 px available and a widest line of 600 px, the inset is
        // 92. A line wider than the space is capped, so the inset is never negative.
        titleInset = Math.max(0.0F, (available - Math.min(widest != null ? widest.floatValue() : 0.0F, available)) / 2.0F);
        // Row count times 1.5 times titleSize, so two lines at 15 px give 45.
        titleBlockHeight = metrics.titleSize * 1.5F * titleLines.size();
    }

    /**
     * Splits text into lines no wider than maxWidth. Strategy 0 breaks between characters. Other
     * values break at spaces; strategy 2 also cuts a single word that is too wide, while strategy
     * 1 leaves such a word whole on its own over-wide line.
     */
    public final List wrapText(String text, float fontSize, Typeface typeface, float letterSpacing, float maxWidth, int breakStrategy) {
        String trimmed = StringUtils.trim(text).toString();

        // Leading and trailing whitespace is trimmed first. Blank text, a nonpositive width or a
        // nonpositive font size yields no lines.
        if (trimmed.length() == 0 || maxWidth <= 0.0F || fontSize <= 0.0F) {
            return EmptyLists.INSTANCE;
        }
        TextPaint textPaint = bodyPaint;
        // Text that fits as a whole is returned as a single line without further splitting.
        if (CollectionUtils.measureText(textPaint, typeface, fontSize, letterSpacing, trimmed) <= maxWidth) {
            return ListFactory.listOf(trimmed);
        }
        if (breakStrategy == 0) {
            ArrayList lines = new ArrayList();
            String rest = trimmed;
            // Each pass takes the longest prefix that fits. It takes at least one character even
            // when that character alone is too wide, so the loop always shrinks rest and ends.
            while (rest.length() > 0) {
                if (textPaint.measureText(rest) <= maxWidth) {
                    lines.add(rest);
                    return lines;
                }
                int end = 0;
                while (end < rest.length() && textPaint.measureText(rest, 0, end + 1) <= maxWidth) {
                    end++;
                }
                if (end <= 0) {
                    end = 1;
                }
                // Trailing spaces are dropped from the line and leading spaces from the rest, so
                // no line starts or ends with a space.
                lines.add(StringUtils.trimEnd(rest.substring(0, end)).toString());
                rest = StringUtils.trimStart(rest.substring(end)).toString();
            }
            return lines;
        }
        ArrayList lines = new ArrayList();
        StringBuilder line = new StringBuilder();

        // Repeated spaces produce empty tokens, which are skipped, so the output joins words with
        // exactly one space.
        for (String word : (List<String>) StringUtils.split(trimmed, new char[]{' '})) {
            if (word.length() == 0) {
                continue;
            }
            String candidate;
            if (line.length() == 0) {
                candidate = word;
            } else {
                candidate = CollectionUtils.join(line, " ", word);
            }
            // If the word still fits, the current line grows; otherwise that line is flushed and
            // the word starts a new one.
            if (textPaint.measureText(candidate) <= maxWidth) {
                line = new StringBuilder(candidate);
                continue;
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
            if (breakStrategy == 2) {
                // Words wider than the line are cut into pieces that fit.
                while (textPaint.measureText(word) > maxWidth && word.length() > 1) {
                    int end = 0;
                    while (end < word.length() && textPaint.measureText(word, 0, end + 1) <= maxWidth) {
                        end++;
                    }
                    // At least one character is cut each pass, so the loop ends even when one
                    // glyph exceeds maxWidth.
                    int cut = Math.max(1, end);
                    word = CollectionUtils.splitOff(word, 0, cut, lines, cut);
                }
            }
            line = new StringBuilder(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    public final void requestImage(int width, int height, String url) {
        // A URL that is already loaded or still in flight is not requested again.
        if (bitmaps.containsKey(url) || pendingRequests.containsKey(url)) {
            return;
        }
        GlideWarmer glideWarmer = GlideWarmer.INSTANCE;
        Context context = getContext();
        glideWarmer.warmUp(context);
        ImageLoadListener imageLoadListener = new ImageLoadListener(this, url, 11);

        // Registered before the load starts, so a repeat call returns early and releaseImage can
        // find the target.
        pendingRequests.put(url, imageLoadListener);
        ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext()).e().C(url).j(width, height);
        request.into(imageLoadListener, null, request, Logger.callbackExecutor);
    }

    public final void releaseImage(String url) {
        // The target is removed first, and a failure while releasing it is only logged.
        RequestTarget requestTarget = (RequestTarget) pendingRequests.remove(url);
        if (requestTarget != null) {
            try {
                a.c(getContext().getApplicationContext()).o(requestTarget);
            } catch (Exception e) {
                String message = MathUtils.concat4("could not release '", url, "': ", e.getMessage());
                Log.w("Disploy", "[PeopleSpaceAppView] ".concat(message));
                AnalyticsLogger.INSTANCE.log("W", "PeopleSpaceAppView", message, null);
                Logger.log("W", "PeopleSpaceAppView", message);
            }
        }
        // Runs even when nothing was pending, so loaded images are dropped as well.
        bitmaps.remove(url);
    }

    public final int pageCount() {
        // Rounds up: seven people in multi mode give 3 pages and in single mode 7; an empty list
        // gives 0.
        return (int) (float) Math.ceil((float) state.people.size() / (state.multi ? 3 : 1));
    }

    /**
     * In multi mode, page 2 of seven people starts at index 6 and holds one person. A page past
     * the end returns an empty list rather than throwing.
     */
    public final List peopleOnPage(int page) {
        int perPage = state.multi ? 3 : 1;
        int start = page * perPage;
        if (start >= state.people.size()) {
            return EmptyLists.INSTANCE;
        }
        List list = state.people;
        return list.subList(start, Math.min(start + perPage, list.size()));
    }

    /**
     * Keeps only the images needed now: the background at 1920×1080 and the people on targetPage
     * and the page after it, at 256 px square in multi mode or 384 px in single mode. Every other
     * loaded or pending URL is released.
     */
    public final void prefetchPages(int targetPage) {

        HashSet wanted = new HashSet();
        if (state.backgroundUrl.length() > 0) {
            wanted.add(state.backgroundUrl);
            requestImage(1920, 1080, state.backgroundUrl);
        }
        int pageCount = pageCount();
        int imageSize = state.multi ? 256 : 384;
        if (pageCount > 0) {
            for (int offset = 0; offset < 2; offset++) {
                // Wraps around, so with 3 pages target 2 also loads page 0. With a single page
                // both offsets map to page 0, and the second request returns early.
                int page = (targetPage + offset) % pageCount;
                List people = peopleOnPage(page);
                Iterator it = people.iterator();
                while (it.hasNext()) {
                    String imageUrl = ((PeopleSpacePerson) it.next()).imageUrl;
                    if (imageUrl.length() != 0) {
                        wanted.add(imageUrl);
                        requestImage(imageSize, imageSize, imageUrl);
                    }
                }
            }
        }
        // Both maps are swept because a URL can be loaded without being pending, or pending
        // without being loaded.
        Iterator it2 = CollectionUtils.keyIterator(bitmaps);
        while (it2.hasNext()) {
            String url = (String) it2.next();
            if (!wanted.contains(url)) {
                releaseImage(url);
            }
        }
        Iterator it3 = CollectionUtils.keyIterator(pendingRequests);
        while (it3.hasNext()) {
            String url = (String) it3.next();
            if (!wanted.contains(url)) {
                releaseImage(url);
            }
        }
    }

    public final void scheduleNextFrame() {
        FrameRunnable frameRunnable = frameTicker;
        // Any queued tick is removed first, so rescheduling never stacks ticks.
        removeCallbacks(frameRunnable);
        // Visibility 0 is View.VISIBLE. Hidden, detached or empty views get no ticks until a later
        // callback reschedules.
        if (state.hasData && getVisibility() == 0 && isAttachedToWindow()) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int pageCount = pageCount();
            long sinceStart = Math.max(0L, elapsedRealtime - startTime);
            // With fewer than two pages the only animation is the first-second fade-in, so frames
            // are posted only during that second.
            if (pageCount < 2) {
                if (sinceStart < 1000) {
                    postOnAnimation(frameRunnable);
                    return;
                }
                return;
            }
            // Slides last at least 1000 ms. The first slide animates during its first second;
            // later slides animate during their first two seconds, covering the fade-out and then
            // the fade-in.
            long slide = Math.max(1000L, state.slideMillis);
            long intoSlide = sinceStart % slide;
            if (sinceStart / slide == 0) {
                if (intoSlide < 1000) {
                    postOnAnimation(frameRunnable);
                    return;
                }
            } else if (intoSlide < 2000) {
                postOnAnimation(frameRunnable);
                return;
            }
            // Outside a transition the tick sleeps until the next slide starts. With 5000 ms
            // slides and 7500 ms elapsed, it waits 2500 ms.
            postDelayed(frameRunnable, Math.max(1L, slide - intoSlide));
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (state.hasData && getVisibility() == 0) {
            // Timing restarts on attach, so the show begins again at page 0.
            startTime = SystemClock.elapsedRealtime();
            scheduleNextFrame();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(frameTicker);
        // Images are released on detach, and currentPage is reset so that the first draw after
        // reattaching prefetches again.
        releaseAll();
        currentPage = -1;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        if (width <= 0.0F || height <= 0.0F) {
            return;
        }
        Paint paint = backgroundPaint;
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(0.0F, 0.0F, width, height, paint);

        // Without data only the plain background fill is shown.
        if (!state.hasData) {
            return;
        }

        // Opacity is scaled by 255 and clamped to 0..255; an opacity of 0 skips all content.
        int alpha = CollectionUtils.scaledClamp(state.opacity, 255.0F, 0, 255);
        if (alpha == 0) {
            return;
        }
        // Partial opacity draws everything into one layer composited at that alpha, so overlapping
        // parts do not stack their transparency. The matching restore is at the end of this
        // method.
        int save = alpha < 255 ? canvas.saveLayerAlpha(0.0F, 0.0F, width, height, alpha) : canvas.save();
        Bitmap bitmap = (Bitmap) bitmaps.get(state.backgroundUrl);

        // A colour value of 0 (fully transparent) skips the fallback fill and leaves
        // BACKGROUND_COLOR visible.
        if (state.backgroundUrl.length() <= 0 || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            if (state.backgroundColor != 0) {
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setColor(state.backgroundColor);
                canvas.drawRect(0.0F, 0.0F, width, height, paint);
            }
        } else {
            // Centre-crops to cover the view: a 1920×1080 image in an 800×600 view scales by about
            // 0.556 to roughly 1067×600 and shifts about 133 px left.
            float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = shaderMatrix;
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - (bitmap.getWidth() * scale)) / 2.0F, (height - (bitmap.getHeight() * scale)) / 2.0F);
            bitmapShader.setLocalMatrix(matrix);
            Paint imagePaint = this.imagePaint;
            imagePaint.setShader(bitmapShader);
            canvas.drawRect(0.0F, 0.0F, width, height, imagePaint);
            imagePaint.setShader(null);
        }
        int pageCount = pageCount();
        long sinceStart = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
        int page;
        float progress;
        if (pageCount > 1) {
            // Each slide fades in during its first second; later slides fade the previous page out first.
            long slide = Math.max(1000L, state.slideMillis);
            long slideIndex = sinceStart / slide;
            long intoSlide = sinceStart % slide;
            long pages = pageCount;
            // With 5000 ms slides at 6300 ms elapsed, the slide index is 1 and 1300 ms have passed
            // into it, so page 1 fades in with eased progress at 0.3. At 5400 ms, page 0 is still
            // shown and fading out at 1 minus the eased value of 0.4.
            page = (int) (slideIndex % pages);
            if (slideIndex == 0L) {
                progress = easeProgress(intoSlide / 1000.0F);
            } else if (intoSlide < 1000L) {
                page = (int) ((slideIndex - 1L + pages) % pages);
                progress = 1.0F - easeProgress(intoSlide / 1000.0F);
            } else {
                progress = intoSlide < 2000L ? easeProgress((intoSlide - 1000L) / 1000.0F) : 1.0F;
            }
        } else {
            // A single page fades in over the first second. With no pages, progress stays 1, but
            // no person is drawn.
            if (pageCount == 1) {
                progress = easeProgress(sinceStart / 1000.0F);
            } else {
                progress = 1.0F;
            }
            page = 0;
        }

        // Runs on the first draw after bind or reattach, because currentPage is -1 then, and on
        // each page change.
        if (page != currentPage) {
            currentPage = page;
            prefetchPages(page);
        }

        if (state.multi) {
            Integer key = page;
            HashMap cache = multiCache;
            MultiPageLayout layout = (MultiPageLayout) cache.get(key);
            if (layout == null) {
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                if (viewWidth > 0.0F && viewHeight > 0.0F) {
                    // Inner area is the view less 8 px padding on each side. Three cards share it
                    // with 16 px outer margins and two 16 px gaps. An inner width of 784 gives
                    // cards of about 245.3 px and a text width of about 221.3.
                    float innerWidth = Math.max(1.0F, viewWidth - 16.0F);
                    float innerHeight = Math.max(1.0F, viewHeight - 16.0F);
                    float cardWidth = Math.max(1.0F, (innerWidth - 16.0F - 32.0F) / 3.0F);
                    float textWidth = Math.max(1.0F, cardWidth - 24.0F);
                    Typeface nameTypeface = resolveTypeface(state.nameFont, 600);
                    Typeface bodyTypeface = resolveTypeface(state.bodyFont, 400);
                    Iterable people = peopleOnPage(page);
                    ArrayList cards = new ArrayList(IterableUtils.collectionSizeOrDefault(people, 10));
                    int index = 0;
                    for (Object item : people) {
                        int nextIndex = index + 1;
                        if (index < 0) {
                            ListFactory.throwIndexOverflow();
                            throw null;
                        }
                        PeopleSpacePerson person = (PeopleSpacePerson) item;
                        // Names wrap at spaces and keep long words whole; bodies also cut words
                        // that are too wide for the card.
                        List nameLines = wrapText(person.name, metrics.nameSize, nameTypeface, 0.0F, textWidth, 1);
                        List bodyLines = wrapText(person.description, metrics.bodySize, bodyTypeface, 0.0F, textWidth, 2);
                        float bodySize = metrics.bodySize;
                        // Bodies are capped at seven lines. The seventh line loses characters from
                        // its end until it fits with an ellipsis added.
                        if (bodyLines.size() > 7) {
                            ArrayList truncated = new ArrayList(bodyLines.subList(0, 7));
                            if (!truncated.isEmpty()) {
                                TextPaint textPaint = bodyPaint;
                                textPaint.setTypeface(bodyTypeface);
                                textPaint.setTextSize(bodySize);
                                textPaint.setLetterSpacing(0.0F);
                                String last = (String) truncated.get(truncated.size() - 1);
                                while (last.length() > 0 && textPaint.measureText(last.concat("\u2026")) > textWidth) {
                                    last = CollectionUtils.dropLast(1, last);
                                }
                                truncated.set(truncated.size() - 1, last.concat("\u2026"));
                                bodyLines = truncated;
                            } else {
                                bodyLines = truncated;
                            }
                        }

                        // Card height is this fixed part plus 1.5 times nameSize per name line, 4
                        // px when both groups exist, and 1.5 times bodySize per body line. With
                        // avatar 96, two 20 px names and three 16 px body lines, that gives 284.
                        float fixedHeight = metrics.avatarSize + 24.0F + 12.0F + 16.0F;
                        float namesBottom = BezierUtils.product3Plus(metrics.nameSize, 1.5F, nameLines.size(), fixedHeight) + ((!nameLines.isEmpty() && !bodyLines.isEmpty()) ? 4.0F : 0.0F);
                        float cardHeight = BezierUtils.product3Plus(metrics.bodySize, 1.5F, bodyLines.size(), namesBottom);
                        cards.add(new PersonCardLayout(CollectionUtils.cardOffset(cardWidth, 16.0F, index, 16.0F), cardWidth, nameLines, bodyLines, cardHeight));
                        index = nextIndex;
                    }
                    Iterator it = cards.iterator();
                    Float tallest;
                    if (!it.hasNext()) {
                        tallest = null;
                    } else {
                        float maxHeight = ((PersonCardLayout) it.next()).height;
                        while (it.hasNext()) {
                            maxHeight = Math.max(maxHeight, ((PersonCardLayout) it.next()).height);
                        }
                        tallest = maxHeight;
                    }
                    float tallestHeight = tallest != null ? tallest.floatValue() : 0.0F;
                    // Vertically centres the title block, an 8 px gap and the tallest card plus 16
                    // inside the inner height, then adds the 8 px top padding. With inner height
                    // 584, a title of 45 and a tallest card of 284, the title top is 123.5.
                    float titleTop = Math.max(0.0F, (innerHeight - (this.titleBlockHeight + 8.0F + (tallestHeight + 16.0F))) / 2.0F) + 8.0F;
                    layout = new MultiPageLayout(titleTop, this.titleBlockHeight + titleTop + 8.0F, cards);
                    cache.put(page, layout);
                }
            }
            if (layout != null) {
                // The title is drawn before the cards' layer, so it stays at full content opacity
                // while only the cards fade between slides.
                drawTitles(canvas, 8.0F, layout.titleTop);
                int cardsAlpha = CollectionUtils.scaledClamp(progress, 255.0F, 0, 255);
                if (cardsAlpha != 0) {
                    int cardsSave = cardsAlpha < 255 ? canvas.saveLayerAlpha(0.0F, 0.0F, width, height, cardsAlpha) : canvas.save();
                    List people = peopleOnPage(page);
                    ArrayList cards = layout.cards;
                    int size = cards.size();
                    int index = 0;
                    int position = 0;
                    while (position < size) {
                        Object item = cards.get(position);
                        position++;
                        int nextIndex = index + 1;
                        if (index < 0) {
                            ListFactory.throwIndexOverflow();
                            throw null;
                        }
                        PersonCardLayout card = (PersonCardLayout) item;
                        // A missing person only skips the avatar; the cached name and body lines
                        // are still drawn.
                        PeopleSpacePerson person = (PeopleSpacePerson) ListUtils.getOrNull(index, people);
                        float cardsTop = layout.cardsTop + 8.0F;
                        float left = card.left;
                        List bodyLines = card.bodyLines;
                        List nameLines = card.nameLines;
                        float centerX = (card.width / 2.0F) + left;
                        float avatarTop = cardsTop + 12.0F;
                        if (person != null) {
                            String imageUrl = person.imageUrl;
                            if (imageUrl.length() > 0) {
                                float avatarSize = metrics.avatarSize;
                                drawAvatar(canvas, imageUrl, centerX - (avatarSize / 2.0F), avatarTop, avatarSize);
                            }
                        }
                        // Name rows start 20 px below the avatar's bottom edge, and every line is
                        // centred on the card's middle.
                        float y = metrics.avatarSize + 12.0F + 8.0F + avatarTop;
                        Typeface nameTypeface = resolveTypeface(state.nameFont, 600);
                        for (String line : (List<String>) nameLines) {
                            float nameSize = metrics.nameSize;
                            drawText(centerX, baselineY(y, nameSize * 1.5F, nameSize, nameTypeface), metrics.nameSize, 0.0F, state.nameColor, canvas, Paint.Align.CENTER, nameTypeface, line);
                            y = metrics.nameSize * 1.5F + y;
                        }
                        if (!nameLines.isEmpty() && !bodyLines.isEmpty()) {
                            y += 4.0F;
                        }
                        Typeface bodyTypeface = resolveTypeface(state.bodyFont, 400);
                        for (String line : (List<String>) bodyLines) {
                            float bodySize = metrics.bodySize;
                            drawText(centerX, baselineY(y, bodySize * 1.5F, bodySize, bodyTypeface), metrics.bodySize, 0.0F, state.bodyColor, canvas, Paint.Align.CENTER, bodyTypeface, line);
                            y = metrics.bodySize * 1.5F + y;
                        }
                        index = nextIndex;
                    }
                    canvas.restoreToCount(cardsSave);
                }
            }
        } else {
            // Single-mode title placement is computed from a band 15 percent of the height tall,
            // starting 2.5 percent down. The title is drawn outside the fade layer, so it does not
            // fade between slides.
            drawTitles(canvas, 0.0F, BezierUtils.centered(0.15F * height, titleBlockHeight, 2.0F, height * 0.025F));
            Integer key = page;
            HashMap cache = singleCache;
            SinglePageLayout layout = (SinglePageLayout) cache.get(key);
            if (layout == null) {
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                if (viewWidth > 0.0F && viewHeight > 0.0F) {
                    PeopleSpacePerson person = (PeopleSpacePerson) ListUtils.firstOrNull(peopleOnPage(page));
                    if (person != null) {
                        // Content area: 95 percent of the width less 16 px padding on each side,
                        // starting below the title band at 17.5 percent of the height and 80
                        // percent tall. At width 1000, it starts at x = 41 and is 918 wide.
                        float areaLeft = 0.025F * viewWidth + 16.0F;
                        float areaWidth = Math.max(1.0F, viewWidth * 0.95F - 32.0F);
                        float areaTop = 0.17500001F * viewHeight + 16.0F;
                        float areaHeight = Math.max(1.0F, viewHeight * 0.8F - 32.0F);
                        float avatarSize = metrics.avatarSize;
                        float textWidth = 0.54F * areaWidth;
                        // Shrink avatar and text proportionally when both do not fit side by side.
                        float overflow = avatarSize + 16.0F + textWidth - areaWidth;
                        if (overflow > 0.0F) {
                            float total = avatarSize + textWidth;
                            if (total > 0.0F) {
                                avatarSize = Math.max(0.0F, avatarSize - overflow * avatarSize / total);
                                textWidth = Math.max(1.0F, textWidth - overflow * textWidth / total);
                            }
                        }
                        Typeface nameTypeface = resolveTypeface(state.nameFont, 700);
                        Typeface bodyTypeface = resolveTypeface(state.bodyFont, 600);
                        List nameLines = wrapText(person.name, metrics.nameSize, nameTypeface, 0.0F, textWidth, 0);
                        // Both use character wrapping. Bodies are measured with 0.025 letter
                        // spacing, the same spacing used when they are drawn.
                        List bodyLines = wrapText(person.description, metrics.bodySize, bodyTypeface, 0.025F, textWidth, 0);
                        // Name rows plus a 12 px gap before the body, added only when a name
                        // exists, matching the draw loop below.
                        float namesHeight = metrics.nameSize * 1.5F * nameLines.size() + (!nameLines.isEmpty() ? 12.0F : 0.0F);
                        float textHeight = BezierUtils.product3Plus(metrics.bodySize, 1.5F, bodyLines.size(), namesHeight);
                        float contentHeight = Math.max(avatarSize, textHeight);
                        // Centres the avatar, gap and text row horizontally in the area. The
                        // avatar and the text block are then each centred vertically within the
                        // taller of the two.
                        float avatarLeft = Math.max(0.0F, (areaWidth - (avatarSize + 16.0F + textWidth)) / 2.0F) + areaLeft;
                        float contentTop = BezierUtils.centered(areaHeight, contentHeight, 2.0F, areaTop);
                        layout = new SinglePageLayout(avatarSize, avatarLeft, BezierUtils.centered(contentHeight, avatarSize, 2.0F, contentTop), avatarLeft + avatarSize + 16.0F,
                                BezierUtils.centered(contentHeight, textHeight, 2.0F, contentTop), nameLines, bodyLines);
                        cache.put(page, layout);
                    }
                }
            }
            if (layout != null) {
                List nameLines = layout.nameLines;
                PeopleSpacePerson person = (PeopleSpacePerson) ListUtils.firstOrNull(peopleOnPage(page));
                if (person != null) {
                    String imageUrl = person.imageUrl;
                    int contentAlpha = CollectionUtils.scaledClamp(progress, 255.0F, 0, 255);
                    if (contentAlpha != 0) {
                        int contentSave = contentAlpha < 255 ? canvas.saveLayerAlpha(0.0F, 0.0F, width, height, contentAlpha) : canvas.save();
                        if (imageUrl.length() > 0) {
                            float avatarLeft = layout.avatarLeft;
                            float avatarTop = layout.avatarTop;
                            float avatarSize = layout.avatarSize;
                            if (!(avatarSize <= 0.0F)) {
                                float radius = avatarSize / 2.0F;
                                float centerX = avatarLeft + radius;
                                float centerY = avatarTop + radius;
                                // Two soft shadows below the avatar, one offset 20 px down with
                                // blur 25 and one offset 8 px with blur 10, both drawn before the
                                // avatar so it covers their centres.
                                drawGlow(canvas, centerX, centerY + 20.0F, radius + -5.0F, 25.0F);
                                drawGlow(canvas, centerX, centerY + 8.0F, radius + -6.0F, 10.0F);
                            }
                            drawAvatar(canvas, imageUrl, layout.avatarLeft, layout.avatarTop, layout.avatarSize);
                        }
                        float y = layout.textTop;
                        Typeface nameTypeface = resolveTypeface(state.nameFont, 700);
                        for (String line : (List<String>) nameLines) {
                            float textLeft = layout.textLeft;
                            float nameSize = metrics.nameSize;
                            drawText(textLeft, baselineY(y, nameSize * 1.5F, nameSize, nameTypeface), metrics.nameSize, 0.0F, state.nameColor, canvas, Paint.Align.LEFT, nameTypeface, line);
                            y += metrics.nameSize * 1.5F;
                        }
                        if (!nameLines.isEmpty()) {
                            y += 12.0F;
                        }
                        Typeface bodyTypeface = resolveTypeface(state.bodyFont, 600);
                        for (String line : (List<String>) layout.bodyLines) {
                            float textLeft = layout.textLeft;
                            float bodySize = metrics.bodySize;
                            drawText(textLeft, baselineY(y, bodySize * 1.5F, bodySize, bodyTypeface), metrics.bodySize, 0.025F, state.bodyColor, canvas, Paint.Align.LEFT, bodyTypeface, line);
                            y += metrics.bodySize * 1.5F;
                        }
                        canvas.restoreToCount(contentSave);
                    }
                }
            }
        }
        // Restores the outer save or opacity layer, so the canvas returns to the state it had
        // before onDraw.
        canvas.restoreToCount(save);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clears the page layouts and recomputes metrics and title wrapping for the new size.
        recomputeLayout();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (initialized) {
            // Becoming non-visible stops ticks. Becoming visible with data restarts the timing at
            // page 0 and schedules frames again.
            if (visibility != 0) {
                removeCallbacks(frameTicker);
            } else if (state.hasData) {
                startTime = SystemClock.elapsedRealtime();
                scheduleNextFrame();
            }
        }
    }
}
