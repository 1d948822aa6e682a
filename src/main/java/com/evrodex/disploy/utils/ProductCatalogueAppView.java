/*
 * Renders a catalogue slideshow on a custom View. bind stores a model, recomputes text sizes,
 * starts image preloading and schedules frames; onDraw then picks the current page and its fade
 * opacity from the time elapsed since animationStartTime. Each page is drawn either as a single
 * product card or as a grid of sections with items in rows of two. Both draw paths take their
 * positions from per-page layout objects that are built lazily and cached until updateTextSizes
 * clears them. Images are keyed by URL in loadedBitmaps and pendingRequests, and preloadImages
 * keeps only the background, the logo and the current and next page's images, releasing the rest.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppBootstrap;
import unnamed.BezierUtils;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.FontLoader;
import unnamed.FrameRunnable;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.ImageRequest;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.PixelGridDecoder;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.StringUtils;
import unnamed.Assertions;
import unnamed.IterableUtils;
import unnamed.FatalErrors;
import unnamed.ItemLayout;
import unnamed.CatalogueModel;
import unnamed.NumberParser;
import unnamed.ListAppender;
import unnamed.FontFamily;
import unnamed.CatalogueSection;
import unnamed.SectionLayout;
import unnamed.CatalogueItem;
import unnamed.GridLayout;
import unnamed.RowLayout;
import unnamed.SingleLayout;

/**
 * Draws a product catalogue either as one product per page (text panel on the left, image on the right)
 * or as pages of product sections in a two-column grid, fading between pages.
 */
public final class ProductCatalogueAppView extends View {

    /**
     * Fills the whole view behind the white rounded card drawn in onDraw, so it shows only at the
     * card's 8px rounded corners.
     */
    public static final int CARD_BACKGROUND_COLOR = Color.parseColor("#e0f2fe");
    /**
     * Drawn over the right 60% of a single-layout page before the product image, so it stays
     * visible wherever no usable image is loaded.
     */
    public static final int PANEL_COLOR = Color.parseColor("#cbd5e1");
    /**
     * Fallback color for grid item description lines when model.productDescriptionColor is null.
     */
    public static final int BODY_COLOR = Color.parseColor("#4b5563");
    /**
     * Fallback color for the struck-through price of grid items when model.priceColor is null.
     */
    public static final int LINK_COLOR = Color.parseColor("#7d87a9");
    /**
     * Color of the 1px line drawn along the bottom edge of each grid row, under every item column.
     */
    public static final int DIVIDER_COLOR = Color.parseColor("#dddddd");

    /**
     * Text color of the discount lines on a single-layout page.
     */
    public static final int HIGHLIGHT_COLOR = Color.parseColor("#facc15");

    /**
     * Replaced by bind, which calls equals on its argument before storing it; every layout and
     * draw method reads this field.
     */
    public CatalogueModel model = new CatalogueModel();

    // text sizes and line heights
    public float titleTextSize = 16f;
    /**
     * These are only defaults: updateTextSizes overwrites every one of them from the model, and
     * most line heights there become 1.5 times their text size (16 gives 24).
     */
    public float titleLineHeight = 24f;
    public float descriptionTextSize = 16f;
    public float descriptionLineHeight = 24f;
    public float productNameTextSize = 18f;
    public float productDetailTextSize = 18f;
    public float priceTextSize = 14f;
    public float secondaryTextSize = 14f;
    public float smallTextSize = 16f;
    public float smallLineHeight = 24f;
    public float bodyTextSize = 16f;
    public float bodyLineHeight = 24f;
    public float footerTextSize = 16f;
    public float footerLineHeight = 24f;
    /**
     * The discount sizes use floors instead of a 1.5 ratio: updateTextSizes keeps the text at
     * least 30 and the row at least 36, or 1.2 times the text if that is larger.
     */
    public float discountTextSize = 30f;
    public float discountRowHeight = 36f;
    public float labelTextSize = 16f;
    public float labelLineHeight = 24f;

    /**
     * fillPaint, strokePaint, gridPaint and imagePaint are shared by all draw code. Each use sets
     * shader, color and alpha first, because the previous user may have left a shader or a partial
     * alpha behind.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Assigned in the constructor as an anti-aliased paint with STROKE style; the outline code
     * sets it to black with width 1 before drawing.
     */
    public final Paint strokePaint;
    /**
     * Carries a BitmapShader only for the length of one image draw; the callers set the shader
     * back to null right afterwards.
     */
    public final Paint imagePaint = CollectionUtils.newPaint(Paint.ANTI_ALIAS_FLAG, true);
    public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * textPaint draws labels and supplies font metrics to baselineY, while measurePaint is used
     * only for width measurement in layout code, so measuring never changes drawing state.
     */
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused as the local matrix of every bitmap shader and as the scratch rect for rounded
     * shapes; each user resets or sets them first, so they carry no state from one draw to the
     * next.
     */
    public final Matrix imageMatrix = new Matrix();
    public final RectF drawRect = new RectF();

    /**
     * Both maps are keyed by image URL: loadedBitmaps holds the bitmaps the draw code reads, and
     * pendingRequests holds the listener of each request in flight. loadBitmap checks both maps so
     * that a URL is never requested twice.
     */
    public final HashMap<String, Bitmap> loadedBitmaps = new HashMap<>();
    public final HashMap<String, RequestTarget> pendingRequests = new HashMap<>();
    /**
     * Keyed by FontFamily ordinal * 1000 + weight, as built in resolveTypeface.
     */
    public final HashMap<Integer, Typeface> typefaceCache = new HashMap<>();

    /**
     * Per-page layouts keyed by page index. They depend on the view size and on the text sizes, so
     * updateTextSizes clears both maps whenever either one changes.
     */
    public final HashMap<Integer, SingleLayout> cardLayoutCache = new HashMap<>();
    public final HashMap<Integer, GridLayout> textLayoutCache = new HashMap<>();

    // animation state
    public int currentIndex = -1;

    /**
     * Time base for page cycling and fades. bind, attaching and becoming visible reset it to now,
     * which restarts the slideshow at page 0 with a fade-in. currentIndex starts at -1 so that the
     * first onDraw always differs from it and triggers preloadImages.
     */
    public long animationStartTime;
    public final boolean ready = true;

