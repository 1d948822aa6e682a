/*
 * Draws a rotating bulletin board: a background fill, then either one row per page in a split
 * image-and-text layout (single format) or a grid of cards (multi format). bind stores the
 * content, clears cached layouts, starts image loads for the first two pages and arms the timer.
 * onDraw works out the page and a fade-in factor from the time since startTime, then builds the
 * page's layout once, caches it by page index and paints it. onDraw reads images from bitmaps,
 * keyed by URL, while pendingLoads tracks requests in flight. preloadPages and releaseBitmap keep
 * both maps limited to the current and next page. scheduleTick decides when frameTicker runs
 * again: on every frame during a fade, otherwise at the next page boundary.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.bumptech.glide.a;
import com.caverock.androidsvg.SVG;
import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsLogger;
import unnamed.BezierUtils;
import unnamed.BoardContent;
import unnamed.BoardRow;
import unnamed.BulletinGlyphs;
import unnamed.CardLayout;
import unnamed.CardPage;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FontLoader;
import unnamed.FrameRunnable2;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.IterableUtils;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.SingleLayout;
import unnamed.StringUtils;
import unnamed.TextPattern;

public final class BulletinboardAppView extends View {

    /**
     * Used by measureWidth and wrapText to collapse each run of whitespace into one space before
     * measuring.
     */
    public static final TextPattern WHITESPACE = new TextPattern("\\s+");
    public static final int BACKGROUND_COLOR = Color.parseColor("#f9fafb");
    /**
     * Fill of the round dot drawn behind every pin glyph, in both layouts.
     */
    public static final int DOT_COLOR = Color.parseColor("#e2e8f0");

    /**
     * Starts empty. While hasData is false, onDraw paints only the background and scheduleTick
     * posts nothing.
     */
    public BoardContent content = new BoardContent();
    /**
     * elapsedRealtime baseline for page rotation. bind, attach and becoming visible reset it,
     * which restarts the cycle at page 0 with a fade-in.
     */
    public long startTime;
    /**
     * Holds -1 until a page is drawn. Because no page index equals -1, the next onDraw always runs
     * preloadPages.
     */
    public int currentPage = -1;

    /**
     * Shared by the background, text panel, cards, shadows and dots. Each user resets shader,
     * alpha and colour because the paint keeps whatever the last draw left.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Its alpha is changed for individual draws and set back to 255 afterwards, since later bitmap
     * draws assume it is opaque.
     */
    public final Paint bitmapPaint = CollectionUtils.createPaint(Paint.ANTI_ALIAS_FLAG, true);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used only for measuring, in measureWidth, wrapText and ellipsize. textPaint is configured
     * separately for drawing and metrics.
     */
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch destination rectangle for bitmap draws. Each user overwrites it, so its value is
     * meaningless between calls.
     */
    public final RectF tempRect = new RectF();
    public final RectF scratchRect = new RectF();
    public final Path clipPath = new Path();

    /**
     * Multi-format layouts by page index, in absolute view coordinates. bind and onSizeChanged
     * clear the map.
     */
    public final HashMap<Integer, CardPage> pageLayouts = new HashMap<>();

    /**
     * Single-format layouts by page index, with the same lifetime as pageLayouts.
     */
    public final HashMap<Integer, SingleLayout> singleLayouts = new HashMap<>();

    /**
     * Loaded images by URL. onDraw draws only what is present here, and preloadPages drops entries
     * outside the current and next page.
     */
    public final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * URL to request target for each load in flight. A URL found here or in bitmaps is not
     * requested again.
     */
    public final HashMap pendingLoads = new HashMap();

    /**
     * LruCache counts entries by default, so at most four blurred backdrops are kept. Keys have
     * the form url@rasterWidth.
     */
    public final LruCache<String, Bitmap> scaledCache = new LruCache<>(4);

    /**
     * Keyed by font resource id only, so the weight from the first call for a resource decides the
     * fallback that later calls get.
     */
    public final HashMap<Integer, Typeface> typefaceCache = new HashMap<>();

    /**
     * Posted by scheduleTick and removed on detach or hide. scheduleTick removes it before
     * posting, so at most one copy is queued.
     */
    public final FrameRunnable2 frameTicker = new FrameRunnable2(this, 6);

    // Set only after the super constructor returns, so visibility callbacks fired during construction are ignored.
    public final boolean ready;

    /**
     * Flags 6 have bit 2 set, so the attribute set passed on is null.
     */
    public BulletinboardAppView(Context context) {
        this(context, null, 6, 0);
    }

    /**
     * Flags 4 leave bit 2 clear, so attrs is kept, with a default style attribute of 0.
     */
    public BulletinboardAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 4, 0);
    }

    public BulletinboardAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ready = true;
    }

    // Bit 2 of attrsFlags drops the attribute set.
    public BulletinboardAppView(Context context, AttributeSet attrs, int attrsFlags, int reserved) {
        this(context, (attrsFlags & 2) != 0 ? null : attrs, 0);
    }

    /**
     * Equality decides whether loaded images survive. New content releases every bitmap and
     * pending load and resets currentPage. The timer restarts and layout caches are cleared either
     * way.
     */
    public final void bind(BoardContent content) {
        boolean same = content.equals(this.content);
        this.content = content;
        if (!same) {
            releaseAll();
            currentPage = -1;
        }
        startTime = SystemClock.elapsedRealtime();
        String format = content.multi ? "Multi" : "Single";
        int rowCount = content.rows.size();
        int perPage = itemsPerPage(content);
        int pages = pageCount();
        boolean portrait = content.portrait;
        long duration = content.durationMs;
        // Background colour is logged as eight hex digits of ARGB.
        String background = String.format("#%08X", Arrays.copyOf(new Object[]{Integer.valueOf(content.background)}, 1));
        boolean hasData = content.hasData;
        StringBuilder builder = CollectionUtils.startBuilder(rowCount, "bind \u2192 format=", format, " rows=", " perPage=");
        BezierUtils.appendInts(builder, perPage, " pages=", pages, " portrait=");
        String message = builder.append(portrait).append(" duration=").append(duration).append("ms background=").append(background)
                .append(" hasData=").append(hasData).toString();
        // The same message goes to logcat, the analytics logger and Logger.
        Log.i("Disploy", "[BulletinboardAppView] " + message);
        AnalyticsLogger.INSTANCE.log("I", "BulletinboardAppView", message, null);
        Logger.log("I", "BulletinboardAppView", message);
        this.pageLayouts.clear();
        this.singleLayouts.clear();
        this.scaledCache.evictAll();
        // Starts loads for pages 0 and 1 at once. The first onDraw then sees currentPage -1 and
        // preloads again for its actual page.
        preloadPages(0);
        // Arms the timer and redraws immediately, so the new content appears without waiting for a
        // tick.
        scheduleTick();
        invalidate();
    }

    /**
     * Returns one coordinate of a cubic Bézier with end values 0 and 1 and inner control values p1
     * and p2: 3(1-t)²t·p1 + 3(1-t)t²·p2 + t³. For example, t=0.5, p1=0, p2=1 gives 0.375 + 0.125 =
     * 0.5.
     */
    public static float cubicBezier(float t, float p1, float p2) {
        float t1 = 1.0f - t;
        float k = 3.0f * t1;
        return BezierUtils.multiplyAdd3(t, t, t, CollectionUtils.multiplyAdd4(k, t, t, p2, MathUtils.multiply4(k, t1, t, p1)));
    }

    // Ease-in-out curve (0.42, 0, 0.58, 1): Newton steps solve x(t) = progress, then y(t) is returned.
    public static float easeInOut(float progress) {
        float clamped = ClampUtils.clampFloat(progress, 0.0f, 1.0f);
        // Ends of the range are returned exactly, with no iteration.
        if (clamped <= 0.0f || clamped >= 1.0f) {
            return clamped;
        }
        // Progress is the first guess for t, because x(t) stays close to t on this curve.
        float t = clamped;
        int i = 0;
        // At most six Newton steps. Whatever t has been reached then is used.
        while (i < 6) {
            float x = cubicBezier(t, 0.42f, 0.58f) - clamped;
            // Once x is within 1e-5 of the target, the y value at this t is the eased result. For
            // example, progress 0.5 gives x(0.5)=0.5 at once, so 0.5 is returned.
            if (Math.abs(x) < 1.0E-5f) {
                return cubicBezier(t, 0.0f, 1.0f);
            }
            float t1 = 1.0f - t;
            // dx/dt = 3(1-t)²·0.42 + 6(1-t)t·0.16 + 3t²·0.42, which is the Bézier derivative with
            // control differences 0.42, 0.58-0.42 and 1-0.58.
            float dxdt = CollectionUtils.multiplyAdd4(t, 3.0f, t, 0.42000002f,
                    CollectionUtils.multiplyAdd4(t1, 6.0f, t, 0.16f, MathUtils.multiply4(t1, 3.0f, t1, 0.42f)));
            // A nearly flat derivative would make the next step blow up, so the current t is used
            // as it is.
            if (Math.abs(dxdt) < 1.0E-5f) {
                return cubicBezier(t, 0.0f, 1.0f);
            }
            // Each step is clamped into [0,1], so the curve is never evaluated outside its range.
            t = ClampUtils.clampFloat(t - (x / dxdt), 0.0f, 1.0f);
            i++;
        }
        return cubicBezier(t, 0.0f, 1.0f);
    }

    /**
     * Builds the set of wanted URLs from page pageIndex and the page after it, wrapping to the
     * start. For example, pages=3 and pageIndex=2 gives pages 2 and 0. Missing URLs get a request
     * and everything else is released. When there are no pages the set is empty, so every image is
     * released.
     */
    public final void preloadPages(int pageIndex) {
        int target;
        int pages = pageCount();
        HashSet<String> desired = new HashSet<>();
        if (pages > 0) {
            if (!content.multi) {
                // Decode size: 1600 for the single format and 512 for cards. The same value is
                // passed as width and height.
                target = 1600;
            } else {
                target = 512;
            }
            // With only one page both offsets give page 0. The HashSet removes the duplicate URLs.
            for (int offset = 0; offset < 2; offset++) {
                for (BoardRow item : (List<BoardRow>) pageItems((pageIndex + offset) % pages)) {
                    String url = item.imageUrl;
                    // In the multi format only rows with a nonzero imageFlag count, the same test
                    // cards use to decide whether to show an image.
                    if (url.length() != 0 && (!content.multi || item.imageFlag != 0)) {
                        desired.add(url);
                        if (!bitmaps.containsKey(url) && !pendingLoads.containsKey(url)) {
                            GlideWarmer.INSTANCE.init(getContext());
                            ImageLoadListener target2 = new ImageLoadListener(this, url, 2);
                            // The target goes into pendingLoads before the request starts, so a
                            // call made before it finishes does not request the URL again.
                            pendingLoads.put(url, target2);
                            ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext()).e().C(url).j(target, target);
                            request.into(target2, null, request, Logger.EXECUTOR);
                        }
                    }
                }
            }
        }
        // Iterates a snapshot of the keys because releaseBitmap removes entries from both maps
        // during the loop.
        Iterator it = CollectionUtils.keySnapshot(bitmaps);
        while (it.hasNext()) {
            String key = (String) it.next();
            if (!desired.contains(key)) {
                releaseBitmap(key);
            }
        }
        // A pending load that is no longer wanted is released too, not only finished bitmaps.
        Iterator keys = CollectionUtils.keySnapshot(pendingLoads);
        while (keys.hasNext()) {
            String key2 = (String) keys.next();
            if (!desired.contains(key2)) {
                releaseBitmap(key2);
            }
        }
    }

    public final void drawLabel(Canvas canvas, String text, float x, float baselineY, float size, Typeface typeface) {
        // Empty text or a size of zero or less draws nothing.
        if (text.length() == 0 || size <= 0.0f) {
            return;
        }
        TextPaint textPaint = this.textPaint;
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(size);
        // Always opaque black. Alpha is set after the colour to 255, the alpha of 0xFF000000, so
        // the paint's alpha is fixed as well.
        textPaint.setColor(-16777216);
        textPaint.setAlpha(Color.alpha(-16777216));
        textPaint.setLetterSpacing(0.0f);
        canvas.drawText(text, x, baselineY, textPaint);
    }

    /**
     * Baseline for text of this size centred vertically in a slot. The slot centre is slotTop +
     * slotHeight/2, for example 100 + 32/2 = 116. The helper receives that centre together with
     * the font's ascent and descent.
     */
    public final float textBaseline(float slotTop, float slotHeight, float size, Typeface typeface) {
        Paint.FontMetrics metrics = CollectionUtils.fontMetrics(this.textPaint, typeface, size);
        return CollectionUtils.centerBaseline(metrics.ascent, metrics.descent, 2.0f, (slotHeight / 2.0f) + slotTop);
    }

    public final float measureWidth(float size, Typeface typeface, String text) {
        // Collapsing and trimming first makes the width match the single line that wrapText would
        // produce. Blank text measures 0.
        String collapsed = StringUtils.trim(WHITESPACE.replaceAll(text, " ")).toString();
        if (collapsed.length() == 0) {
            return 0.0f;
        }
        return CollectionUtils.measure(this.measurePaint, typeface, size, 0.0f, collapsed);
    }

    // With maxLines == 1, words wider than maxWidth are broken across lines.
    public final List wrapText(String text, float size, Typeface typeface, float maxWidth, int maxLines) {
        String collapsed = StringUtils.trim(WHITESPACE.replaceAll(text, " ")).toString();
        // Returns an empty list for blank text or a width or size of zero or less.
        if (collapsed.length() == 0 || maxWidth <= 0.0f || size <= 0.0f) {
            return EmptyLists.INSTANCE;
        }
        TextPaint textPaint = this.measurePaint;
        // The measureText calls below use the typeface and size that measurePaint holds after this
        // measure call.
        if (CollectionUtils.measure(textPaint, typeface, size, 0.0f, collapsed) <= maxWidth) {
            return ListFactory.listOf(collapsed);
        }
        ArrayList lines = new ArrayList();
        StringBuilder current = new StringBuilder();
        // Tokens are split on single spaces. Empty tokens are skipped below.
        List tokens = StringUtils.split(collapsed, new char[]{' '});
        int i = 0;
        while (i < tokens.size()) {
            String token = (String) tokens.get(i);
            i++;
            if (token.length() != 0) {
                // Tries the current line plus a space plus the next word.
                String candidate = current.length() == 0 ? token : CollectionUtils.joinWith(current, " ", token);
                if (textPaint.measureText(candidate) <= maxWidth) {
                    current = new StringBuilder(candidate);
                } else {
                    // The word does not fit, so the line built so far is emitted and the word
                    // starts a new line.
                    if (current.length() > 0) {
                        lines.add(current.toString());
                    }
                    // maxLines is only ever compared with 1. For every other value no line limit
                    // applies here, and ellipsize applies the limit afterwards.
                    if (maxLines == 1) {
                        while (textPaint.measureText(token) > maxWidth && token.length() > 1) {
                            int fitCount = 0;
                            int j = 0;
                            // Finds the longest prefix of the token that fits within maxWidth.
                            while (j < token.length()) {
                                int j2 = j + 1;
                                if (textPaint.measureText(token, 0, j2) > maxWidth) {
                                    break;
                                }
                                fitCount = j2;
                                j = fitCount;
                            }
                            // cut is at least 1, so a nonzero prefix is requested even when a
                            // single character is wider than maxWidth.
                            int cut = Math.max(1, fitCount);
                            token = CollectionUtils.splitOffInto(token, 0, cut, lines, cut);
                        }
                    }
                    // When maxLines is not 1, a word wider than maxWidth stays whole on a line of
                    // its own.
                    StringBuilder sb = new StringBuilder(token);
                    current = sb;
                }
            }
        }
        // Emits the last, partly filled line.
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    public final List ellipsize(List lines, int maxLines, float size, Typeface typeface, float maxWidth) {
        // A list within the limit comes back unchanged, with no ellipsis added.
        if (lines.size() <= maxLines) {
            return lines;
        }
        // Keeps the first maxLines lines. For example, 13 lines with maxLines 11 keeps 11 and
        // shortens the 11th. maxLines 0 gives an empty list.
        ArrayList visible = new ArrayList(lines.subList(0, maxLines));
        if (visible.isEmpty()) {
            return visible;
        }
        Paint textPaint = this.measurePaint;
        // The paint is set up here because measurePaint may still hold another typeface or size
        // from earlier measuring.
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(size);
        textPaint.setLetterSpacing(0.0f);
        String last = (String) visible.get(visible.size() - 1);
        // Drops one character at a time until the line plus an ellipsis fits. If nothing fits, the
        // last line becomes the ellipsis alone.
        while (last.length() > 0 && textPaint.measureText(last + "\u2026") > maxWidth) {
            last = CollectionUtils.dropLast(1, last);
        }
        visible.set(visible.size() - 1, last + "\u2026");
        return visible;
    }

    /**
     * Draws the pin glyph in content.pinColor at size×size, centred on (centerX, centerY). The
     * glyph is squashed vertically by scaleY and faded by the same factor.
     */
    public final void drawPinGlyph(Canvas canvas, float centerX, float centerY, float size, float scaleY) {
        if (size <= 0.0f || scaleY <= 0.0f) {
            return;
        }
        // Rounds the raster size to whole pixels, with a minimum of 1.
        int rasterSize = RoundUtils.roundToInt(size);
        if (rasterSize < 1) {
            rasterSize = 1;
        }
        int color = content.pinColor;
        LruCache cache = BulletinGlyphs.cache;
        Bitmap bitmap;
        // No raster is made when BulletinGlyphs has no "pinangle" entry, and then nothing is
        // drawn.
        if (rasterSize <= 0 || BulletinGlyphs.glyphs.get("pinangle") == null) {
            bitmap = null;
        } else {
            // The raster is capped at 128 px, so larger draws scale it up. The key holds the side
            // and the colour, so a colour change gets its own raster.
            int side = Math.min(rasterSize, 128);
            String key = BezierUtils.concatTwoInts(side, color, "pinangle@", "@");
            bitmap = (Bitmap) cache.get(key);
            if (bitmap == null || bitmap.isRecycled()) {
                // The fill colour is written as #RRGGBB from the low 24 bits of pinColor, so the
                // colour's alpha is dropped.
                String svg = CollectionUtils.concat3("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 16 16\"><path fill=\"",
                        String.format(Locale.ENGLISH, "#%06X",
                                Arrays.copyOf(new Object[]{Integer.valueOf(color & 0xffffff)}, 1)),
                        "\" d=\"M9.828.722a.5.5 0 0 1 .354.146l4.95 4.95a.5.5 0 0 1 0 .707c-.48.48-1.072.588-1.503.588-.177 0-.335-.018-.46-.039l-3.134 3.134a5.927 5.927 0 0 1 .16 1.013c.046.702-.032 1.687-.72 2.375a.5.5 0 0 1-.707 0l-2.829-2.828-3.182 3.182c-.195.195-1.219.902-1.414.707-.195-.195.512-1.22.707-1.414l3.182-3.182-2.828-2.829a.5.5 0 0 1 0-.707c.688-.688 1.673-.767 2.375-.72a5.922 5.922 0 0 1 1.013.16l3.134-3.133a2.772 2.772 0 0 1-.04-.461c0-.43.108-1.022.589-1.503a.5.5 0 0 1 .353-.146z\"/></svg>");
                try {
                    SVG document = SVG.getFromString(svg);
                    float documentSize = side;
                    // Document size is set to the bitmap side so the render fills the bitmap
                    // exactly.
                    document.setDocumentWidth(documentSize);
                    document.setDocumentHeight(documentSize);
                    bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                    document.renderToCanvas(new Canvas(bitmap));
                } catch (Exception error) {
                    String warning = BezierUtils.concatStrings("could not rasterise 'pinangle': ", error.getMessage());
                    Log.w("Disploy", "[BulletinGlyphs] " + warning);
                    AnalyticsLogger.INSTANCE.log("W", "BulletinGlyphs", warning, null);
                    Logger.log("W", "BulletinGlyphs", warning);
                    bitmap = null;
                } catch (OutOfMemoryError oom) {
                    String warning = CollectionUtils.wrapInt(side, "out of memory rasterising 'pinangle' at ", "px");
                    Log.w("Disploy", "[BulletinGlyphs] " + warning);
                    AnalyticsLogger.INSTANCE.log("W", "BulletinGlyphs", warning, null);
                    Logger.log("W", "BulletinGlyphs", warning);
                    bitmap = null;
                }
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
            }
        }
        if (bitmap != null) {
            // scaleY also drives opacity: scaleY×255, clamped to 0..255, so 0.5 gives roughly half
            // opacity.
            int alpha = CollectionUtils.scaleToInt(scaleY, 255.0f, 0, 255);
            int checkPoint = canvas.save();
            // Scales about the glyph centre, so the glyph squashes toward its middle rather than
            // its top.
            canvas.scale(1.0f, scaleY, centerX, centerY);
            float half = size / 2.0f;
            RectF rectF = this.tempRect;
            rectF.set(centerX - half, centerY - half, centerX + half, centerY + half);
            Paint paint = this.bitmapPaint;
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, null, rectF, paint);
            // bitmapPaint is shared, so its alpha goes back to 255 before the canvas is restored.
            paint.setAlpha(255);
            canvas.restoreToCount(checkPoint);
        }
    }

    public final void releaseBitmap(String url) {
        // Removing the entry from pendingLoads lets a later preloadPages call request this URL
        // again.
        RequestTarget target = (RequestTarget) this.pendingLoads.remove(url);
        if (target != null) {
            try {
                a.c(getContext().getApplicationContext()).o(target);
            } catch (Exception error) {
                String message2 = MathUtils.concat4("could not release '", url, "': ", error.getMessage());
                Log.w("Disploy", "[BulletinboardAppView] " + message2);
                AnalyticsLogger.INSTANCE.log("W", "BulletinboardAppView", message2, null);
                Logger.log("W", "BulletinboardAppView", message2);
            }
        }
        this.bitmaps.remove(url);
    }

    /**
     * Releases every load in flight and then clears all loaded and blurred images. bind calls it
     * when the content changes, and detaching calls it as well.
     */
    public final void releaseAll() {
        Iterator it = CollectionUtils.keySnapshot(this.pendingLoads);
        while (it.hasNext()) {
            String key = (String) it.next();
            releaseBitmap(key);
        }
        this.bitmaps.clear();
        this.scaledCache.evictAll();
    }

    // One box-blur pass (radius 3) along each row of source; the result is written transposed into dest.
    public static void blurPass(int width, int height, int[] source, int[] dest) {
        for (int row = 0; row < height; row++) {
            int rowOffset = row * width;
            // Running sums of R, G and B over a seven-pixel window.
            int sr = 0;
            int sg = 0;
            int sb = 0;
            // The first window covers taps -3..3, with indices clamped to the row. For x=0 that
            // counts pixel 0 four times and pixels 1, 2 and 3 once each.
            for (int tap = -3; tap < 4; tap++) {
                int pixel = source[ClampUtils.clampInt(tap, 0, width - 1) + rowOffset];
                sr += (pixel >> 16) & 255;
                sg += (pixel >> 8) & 255;
                sb += pixel & 255;
            }
            for (int x = 0; x < width; x++) {
                // Each channel is the window sum divided by 7, truncated. Alpha is forced to 255.
                // The write is transposed, so two calls with width and height swapped blur both
                // axes and restore the original orientation.
                dest[(x * height) + row] = (sr / 7 << 16) | (-16777216) | ((sg / 7) << 8) | (sb / 7);
                // Slides the window one pixel: the pixel at x-3 leaves and the pixel at x+4
                // enters, both clamped to the row edges.
                int tr = source[ClampUtils.clampInt(x - 3, 0, width - 1) + rowOffset];
                int ar = source[ClampUtils.clampInt(x + 4, 0, width - 1) + rowOffset];
                sr += ((ar >> 16) & 255) - ((tr >> 16) & 255);
                sg += ((ar >> 8) & 255) - ((tr >> 8) & 255);
                sb += (ar & 255) - (tr & 255);
            }
        }
    }

    // Scales the bitmap to cover dest, centred.
    public static void centerCrop(Bitmap bitmap, RectF dest, RectF out) {
        // The larger scale factor makes the bitmap cover dest entirely, and the caller clips the
        // overflow. For example, a 200×100 bitmap into a 100×100 dest keeps scale 1 and overhangs
        // by 50 px on each side.
        float scale = Math.max(dest.width() / bitmap.getWidth(), dest.height() / bitmap.getHeight());
        float drawW = bitmap.getWidth() * scale;
        float drawH = bitmap.getHeight() * scale;
        float left = dest.centerX() - (drawW / 2.0f);
        float top = dest.centerY() - (drawH / 2.0f);
        out.set(left, top, drawW + left, drawH + top);
    }

    public final void scheduleTick() {
        FrameRunnable2 ticker = this.frameTicker;
        // Removing the ticker first keeps at most one queued.
        removeCallbacks(ticker);
        // Stops when there is no data, the view is not VISIBLE (value 0) or it is detached.
        if (!this.content.hasData || getVisibility() != 0 || !isAttachedToWindow()) {
            return;
        }
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.startTime);
        // Duration has a floor of 1000 ms, the same floor onDraw uses.
        long duration = Math.max(1000L, this.content.durationMs);
        // Content that fits on one page has nothing to rotate. Frames are requested only during
        // the first 500 ms fade, and then ticking stops.
        if (pageCount() < 2) {
            boolean z = this.content.multi;
            int count = this.content.rows.size();
            if (z ? count <= itemsPerPage(this.content) : count <= 1) {
                if (elapsed < 500) {
                    postOnAnimation(ticker);
                    return;
                }
                return;
            }
        }
        // During the first 500 ms of each cycle a frame is requested for every animation frame.
        // Otherwise the ticker sleeps until the next cycle starts. For example, duration 8000 and
        // elapsed 10300 give phase 2300 and a delay of 5700.
        long phase = elapsed % duration;
        if (phase < 500) {
            postOnAnimation(ticker);
            return;
        }
        postDelayed(ticker, Math.max(1L, duration - phase));
    }

    /**
     * Rounds up rows divided by items per page. For example, 7 rows at 3 per page gives 3 pages.
     */
    public final int pageCount() {
        if (this.content.rows.isEmpty()) {
            return 0;
        }
        return (int) (float) Math.ceil((float) this.content.rows.size() / itemsPerPage(this.content));
    }

    /**
     * Returns a subList view of content.rows for that page. For example, page 2 of 7 rows at 3 per
     * page holds only row 6. A page past the end is empty.
     */
    public final List pageItems(int pageIndex) {
        int per = itemsPerPage(this.content);
        int start = pageIndex * per;
        if (start >= this.content.rows.size()) {
            return EmptyLists.INSTANCE;
        }
        List rows = this.content.rows;
        return rows.subList(start, Math.min(per + start, rows.size()));
    }

    /**
     * Cached by resource id. A font that fails to load falls back to sans-serif, and the fallback
     * is cached too, so the failure is not retried.
     */
    public final Typeface loadTypeface(int resId, int weight) {
        Typeface cached = this.typefaceCache.get(Integer.valueOf(resId));
        if (cached != null) {
            return cached;
        }
        Typeface typeface;
        try {
            typeface = FontLoader.load(getContext(), resId);
        } catch (Exception error) {
            String message2 = "bundled font " + resId + " unavailable: " + error.getMessage();
            Log.w("Disploy", "[BulletinboardAppView] " + message2);
            AnalyticsLogger.INSTANCE.log("W", "BulletinboardAppView", message2, null);
            Logger.log("W", "BulletinboardAppView", message2);
            typeface = null;
        }
        if (typeface == null) {
            // From API 28 Typeface.create accepts a numeric weight. Older versions only get bold
            // (style 1) for a weight of 600 or more, and plain sans-serif otherwise.
            if (Build.VERSION.SDK_INT >= 28) {
                typeface = Typeface.create(Typeface.SANS_SERIF, weight, false);
            } else if (weight >= 600) {
                typeface = Typeface.create(Typeface.SANS_SERIF, 1);
            } else {
                typeface = Typeface.SANS_SERIF;
            }
        }
        this.typefaceCache.put(Integer.valueOf(resId), typeface);
        return typeface;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops ticking and releases every image. Resetting currentPage makes the first draw after
        // reattaching run preloadPages again.
        removeCallbacks(this.frameTicker);
        releaseAll();
        this.currentPage = -1;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onAttachedToWindow() {
        // super runs first, so isAttachedToWindow is already true when scheduleTick checks it.
        super.onAttachedToWindow();
        if (this.content.hasData && getVisibility() == 0) {
            // Reattaching restarts the rotation at page 0 with a fade.
            this.startTime = SystemClock.elapsedRealtime();
            scheduleTick();
        }
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (this.ready) {
            // Any state other than VISIBLE (0) cancels the ticker. Becoming visible restarts the
            // cycle.
            if (visibility != 0) {
                removeCallbacks(this.frameTicker);
            } else if (this.content.hasData) {
                this.startTime = SystemClock.elapsedRealtime();
                scheduleTick();
            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Layouts hold absolute coordinates, and blur keys depend on the image panel width, so all
        // three caches are rebuilt for the new size.
        this.pageLayouts.clear();
        this.singleLayouts.clear();
        this.scaledCache.evictAll();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float viewW = getWidth();
        float viewH = getHeight();
        if (viewW <= 0.0f || viewH <= 0.0f) {
            return;
        }
        Paint paint = this.fillPaint;
        paint.setShader(null);
        paint.setAlpha(255);
        // The background is painted even when there is no data or no page.
        paint.setColor(this.content.background);
        canvas.drawRect(0.0f, 0.0f, viewW, viewH, paint);
        if (!this.content.hasData) {
            return;
        }
        int pages = pageCount();
        if (pages <= 0) {
            return;
        }
        // The page is the completed cycle count modulo the page count. For example, duration 5000,
        // elapsed 12000 and 2 pages give cycle 2, offset 2000 and page 0.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.startTime);
        long duration = Math.max(1000L, this.content.durationMs);
        long cycleIndex = elapsed / duration;
        long offset = elapsed % duration;
        int pageIndex = (int) (cycleIndex % pages);
        // alpha rises through easeInOut over the first 500 ms of a cycle. For example, an offset
        // of 250 gives easeInOut(0.5)=0.5. After the first cycle content that fits on one page
        // stays at 1, so a static page does not fade again.
        float alpha = 1.0f;
        if (cycleIndex == 0) {
            alpha = easeInOut(((float) offset) / 500.0f);
        } else {
            boolean z = this.content.multi;
            int count = this.content.rows.size();
            if (z ? count > itemsPerPage(this.content) : count > 1) {
                alpha = easeInOut(((float) offset) / 500.0f);
            }
        }
        // Entering a new page loads that page and the next, and releases the rest.
        if (pageIndex != this.currentPage) {
            this.currentPage = pageIndex;
            preloadPages(pageIndex);
        }
        int dotFill = DOT_COLOR;
        if (!this.content.multi) {
            Integer pageKey = Integer.valueOf(pageIndex);
            SingleLayout layout = this.singleLayouts.get(pageKey);
            if (layout == null) {
                float w = getWidth();
                float h = getHeight();
                if (w <= 0.0f || h <= 0.0f) {
                    layout = null;
                } else {
                    BoardRow current = (BoardRow) ListUtils.firstOrNull(pageItems(pageIndex));
                    if (current == null) {
                        layout = null;
                    } else {
                        String title = current.title;
                        String imageUrl = current.imageUrl;
                        // The usable area is the view minus a 20 px margin on every side, at least
                        // 1 px.
                        float innerW = Math.max(1.0f, w - 40.0f);
                        float innerH = Math.max(1.0f, h - 40.0f);
                        boolean hasImage = imageUrl.length() > 0;
                        // Views 1024 px or wider put the image on the left half and the text on
                        // the right. Narrower views stack the image above the text. Without an
                        // image the text panel takes the whole area.
                        boolean wide = w >= 1024.0f;
                        RectF imageRect;
                        RectF textRect;
                        if (!hasImage) {
                            textRect = new RectF(20.0f, 20.0f, innerW + 20.0f, innerH + 20.0f);
                            imageRect = null;
                        } else if (wide) {
                            float midX = (innerW / 2.0f) + 20.0f;
                            float bottom = innerH + 20.0f;
                            imageRect = new RectF(20.0f, 20.0f, midX, bottom);
                            textRect = new RectF(midX, 20.0f, innerW + 20.0f, bottom);
                        } else {
                            float right = innerW + 20.0f;
                            float midY = (innerH / 2.0f) + 20.0f;
                            imageRect = new RectF(20.0f, 20.0f, right, midY);
                            textRect = new RectF(20.0f, midY, right, innerH + 20.0f);
                        }
                        Typeface titleFont = loadTypeface(R.font.poppins_bold, 700);
                        Typeface bodyFont = loadTypeface(R.font.poppins_regular, 400);
                        String subtitle = current.body;
                        float innerTextW = Math.max(1.0f, textRect.width());
                        float titleW = measureWidth(24.0f, titleFont, title);
                        float subW = measureWidth(20.0f, bodyFont, subtitle);
                        // Box width is the wider of title and body (at least 40), plus 80 px
                        // padding, capped to the panel. For example, 300 and 200 give 380, leaving
                        // 300 px for text.
                        float textW = Math.min(innerTextW, Math.max(40.0f, Math.max(titleW, subW)) + 80.0f);
                        float contentW = Math.max(1.0f, textW - 80.0f);
                        // The title wraps without a line limit. The body is limited to 11 lines,
                        // with an ellipsis on the last.
                        List titleLines = wrapText(title, 24.0f, titleFont, contentW, 0);
                        List subLines = ellipsize(wrapText(subtitle, 20.0f, bodyFont, contentW, 0), 11, 20.0f, bodyFont, contentW);
                        float tx = BezierUtils.subtractDivideAdd(innerTextW, textW, 2.0f, textRect.left);
                        float ty = textRect.top + 16.0f;
                        // The title starts 48 px below the box top: 40 px for the pin dot and an 8
                        // px gap.
                        float titleY = ty + 40.0f + 8.0f;
                        float subTop = MathUtils.stackedOffset(titleLines.size(), 32.0f, titleY, 20.0f);
                        // The image URL is stored empty when the row has no image.
                        layout = new SingleLayout(imageRect, textRect, tx, ty, textW, tx + 40.0f, titleY, titleLines, subTop, subLines, hasImage ? imageUrl : "");
                        this.singleLayouts.put(pageKey, layout);
                    }
                }
            }
            if (layout == null) {
                return;
            }
            SingleLayout drawn = layout;
            float textLeft = drawn.textLeft;
            float textWidth = drawn.boxWidth;
            float boxLeft = drawn.boxLeft;
            float dotY = drawn.boxTop;
            float bodyStartY = drawn.bodyTop;
            List bodyLines = drawn.bodyLines;
            RectF imageRect2 = drawn.imageRect;
            RectF textRect2 = drawn.textRect;
            int checkPoint;
            // The image panel fades with alpha and squashes toward its centre. saveLayerAlpha is
            // used only while alpha is partial.
            if (imageRect2 != null && alpha > 0.0f) {
                if (alpha >= 1.0f) {
                    checkPoint = canvas.save();
                } else {
                    checkPoint = canvas.saveLayerAlpha(imageRect2.left, imageRect2.top, imageRect2.right, imageRect2.bottom, CollectionUtils.scaleToInt(alpha, 255.0f, 0, 255));
                }
                canvas.scale(1.0f, alpha, imageRect2.centerX(), imageRect2.centerY());
                canvas.clipRect(imageRect2);
                String bgUrl = drawn.imageUrl;
                Bitmap bg = this.bitmaps.get(bgUrl);
                if (bg != null && bg.getWidth() > 0 && bg.getHeight() > 0) {
                    float imgW = imageRect2.width();
                    Bitmap scaled;
                    if (!(imgW <= 0.0f)) {
                        Bitmap overlay = this.bitmaps.get(bgUrl);
                        if (overlay != null && overlay.getWidth() > 0 && overlay.getHeight() > 0) {
                            // Blur raster width is 7% of the panel width, rounded to a multiple of
                            // 8 and clamped to 24..240. For example, 1000 px gives 70/8=8.75,
                            // rounded to 9, so 72.
                            int rasterWidth = ClampUtils.clampInt(RoundUtils.roundToInt((imgW * 0.07f) / 8.0f) * 8, 24, 240);
                            String key = bgUrl + "@" + rasterWidth;
                            scaled = this.scaledCache.get(key);
                            if (scaled == null || scaled.isRecycled()) {
                                // Height keeps the source aspect ratio, with a minimum of 1.
                                int rasterHeight = Math.max(1, RoundUtils.roundToInt((float) (overlay.getHeight() * rasterWidth) / overlay.getWidth()));
                                try {
                                    Bitmap created = Bitmap.createScaledBitmap(overlay, rasterWidth, rasterHeight, true);
                                    // setPixels below needs a mutable bitmap. createScaledBitmap
                                    // may return the source itself, and blurring that would alter
                                    // the image stored in bitmaps, so a copy is made in that case.
                                    scaled = (created == overlay || !created.isMutable()) ? created.copy(Bitmap.Config.ARGB_8888, true) : created;
                                } catch (Exception error) {
                                    String message4 = MathUtils.concat4("could not raster '", bgUrl, "': ", error.getMessage());
                                    Log.w("Disploy", "[BulletinboardAppView] " + message4);
                                    AnalyticsLogger.INSTANCE.log("W", "BulletinboardAppView", message4, null);
                                    Logger.log("W", "BulletinboardAppView", message4);
                                    scaled = null;
                                } catch (OutOfMemoryError oom) {
                                    String message5 = "out of memory rastering '" + bgUrl + "' at " + rasterWidth + "px";
                                    Log.w("Disploy", "[BulletinboardAppView] " + message5);
                                    AnalyticsLogger.INSTANCE.log("W", "BulletinboardAppView", message5, null);
                                    Logger.log("W", "BulletinboardAppView", message5);
                                    scaled = null;
                                }
                                if (scaled != null) {
                                    int width = scaled.getWidth();
                                    int height = scaled.getHeight();
                                    if (width > 1 && height > 1) {
                                        int[] pixels = new int[width * height];
                                        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
                                        int[] scratch = new int[width * height];
                                        int pass = 0;
                                        // Three rounds, each a horizontal and a vertical box pass.
                                        // Repeated box blurs approximate a Gaussian blur.
                                        while (pass < 3) {
                                            int pass2 = pass + 1;
                                            blurPass(width, height, pixels, scratch);
                                            blurPass(height, width, scratch, pixels);
                                            pass = pass2;
                                        }
                                        scaled.setPixels(pixels, 0, width, 0, 0, width, height);
                                    }
                                    this.scaledCache.put(key, scaled);
                                } else {
                                    scaled = null;
                                }
                            }
                        } else {
                            scaled = null;
                        }
                    } else {
                        scaled = null;
                    }
                    // The blurred copy fills the panel as a backdrop. The original is then drawn
                    // over it, scaled to fit inside. For example, 800×400 in a 500×500 panel
                    // becomes 500×250, centred.
                    if (scaled != null) {
                        centerCrop(scaled, imageRect2, this.tempRect);
                        this.bitmapPaint.setAlpha(255);
                        canvas.drawBitmap(scaled, null, this.tempRect, this.bitmapPaint);
                    }
                    float bmpScale = Math.min(imageRect2.width() / bg.getWidth(), imageRect2.height() / bg.getHeight());
                    float drawW = bg.getWidth() * bmpScale;
                    float drawH = bg.getHeight() * bmpScale;
                    float left = imageRect2.centerX() - (drawW / 2.0f);
                    float top = imageRect2.centerY() - (drawH / 2.0f);
                    this.tempRect.set(left, top, drawW + left, drawH + top);
                    this.bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(bg, null, this.tempRect, this.bitmapPaint);
                }
                canvas.restoreToCount(checkPoint);
            }
            // The white text panel is painted before the fade check, so it shows even while alpha
            // is 0.
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setColor(-1);
            canvas.drawRect(textRect2, paint);
            if (alpha <= 0.0f) {
                return;
            }
            if (alpha >= 1.0f) {
                checkPoint = canvas.save();
            } else {
                checkPoint = canvas.saveLayerAlpha(textRect2.left, textRect2.top, textRect2.right, textRect2.bottom, CollectionUtils.scaleToInt(alpha, 255.0f, 0, 255));
            }
            canvas.clipRect(textRect2);
            // The squash centre is midway between the box top and the bottom of the last body
            // line, at 32 px per line.
            float midY = (dotY + (bodyLines.size() * 32.0f) + bodyStartY) / 2.0f;
            float midX = (textWidth / 2.0f) + boxLeft;
            canvas.scale(1.0f, alpha, midX, midY);
            paint.setColor(dotFill);
            paint.setAlpha(255);
            // Pin dot of radius 20 sits 20 px in from the text left and the box top, with a 32 px
            // glyph on it.
            float cx = textLeft + 20.0f;
            float cy = dotY + 20.0f;
            canvas.drawCircle(cx, cy, 20.0f, paint);
            drawPinGlyph(canvas, cx, cy, 32.0f, alpha);
            Typeface titleFont2 = loadTypeface(R.font.poppins_bold, 700);
            Typeface bodyFont3 = loadTypeface(R.font.poppins_regular, 400);
            float titleTop = drawn.titleTop;
            List titleLines2 = drawn.titleLines;
            Iterator it = titleLines2.iterator();
            while (it.hasNext()) {
                String line = (String) it.next();
                drawLabel(canvas, line, drawn.textLeft, textBaseline(titleTop, 32.0f, 24.0f, titleFont2), 24.0f, titleFont2);
                titleTop += 32.0f;
            }
            Iterator it2 = bodyLines.iterator();
            while (it2.hasNext()) {
                String line2 = (String) it2.next();
                drawLabel(canvas, line2, drawn.textLeft, textBaseline(bodyStartY, 32.0f, 20.0f, bodyFont3), 20.0f, bodyFont3);
                bodyStartY += 32.0f;
            }
            canvas.restoreToCount(checkPoint);
            return;
        }
        Integer pageKey2 = Integer.valueOf(pageIndex);
        CardPage layout2 = this.pageLayouts.get(pageKey2);
        if (layout2 == null) {
            float w2 = getWidth();
            float h2 = getHeight();
            if (w2 <= 0.0f || h2 <= 0.0f) {
                layout2 = null;
            } else {
                List items = pageItems(pageIndex);
                if (items.isEmpty()) {
                    layout2 = null;
                } else {
                    // The card grid uses a 16 px outer margin.
                    float innerW2 = Math.max(1.0f, w2 - 32.0f);
                    float innerH2 = Math.max(1.0f, h2 - 32.0f);
                    // Portrait always uses 2 columns. Landscape uses 3 columns at 1024 px or
                    // wider, 2 at 400 px or wider, and 1 below that. For example, 1280 px wide
                    // gives innerW 1248 and cellW (1248-40)/3 ≈ 402.7.
                    int columns = !this.content.portrait ? getWidth() >= 1024.0f ? 3 : getWidth() >= 400.0f ? 2 : 1 : 2;
                    int rows = Math.max(1, (int) (float) Math.ceil((float) items.size() / (float) columns));
                    float gap = 20.0f;
                    float cellW = Math.max(1.0f, (innerW2 - ((columns - 1) * 20.0f)) / columns);
                    float cellH = Math.max(1.0f, (innerH2 - ((rows - 1) * 20.0f)) / rows);
                    Typeface titleFont3 = loadTypeface(R.font.poppins_semibold, 600);
                    Typeface bodyFont4 = loadTypeface(R.font.poppins_regular, 400);
                    ArrayList cards = new ArrayList(IterableUtils.sizeOrDefault(items, 10));
                    Iterator it3 = items.iterator();
                    int idx = 0;
                    while (it3.hasNext()) {
                        Object item = it3.next();
                        int idx2 = idx + 1;
                        // Guards the int index counter against overflow.
                        if (idx < 0) {
                            ListFactory.throwIndexOverflow();
                            throw null;
                        }
                        BoardRow typedItem = (BoardRow) item;
                        int col = idx % columns;
                        int row = idx / columns;
                        // Card origin comes from the cell size, the 20 px gap, the column or row
                        // index and the 16 px margin.
                        float cardLeft = CollectionUtils.gridOffset(cellW, gap, col, 16.0f);
                        float cardTop = CollectionUtils.gridOffset(cellH, gap, row, 16.0f);
                        RectF cardRect = new RectF(cardLeft, cardTop, cardLeft + cellW, cardTop + cellH);
                        float padL = cardLeft + 8.0f;
                        float rowTop = cardTop + 8.0f;
                        // Content is inset 8 px inside each card.
                        float availW = Math.max(1.0f, cellW - 16.0f);
                        float availH = Math.max(0.0f, cellH - 16.0f);
                        String imageUrl = typedItem.imageUrl;
                        float titleRowW = measureWidth(20.0f, titleFont3, typedItem.title);
                        float subRowW = measureWidth(16.0f, bodyFont4, typedItem.body);
                        float textW2 = Math.min(availW, Math.max(titleRowW, subRowW));
                        List titleLines3 = wrapText(typedItem.title, 20.0f, titleFont3, textW2, 0);
                        // The body wraps with maxLines 1, so over-long words are broken, and it is
                        // limited to 6 lines with an ellipsis. The title keeps long words whole.
                        List subLines2 = ellipsize(wrapText(typedItem.body, 16.0f, bodyFont4, textW2, 1), 6, 16.0f, bodyFont4, textW2);
                        float titleBlock = (titleLines3.size() * 28.0f) + ((titleLines3.isEmpty() || subLines2.isEmpty()) ? 0.0f : 8.0f);
                        float textBlock = (subLines2.size() * 24.0f) + titleBlock;
                        // Same image test as preloadPages: a URL and a nonzero imageFlag.
                        boolean cardHasImage = imageUrl.length() > 0 && typedItem.imageFlag != 0;
                        // The image is square, with a side up to min(availW, 224), shrunk to fit
                        // under the text with a 12 px gap. For example, availH 284 and textBlock
                        // 140 give 132. A result of 0 means no image.
                        float imgH = cardHasImage ? Math.min(availW, 224.0f) : 0.0f;
                        if (cardHasImage) {
                            float byHeight = availH - textBlock - (textBlock > 0.0f ? 12.0f : 0.0f);
                            if (imgH > byHeight) {
                                imgH = Math.max(0.0f, byHeight);
                            }
                        }
                        RectF imgRect = null;
                        if (cardHasImage && imgH > 0.0f) {
                            float imgX = BezierUtils.subtractDivideAdd(availW, imgH, 2.0f, padL);
                            // The image is bottom-aligned inside the padded area.
                            float imgY = rowTop + availH - imgH;
                            imgRect = new RectF(imgX, imgY, imgX + imgH, imgH + imgY);
                        }
                        // The pin sits 27 px left of the card's right edge and 10 px above its
                        // top, so it overhangs the card.
                        cards.add(new CardLayout(cardRect, BezierUtils.subtractDivideAdd(availW, textW2, 2.0f, padL), rowTop, titleLines3, subLines2, imgRect, imageUrl, cardRect.right + 5.0f - 32.0f, cardRect.top + -10.0f));
                        idx = idx2;
                    }
                    layout2 = new CardPage(cards);
                    this.pageLayouts.put(pageKey2, layout2);
                }
            }
        }
        if (layout2 == null) {
            return;
        }
        CardPage drawn2 = layout2;
        ArrayList cards2 = drawn2.cards;
        Typeface titleFont4 = loadTypeface(R.font.poppins_semibold, 600);
        Typeface bodyFont5 = loadTypeface(R.font.poppins_regular, 400);
        Iterator it6 = cards2.iterator();
        while (it6.hasNext()) {
            CardLayout drawn3 = (CardLayout) it6.next();
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setColor(-1);
            RectF bounds = drawn3.bounds;
            List subLines3 = drawn3.bodyLines;
            List titleLines4 = drawn3.titleLines;
            canvas.drawRoundRect(bounds, 6.0f, 6.0f, paint);
            // Clipping to the card keeps text, shadow and image inside its bounds.
            int checkPoint2 = canvas.save();
            canvas.clipRect(drawn3.bounds);
            float textTop = drawn3.textTop;
            Iterator it7 = titleLines4.iterator();
            while (it7.hasNext()) {
                String line3 = (String) it7.next();
                drawLabel(canvas, line3, drawn3.textLeft, textBaseline(textTop, 28.0f, 20.0f, titleFont4), 20.0f, titleFont4);
                textTop += 28.0f;
            }
            // Applies the same 8 px title-to-body gap that the layout used.
            float subTop2 = (titleLines4.isEmpty() || subLines3.isEmpty()) ? textTop : textTop + 8.0f;
            Iterator it8 = subLines3.iterator();
            while (it8.hasNext()) {
                String line4 = (String) it8.next();
                drawLabel(canvas, line4, drawn3.textLeft, textBaseline(subTop2, 24.0f, 16.0f, bodyFont5), 16.0f, bodyFont5);
                subTop2 += 24.0f;
            }
            RectF bubbleRect = drawn3.imageRect;
            if (bubbleRect != null) {
                Bitmap bubbleBitmap = this.bitmaps.get(drawn3.imageUrl);
                if (bubbleBitmap != null) {
                    // Shadow alpha is round(5.1)=5, with a minimum of 1. Five rounded rectangles
                    // with spreads 3.0, 2.4, 1.8, 1.2 and 0.6, each shifted down 4 px, stack into
                    // a soft shadow that is darker near the image.
                    int shadowAlpha = RoundUtils.roundToInt(5.1f);
                    if (shadowAlpha < 1) {
                        shadowAlpha = 1;
                    }
                    paint.setShader(null);
                    paint.setColor(-16777216);
                    paint.setAlpha(shadowAlpha);
                    int step = 5;
                    while (step > 0) {
                        int step2 = step - 1;
                        float spread = step * 0.6f;
                        scratchRect.set(bubbleRect.left - spread, (bubbleRect.top - spread) + 4.0f, bubbleRect.right + spread, bubbleRect.bottom + spread + 4.0f);
                        canvas.drawRoundRect(scratchRect, 6.0f + spread, 6.0f + spread, paint);
                        step = step2;
                    }
                    paint.setAlpha(255);
                    int clipped = canvas.save();
                    clipPath.reset();
                    // The rounded clip gives the cover-cropped image 6 px corners.
                    clipPath.addRoundRect(bubbleRect, 6.0f, 6.0f, Path.Direction.CW);
                    canvas.clipPath(clipPath);
                    centerCrop(bubbleBitmap, bubbleRect, this.tempRect);
                    this.bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(bubbleBitmap, null, this.tempRect, this.bitmapPaint);
                    canvas.restoreToCount(clipped);
                }
            }
            canvas.restoreToCount(checkPoint2);
        }
        // Pins are drawn in a second pass after all cards, so a card drawn later cannot cover a
        // pin that overhangs it. Each pin fades and squashes with alpha like the single layout's
        // dot.
        Iterator it9 = cards2.iterator();
        while (it9.hasNext()) {
            CardLayout pin = (CardLayout) it9.next();
            float pinX = pin.pinX;
            float pinY = pin.pinY;
            if (!(alpha <= 0.0f)) {
                float cx2 = pinX + 16.0f;
                float cy2 = pinY + 16.0f;
                int checkPoint3 = alpha >= 1.0f ? canvas.save() : canvas.saveLayerAlpha(pinX - 32.0f, pinY - 32.0f, pinX + 64.0f, 64.0f + pinY, CollectionUtils.scaleToInt(alpha, 255.0f, 0, 255));
                canvas.scale(1.0f, alpha, cx2, cy2);
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setColor(dotFill);
                canvas.drawCircle(cx2, cy2, 16.0f, paint);
                drawPinGlyph(canvas, cx2, cy2, 24.0f, alpha);
                canvas.restoreToCount(checkPoint3);
            }
        }
    }

    /**
     * Single format shows one row per page. Multi shows 4 cards per page in portrait and 3 in
     * landscape.
     */
    public static int itemsPerPage(BoardContent content) {
        if (!content.multi) {
            return 1;
        }
        return content.portrait ? 4 : 3;
    }

}