    /**
     * Creates the stroke paint here because its style is set after construction; the two shorter
     * constructors delegate with defStyleAttr 0.
     */
    public ProductCatalogueAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        strokePaint = paint;
    }

    public ProductCatalogueAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductCatalogueAppView(Context context) {
        this(context, null, 0);
    }

    // ------------------------------------------------------------------
    // Public lifecycle
    // ------------------------------------------------------------------
    public final void bind(CatalogueModel model) {
        // An equal model keeps the loaded images and the current index. A different model releases
        // all images and resets currentIndex to -1, so the next draw preloads for the new pages.
        boolean same = model.equals(this.model);
        this.model = model;
        if (!same) {
            releaseAll();
            currentIndex = -1;
        }
        // The clock restarts in both cases, so rebinding even an equal model starts again at page
        // 0 with its fade-in.
        animationStartTime = SystemClock.elapsedRealtime();
        String layoutMode = model.singleLayout ? "Single" : "Multy";
        // The same message is sent to Logcat, AnalyticsLogger and Logger.
        String message = "bind → layout=" + layoutMode + " pages=" + pageCount()
                + " slide=" + model.slideDurationMs + "ms title='" + StringUtils.take(60, model.title)
                + "' topBar=" + model.showTopBar + " hasData=" + model.hasData;
        Log.i(logTag, "[ProductCatalogueView] " + message);
        AnalyticsLogger.INSTANCE.log("I", "ProductCatalogueView", message, null);
        Logger.log("I", "ProductCatalogueView", message);
        // Must run before the first draw: it recomputes text sizes from the new model and clears
        // both layout caches that were built from the old one.
        updateTextSizes();
        // Requests the background, the logo and the images of pages 0 and 1 before the first
        // frame.
        preloadImages(0);
        scheduleNextFrame();
        invalidate();
    }

    // ------------------------------------------------------------------
    // View lifecycle
    // ------------------------------------------------------------------
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the clock only when there is data and the view is visible, the same conditions
        // that scheduleNextFrame checks before posting.
        if (model.hasData && getVisibility() == View.VISIBLE) {
            animationStartTime = SystemClock.elapsedRealtime();
            scheduleNextFrame();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops frames first and then drops all images. Resetting currentIndex makes the first
        // draw after reattaching call preloadImages again.
        removeCallbacks(frameTicker);
        releaseAll();
        currentIndex = -1;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Text sizes do not depend on the view size, but this call also clears the layout caches,
        // which are built from getWidth and getHeight.
        updateTextSizes();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!ready) return;
        // Showing the view restarts the clock at page 0. Hiding it only removes the posted frame,
        // and scheduleNextFrame refuses to post while the view is not visible.
        if (visibility == View.VISIBLE) {
            if (model.hasData) {
                animationStartTime = SystemClock.elapsedRealtime();
                scheduleNextFrame();
            }
        } else {
            removeCallbacks(frameTicker);
        }
    }

    // ------------------------------------------------------------------
    // Frame scheduling
    // ------------------------------------------------------------------
    public final FrameRunnable frameTicker = new FrameRunnable(this, 4);

    /**
     * Cancels any posted tick and then posts the next one: every animation frame while a fade
     * runs, otherwise one delayed post at the start of the next cycle. With slideDurationMs 5000
     * and 12300 ms elapsed, the phase is 2300, which is past the 2000 ms fade, so it waits 2700
     * ms.
     */
    public final void scheduleNextFrame() {
        removeCallbacks(frameTicker);
        if (!model.hasData || getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        long now = SystemClock.elapsedRealtime();
        int count = pageCount();
        long elapsed = Math.max(0L, now - animationStartTime);
        // With one page it animates only for the first second, the fade-in. Zero pages take the
        // same path, and no frames are posted after that second.
        if (count < 2) {
            if (elapsed < 1000L) postOnAnimation(frameTicker);
            return;
        }
        // Cycles shorter than one second are raised to 1000 ms so the fade windows fit. onDraw
        // applies the same floor, and the two must agree or frames and fades drift apart.
        long cycle = Math.max(1000L, model.slideDurationMs);
        long phaseElapsed = elapsed % cycle;
        // the first page only fades in; later pages fade out the old page and fade in the new one
        long fading = (elapsed / cycle == 0L) ? 1000L : 2000L;
        if (phaseElapsed < fading) {
            postOnAnimation(frameTicker);
            return;
        }
        long wait = Math.max(1L, cycle - phaseElapsed);
        postDelayed(frameTicker, wait);
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------
    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The size is zero before layout, and nothing can be drawn then.
        if (w <= 0 || h <= 0) return;

        // background
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        fillPaint.setColor(CARD_BACKGROUND_COLOR);
        canvas.drawRect(0, 0, w, h, fillPaint);

        // white card content
        fillPaint.setColor(Color.WHITE);
        drawRect.set(0, 0, w, h);
        canvas.drawRoundRect(drawRect, 8, 8, fillPaint);

        // Without data only the empty card is shown.
        if (!model.hasData) return;

        int count = pageCount();
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - animationStartTime);

        int focusedIndex;
        float opacity;
        // Timeline of every cycle after the first: from 0 to 1000 ms the previous page fades out,
        // from 1000 to 2000 ms the current page fades in, and then it stays opaque. With three
        // pages, a cycle of 5000 and 10400 ms elapsed, cycleIndex is 2 and the phase is 400, so
        // page 1 is drawn at 1 - easeInOut(0.4).
        if (count > 1) {
            long cycle = Math.max(1000L, model.slideDurationMs);
            long cycleIndex = elapsed / cycle;
            long phase = elapsed % cycle;
            focusedIndex = (int) (cycleIndex % count);
            if (cycleIndex == 0L) {
                opacity = easeInOut(phase / 1000f);
            } else if (phase < 1000L) {
                // previous page is still fading out
                focusedIndex = (int) ((cycleIndex - 1 + count) % count);
                opacity = 1f - easeInOut(phase / 1000f);
            } else if (phase < 2000L) {
                opacity = easeInOut((phase - 1000L) / 1000f);
            } else {
                opacity = 1f;
            }
        } else {
            // A lone page fades in over its first second; zero pages give index 0 at full opacity.
            opacity = count == 1 ? easeInOut(elapsed / 1000f) : 1f;
            focusedIndex = 0;
        }

        // Preloading runs once per page change, not once per frame, and it also evicts images that
        // are outside the new current and next pages.
        if (focusedIndex != currentIndex) {
            currentIndex = focusedIndex;
            preloadImages(focusedIndex);
        }

        if (model.singleLayout) {
            drawSingleLayout(canvas, w, h, focusedIndex, opacity);
        } else {
            drawGridLayout(canvas, w, h, focusedIndex, opacity);
        }
    }

    // ------------------------------------------------------------------
    // Single layout
    // ------------------------------------------------------------------
    private void drawSingleLayout(Canvas canvas, float w, float h, int pageIndex, float fadeOpacity) {
        // Combines the fade with model.singleOpacity into an alpha byte; at 0 the page is skipped
        // entirely.
        int alpha = CollectionUtils.scaleToByte(255f * fadeOpacity, model.singleOpacity, 0, 255);
        if (alpha == 0) return;

        // An offscreen layer is needed only for partial alpha, so fully opaque pages use a plain
        // save. Both the early exit and the normal exit restore to this count.
        int layer = alpha < 255 ? canvas.saveLayerAlpha(0, 0, w, h, alpha) : canvas.save();

        fillPaint.setShader(null);
        fillPaint.setColor(model.singleBackgroundColor != null ? model.singleBackgroundColor : Color.WHITE);
        fillPaint.setAlpha(255);
        canvas.drawRect(0, 0, w, h, fillPaint);

        // The text column keeps the left 40% of the width; the panel and the product image both
        // cover the remaining 60%.
        fillPaint.setColor(PANEL_COLOR);
        float leftPanelWidth = w * 0.4f;
        canvas.drawRect(leftPanelWidth, 0, w, h, fillPaint);

        SingleLayout layout = getCardLayout(pageIndex);
        if (layout == null) {
            canvas.restoreToCount(layer);
            return;
        }

        // Text x position. getCardLayout subtracts 16 from the column width to leave this 8px
        // margin on each side.
        float pad = 8f;
        String originalPrice = layout.originalPrice;
        float qrSize = layout.qrSize;
        CatalogueItem item = layout.item;
        String imageUrl = item.imageUrl;
        // Starts at the vertically centered top from getCardLayout. Each block below advances y by
        // the same amounts that getCardLayout added up, so any change here must also be made
        // there.
        float y = layout.top;

        // Discount rows step by discountRowHeight and are followed by a 12px gap, which matches
        // the first offset that getCardLayout adds.
        if (layout.showDiscount) {
            int color = HIGHLIGHT_COLOR;
            Typeface tf = resolveTypeface(model.discountFont, 700);
            for (String line : (List<String>) layout.discountLines) {
                float baseline = baselineY(y, discountRowHeight, discountTextSize, tf);
                drawLabel(canvas, line, pad, baseline, discountTextSize, tf, color, Paint.Align.LEFT, false);
                y += discountRowHeight;
            }
            y += 12f;
        }

        // The product name uses bodyTextSize, which is productNameFontSize minus 10 unless that
        // result is negative.
        Typeface bodyTypeface = resolveTypeface(model.productNameFont, 400);
        for (String line : (List<String>) layout.nameLines) {
            float baseline = baselineY(y, bodyLineHeight, bodyTextSize, bodyTypeface);
            drawLabel(canvas, line, pad, baseline, bodyTextSize, bodyTypeface,
                    model.productNameColor != null ? model.productNameColor : Color.BLACK, Paint.Align.LEFT, false);
            y += bodyLineHeight;
        }

        Typeface footerTypeface = resolveTypeface(model.productDescriptionFont, 400);
        for (String line : (List<String>) layout.descriptionLines) {
            float baseline = baselineY(y, footerLineHeight, footerTextSize, footerTypeface);
            drawLabel(canvas, line, pad, baseline, footerTextSize, footerTypeface,
                    model.productDescriptionColor != null ? model.productDescriptionColor : Color.BLACK,
                    Paint.Align.LEFT, false);
            y += footerLineHeight;
        }

        // The badge takes 42px in total: a 12px gap and a 30px box, which is the 42 that
        // getCardLayout adds for new arrivals. The 0.5 offsets center the 1px stroke on whole
        // pixels, and x 72 is the middle of the box that runs from 8 to 136.
        if (item.isNewArrival) {
            float nTop = y + 12f;
            float nHeight = 28f;
            float nFontSize = 20f;
            strokePaint.setShader(null);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setAlpha(255);
            strokePaint.setStrokeWidth(1f);
            y = nTop + 30f;
            canvas.drawRect(8.5f, nTop + 0.5f, 135.5f, y - 0.5f, strokePaint);
            Typeface nFont = resolveTypeface(model.productNameFont, 400);
            drawLabel(canvas, "NEW ARRIVAL", 72f, baselineY(nTop + 1f, nHeight, nFontSize, nFont),
                    nFontSize, nFont, Color.BLACK, Paint.Align.CENTER, false);
        }

        // The struck-through line holds the undiscounted price and appears only when a discount
        // applies; the second line holds the discounted or the regular price.
        if (model.showPrice) {
            y += 12f;
            Typeface priceTypeface = resolveTypeface(model.priceFont, 400);
            if (originalPrice.length() > 0) {
                drawLabel(canvas, originalPrice, pad, baselineY(y, labelLineHeight, labelTextSize, priceTypeface),
                        labelTextSize, priceTypeface,
                        model.priceColor != null ? model.priceColor : Color.BLACK, Paint.Align.LEFT, true);
                y += labelLineHeight + 8f;
            }
            drawLabel(canvas, layout.price, pad, baselineY(y, labelLineHeight, labelTextSize, priceTypeface),
                    labelTextSize, priceTypeface,
                    model.priceColor != null ? model.priceColor : Color.BLACK, Paint.Align.LEFT, false);
            y += labelLineHeight + 8f;
        }

        // qrSize is 8% of the height on views at least 768 wide and 8% of the width otherwise, for
        // example 57.6 on a 1280×720 view.
        if (model.showQrCode && qrSize > 0f) {
            y += 16f;
            fillPaint.setShader(null);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setAlpha(255);
            drawRect.set(pad, y, pad + qrSize, y + qrSize);
            canvas.drawRoundRect(drawRect, pad, pad, fillPaint);
            float inset = 8f;
            float inner = qrSize - inset * 2f;
            if (inner > 0) {
                // The decoder is called from draw. A null or empty result leaves only the white
                // rounded square.
                boolean[][] bits = PixelGridDecoder.INSTANCE.decode(
                        "https://assets.example/ProductCatalogueTemplates/ProductCatalougPreview.png");
                if (bits != null) {
                    float gridTop = y + inset;
                    int rows = bits.length;
                    if (rows != 0) {
                        int cols = bits[0].length;
                        if (cols != 0) {
                            float cellW = inner / cols;
                            float cellH = inner / rows;
                            // Cell edges are rounded once from cumulative offsets, so neighbouring
                            // cells share exact pixel edges without gaps or overlaps. The left
                            // start of 16 equals pad plus inset. With an inner size of 41.6 and 25
                            // columns, each cell is 1.664 wide.
                            int[] lefts = new int[cols + 1];
                            for (int c = 0; c < cols + 1; c++) {
                                lefts[c] = RoundUtils.roundToInt(c * cellW + 16f);
                            }
                            int[] tops = new int[rows + 1];
                            for (int r = 0; r < rows + 1; r++) {
                                tops[r] = RoundUtils.roundToInt(r * cellH + gridTop);
                            }
                            gridPaint.setShader(null);
                            gridPaint.setColor(Color.BLACK);
                            gridPaint.setAlpha(255);
                            // Scans each row from left to right, skipping unset cells one at a
                            // time.
                            for (int r = 0; r < rows; r++) {
                                int c = 0;
                                while (c < cols) {
                                    if (!bits[r][c]) {
                                        c++;
                                        continue;
                                    }
                                    // draw each horizontal run of set cells as one rectangle
                                    int start = c;
                                    do {
                                        c++;
                                    } while (c < cols && bits[r][c]);
                                    // c now points one past the run, so lefts[c] is the run's
                                    // right edge; five adjacent set cells become a single
                                    // rectangle.
                                    canvas.drawRect(lefts[start], tops[r], lefts[c], tops[r + 1], gridPaint);
                                }
                            }
                        }
                    }
                }
            }
        }

        // image, stretched over the right panel
        Bitmap bitmap = loadedBitmaps.get(imageUrl);
        // The image is stretched to the panel, not cropped. A 1280×720 bitmap on a 1280×720 view
        // is scaled by 0.6 horizontally and by 1 vertically, then shifted right by the width of
        // the text column.
        if (imageUrl.length() > 0 && isUsableBitmap(bitmap)) {
            float imgW = w - leftPanelWidth;
            float imgH = h;
            if (imgW > 0 && imgH > 0) {
                Shader tmp = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix local = imageMatrix;
                local.reset();
                local.setScale(imgW / bitmap.getWidth(), imgH / bitmap.getHeight());
                local.postTranslate(leftPanelWidth, 0f);
                tmp.setLocalMatrix(local);
                imagePaint.setShader(tmp);
                canvas.drawRect(leftPanelWidth, 0f, leftPanelWidth + imgW, 0f + imgH, imagePaint);
                // Clearing the shader keeps this bitmap out of the next draw that uses imagePaint.
                imagePaint.setShader(null);
            }
        }

        // Restores the layer saved at the start, which also composites the whole page at its fade
        // alpha.
        canvas.restoreToCount(layer);
    }

    // ------------------------------------------------------------------
    // Grid layout
    // ------------------------------------------------------------------
    private void drawGridLayout(Canvas canvas, float w, float h, int pageIndex, float opacity) {
        // draw 1px black border
        strokePaint.setShader(null);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAlpha(255);
        strokePaint.setStrokeWidth(1f);
        // The 0.5 offsets center the 1px stroke on the outermost row and column of pixels; all
        // content is then clipped inside it.
        canvas.drawRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, strokePaint);

        // Width of the border. cw and ch are the inner size once 1px has been taken from each
        // side.
        float backgroundRectSize = 1f;
        float cw = w - 2f;
        float ch = h - 2f;
        if (cw <= 0 || ch <= 0) {
            return;
        }
        int saved = canvas.save();
        // The clip keeps backgrounds, overflowing sections and cropped images inside the border.
        canvas.clipRect(backgroundRectSize, backgroundRectSize, cw + backgroundRectSize, ch + backgroundRectSize);

        // background color
        if (Color.alpha(model.backgroundColor) > 0) {
            fillPaint.setShader(null);
            fillPaint.setColor(model.backgroundColor);
            fillPaint.setAlpha(Color.alpha(model.backgroundColor));
            canvas.drawRect(backgroundRectSize, backgroundRectSize,
                    cw + backgroundRectSize, ch + backgroundRectSize, fillPaint);
        }

        // background image
        Bitmap bg = loadedBitmaps.get(model.backgroundImageUrl);
        if (model.backgroundImageUrl.length() > 0 && isUsableBitmap(bg)) {
            // The opacity is applied through a separate layer, and at 0 the image is not drawn.
            // The image is cropped to cover a box cw wide and half the view height tall.
            int opacityInt = CollectionUtils.scaleToByte(model.backgroundImageOpacity, 255f, 0, 255);
            if (opacityInt > 0) {
                int bgLayer = canvas.saveLayerAlpha(backgroundRectSize, backgroundRectSize,
                        cw + backgroundRectSize, ch + backgroundRectSize, opacityInt);
                drawCroppedBitmap(canvas, bg, backgroundRectSize, backgroundRectSize, cw, h * 0.5f, 0f);
                canvas.restoreToCount(bgLayer);
            }
        }

        GridLayout layout = getGridLayout(pageIndex);
        // Alpha of the page fade. Header and sections are drawn in a layer at this alpha, while
        // the border and the backgrounds stay unfaded.
        int alpha = CollectionUtils.scaleToByte(opacity, 255f, 0, 255);
        if (layout != null) {
            float headerHeight = layout.headerHeight;
            if (alpha > 0) {
                int cl = alpha < 255 ? canvas.saveLayerAlpha(backgroundRectSize, backgroundRectSize,
                        cw + backgroundRectSize, ch + backgroundRectSize, alpha) : canvas.save();
                // layout.top already includes the 1px border and centers the header and sections
                // together vertically.
                float y = layout.top;

                // header
                if (model.showTopBar) {
                    Integer barColor = model.topBarColor;
                    if (barColor != null) {
                        int barColorValue = barColor;
                        fillPaint.setShader(null);
                        fillPaint.setColor(barColorValue);
                        fillPaint.setAlpha(Color.alpha(barColorValue));
                        canvas.drawRect(backgroundRectSize, y, cw + backgroundRectSize, y + headerHeight, fillPaint);
                    }

                    float pad = 12f;
                    float logoSize = 48f;
                    List descriptionLines = layout.descriptionLines;
                    List titleLines = layout.titleLines;
                    float contentHeight = headerHeight - pad * 2f;
                    float titleHeight = titleLines.size() * titleLineHeight;
                    float headerContentHeight = descriptionLines.size() * descriptionLineHeight + titleHeight;
                    float contentTop = y + pad;
                    // Title and description lines are placed as one block within the header, minus
                    // its 12px padding at the top and bottom.
                    float textY = BezierUtils.centerIn(contentHeight, headerContentHeight, 2f, contentTop);

                    Typeface tf = resolveTypeface(model.titleFont, 700);
                    for (String line : (List<String>) titleLines) {
                        float baseline = baselineY(textY, titleLineHeight, titleTextSize, tf);
                        drawLabel(canvas, line, pad + 1f, baseline, titleTextSize, tf,
                                model.titleColor != null ? model.titleColor : Color.BLACK, Paint.Align.LEFT, false);
                        textY += titleLineHeight;
                    }

                    Typeface tf2 = resolveTypeface(model.descriptionFont, 400);
                    for (String line : (List<String>) descriptionLines) {
                        float baseline = baselineY(textY, descriptionLineHeight, descriptionTextSize, tf2);
                        drawLabel(canvas, line, pad + 1f, baseline, descriptionTextSize, tf2,
                                model.descriptionColor != null ? model.descriptionColor : Color.BLACK,
                                Paint.Align.LEFT, false);
                        textY += descriptionLineHeight;
                    }

                    // logo
                    Bitmap logo = loadedBitmaps.get(model.logoUrl);
                    if (model.logoUrl.length() > 0 && isUsableBitmap(logo)) {
                        // The logo sits at the right edge of the header, 12px in from the border,
                        // in a 48px square. The shader scales it to 48×48 regardless of its aspect
                        // ratio, and the circle of radius 24 makes it round.
                        float logoX = cw + backgroundRectSize - pad - logoSize;
                        float logoY = BezierUtils.centerIn(contentHeight, logoSize, 2f, contentTop);
                        Shader logoShader = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Matrix scaleMat = imageMatrix;
                        scaleMat.reset();
                        scaleMat.setScale(logoSize / logo.getWidth(), logoSize / logo.getHeight());
                        scaleMat.postTranslate(logoX, logoY);
                        logoShader.setLocalMatrix(scaleMat);
                        imagePaint.setShader(logoShader);
                        canvas.drawCircle(logoX + 24f, logoY + 24f, 24f, imagePaint);
                        imagePaint.setShader(null);
                    }

                    // Sections start below the header.
                    y += headerHeight;
                }

                // Each section draws centered title lines at 28px steps and then its rows. y
                // advances by section.height, which getGridLayout computed from the same 28px
                // lines plus 8, the row heights and the 16px row gaps.
                for (SectionLayout section : (List<SectionLayout>) layout.sections) {
                    float maxColWidth = layout.columnWidth;
                    Typeface productNameFont = resolveTypeface(model.sectionTitleFont, 700);
                    float sectionY = y;

                    // section title
                    for (String line : (List<String>) section.titleLines) {
                        // Centered on the content area; the +1 accounts for the left border.
                        float centerX = cw / 2f + 1f;
                        float baseline = baselineY(sectionY, 28f, productNameTextSize, productNameFont);
                        drawLabel(canvas, line, centerX, baseline, productNameTextSize, productNameFont,
                                model.sectionTitleColor != null ? model.sectionTitleColor : Color.BLACK,
                                Paint.Align.CENTER, false);
                        sectionY += 28f;
                    }

                    // items in rows of two
                    float rowTop = section.titleHeight + y;
                    // rowTop starts section.titleHeight below the section top, which includes the
                    // 8px under the title lines; padding is the inner margin of each item cell.
                    float padding = 8f;
                    for (RowLayout rl : (List<RowLayout>) section.rows) {
                        float currentRowHeight = rl.height;
                        int j = 0;
                        for (Object o : (Iterable) rl.items) {
                            if (j < 0) {
                                ListFactory.throwIndexOverflow();
                                throw null;
                            }
                            ItemLayout il = (ItemLayout) o;
                            // j is the item's position within its row, and
                            // CollectionUtils.columnOffset turns it into the column's x.
                            float currentItemX = CollectionUtils.columnOffset(maxColWidth, 16f, j, 17f);
                            float currentCardHeight = il.height;
                            String originalPrice = il.originalPrice;
                            float priceHeight = il.priceHeight;
                            CatalogueItem wrap = il.item;
                            // Centers a shorter item vertically in its row: a row of 151 and an
                            // item of 120 give an indent of 15.5.
                            float rowIndent = Math.max(0f, currentRowHeight - currentCardHeight) / 2f;
                            float nameY = rowTop + padding + rowIndent;
                            // Descriptions start after the name block and padding, and prices
                            // after the descriptions and padding; these steps mirror the terms
                            // summed into the item height in getGridLayout.
                            float dY = il.nameHeight + nameY + padding;
                            float pY = dY + il.descriptionHeight + padding;

                            // name
                            Typeface nameFont = resolveTypeface(model.productNameFont, 600);
                            float textX = currentItemX + padding;
                            drawLabel(canvas, il.name, textX,
                                    baselineY(nameY, 28f, productDetailTextSize, nameFont),
                                    productDetailTextSize, nameFont,
                                    model.productNameColor != null ? model.productNameColor : Color.BLACK,
                                    Paint.Align.LEFT, false);
                            String imageUrl = wrap.imageUrl;

                            // NEW ARRIVAL badge
                            if (wrap.isNewArrival) {
                                // The badge is right-aligned in the column. Its width was measured
                                // in getGridLayout from the 12px label plus padding and border,
                                // and the name was truncated to leave room for it.
                                float badgeW = il.badgeWidth;
                                float badgeX = currentItemX + maxColWidth - padding - badgeW;
                                float badgeCornerR = 4f;
                                strokePaint.setShader(null);
                                strokePaint.setColor(Color.BLACK);
                                strokePaint.setAlpha(255);
                                strokePaint.setStrokeWidth(1f);
                                drawRect.set(badgeX + 0.5f, nameY + 0.5f,
                                        badgeX + badgeW - 0.5f, nameY + 26f - 0.5f);
                                canvas.drawRoundRect(drawRect, badgeCornerR, badgeCornerR, strokePaint);
                                Typeface bf = resolveTypeface(model.productNameFont, 600);
                                drawLabel(canvas, "NEW ARRIVAL", badgeX + badgeW / 2f,
                                        baselineY(nameY + 1f + 4f, 16f, 12f, bf),
                                        12f, bf, Color.BLACK, Paint.Align.CENTER, false);
                            }

                            // description lines
                            Typeface lineFont = resolveTypeface(model.productDescriptionFont, 400);
                            for (String line : (List<String>) il.descriptionLines) {
                                // Description lines step by a fixed 20px, the same 20 per line
                                // that getGridLayout used for descriptionHeight.
                                float baseline = baselineY(dY, 20f, priceTextSize, lineFont);
                                drawLabel(canvas, line, textX, baseline, priceTextSize, lineFont,
                                        model.productDescriptionColor != null ? model.productDescriptionColor : BODY_COLOR,
                                        Paint.Align.LEFT, false);
                                dY += 20f;
                            }

                            // prices
                            Typeface priceFont = resolveTypeface(model.priceFont, 400);
                            // The struck-through price is set only when a discount applies, and
                            // the second price is then shifted right by its measured width plus
                            // 20.
                            if (originalPrice.length() > 0) {
                                drawLabel(canvas, originalPrice, textX,
                                        baselineY(BezierUtils.centerIn(priceHeight, 20f, 2f, pY), 20f,
                                                secondaryTextSize, priceFont),
                                        secondaryTextSize, priceFont,
                                        model.priceColor != null ? model.priceColor : LINK_COLOR,
                                        Paint.Align.LEFT, true);
                                textX += il.originalPriceWidth + 20f;
                            }
                            if (il.price.length() > 0) {
                                Typeface boldPriceFont = resolveTypeface(model.priceFont, 700);
                                drawLabel(canvas, il.price, textX,
                                        baselineY(BezierUtils.centerIn(priceHeight, smallLineHeight, 2f, pY),
                                                smallLineHeight, smallTextSize, boldPriceFont),
                                        smallTextSize, boldPriceFont,
                                        model.priceColor != null ? model.priceColor : Color.BLACK,
                                        Paint.Align.LEFT, false);
                            }

                            // image
                            if (model.showProductImages) {
                                Bitmap itemImage = loadedBitmaps.get(imageUrl);
                                if (imageUrl.length() > 0 && isUsableBitmap(itemImage)) {
                                    // A 70×50 thumbnail cropped to cover, with corner radius 6,
                                    // placed at the right edge of the column and centered in the
                                    // price band, which is at least 50 tall whenever images are
                                    // shown.
                                    drawCroppedBitmap(canvas, itemImage, currentItemX + maxColWidth - padding - 70f,
                                            BezierUtils.centerIn(priceHeight, 50f, 2f, pY), 70f, 50f, 6f);
                                }
                            }

                            // divider / bottom border
                            fillPaint.setShader(null);
                            fillPaint.setColor(DIVIDER_COLOR);
                            fillPaint.setAlpha(255);
                            // A 1px divider drawn inside the bottom of the row, across the full
                            // column width.
                            float dividerY = rowTop + currentRowHeight;
                            canvas.drawRect(currentItemX, dividerY - 1f,
                                    currentItemX + maxColWidth, dividerY, fillPaint);

                            j++;
                        }

                        // Advances past the row and the 16px gap, the same gap that getGridLayout
                        // adds between rows.
                        rowTop = currentRowHeight + 16f + rowTop;
                    }

                    y += section.height;
                }

                canvas.restoreToCount(cl);
            }
        }

        // Restores the clip and any layers above it in one step.
        canvas.restoreToCount(saved);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------
    public final int pageCount() {
        // The page count depends on the layout mode: product items in single mode, lists of
        // sections in grid mode.
        return model.singleLayout ? model.singlePages.size() : model.multiPages.size();
    }

    /**
     * Null, infinities and negative values all fall back, and so does NaN, because it fails the
     * abs comparison; zero passes through.
     */
    public static float valueOrDefault(Float value, float fallback) {
        if (value != null && Math.abs(value) <= Float.MAX_VALUE && !(value < 0f)) return value;
        return fallback;
    }

    /**
     * Draw code divides by the bitmap's width and height, so zero sizes and recycled bitmaps must
     * be filtered out first.
     */
    public static boolean isUsableBitmap(Bitmap bmp) {
        return bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0;
    }

    /**
     * From API 28 the exact weight is used. Earlier versions know only bold, which is chosen for
     * weights of 600 and up, so 500 draws as regular there.
     */
    public static Typeface withWeight(Typeface base, int weight) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, weight, false);
        }
        return weight >= 600 ? Typeface.create(base, Typeface.BOLD) : base;
    }

    // Solves the ease-in-out curve for x with Newton iterations and returns its y.
    public static float easeInOut(float value) {
        // Inputs outside 0..1 are clamped and the ends are returned directly, so 1.4 gives 1.
        float progress = ClampUtils.coerceIn(value, 0f, 1f);
        if (!(progress <= 0f) && !(progress >= 1f)) {
            float t = progress;
            // At most six Newton steps. Each step stops early when the residual or the slope falls
            // below 1e-5, and t is clamped to 0..1 so a large step cannot leave the curve.
            for (int i = 0; i < 6; i++) {
                float x = cubic(t, 0.58f) - progress;
                if (Math.abs(x) < 0.00001f) return cubic(t, 1f);
                float oneMinusT = 1f - t;
                float dx = CollectionUtils.mulAdd(t, 3f, t, 0.42000002f,
                        CollectionUtils.mulAdd(oneMinusT, 6f, t, 0.58f,
                                MathUtils.product(oneMinusT, 3f, oneMinusT, 0f)));
                if (Math.abs(dx) < 0.00001f) return cubic(t, 1f);
                t = ClampUtils.coerceIn(t - x / dx, 0f, 1f);
            }
            // If six steps pass without converging, the last t is still evaluated.
            progress = cubic(t, 1f);
        }
        return progress;
    }

    /**
     * easeInOut calls this with 0.58 to get the curve's x for a given t and with 1 to get its y.
     */
    public static float cubic(float t, float p2) {
        float oneMinusT = 1f - t;
        float threeOneMinusT = 3f * oneMinusT;
        return BezierUtils.cubeAdd(t, t, t,
                CollectionUtils.mulAdd(threeOneMinusT, t, t, p2, MathUtils.product(threeOneMinusT, oneMinusT, t, 0f)));
    }

    /**
     * Returns the input list itself when it has no more than maxLines lines, even if a line is
     * wider than maxWidth. Otherwise it keeps the first maxLines lines and trims characters from
     * the last until that line plus '…' fits. Five lines capped at three keep lines one to three,
     * and the third ends in '…'.
     */
    public final List ellipsizeLines(List input, int maxLines, float textSize, Typeface font, float maxWidth) {
        if (input.size() <= maxLines) return input;
        ArrayList<String> before = new ArrayList<>(input.subList(0, maxLines));
        // A maxLines of 0 yields an empty list.
        if (before.isEmpty()) return before;
        TextPaint mp = measurePaint;
        mp.setTypeface(font);
        mp.setTextSize(textSize);
        String last = before.get(before.size() - 1);
        // If no character fits, the line becomes just the ellipsis.
        while (last.length() > 0 && mp.measureText(last + "…") > maxWidth) {
            last = CollectionUtils.dropLast(1, last);
        }
        before.set(before.size() - 1, last + "…");
        return before;
    }

    private static final String logTag = "Disploy";


    /**
     * Clears both layout caches first, because every layout measures with these sizes. The
     * single-layout body and footer sizes are the configured font sizes minus 10: a
     * productNameFontSize of 22 gives 12 with line height 18, while 8 gives -2, which
     * valueOrDefault replaces with 16.
     */
    public final void updateTextSizes() {
        textLayoutCache.clear();
        cardLayoutCache.clear();

        titleTextSize = valueOrDefault(model.titleFontSize, 16f);
        titleLineHeight = titleTextSize * 1.5f;

        descriptionTextSize = valueOrDefault(model.descriptionFontSize, 16f);
        descriptionLineHeight = descriptionTextSize * 1.5f;

        productNameTextSize = valueOrDefault(model.sectionTitleFontSize, 18f);
        productDetailTextSize = valueOrDefault(model.productNameFontSize, 18f);

        priceTextSize = valueOrDefault(model.productDescriptionFontSize, 14f);
        // The same priceFontSize feeds secondaryTextSize with a default of 14 and smallTextSize
        // and labelTextSize with a default of 16.
        secondaryTextSize = valueOrDefault(model.priceFontSize, 14f);

        smallTextSize = valueOrDefault(model.priceFontSize, 16f);
        smallLineHeight = smallTextSize * 1.5f;

        Float nameSize = model.productNameFontSize;
        bodyTextSize = valueOrDefault(nameSize != null ? Float.valueOf(nameSize - 10f) : null, 16f);
        bodyLineHeight = bodyTextSize * 1.5f;

        Float descriptionSize = model.productDescriptionFontSize;
        footerTextSize = valueOrDefault(descriptionSize != null ? Float.valueOf(descriptionSize - 10f) : null, 16f);
        footerLineHeight = footerTextSize * 1.5f;

        // A discountFontSize of 40 gives text 40 and a row height of 48; any value below 30 is
        // raised to 30 with a row height of 36.
        discountTextSize = Math.max(30f, valueOrDefault(model.discountFontSize, 30f));
        discountRowHeight = Math.max(36f, discountTextSize * 1.2f);

        labelTextSize = valueOrDefault(model.priceFontSize, 16f);
        labelLineHeight = labelTextSize * 1.5f;
    }

    // ------------------------------------------------------------------
    // Layout splitting (single)
    // ------------------------------------------------------------------
    private SingleLayout getCardLayout(int pageIndex) {
        // Built on the first draw of a page and cached until updateTextSizes runs. Returns null
        // before layout or when the index has no item, and drawSingleLayout then draws only the
        // background and the panel.
        SingleLayout cached = cardLayoutCache.get(pageIndex);
        if (cached != null) return cached;
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return null;
        CatalogueItem item = (CatalogueItem) ListUtils.getOrNull(pageIndex, model.singlePages);
        if (item == null) return null;
        // item.price becomes the struck-through price, and item.discount serves both as the parsed
        // number and as the discount text.
        String hasSecondary = item.price;
        String priceText = item.discount;
        // Text column width is 40% of the view minus 8px padding on each side, for example 496 for
        // a width of 1280, and never below 1.
        float contentWidth = Math.max(1f, 0.4f * w - 16f);
        Float priceNumber = NumberParser.toFloatOrNull(priceText);
        float safePrice = priceNumber != null ? priceNumber : 0f;
        // A discount counts only when NumberParser returns a positive value. With the badge
        // enabled, '15' shows '15% DISCOUNT', while values it cannot parse show nothing.
        boolean hasSecondaryValue = model.showDiscountBadge && safePrice > 0f;
        List discountLines = EmptyLists.EMPTY;
        if (hasSecondaryValue) {
            discountLines = wrapText(priceText + "% DISCOUNT", discountTextSize,
                    resolveTypeface(model.discountFont, 700), contentWidth, 1);
        }
        Typeface bodyTypeface = resolveTypeface(model.productNameFont, 400);
        // Names are capped at two lines and descriptions at three by ellipsizeLines; both are
        // wrapped with maxLines 2, the mode that also breaks over-long words.
        List bodyLines = ellipsizeLines(wrapText(item.name, bodyTextSize, bodyTypeface, contentWidth, 2), 2,
                bodyTextSize, bodyTypeface, contentWidth);
        Typeface footerTypeface = resolveTypeface(model.productDescriptionFont, 400);
        List footerLines = ellipsizeLines(wrapText(item.description, footerTextSize, footerTypeface, contentWidth, 2), 3,
                footerTextSize, footerTypeface, contentWidth);
        // With a discount and discounted prices enabled, the regular price is shown struck through
        // above the discounted price; otherwise only the regular price appears.
        String secondaryPrice = model.showPrice && model.showDiscountedPrice && safePrice > 0f
                ? model.currency + " " + hasSecondary : "";
        String primaryPrice = !model.showPrice ? ""
                : model.currency + " " + (model.showDiscountedPrice && safePrice > 0f ? item.discountedPrice : hasSecondary);
        float qrSize = 0f;
        if (model.showQrCode) {
            qrSize = w >= 768f ? h * 0.08f : w * 0.08f;
        }
        // The sum below mirrors the y steps in drawSingleLayout: discount rows plus 12, the name
        // and description lines, 42 for a badge, 12 plus one or two price rows of labelLineHeight
        // + 8, and 16 plus qrSize.
        float yOffset = hasSecondaryValue
                ? MathUtils.scaleAdd(discountLines.size(), discountRowHeight, 12f, 0f) : 0f;
        float yOffset2 = bodyLines.size() * bodyLineHeight + yOffset;
        float yOffset3 = footerLines.size() * footerLineHeight + yOffset2;
        if (item.isNewArrival) {
            yOffset3 += 42f;
        }
        if (model.showPrice) {
            yOffset3 += 12f;
            if (secondaryPrice.length() > 0) {
                yOffset3 += labelLineHeight + 8f;
            }
            yOffset3 += labelLineHeight + 8f;
        }
        if (model.showQrCode) {
            yOffset3 += qrSize + 16f;
        }
        // center the text block vertically inside the 8px padding
        float top = (h - 16f - yOffset3) / 2f + 8f;
        SingleLayout result = new SingleLayout(item, top, hasSecondaryValue, discountLines, bodyLines, footerLines,
                secondaryPrice, primaryPrice, qrSize);
        cardLayoutCache.put(pageIndex, result);
        return result;
    }

    // ------------------------------------------------------------------
    // Layout splitting (grid)
    // ------------------------------------------------------------------
    private GridLayout getGridLayout(int pageIndex) {
        // Builds a grid page layout once per page and caches it like getCardLayout; returns null
        // before layout or for an index with no page.
        GridLayout cachedLayout = textLayoutCache.get(pageIndex);
        if (cachedLayout != null) return cachedLayout;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float contentWidth = viewWidth - 2f;
        float contentHeight = viewHeight - 2f;
        if (contentWidth <= 0 || contentHeight <= 0) return null;
        List sections = (List) ListUtils.getOrNull(pageIndex, model.multiPages);
        if (sections == null) return null;
        float bannerHeight;
        List titleLines = EmptyLists.EMPTY;
        List subtitleLines;
        if (model.showTopBar) {
            // The header reserves 48px for the logo when a logo URL is set, plus 12px padding on
            // each side. Its height is the taller of the text block and the logo, plus 24.
            float logoWidth = model.logoUrl.length() > 0 ? 48f : 0f;
            float bannerTextWidth = Math.max(1f, contentWidth - 24f - logoWidth);
            Typeface bannerTitleTypeface = resolveTypeface(model.titleFont, 700);
            titleLines = wrapText(model.title, titleTextSize, bannerTitleTypeface, bannerTextWidth, 1);
            Typeface bannerSubtitleTypeface = resolveTypeface(model.descriptionFont, 400);
            subtitleLines = wrapText(model.description, descriptionTextSize, bannerSubtitleTypeface, bannerTextWidth, 1);
            float titleHeight = titleLines.size() * titleLineHeight;
            bannerHeight = Math.max(subtitleLines.size() * descriptionLineHeight + titleHeight, logoWidth) + 24f;
        } else {
            subtitleLines = titleLines;
            bannerHeight = 0f;
        }
        // Column width is the content width minus 32 of outer margins and a 16px gap, halved; a
        // content width of 1080 gives 516.
        float sectionWidth = Math.max(1f, (contentWidth - 32f - 16f) / 2f);
        Typeface sectionTitleTypeface = resolveTypeface(model.sectionTitleFont, 700);
        ArrayList<SectionLayout> sectionLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(sections, 10));
        for (CatalogueSection section : (Iterable<CatalogueSection>) sections) {
            List headingLines = wrapText(section.title, productNameTextSize, sectionTitleTypeface, contentWidth, 1);
            float headingHeight = headingLines.size() * 28f + 8f;
            ArrayList items = ListUtils.filterNotNull(section.items);
            ArrayList<ItemLayout> itemLayouts = new ArrayList<>(IterableUtils.sizeOrDefault(items, 10));
            int itemCount = items.size();
            for (int index = 0; index < itemCount; index++) {
                CatalogueItem item = (CatalogueItem) items.get(index);
                // Item text width leaves 8px padding on each side of the column.
                float sectionMinWidth = Math.max(1f, sectionWidth - 16f);
                Typeface itemNameTypeface = resolveTypeface(model.productNameFont, 600);
                String price = item.price;
                TextPaint paint = measurePaint;
                float badgeWidth;
                if (item.isNewArrival) {
                    paint.setTypeface(itemNameTypeface);
                    paint.setTextSize(12f);
                    // Badge width is the label measured at 12px plus 16 of padding and 2 of
                    // border.
                    badgeWidth = paint.measureText("NEW ARRIVAL") + 16f + 2f;
                } else {
                    badgeWidth = 0f;
                }
                float nameSize = productDetailTextSize;
                float nameWidth = Math.max(0f, sectionMinWidth - badgeWidth);
                // Names are kept to a single line. If a name is too wide for the space left beside
                // the badge, it loses characters until it fits with '…', and it becomes empty when
                // nothing fits.
                String name = collapseWhitespace(item.name);
                if (name.length() != 0 && !(nameWidth <= 0f) && !(nameSize <= 0f)) {
                    if (!(CollectionUtils.measureText(paint, itemNameTypeface, nameSize, name) <= nameWidth)) {
                        while (name.length() > 0 && paint.measureText(name + "…") > nameWidth) {
                            name = CollectionUtils.dropLast(1, name);
                        }
                        name = name.length() != 0 ? name + "…" : "";
                    }
                } else {
                    name = "";
                }
                // This is 28 in either case; it is the first term of the item height below.
                float itemTextColumnWidth = Math.max(28f, item.isNewArrival ? 26f : 0f);
                Typeface itemDescriptionTypeface = resolveTypeface(model.productDescriptionFont, 400);
                List descriptionLines = ellipsizeLines(
                        wrapText(item.description, priceTextSize, itemDescriptionTypeface, sectionMinWidth, 1), 3,
                        priceTextSize, itemDescriptionTypeface, sectionMinWidth);
                Typeface priceTypeface = resolveTypeface(model.priceFont, 400);
                Float discountNumber = NumberParser.toFloatOrNull(item.discount);
                float safeDiscount = discountNumber != null ? discountNumber : 0f;
                // Same price rules as the single layout: mainPriceText is the struck-through
                // regular price, and marketPriceText is the discounted or the regular price.
                String mainPriceText = model.showPrice && model.showDiscountedPrice && safeDiscount > 0f
                        ? model.currency + " " + price
                        : "";
                String marketPriceText = model.showPrice
                        ? model.currency + " " + (model.showDiscountedPrice && safeDiscount > 0f ? item.discountedPrice : price)
                        : "";
                float priceRowHeight;
                if (!model.showPrice) {
                    priceRowHeight = 0f;
                } else {
                    priceRowHeight = smallLineHeight;
                    if (mainPriceText.length() > 0) {
                        priceRowHeight = Math.max(20f, priceRowHeight);
                    }
                }
                // The price band is at least 50 tall when images are shown, because the thumbnail
                // sits in it.
                float marketPriceHeight = Math.max(priceRowHeight, model.showProductImages ? 50f : 0f);
                float descriptionHeight = descriptionLines.size() * 20f;
                float discountTextWidth = mainPriceText.length() == 0
                        ? 0f
                        : (mainPriceText.length() == 0 || secondaryTextSize <= 0f)
                        ? 0f
                        : CollectionUtils.measureText(paint, priceTypeface, secondaryTextSize, mainPriceText);
                // Item height is 28 plus two 16px paddings plus the descriptions, the price band
                // and 1. Two description lines with images shown give 28 + 32 + 40 + 50 + 1 = 151.
                itemLayouts.add(new ItemLayout(
                        item,
                        name,
                        badgeWidth,
                        descriptionLines,
                        mainPriceText,
                        discountTextWidth,
                        marketPriceText,
                        itemTextColumnWidth,
                        descriptionHeight,
                        marketPriceHeight,
                        itemTextColumnWidth + 16f + 16f + descriptionHeight + marketPriceHeight + 1f));
            }
            // Items are paired into rows, and each row is as tall as its taller item.
            ArrayList chunks = ListUtils.chunked(itemLayouts, 2);
            ArrayList<RowLayout> rows = new ArrayList<>(IterableUtils.sizeOrDefault(chunks, 10));
            int chunkCount = chunks.size();
            for (int index = 0; index < chunkCount; index++) {
                List rowItems = (List) chunks.get(index);
                Iterator iterator = rowItems.iterator();
                if (!iterator.hasNext()) {
                    Assertions.throwNoSuchElement();
                    return null;
                }
                float rowHeight = ((ItemLayout) iterator.next()).height;
                while (iterator.hasNext()) {
                    rowHeight = Math.max(rowHeight, ((ItemLayout) iterator.next()).height);
                }
                rows.add(new RowLayout(rowItems, rowHeight));
            }
            // Row heights are added with 16 between rows: rows of 151 and 120 give 287, and with a
            // one-line title (28 + 8) the section is 323 tall.
            float gridHeight = 0f;
            int rowIndex = 0;
            for (RowLayout row : rows) {
                if (rowIndex < 0) {
                    ListFactory.throwIndexOverflow();
                    throw null;
                }
                float itemGap = rowIndex > 0 ? 16f : 0f;
                gridHeight += row.height + itemGap;
                rowIndex++;
            }
            sectionLayouts.add(new SectionLayout(headingLines, headingHeight, rows, headingHeight + gridHeight));
        }
        float sectionContentHeight = bannerHeight;
        for (SectionLayout sl : sectionLayouts) {
            sectionContentHeight += sl.height;
        }
        // Centers the header and sections within the content height, below the 1px border. Content
        // taller than the view starts at 1, and drawGridLayout clips the overflow.
        float startY = Math.max(0f, (contentHeight - sectionContentHeight) / 2f) + 1f;
        GridLayout layout = new GridLayout(startY, titleLines, subtitleLines, bannerHeight, sectionWidth, sectionLayouts);
        textLayoutCache.put(pageIndex, layout);
        return layout;
    }

    // ------------------------------------------------------------------
    // Text measurement helpers
    // ------------------------------------------------------------------
    public final List wrapText(String text, float textSize, Typeface font, float maxWidth, int maxLines) {
        // Returns no lines for blank text or for a non-positive width or size. Text that fits
        // stays one line; otherwise words are packed greedily, joined by single spaces.
        String normalized = collapseWhitespace(text);
        if (normalized.length() == 0 || maxWidth <= 0f || textSize <= 0f) return EmptyLists.EMPTY;

        TextPaint mp = measurePaint;
        if (CollectionUtils.measureText(mp, font, textSize, normalized) <= maxWidth) {
            return ListFactory.listOf(normalized);
        }

        ArrayList<String> lines = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();
        // The number of lines is not limited here; callers that need a cap pass the result through
        // ellipsizeLines.
        for (String token : (List<String>) StringUtils.split(normalized, new char[]{' '})) {
            if (token.length() == 0) continue;

            String candidate = currentLine.length() == 0 ? token : CollectionUtils.join(currentLine, " ", token);
            if (mp.measureText(candidate) <= maxWidth) {
                currentLine = new StringBuilder(candidate);
                continue;
            }

            // A word that does not fit closes the current line and starts the next one, so a
            // single word wider than maxWidth still becomes its own line unless maxLines is 2.
            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }

            String remaining = token;
            // Only this mode breaks over-long words. chunkLength counts the leading characters
            // that fit, and at least one is kept so the loop always makes progress; whatever
            // splitOff returns becomes the rest to check again.
            if (maxLines == 2) {
                // break words that do not fit on a line by themselves
                while (mp.measureText(remaining) > maxWidth && remaining.length() > 1) {
                    int chunkLength = 0;
                    while (chunkLength < remaining.length() && mp.measureText(remaining, 0, chunkLength + 1) <= maxWidth) {
                        chunkLength = chunkLength + 1;
                    }
                    int keep = Math.max(1, chunkLength);
                    remaining = CollectionUtils.splitOff(remaining, 0, keep, lines, keep);
                }
            }
            currentLine = new StringBuilder(remaining);
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    /**
     * Trims the text, then replaces each run of characters that AppBootstrap.isWhitespace accepts
     * with one space, so '  a \t b ' becomes 'a b'. Because of the trim and the sb.length() check,
     * no space is ever added at either end.
     */
    public static String collapseWhitespace(String text) {
        String trimmed = StringUtils.trim(text).toString();
        if (trimmed.length() == 0) return trimmed;
        StringBuilder sb = new StringBuilder(trimmed.length());
        boolean hasPendingSpace = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (AppBootstrap.isWhitespace(c)) {
                hasPendingSpace = true;
            } else {
                if (hasPendingSpace && sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(c);
                hasPendingSpace = false;
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Drawing primitives
    // ------------------------------------------------------------------
    public final float baselineY(float top, float height, float textSize, Typeface font) {
        // Derives the baseline from textPaint's ascent and descent for this font and size and from
        // the row's midpoint, top + height / 2, via CollectionUtils.baseline.
        Paint.FontMetrics fm = CollectionUtils.fontMetrics(textPaint, font, textSize);
        return CollectionUtils.baseline(fm.ascent, fm.descent, 2f, height / 2f + top);
    }

    public final void drawLabel(Canvas canvas, String text, float x, float y,
                                float size, Typeface font, int color, Paint.Align align,
                                boolean strike) {
        // Empty text or a non-positive size draws nothing.
        if (text.length() == 0 || size <= 0f) return;
        TextPaint tp = textPaint;
        tp.setTypeface(font);
        tp.setTextSize(size);
        tp.setColor(color);
        tp.setAlpha(Color.alpha(color));
        tp.setTextAlign(align);
        tp.setStrikeThruText(strike);
        canvas.drawText(text, x, y, tp);
        // Strike-through and alignment are reset so the shared textPaint is left in its default
        // state for its next use.
        tp.setStrikeThruText(false);
        tp.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Scales the bitmap to cover the box, centers it and crops the overflow. A 200×100 bitmap
     * drawn into 70×50 uses scale 0.5, which gives 100×50, shifted 15px left so that equal slices
     * are cut from both sides. The caller must pass a bitmap with a non-zero size.
     */
    public final void drawCroppedBitmap(Canvas canvas, Bitmap bmp, float x, float y,
                                        float dw, float dh, float radius) {
        if (dw <= 0f || dh <= 0f) return;
        float scale = Math.max(dw / bmp.getWidth(), dh / bmp.getHeight());
        Shader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix scaleMat = imageMatrix;
        scaleMat.reset();
        scaleMat.setScale(scale, scale);
        float dx = (dw - bmp.getWidth() * scale) / 2f + x;
        float dy = (dh - bmp.getHeight() * scale) / 2f + y;
        scaleMat.postTranslate(dx, dy);
        shader.setLocalMatrix(scaleMat);
        imagePaint.setShader(shader);
        drawRect.set(x, y, x + dw, y + dh);
        if (radius > 0f) {
            canvas.drawRoundRect(drawRect, radius, radius, imagePaint);
        } else {
            canvas.drawRect(drawRect, imagePaint);
        }
        imagePaint.setShader(null);
    }

    // ------------------------------------------------------------------
    // Image loading
    // ------------------------------------------------------------------
    public final void preloadImages(int pageIndex) {
        // Builds the set of URLs that must stay loaded: the background, the logo and the images of
        // the given page and the next one. It then releases every loaded or pending URL outside
        // that set.
        HashSet<String> required = new HashSet<>();
        if (model.backgroundImageUrl.length() > 0) {
            required.add(model.backgroundImageUrl);
            // Requested sizes depend on use: 1920×1080 for the background, 128×128 for the logo,
            // 1280×720 for a single-page image and 256×256 for a grid thumbnail.
            loadBitmap(1920, 1080, model.backgroundImageUrl);
        }
        if (model.logoUrl.length() > 0) {
            required.add(model.logoUrl);
            loadBitmap(128, 128, model.logoUrl);
        }
        int count = pageCount();
        if (count > 0) {
            // current page and the next one
            for (int offset = 0; offset < 2; offset++) {
                // Wraps past the last page: with three pages and index 2 the pages are 2 and 0.
                // With one page both offsets give page 0, and the repeat is harmless because the
                // set and loadBitmap both ignore duplicates.
                int next = (pageIndex + offset) % count;
                List urls = EmptyLists.EMPTY;
                if (model.singleLayout) {
                    CatalogueItem item = (CatalogueItem) ListUtils.getOrNull(next, model.singlePages);
                    String img = item != null ? item.imageUrl : null;
                    if (img == null) {
                        img = "";
                    }
                    if (img.length() != 0) {
                        urls = ListFactory.listOf(img);
                    }
                } else if (model.showProductImages) {
                    List sections = (List) ListUtils.getOrNull(next, model.multiPages);
                    if (sections != null) {
                        ArrayList<String> imageUrls = new ArrayList<>();
                        urls = imageUrls;
                        for (CatalogueSection section : (Iterable<CatalogueSection>) sections) {
                            ArrayList<String> sectionUrls = new ArrayList<>();
                            for (CatalogueItem item : (Iterable<CatalogueItem>) section.items) {
                                String url;
                                if (item == null || (url = item.imageUrl).length() <= 0) {
                                    url = null;
                                }
                                if (url != null) {
                                    sectionUrls.add(url);
                                }
                            }
                            ListAppender.appendTo(sectionUrls, imageUrls);
                        }
                    }
                }
                for (String url : (List<String>) urls) {
                    required.add(url);
                    if (model.singleLayout) {
                        loadBitmap(1280, 720, url);
                    } else {
                        loadBitmap(256, 256, url);
                    }
                }
            }
        }

        // unload everything not required
        Iterator iterator = CollectionUtils.keyIterator(loadedBitmaps);
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            if (!required.contains(url)) {
                releaseBitmap(url);
            }
        }
        // Pending requests outside the set are cancelled too, so a quick page change does not keep
        // loading images that are no longer needed.
        Iterator pendingIterator = CollectionUtils.keyIterator(pendingRequests);
        while (pendingIterator.hasNext()) {
            String url = (String) pendingIterator.next();
            if (!required.contains(url)) {
                releaseBitmap(url);
            }
        }
    }

    private static final String logTag2 = "Disploy";

    public final void loadBitmap(int requestWidth, int requestHeight, String imageUrl) {
        // A URL that is already loaded or already requested is not requested again.
        if (loadedBitmaps.containsKey(imageUrl)) return;
        if (pendingRequests.containsKey(imageUrl)) return;
        GlideWarmer.INSTANCE.warmUp(getContext());
        // The listener is registered in pendingRequests before the request starts, so
        // releaseBitmap can cancel it at any point after this.
        ImageLoadListener listener = new ImageLoadListener(this, imageUrl, 12);
        pendingRequests.put(imageUrl, listener);
        ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext())
                .e()
                .C(imageUrl)
                .j(requestWidth, requestHeight);
        request.into(listener, null, request, Logger.CALLBACK_EXECUTOR);
    }

    public final void releaseBitmap(String imageUrl) {
        // Cancels a pending request if one exists, logging any failure and otherwise ignoring it,
        // and always drops the bitmap entry; the bitmap itself is not recycled here.
        RequestTarget target = pendingRequests.remove(imageUrl);
        if (target != null) {
            try {
                a.c(getContext().getApplicationContext()).o(target);
            } catch (Exception error) {
                String message = "could not release '" + imageUrl + "': " + error.getMessage();
                Log.w(logTag2, "[ProductCatalogueView] " + message);
                AnalyticsLogger.INSTANCE.log("W", "ProductCatalogueView", message, null);
                Logger.log("W", "ProductCatalogueView", message);
            }
        }
        loadedBitmaps.remove(imageUrl);
    }

    public final void releaseAll() {
        // Cancels every pending request and then clears all loaded bitmaps in one step.
        Iterator iterator = CollectionUtils.keyIterator(pendingRequests);
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            releaseBitmap(url);
        }
        loadedBitmaps.clear();
    }

    // ------------------------------------------------------------------
    // Typeface resolution
    // ------------------------------------------------------------------
    public final Typeface resolveTypeface(FontFamily family, int weight) {
        // Ordinal 1 with weight 700 gives the key 1700; keys stay distinct for weights below 1000.
        int hash = family.ordinal() * 1000 + weight;
        Typeface cached = typefaceCache.get(hash);
        if (cached != null) return cached;

        Typeface result;
        switch (family.ordinal()) {
            case 0:
                result = withWeight(Typeface.SANS_SERIF, weight);
                break;
            case 1:
                result = withWeight(Typeface.SERIF, weight);
                break;
            case 2:
                result = withWeight(Typeface.MONOSPACE, weight);
                break;
            case 3:
                int resourceId;
                // The bundled script font is chosen by weight: semibold for 600 and up, medium for
                // 500 to 599, regular below that.
                if (weight >= 600) {
                    resourceId = R.font.dancing_script_semibold;
                } else if (weight >= 500) {
                    resourceId = R.font.dancing_script_medium;
                } else {
                    resourceId = R.font.dancing_script_regular;
                }
                Typeface base = Typeface.SERIF;
                Typeface font = null;
                try {
                    font = FontLoader.load(getContext(), resourceId);
                } catch (Exception error) {
                    String message = "bundled font " + resourceId + " unavailable: " + error.getMessage();
                    Log.w(logTag2, "[ProductCatalogueView] " + message);
                    AnalyticsLogger.INSTANCE.log("W", "ProductCatalogueView", message, null);
                    Logger.log("W", "ProductCatalogueView", message);
                }
                // A failed or null load falls back to serif at the requested weight. That fallback
                // is cached, so the load is not retried for this key.
                result = font != null ? font : withWeight(base, weight);
                break;
            default:
                FatalErrors.noWhenBranchMatched();
                return null;
        }

        typefaceCache.put(hash, result);
        return result;
    }


}
