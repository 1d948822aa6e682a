/*
 * Renders a car-dealership signage carousel as a custom Android View, driven by a CarouselState of
 * product pages drawn in one of three layout branches chosen by the layout's ordinal. bind()
 * stores the state and restarts the slide clock. It then recomputes pixel text metrics from the
 * configured font sizes and the view width, prefetches bitmaps for the current and next page, and
 * schedules redraws. onDraw derives the visible page and its fade progress from the time since
 * lastBindTime, trims bitmaps when the page changes, and builds per-page layout objects that stay
 * cached by page index until metrics are recomputed. Paint, TextPaint, Matrix, RectF and Path
 * instances are shared across all drawing helpers, so each helper sets shader, color and alpha
 * itself before drawing.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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

import unnamed.ChipRow;
import unnamed.PixelGridDecoder;
import unnamed.MathUtils;
import unnamed.RoundUtils;
import unnamed.AppBootstrap;
import unnamed.ItemGuard;
import unnamed.RequestTarget;
import unnamed.StringUtils;
import unnamed.ListUtils;
import unnamed.ListFactory;
import unnamed.BezierUtils;
import unnamed.IterableUtils;
import unnamed.BottomLayout;
import unnamed.ExhaustiveGuard;
import unnamed.CarouselState;
import unnamed.Logger;
import unnamed.EmptyLists;
import unnamed.FontFamily;
import unnamed.ImageLoadListener;
import unnamed.WrappedLines;
import unnamed.NumberUtils;
import unnamed.Product;
import unnamed.LayoutType;
import unnamed.CollectionUtils;
import unnamed.GridItemLayout;
import unnamed.TileLayout;
import unnamed.GridPageLayout;
import unnamed.FrameRunnable2;
import unnamed.ImageRequest;
import unnamed.GridRow;
import unnamed.AnalyticsLogger;
import unnamed.FontLoader;
import unnamed.MeasuredChip;
import unnamed.GlideWarmer;
import unnamed.ClampUtils;

/**
 * All state is touched from the UI thread callbacks of View (draw, attach, size and visibility
 * changes) and from bind, so the shared caches and paints are not guarded by locks here.
 */
public final class CarDealershipAppView extends View {
    /**
     * Fixed colors: the view background, the card fill drawn over a white rounded rect, the
     * card-layout description fallback, the translucent chip fill, and the translucent shadow used
     * for the QR card and card-layout title text.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("#e0f2fe");
    public static final int CARD_COLOR = Color.parseColor("#f9fafb");
    public static final int ACCENT_COLOR = Color.parseColor("#dc2626");
    public static final int SHADOW_COLOR = Color.parseColor("#80000000");
    public static final int DIVIDER_COLOR = Color.parseColor("#1a000000");
    /**
     * Elapsed-realtime anchor of the slide clock; onDraw and scheduleAnimation derive page index,
     * fade progress and delays from now minus this value. Resetting it in bind, on attach and on
     * becoming visible restarts the carousel at its first page with a fresh fade-in.
     */
    public long lastBindTime;
    /**
     * Starts as a default CarouselState so draw and layout code can read it before the first bind;
     * bind replaces it wholesale.
     */
    public CarouselState viewModel = new CarouselState();
    /**
     * These text sizes and line heights are placeholders in pixels; recomputeMetrics overwrites
     * every one of them from the bound state and the current width before layouts are built.
     */
    public float titleTextSize = 16.0f;
    public float titleLineHeight = 24.0f;
    public float subtitleTextSize = 16.0f;
    public float subtitleLineHeight = 24.0f;
    public float priceTextSize = 16.0f;
    public float priceLineHeight = 20.0f;
    public float badgeTextSize = 18.0f;
    public float spacing = 20.0f;
    public float specTextSize = 16.0f;
    public float specLineHeight = 24.0f;
    public float detailTextSize = 16.0f;
    public float detailLineHeight = 24.0f;
    public float optionTextSize = 16.0f;
    public float optionLineHeight = 24.0f;
    public float footerTextSize = 18.0f;
    public float footerPriceSize = 20.0f;
    public float compactTitleSize = 16.0f;
    public float compactTitleLineHeight = 24.0f;
    public float compactPriceTextSize = 16.0f;
    public float compactPriceLineHeight = 24.0f;
    public float compactFooterTextSize = 18.0f;
    public float compactFooterPriceSize = 20.0f;
    /**
     * Grid layouts per page index; every entry embeds measured text, so recomputeMetrics clears
     * this map whenever sizes or width may have changed.
     */
    public final HashMap<Integer, GridPageLayout> gridLayoutCache = new HashMap<>();
    /**
     * Card-layout results per page index, built lazily by drawCard and cleared together with the
     * other layout caches.
     */
    public final HashMap<Integer, GridItemLayout> cardLayoutCache = new HashMap<>();
    /**
     * Bottom-overlay layouts per page index, built lazily in onDraw and cleared in
     * recomputeMetrics.
     */
    public final HashMap<Integer, BottomLayout> bottomLayoutCache = new HashMap<>();
    /**
     * Page last seen by onDraw; -1 means none, so the next draw always calls trimCaches for its
     * page.
     */
    public int lastPageIndex = -1;
    /**
     * Anti-aliased fill paint shared by background, panel, gradient, chip and check-mark drawing;
     * callers reset shader, color and alpha before each use.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint;
    public final Paint bitmapPaint;
    public final Paint barcodePaint;
    public final TextPaint textPaint;
    public final TextPaint measurePaint;
    public final Matrix shaderMatrix;
    public final RectF scratchRect;
    public final Path checkPath;
    /**
     * Decoded bitmaps keyed by image URL; onDraw only draws entries that pass isBitmapReady.
     */
    public final HashMap<String, Bitmap> bitmapCache;
    /**
     * In-flight image loads keyed by URL; an entry here blocks a second request for the same URL
     * until releaseBitmap removes it.
     */
    public final HashMap<String, Object> pendingLoads;
    /**
     * Resolved typefaces keyed by family ordinal times 1000 plus weight.
     */
    public final HashMap<Integer, Typeface> typefaceCache;
    /**
     * Runnable that scheduleAnimation removes and reposts, either on the next animation frame or
     * after a delay; it is removed on detach and when the view stops being visible.
     */
    public final FrameRunnable2 invalidateRunnable;
    public final boolean visibilityTracking;

    /**
     * Primary constructor; every other constructor funnels here, and it allocates the reusable
     * drawing objects once so onDraw itself allocates only shaders and layout data.
     */
    public CarDealershipAppView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        Paint stroke = new Paint(1);
        stroke.setStyle(Paint.Style.STROKE);
        this.strokePaint = stroke;
        this.bitmapPaint = CollectionUtils.newPaint(1, true);
        this.barcodePaint = new Paint(1);
        this.textPaint = new TextPaint(1);
        this.measurePaint = new TextPaint(1);
        this.shaderMatrix = new Matrix();
        this.scratchRect = new RectF();
        this.checkPath = new Path();
        this.bitmapCache = new HashMap<>();
        this.pendingLoads = new HashMap<>();
        this.typefaceCache = new HashMap<>();
        this.invalidateRunnable = new FrameRunnable2(this, 7);
        this.visibilityTracking = true;
    }

    public CarDealershipAppView(Context context, AttributeSet attributeSet) {
        // Mask 4 leaves the 2 bit clear, so the attribute set passed in is kept.
        this(context, attributeSet, 4, 0);
    }

    // Bit 2 of defaultsMask drops the attribute set; the style attribute always falls back to 0.
    public CarDealershipAppView(Context context, AttributeSet attributeSet, int defaultsMask, int unused) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, 0);
    }

    public CarDealershipAppView(Context context) {
        // Mask 6 has the 2 bit set, so the attribute set is dropped, which here is already null.
        this(context, null, 6, 0);
    }

    /**
     * Converts a line box into a drawText y: the box's vertical center is top + lineHeight / 2
     * (top 100, lineHeight 24 gives 112), combined with the font's ascent and descent at the given
     * size and typeface by CollectionUtils.centeredBaseline.
     */
    public final float baselineY(float top, float lineHeight, float fontSize, Typeface typeface) {
        Paint.FontMetrics metrics = CollectionUtils.fontMetrics(this.textPaint, typeface, fontSize);
        float ascent = metrics.ascent;
        float descent = metrics.descent;
        return CollectionUtils.centeredBaseline(ascent, descent, 2.0f, top + (lineHeight / 2.0f));
    }

    /**
     * Returns 0 for empty text or a non-positive size. It measures on measurePaint, separate from
     * textPaint, so measuring while building layouts never changes the paint used for drawing.
     */
    public final float measureWidth(float size, Typeface typeface, String text) {
        if (text.length() == 0 || size <= 0.0f) {
            return 0.0f;
        }
        // Typeface and size are applied on every call because measurePaint is shared across all
        // measurements.
        this.measurePaint.setTypeface(typeface);
        this.measurePaint.setTextSize(size);
        return this.measurePaint.measureText(text);
    }

    /**
     * Trims the value and collapses each inner run of whitespace into one space, e.g. "  Red
     * car\tsale " becomes "Red car sale"; an input that trims to empty is returned as is.
     */
    public static String normalizeText(String value) {
        int i = 0;
        boolean pendingSpace = false;
        String trimmed = StringUtils.trim(value).toString();
        // Empty after trimming returns the trimmed string itself, so callers can test length() ==
        // 0 without special cases.
        if (trimmed.length() == 0) {
            return trimmed;
        }
        StringBuilder result = new StringBuilder(trimmed.length());
        int length = trimmed.length();
        while (i < length) {
            char ch = trimmed.charAt(i);
            if (AppBootstrap.isWhitespace(ch)) {
                pendingSpace = true;
            } else {
                // A space is emitted only before the next visible character and never at the
                // start, so runs collapse and no leading or trailing space can appear.
                if (pendingSpace && result.length() > 0) {
                    result.append(' ');
                }
                result.append(ch);
                pendingSpace = false;
            }
            i++;
        }
        return result.toString();
    }

    /**
     * Chooses which price string is the headline price: the discounted price when discounts are
     * enabled and the discount parses to a number above zero, otherwise the regular price.
     */
    public final String priceText(Product product) {
        boolean discountEnabled = this.viewModel.discountEnabled;
        if (discountEnabled) {
            String discount = product.discount;
            Float discountValue = NumberUtils.toFloatOrNull(discount);
            float value = discountValue != null ? discountValue.floatValue() : 0.0f;
            // A discount that is missing or does not parse counts as 0, so "abc" or "0" keeps the
            // regular price while "15" selects discountedPrice.
            if (value > 0.0f) {
                return product.discountedPrice;
            }
        }
        return product.price;
    }

    /**
     * Returns the regular price as the struck-through "original" price only when prices are shown,
     * discounts are enabled and the discount is positive; in every other case it returns "", which
     * callers treat as no original-price line.
     */
    public final String subtitleText(Product product) {
        CarouselState carouselState = this.viewModel;
        if (!carouselState.showPrice) {
            return "";
        }
        if (!carouselState.discountEnabled) {
            return "";
        }
        String discount = product.discount;
        Float discountValue = NumberUtils.toFloatOrNull(discount);
        float value = discountValue != null ? discountValue.floatValue() : 0.0f;
        return value <= 0.0f ? "" : product.price;
    }

    /**
     * Wraps text into lines no wider than maxWidth by greedy word packing; words wider than a
     * whole line are cut into character chunks. The result feeds layout heights (line count times
     * line height) and the per-line draw loops.
     */
    public final List wrapLines(String text, Typeface typeface, float size, float maxWidth) {
        String normalizedText = normalizeText(text);

        // Empty text, a non-positive width or a non-positive size yields the shared empty list, so
        // callers get zero lines and zero height.
        if (normalizedText.length() == 0 || maxWidth <= 0.0f || size <= 0.0f) {
            return EmptyLists.INSTANCE;
        }

        TextPaint measurePaintLocal = this.measurePaint;
        float measuredWidth = CollectionUtils.measureText(measurePaintLocal, typeface, size, normalizedText);

        // Fast path: text that fits in one line is returned as a single-element list without
        // splitting.
        if (measuredWidth <= maxWidth) {
            return ListFactory.listOf(normalizedText);
        }

        ArrayList<String> lineBuffer = new ArrayList<>();
        StringBuilder currentLine = new StringBuilder();
        float maxWidthLocal = maxWidth;

        // Normalized text contains only single spaces, so splitting on ' ' yields words; empty
        // pieces are still skipped.
        for (String split : (List<String>) StringUtils.split(normalizedText, new char[]{' '})) {
            if (split.length() == 0) {
                continue;
            }

            // The candidate is the current line plus a space and the next word, or just the word
            // when the line is empty.
            String candidate = currentLine.length() == 0 ? split : CollectionUtils.joinWith(currentLine, " ", split);
            // Candidate widths are measured on the same paint without reapplying typeface or size.
            float candidateWidth = measurePaintLocal.measureText(candidate);

            if (candidateWidth <= maxWidthLocal) {
                currentLine = new StringBuilder(candidate);
            } else {
                // When the candidate overflows, the line built so far is committed and the word
                // starts a fresh line.
                if (currentLine.length() > 0) {
                    lineBuffer.add(currentLine.toString());
                }
                // Words wider than the line are broken into chunks that fit.
                while (measurePaintLocal.measureText(split) > maxWidthLocal && split.length() > 1) {
                    // Scans prefix lengths upward: left grows while the first left + 1 characters
                    // fit, and setting right = left ends the loop at the first overflowing prefix.
                    // If 7 characters fit and 8 do not, left ends at 7.
                    int left = 0;
                    int right = split.length();
                    while (left < right) {
                        float checkWidth = measurePaintLocal.measureText(split, 0, left + 1);
                        if (checkWidth <= maxWidthLocal) {
                            left++;
                        } else {
                            right = left;
                        }
                    }
                    // At least one character is taken per chunk, so a single character wider than
                    // maxWidth still makes progress instead of looping forever.
                    int charCount = Math.max(1, left);
                    split = CollectionUtils.splitInto(split, 0, charCount, lineBuffer, charCount);
                }
                // Whatever remains of the word after chunking starts the next line and can have
                // further words appended.
                currentLine = new StringBuilder(split);
            }
        }

        // The last partially filled line is flushed here, since the loop only commits a line when
        // it overflows.
        if (currentLine.length() > 0) {
            lineBuffer.add(currentLine.toString());
        }

        return lineBuffer;
    }

    /**
     * Resolves a family and numeric weight to a Typeface and memoizes it. The three built-in
     * families use weightedTypeface; the bundled-font family loads a resource chosen by weight and
     * falls back to weighted serif.
     */
    public final Typeface typeface(FontFamily family, int weight) {
        // Weights stay below 1000, so keys cannot collide across families; family ordinal 3 with
        // weight 600 gives key 3600.
        int cacheKey = family.ordinal() * 1000 + weight;
        Typeface cached = this.typefaceCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Typeface resolved;
        switch (family.ordinal()) {
            case 0:
                resolved = weightedTypeface(Typeface.SANS_SERIF, weight);
                break;
            case 1:
                resolved = weightedTypeface(Typeface.SERIF, weight);
                break;
            case 2:
                resolved = weightedTypeface(Typeface.MONOSPACE, weight);
                break;
            case 3:
                int fontResId;
                // Weight thresholds pick the resource: 600 and above semibold, 500 to 599 medium,
                // anything lower regular.
                if (weight >= 600) {
                    fontResId = R.font.dancing_script_semibold;
                } else if (weight >= 500) {
                    fontResId = R.font.dancing_script_medium;
                } else {
                    fontResId = R.font.dancing_script_regular;
                }

                Typeface serif = Typeface.SERIF;
                resolved = null;
                // A failed load is logged as a warning to Logcat, the analytics logger and the app
                // logger, and leaves resolved null so the serif fallback below is used.
                try {
                    resolved = FontLoader.load(this.getContext(), fontResId);
                } catch (Exception e) {
                    String message = "bundled font " + fontResId + " unavailable: " + e.getMessage();
                    Log.w("SignageApp", "[CarDealershipView] ".concat(message));
                    AnalyticsLogger.INSTANCE.log("W", "CarDealershipView", message, null);
                    Logger.log("W", "CarDealershipView", message);
                }
                // The fallback is cached like a real result, so a failing resource is attempted at
                // most once per family and weight key.
                if (resolved == null) {
                    resolved = weightedTypeface(serif, weight);
                }
                break;
            // No family ordinal outside 0 to 3 is expected; if one appears, ExhaustiveGuard is
            // invoked and null is returned without caching.
            default:
                ExhaustiveGuard.noBranchMatched();
                return null;
        }

        // Only the four handled families reach this put.
        this.typefaceCache.put(cacheKey, resolved);

        return resolved;
    }

    /**
     * Applies a new state. A different state drops cached bitmaps and the last page index, but
     * every call resets the slide clock, rebuilds metrics and layout caches, prefetches pages 0
     * and 1, and schedules a redraw.
     */
    public final void bind(CarouselState newViewModel) {
        // Equality is checked before the field is overwritten; an equal state keeps already-loaded
        // bitmaps and avoids reloading them.
        boolean sameState = newViewModel.equals(this.viewModel);
        this.viewModel = newViewModel;

        if (!sameState) {
            this.clearCaches();
            this.lastPageIndex = -1;
        }

        // The clock is restarted even for an equal state, so each bind shows the first page with a
        // fresh fade-in.
        this.lastBindTime = SystemClock.elapsedRealtime();

        LayoutType layoutType = newViewModel.layout;
        int itemCount = newViewModel.pages.size();
        long slideDuration = newViewModel.slideDurationMs;
        boolean largeFont = newViewModel.largeFont;
        boolean hasLoaded = newViewModel.hasData;

        String info = new StringBuilder()
                .append("bind → layout=")
                .append(layoutType)
                .append(" pages=")
                .append(itemCount)
                .append(" slide=")
                .append(slideDuration)
                .append("ms largeFont=")
                .append(largeFont)
                .append(" hasData=")
                .append(hasLoaded)
                .toString();

        Log.i("SignageApp", "[CarDealershipView] ".concat(info));
        AnalyticsLogger.INSTANCE.log("I", "CarDealershipView", info, null);
        Logger.log("I", "CarDealershipView", info);

        // Order matters: metrics must be recomputed before any layout is built, and trimCaches(0)
        // must run after the state is stored so it requests the new state's images.
        this.recomputeMetrics();
        this.trimCaches(0);
        this.scheduleAnimation();
        this.invalidate();
    }

    /**
     * Keeps only the images needed for currentPage and the page after it, requesting any that are
     * missing and releasing every other cached or pending URL.
     */
    public final void trimCaches(int currentPage) {
        HashSet<String> keepUrls = new HashSet<>();

        CarouselState state = this.viewModel;
        LayoutType layoutTypeMulti = LayoutType.MULTI;
        // The background image is kept and requested at 1920x1080 only for the MULTI layout with a
        // non-empty URL.
        boolean isMultiBackgroundCandidate = state.layout == layoutTypeMulti && state.backgroundImageUrl.length() > 0;

        if (isMultiBackgroundCandidate) {
            keepUrls.add(this.viewModel.backgroundImageUrl);
            requestBitmap(1920, 1080, this.viewModel.backgroundImageUrl);
        }

        int itemCount = this.viewModel.pages.size();

        if (itemCount > 0) {
            // Pages are taken modulo the page count, so with 3 pages and currentPage 2 the kept
            // pages are 2 and 0; with a single page, page 0 is visited twice.
            for (int offset = 0; offset < 2; offset++) {
                int index = (currentPage + offset) % itemCount;
                List<Product> productBucket = (List<Product>) ListUtils.getOrNull(index, this.viewModel.pages);

                Iterable urlList = EmptyLists.INSTANCE;

                if (productBucket != null) {
                    CarouselState carouselState = this.viewModel;
                    // In the MULTI layout product images are gathered only when showImages is set;
                    // the other layouts always gather them.
                    if (carouselState.layout != layoutTypeMulti || carouselState.showImages) {
                        ArrayList<String> imageUrls = new ArrayList<>();
                        urlList = imageUrls;

                        for (Product currentProduct : productBucket) {
                            String resolvedUrl = currentProduct.imageUrl;
                            // Products with an empty image URL contribute nothing to the keep set.
                            if (resolvedUrl.length() <= 0) {
                                resolvedUrl = null;
                            }
                            if (resolvedUrl != null) {
                                imageUrls.add(resolvedUrl);
                            }
                        }
                    }
                }

                // The URL is added to the keep set before requesting, so the sweep below never
                // releases an image just requested.
                for (Object urlItem : urlList) {
                    String nextUrl = (String) urlItem;
                    keepUrls.add(nextUrl);

                    // MULTI tiles are requested at 640x640, while the full-view layouts request
                    // 1920x1080.
                    if (this.viewModel.layout == layoutTypeMulti) {
                        requestBitmap(640, 640, nextUrl);
                        continue;
                    }
                    requestBitmap(1920, 1080, nextUrl);
                }
            }
        }

        // Sweeps both caches: any URL outside the keep set has its pending load released and its
        // bitmap entry removed.
        Iterator removeCacheIterator = CollectionUtils.keyIterator(this.bitmapCache);
        while (removeCacheIterator.hasNext()) {
            String cachedUrl = (String) removeCacheIterator.next();
            if (!keepUrls.contains(cachedUrl)) {
                this.releaseBitmap(cachedUrl);
            }
        }

        Iterator removePendingIterator = CollectionUtils.keyIterator(this.pendingLoads);
        while (removePendingIterator.hasNext()) {
            String pendingUrl = (String) removePendingIterator.next();
            if (!keepUrls.contains(pendingUrl)) {
                this.releaseBitmap(pendingUrl);
            }
        }
    }

    /**
     * Rebuilds every text size and line height from the state's optional font sizes and the view
     * width, and first empties all layout caches because cached layouts hold measurements taken
     * with the old values.
     */
    public final void recomputeMetrics() {
        this.gridLayoutCache.clear();
        this.cardLayoutCache.clear();
        this.bottomLayoutCache.clear();
        float width = (float) this.getWidth();
        // Title, subtitle (from badgeFontSize) and price (from descriptionFontSize) default to 16
        // px when unset or invalid; their line heights are 1.5x, 1.5x and 1.25x the size.
        float sizeOrDefault = sizeOrDefault(this.viewModel.titleFontSize, 16.0f);
        this.titleTextSize = sizeOrDefault;
        this.titleLineHeight = sizeOrDefault * 1.5f;
        float sizeOrDefault2 = sizeOrDefault(this.viewModel.badgeFontSize, 16.0f);
        this.subtitleTextSize = sizeOrDefault2;
        this.subtitleLineHeight = sizeOrDefault2 * 1.5f;
        float sizeOrDefault3 = sizeOrDefault(this.viewModel.descriptionFontSize, 16.0f);
        this.priceTextSize = sizeOrDefault3;
        this.priceLineHeight = sizeOrDefault3 * 1.25f;
        this.badgeTextSize = sizeOrDefault(this.viewModel.originalPriceFontSize, 18.0f);
        this.spacing = 20.0f;
        // Card-layout sizes fall back to a share of the width; for a 1200 px wide view the title
        // default is 1.8 percent, 21.6 px, with a 32.4 px line height.
        float specPrimary = sizeOrDefault(this.viewModel.titleFontSize, scaleForWidth(width, 1.6f, 3.0f, 1.7f, 1.8f));
        this.specTextSize = specPrimary;
        this.specLineHeight = specPrimary * 1.5f;
        float detailPrimary = sizeOrDefault(this.viewModel.descriptionFontSize, scaleForWidth(width, 1.4f, 2.5f, 1.4f, 1.4f));
        this.detailTextSize = detailPrimary;
        this.detailLineHeight = detailPrimary * 1.5f;
        // Feature-list text has no configured override and always follows the width; 1200 px wide
        // gives 1.2 percent, 14.4 px.
        float optionPrimary = scaleForWidth(width, 1.4f, 2.0f, 1.4f, 1.2f);
        this.optionTextSize = optionPrimary;
        this.optionLineHeight = optionPrimary * 1.5f;
        this.footerTextSize = sizeOrDefault(this.viewModel.originalPriceFontSize, 18.0f);
        this.footerPriceSize = sizeOrDefault(this.viewModel.priceFontSize, 20.0f);
        float compactSpecPrimary = sizeOrDefault(this.viewModel.titleFontSize, scaleForWidth(width, 1.6f, 3.0f, 1.6f, 1.6f));
        this.compactTitleSize = compactSpecPrimary;
        this.compactTitleLineHeight = compactSpecPrimary * 1.5f;
        float compactPricePrimary = sizeOrDefault(this.viewModel.descriptionFontSize, scaleForWidth(width, 1.4f, 3.0f, 1.4f, 1.4f));
        this.compactPriceTextSize = compactPricePrimary;
        this.compactPriceLineHeight = compactPricePrimary * 1.5f;
        this.compactFooterTextSize = sizeOrDefault(this.viewModel.originalPriceFontSize, 18.0f);
        this.compactFooterPriceSize = sizeOrDefault(this.viewModel.priceFontSize, 20.0f);
    }

    /**
     * Posts the single redraw runnable according to where the slide clock stands: every frame
     * while a fade is in progress, otherwise delayed to the next slide boundary.
     */
    public final void scheduleAnimation() {
        FrameRunnable2 runnable = this.invalidateRunnable;
        // Any earlier post is removed first, so at most one redraw is ever queued.
        this.removeCallbacks(runnable);

        // Nothing is scheduled without data, when the view is not VISIBLE (0), or when it is
        // detached.
        if (!this.viewModel.hasData || this.getVisibility() != 0 || !this.isAttachedToWindow()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        int pageCount = this.viewModel.pages.size();
        long elapsed = Math.max(0L, now - this.lastBindTime);

        CarouselState carouselState = this.viewModel;

        // SINGLE_BOTTOM uses no fade; every other layout fades over 1000 ms.
        long transitionDuration;
        if (carouselState.layout == LayoutType.SINGLE_BOTTOM) {
            transitionDuration = 0L;
        } else {
            transitionDuration = 1000L;
        }

        // With zero or one page there is no slide change, so frames are posted only during the
        // initial fade-in and then scheduling stops.
        if (pageCount < 2) {
            if (transitionDuration > 0L && elapsed < transitionDuration) {
                this.postOnAnimation(runnable);
            }
            return;
        }

        // Slide durations below 1000 ms are raised to 1000. The first cycle fades in during its
        // first 1000 ms, while later cycles fade out and in over the first 2000 ms. With 5000 ms
        // slides and 12500 ms elapsed, cycle 2 is at phase 2500, so the view waits 2500 ms until
        // the boundary at 15000.
        long safeSlideDuration = Math.max(1000L, carouselState.slideDurationMs);
        long phase = elapsed % safeSlideDuration;
        long cycleIndex = elapsed / safeSlideDuration;

        // Animate frame by frame while a fade is running, otherwise wait for the next slide.
        if (transitionDuration > 0L
                && (cycleIndex == 0L ? phase < transitionDuration : phase < transitionDuration * 2L)) {
            this.postOnAnimation(runnable);
            return;
        }

        // The delay is kept at 1 ms or more so a post is always in the future.
        long remainingDelay = Math.max(1L, safeSlideDuration - phase);
        this.postDelayed(runnable, remainingDelay);
    }

    // Ease curve: solves the x-curve by Newton iteration, then evaluates the y-curve.
    public static float easeProgress(float value) {
        // The input is clamped to 0..1, and the endpoints are returned exactly, so callers can
        // pass raw elapsed ratios above 1.
        float clamped = ClampUtils.clamp(value, 0.0f, 1.0f);
        if (clamped <= 0.0f || clamped >= 1.0f) {
            return clamped;
        }

        float t = clamped;

        // At most six Newton steps start from t equal to the input, stop once the x-curve is
        // within 1e-5 of the target, and keep t inside 0..1.
        for (int i = 0; i < 6; i++) {
            float deltaX = bezierY(t, 0.58f) - clamped;

            if (Math.abs(deltaX) < 1.0E-5f) {
                return bezierY(t, 1.0f);
            }

            float inverse = 1.0f - t;
            float derivativeAtT = CollectionUtils.quadProductPlus(t, 3.0f, t, 0.42000002f,
                    CollectionUtils.quadProductPlus(inverse, 6.0f, t, 0.58f,
                            MathUtils.quadProduct(inverse, 3.0f, inverse, 0.0f)));

            // A near-zero slope would make the Newton step explode, so the current t is used as
            // is.
            if (Math.abs(derivativeAtT) < 1.0E-5f) {
                return bezierY(t, 1.0f);
            }

            t = ClampUtils.clamp(t - (deltaX / derivativeAtT), 0.0f, 1.0f);
        }

        return bezierY(t, 1.0f);
    }

    /**
     * Releases every pending load, then empties the bitmap map so bitmaps with no pending entry
     * are dropped as well.
     */
    public final void clearCaches() {
        Iterator keyIterator = CollectionUtils.keyIterator(this.pendingLoads);
        while (keyIterator.hasNext()) {
            String url = (String) keyIterator.next();
            this.releaseBitmap(url);
        }
        this.bitmapCache.clear();
    }

    /**
     * Reattaching re-arms the carousel: callbacks and bitmaps were dropped on detach.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching emptied the caches, so the next draw trims again and reloads its images.
        this.lastPageIndex = -1;
        // The clock restarts on reattach, so the carousel resumes from its first page with a
        // fade-in.
        if (this.viewModel.hasData && this.getVisibility() == 0) {
            this.lastBindTime = SystemClock.elapsedRealtime();
            this.scheduleAnimation();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // The redraw runnable is removed before caches are cleared, so no redraw fires against an
        // emptied view.
        this.removeCallbacks(this.invalidateRunnable);
        this.clearCaches();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width-dependent sizes and every cached layout depend on the view size, so they are
        // rebuilt here.
        this.recomputeMetrics();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // visibilityTracking is set true in the constructor, so this check passes for every
        // instance built by the shown constructors.
        if (!this.visibilityTracking) {
            return;
        }

        // Any visibility other than VISIBLE (0) stops the redraw loop; becoming visible with data
        // restarts the clock and the loop.
        if (visibility != 0) {
            this.removeCallbacks(this.invalidateRunnable);
            return;
        }

        if (this.viewModel.hasData) {
            this.lastBindTime = SystemClock.elapsedRealtime();
            this.scheduleAnimation();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Draws the background, works out the page and fade progress from the clock, trims images
        // on page change, then draws the layout branch for the state's layout ordinal.
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();

        if (width <= 0.0f || height <= 0.0f) {
            return;
        }

        // The fill paint may still carry a shader or alpha from a previous draw, so both are reset
        // before the background.
        this.fillPaint.setShader((Shader) null);
        this.fillPaint.setAlpha(255);
        this.fillPaint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(0.0f, 0.0f, width, height, this.fillPaint);
        // A white rounded rect with radius 8 is drawn first and the card color with radius 2 on
        // top of it, over the same bounds.
        this.fillPaint.setColor(-1);
        this.scratchRect.set(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(this.scratchRect, 8.0f, 8.0f, this.fillPaint);
        this.fillPaint.setColor(CARD_COLOR);
        canvas.drawRoundRect(this.scratchRect, 2.0f, 2.0f, this.fillPaint);

        CarouselState state = this.viewModel;

        // Without data or with no pages only the background is drawn.
        if (!state.hasData) {
            return;
        }

        int itemCount = state.pages.size();
        boolean hasItems = !(itemCount == 0);
        if (!hasItems) {
            return;
        }

        // Example for 3 pages of 5000 ms: at 11400 ms since bind, page 2 is shown with progress
        // ease(0.4) as it fades in; at 10300 ms, page 1 is shown at 1 - ease(0.3) as it fades out.
        long now = SystemClock.elapsedRealtime();
        long sinceBind = Math.max(0L, now - this.lastBindTime);

        long transitionMs;
        CarouselState carouselState = this.viewModel;
        boolean isSingleBottomLayout = carouselState.layout == LayoutType.SINGLE_BOTTOM;

        if (isSingleBottomLayout) {
            transitionMs = 0L;
        } else {
            transitionMs = 1000L;
        }

        long duration = Math.max(1000L, carouselState.slideDurationMs);

        boolean useTransition = transitionMs > 0L;

        int pageIndex;
        float progress;

        // A single page fades in over the first second; since easeProgress clamps, progress then
        // stays 1.
        if (itemCount <= 1) {
            if (useTransition) {
                progress = easeProgress((float) sinceBind / (float) transitionMs);
            } else {
                progress = 1.0f;
            }
            pageIndex = 0;
        } else {
            long totalElapsed = sinceBind;
            // The page index is the number of whole slides elapsed modulo the page count.
            pageIndex = (int) ((totalElapsed / duration) % itemCount);

            if (useTransition) {
                long stableWindow = transitionMs;
                long localTime = totalElapsed % duration;
                long firstStagePosition = totalElapsed / duration;

                // The very first slide only fades in, because there is no previous page to fade
                // out.
                if (firstStagePosition == 0L) {
                    progress = easeProgress((float) localTime / (float) stableWindow);
                } else if (localTime < stableWindow) {
                    // During the first transition window of each later slide, the previous page is
                    // shown fading out; adding itemCount keeps the modulo non-negative.
                    pageIndex = (int) (((firstStagePosition - 1L) + itemCount) % itemCount);
                    progress = 1.0f - easeProgress((float) localTime / (float) stableWindow);
                } else if (localTime < 2L * stableWindow) {
                    progress = easeProgress((float) (localTime - stableWindow) / (float) stableWindow);
                } else {
                    progress = 1.0f;
                }
            } else {
                progress = 1.0f;
            }
        }

        // trimCaches runs once per page change rather than every frame, prefetching that page and
        // the next one.
        if (pageIndex != this.lastPageIndex) {
            this.lastPageIndex = pageIndex;
            this.trimCaches(pageIndex);
        }

        int layoutIndex = this.viewModel.layout.ordinal();

        // Layout branches are chosen by ordinal: 0 is the tile grid, 1 the side-panel card, 2 the
        // full image with a bottom overlay.
        switch (layoutIndex) {
            // Grid branch: draws an optional background color and background image, then a cached
            // grid of product tiles faded by progress.
            case 0: {
                int saved = canvas.save();
                canvas.clipRect(0.0f, 0.0f, width, height);

                // A fully transparent background color skips the fill entirely.
                if (Color.alpha(this.viewModel.backgroundColor) > 0) {
                    this.fillPaint.setShader((Shader) null);
                    this.fillPaint.setColor(this.viewModel.backgroundColor);
                    this.fillPaint.setAlpha(Color.alpha(this.viewModel.backgroundColor));
                    canvas.drawRect(0.0f, 0.0f, width, height, this.fillPaint);
                }

                Bitmap multiBitmap = this.bitmapCache.get(this.viewModel.backgroundImageUrl);

                // The background image is drawn only when its URL is non-empty and a usable bitmap
                // is cached; its opacity is scaled to a 0..255 layer alpha by
                // CollectionUtils.toClampedInt.
                if (this.viewModel.backgroundImageUrl.length() > 0 && isBitmapReady(multiBitmap)) {
                    // An opacity that yields alpha 0 skips both the layer and the draw.
                    int multiAlpha = CollectionUtils.toClampedInt(this.viewModel.backgroundOpacity, 255.0f, 0, 255);

                    if (multiAlpha > 0) {
                        int sLayer = canvas.saveLayerAlpha(0.0f, 0.0f, width, height, multiAlpha);
                        float coverHeight = Math.max(height * 0.5f, height);
                        this.drawCover(canvas, multiBitmap, 0.0f, 0.0f, width, coverHeight, 0.0f);
                        canvas.restoreToCount(sLayer);
                    }
                }

                // The grid layout for this page is built once and reused until recomputeMetrics
                // clears it.
                Integer pageKey = pageIndex;
                GridPageLayout pageLayout = this.gridLayoutCache.get(pageKey);

                if (pageLayout == null) {
                    float gridWidth = (float) this.getWidth();

                    if (!(gridWidth <= 0.0f) && this.getHeight() > 0) {
                        List<Product> productIterator = (List<Product>) ListUtils.getOrNull(pageIndex, this.viewModel.pages);

                        if (productIterator != null) {
                            int columnCount;

                            // Column count by width: with largeFont, 3 from 1024 px, 2 from 768
                            // px, else 1; otherwise 4 from 1024, 3 from 768, 2 from 400, else 1.
                            if (this.viewModel.largeFont) {
                                if (gridWidth >= 1024.0f) {
                                    columnCount = 3;
                                } else if (gridWidth >= 768.0f) {
                                    columnCount = 2;
                                } else {
                                    columnCount = 1;
                                }
                            } else if (gridWidth >= 1024.0f) {
                                columnCount = 4;
                            } else if (gridWidth >= 768.0f) {
                                columnCount = 3;
                            } else if (gridWidth >= 400.0f) {
                                columnCount = 2;
                            } else {
                                columnCount = 1;
                            }

                            // Subtracting 48 leaves a 24 px margin on each side, matching the 24
                            // px first row y used when drawing.
                            float contentWidth = gridWidth - 48.0f;

                            if (!(contentWidth <= 0.0f)) {
                                // Cells share the content width after 12 px gutters; a 1280 px
                                // view with 4 columns gives (1232 - 36) / 4 = 299 px, and the
                                // width is never below 1.
                                float cellWidth = Math.max(1.0f, (contentWidth - (columnCount - 1) * 12.0f) / columnCount);
                                ArrayList<TileLayout> tiles =
                                        new ArrayList<>(IterableUtils.collectionSizeOrDefault(productIterator, 10));

                                for (Product product : productIterator) {
                                    Typeface labelTypeface = this.typeface(this.viewModel.titleFont, 600);
                                    Typeface badgeTypeface = this.typeface(this.viewModel.badgeFont, 600);
                                    String badgeText = product.badge;
                                    String imageUrl = product.imageUrl;

                                    float badgeWidth;
                                    if (badgeText.length() == 0) {
                                        badgeWidth = 0.0f;
                                    } else {
                                        // A badge is its text width plus 10 px of padding, with a
                                        // line-height-plus-2 height; an empty badge takes no
                                        // space.
                                        badgeWidth = this.measureWidth(this.subtitleTextSize, badgeTypeface, badgeText) + 8.0f + 2.0f;
                                    }

                                    float badgeHeight;
                                    if (badgeText.length() == 0) {
                                        badgeHeight = 0.0f;
                                    } else {
                                        badgeHeight = this.subtitleLineHeight + 2.0f;
                                    }

                                    // With largeFont the badge sits below the title, so the title
                                    // gets the full cell; otherwise the badge shares the row on
                                    // the right and the title width shrinks by the badge width.
                                    boolean largeFont = this.viewModel.largeFont;
                                    float labelWidth;
                                    if (largeFont) {
                                        labelWidth = cellWidth;
                                    } else {
                                        labelWidth = Math.max(1.0f, cellWidth - badgeWidth);
                                    }

                                    String heading = normalizeText(product.title);

                                    // Titles longer than 20 characters are cut to their first 10
                                    // plus "...", so a 25-character title becomes 13 characters.
                                    if (heading.length() > 20) {
                                        heading = StringUtils.take(10, heading).concat("...");
                                    }

                                    List<String> headingLines = this.wrapLines(heading, labelTypeface, this.titleTextSize, labelWidth);
                                    float headingHeight = headingLines.size() * this.titleLineHeight;
                                    // The header row is title plus badge when stacked, or the
                                    // taller of the two when side by side.
                                    float headingRowHeight = largeFont ? headingHeight + badgeHeight : Math.max(headingHeight, badgeHeight);

                                    Typeface descriptionTypeface = this.typeface(this.viewModel.descriptionFont, 200);
                                    List<String> descriptionLines = this.wrapLines(product.description, descriptionTypeface, this.priceTextSize, cellWidth);
                                    float descriptionHeight = descriptionLines.size() * this.priceLineHeight;
                                    Typeface originalPriceTypeface = this.typeface(this.viewModel.originalPriceFont, 600);
                                    String originalPrice = subtitleText(product);
                                    String originalPriceLine;
                                    if (originalPrice.length() == 0) {
                                        originalPriceLine = "";
                                    } else {
                                        originalPriceLine = BezierUtils.concat(this.viewModel.currency, originalPrice);
                                    }
                                    String priceLine = this.viewModel.showPrice ? BezierUtils.concat(this.viewModel.currency, this.priceText(product)) : "";
                                    // The price block is 0 when prices are hidden, 48 px (36 plus
                                    // a 12 gap) with an original price line, and 40 px otherwise.
                                    float priceBlockHeight = !this.viewModel.showPrice ? 0.0f
                                            : originalPriceLine.length() > 0 ? Math.max(36.0f, 28.0f) + 12.0f : 40.0f;

                                    Bitmap loadedBitmap;
                                    float imageWidth;
                                    float imageHeight;
                                    // An image takes 90 percent of the cell width with height kept
                                    // to the bitmap's aspect ratio; without a ready bitmap or with
                                    // images off, the tile reserves no image space.
                                    if (this.viewModel.showImages && imageUrl.length() > 0
                                            && (loadedBitmap = this.bitmapCache.get(imageUrl)) != null
                                            && isBitmapReady(loadedBitmap)) {
                                        imageWidth = 0.9f * cellWidth;
                                        imageHeight = loadedBitmap.getHeight() * imageWidth / loadedBitmap.getWidth();
                                    } else {
                                        imageWidth = 0.0f;
                                        imageHeight = 0.0f;
                                    }

                                    float originalPriceWidth = originalPriceLine.length() == 0 ? 0.0f
                                            : this.measureWidth(this.badgeTextSize, originalPriceTypeface, originalPriceLine);

                                    // A tile's height is image + header row + description lines +
                                    // price block + 8 px.
                                    tiles.add(new TileLayout(product, headingLines, badgeWidth, badgeHeight, headingRowHeight,
                                            descriptionLines, imageWidth, imageHeight, originalPriceLine, originalPriceWidth, priceLine,
                                            imageHeight + headingRowHeight + descriptionHeight + priceBlockHeight + 8.0f));
                                }

                                // Tiles are grouped into rows of columnCount, and each row takes
                                // the height of its tallest tile.
                                ArrayList rowChunks = ListUtils.chunked(tiles, columnCount);
                                ArrayList<GridRow> gridRows =
                                        new ArrayList<>(IterableUtils.collectionSizeOrDefault(rowChunks, 10));

                                for (Object chunk : rowChunks) {
                                    List<TileLayout> rowTileItems = (List<TileLayout>) chunk;
                                    Iterator<TileLayout> tileIterator = rowTileItems.iterator();

                                    // An empty chunk is not expected; ItemGuard is invoked and
                                    // drawing stops.
                                    if (!tileIterator.hasNext()) {
                                        ItemGuard.throwEmpty();
                                        return;
                                    }

                                    float maxHeight = tileIterator.next().height;
                                    while (tileIterator.hasNext()) {
                                        maxHeight = Math.max(maxHeight, tileIterator.next().height);
                                    }

                                    gridRows.add(new GridRow(rowTileItems, maxHeight));
                                }

                                pageLayout = new GridPageLayout(cellWidth, gridRows);
                                this.gridLayoutCache.put(pageKey, pageLayout);
                            }
                        }
                    }
                }

                // Progress 0..1 becomes an alpha 0..255; at alpha 0 the grid is skipped entirely.
                int alphaValue = CollectionUtils.toClampedInt(progress, 255.0f, 0, 255);

                if (pageLayout != null && alphaValue > 0) {
                    int gridSave;

                    // An offscreen layer is used only for partial fades; at full opacity a plain
                    // save is enough.
                    if (alphaValue < 255) {
                        gridSave = canvas.saveLayerAlpha(0.0f, 0.0f, width, height, alphaValue);
                    } else {
                        gridSave = canvas.save();
                    }

                    float rowY = 24.0f;

                    for (Object rowItem : pageLayout.rows) {
                        GridRow row = (GridRow) rowItem;
                        float rowHeight = row.height;
                        int tileIndex = 0;

                        for (Object tileItem : row.tiles) {
                            TileLayout tile = (TileLayout) tileItem;
                            float cellWidth = pageLayout.columnWidth;
                            float columnX = CollectionUtils.sumProductPlus(cellWidth, 12.0f, tileIndex, 24.0f);
                            float tileBottom = tile.height;
                            String offerLabel = tile.price;
                            String footerText = tile.originalPrice;
                            float badgeHeight = tile.badgeHeight;
                            float headerHeight = tile.headerHeight;
                            Product product = tile.product;
                            List<String> titleLines = tile.titleLines;

                            // Shorter tiles are centered vertically within their row's height.
                            float contentTop = Math.max(0.0f, (rowHeight - tileBottom) / 2.0f) + rowY;
                            float imageHeight = tile.imageHeight;

                            if (imageHeight > 0.0f) {
                                Bitmap normalImageBitmap = this.bitmapCache.get(product.imageUrl);

                                if (isBitmapReady(normalImageBitmap)) {
                                    float imageWidth = tile.imageWidth;
                                    // The image is centered horizontally within the cell and drawn
                                    // with 6 px rounded corners.
                                    float imageLeft = BezierUtils.centerOffset(cellWidth, imageWidth, 2.0f, columnX);
                                    this.drawCover(canvas, normalImageBitmap, imageLeft, contentTop, imageWidth, tile.imageHeight, 6.0f);
                                }

                                contentTop += imageHeight;
                            }

                            Typeface titleFont = this.typeface(this.viewModel.titleFont, 600);
                            float titleHeight = titleLines.size() * this.titleLineHeight;
                            boolean largeFont = this.viewModel.largeFont;
                            float badgeTop;
                            float startY;

                            // With largeFont the title starts at the content top and the badge
                            // follows below it; otherwise both are centered vertically inside the
                            // header row.
                            if (largeFont) {
                                badgeTop = titleHeight + contentTop;
                                startY = contentTop;
                            } else {
                                startY = BezierUtils.centerOffset(headerHeight, titleHeight, 2.0f, contentTop);
                                badgeTop = BezierUtils.centerOffset(headerHeight, badgeHeight, 2.0f, contentTop);
                            }

                            // The widest title line decides the title block's width; no lines give
                            // width 0.
                            Iterator<String> titleWidthIterator = titleLines.iterator();
                            Float widestTitle;

                            if (!titleWidthIterator.hasNext()) {
                                widestTitle = null;
                            } else {
                                float widest = this.measureWidth(this.titleTextSize, titleFont, titleWidthIterator.next());

                                while (titleWidthIterator.hasNext()) {
                                    widest = Math.max(widest, this.measureWidth(this.titleTextSize, titleFont, titleWidthIterator.next()));
                                }

                                widestTitle = widest;
                            }

                            float maxTitleWidth;
                            if (widestTitle != null) {
                                maxTitleWidth = widestTitle;
                            } else {
                                maxTitleWidth = 0.0f;
                            }

                            // With largeFont the title block is centered in the cell; otherwise it
                            // starts at the cell's left edge. Lines are drawn center-aligned on
                            // the block's midpoint in both cases.
                            float titleLineX = largeFont ? BezierUtils.centerOffset(cellWidth, maxTitleWidth, 2.0f, columnX) : columnX;

                            for (String line : titleLines) {
                                float textLeft = maxTitleWidth / 2.0f + titleLineX;
                                float textBaseline = this.baselineY(startY, this.titleLineHeight, this.titleTextSize, titleFont);
                                Integer lineColor = this.viewModel.titleColor;
                                this.drawText(canvas, line, textLeft, textBaseline, this.titleTextSize, titleFont,
                                        lineColor != null ? lineColor.intValue() : -16777216, Paint.Align.CENTER, false);
                                startY += this.titleLineHeight;
                            }

                            float badgeWidth = tile.badgeWidth;

                            if (badgeWidth > 0.0f) {
                                float badgeLeft;

                                if (largeFont) {
                                    badgeLeft = BezierUtils.centerOffset(cellWidth, badgeWidth, 2.0f, columnX);
                                } else {
                                    // In the side-by-side mode the badge is right-aligned to the
                                    // cell edge.
                                    badgeLeft = columnX + cellWidth - badgeWidth;
                                }

                                String badgeLabel = product.badge;
                                this.strokePaint.setShader((Shader) null);
                                this.strokePaint.setColor(-16777216);
                                this.strokePaint.setAlpha(255);
                                this.strokePaint.setStrokeWidth(1.0f);

                                // Insetting by half a pixel keeps the 1 px stroke inside the badge
                                // bounds.
                                this.scratchRect.set(badgeLeft + 0.5f, badgeTop + 0.5f, badgeLeft + badgeWidth - 0.5f, badgeTop + badgeHeight - 0.5f);
                                canvas.drawRoundRect(this.scratchRect, 6.0f, 6.0f, this.strokePaint);

                                Typeface chipTypeface = this.typeface(this.viewModel.badgeFont, 600);
                                float chipCenterX = badgeLeft + badgeWidth / 2.0f;
                                float chipTextY = baselineY(badgeTop + 1.0f, this.subtitleLineHeight, this.subtitleTextSize, chipTypeface);
                                Integer chipTextColor = this.viewModel.badgeColor;

                                this.drawText(canvas, badgeLabel, chipCenterX, chipTextY, this.subtitleTextSize, chipTypeface,
                                        chipTextColor != null ? chipTextColor.intValue() : -16777216, Paint.Align.CENTER, false);
                            }

                            // Description lines start under the header row and use the description
                            // typeface at weight 200.
                            float offerTextY = contentTop + headerHeight;
                            Typeface offerFont = this.typeface(this.viewModel.descriptionFont, 200);

                            for (String offerLine : (List<String>) tile.descriptionLines) {
                                float offerTextBaseline = baselineY(offerTextY, this.priceLineHeight, this.priceTextSize, offerFont);
                                Integer offerColor = this.viewModel.descriptionColor;
                                drawText(canvas, offerLine, columnX, offerTextBaseline, this.priceTextSize, offerFont,
                                        offerColor != null ? offerColor.intValue() : -16777216, Paint.Align.LEFT, false);
                                offerTextY = this.priceLineHeight + offerTextY;
                            }

                            CarouselState tileState = this.viewModel;
                            if (tileState.showPrice) {
                                // The price row sits 12 px below the description. A struck-through
                                // original price is drawn first, then the current price 12 px past
                                // its measured width.
                                float priceTop = offerTextY + 12.0f;
                                Typeface offerLineFont = this.typeface(tileState.originalPriceFont, 600);

                                if (footerText.length() > 0) {
                                    float offerLineY = baselineY(priceTop, 28.0f, this.badgeTextSize, offerLineFont);
                                    Integer footerColor = this.viewModel.originalPriceColor;
                                    drawText(canvas, footerText, columnX, offerLineY, this.badgeTextSize, offerLineFont,
                                            footerColor != null ? footerColor.intValue() : -16777216, Paint.Align.LEFT, true);
                                    // columnX is a per-tile local recomputed for the next tile, so
                                    // shifting it here only moves this tile's price.
                                    columnX = tile.originalPriceWidth + 12.0f + columnX;
                                }

                                if (offerLabel.length() > 0) {
                                    Typeface priceOfferFont = this.typeface(this.viewModel.priceFont, 600);
                                    // The current price's text size is the spacing field, which
                                    // recomputeMetrics fixes at 20.
                                    float offerPriceY = baselineY(priceTop, 28.0f, this.spacing, priceOfferFont);
                                    Integer priceOfferColor = this.viewModel.priceColor;
                                    drawText(canvas, offerLabel, columnX, offerPriceY, this.spacing, priceOfferFont,
                                            priceOfferColor != null ? priceOfferColor.intValue() : -16777216, Paint.Align.LEFT, false);
                                }
                            }

                            tileIndex++;
                        }

                        // The next row starts 12 px below the current one.
                        rowY = rowHeight + 12.0f + rowY;
                    }

                    canvas.restoreToCount(gridSave);
                }

                canvas.restoreToCount(saved);
                break;
            }
            case 1:
                drawCard(width, height, progress, pageIndex, canvas);
                break;
            case 2: {
                Integer pageIndexKey = pageIndex;
                // Bottom-overlay branch: the layout for the page's first product is built once and
                // cached by page index.
                BottomLayout bottomLayout = this.bottomLayoutCache.get(pageIndexKey);

                if (bottomLayout == null) {
                    float rightWidth = (float) this.getWidth();
                    float bottomHeight = (float) this.getHeight();

                    if (!(rightWidth <= 0.0f) && !(bottomHeight <= 0.0f)) {
                        List<Product> pageItems = (List<Product>) ListUtils.getOrNull(pageIndex, this.viewModel.pages);

                        if (pageItems != null) {
                            Product product = (Product) ListUtils.firstOrNull(pageItems);

                            if (product != null) {
                                // Text width removes the 1 px border on each side and 8 px padding
                                // each side; a 1080 px view gives 1062 px, never less than 1.
                                float textContentWidth = Math.max(1.0f, Math.max(1.0f, rightWidth - 2.0f) - 16.0f);

                                Typeface headingFont = this.typeface(this.viewModel.titleFont, 700);
                                List<String> headingLines = this.wrapLines(product.title, headingFont, this.compactTitleSize, textContentWidth);

                                Typeface priceFont = this.typeface(this.viewModel.descriptionFont, 400);
                                List<String> priceLines = this.wrapLines(product.description, priceFont, this.compactPriceTextSize, textContentWidth);

                                String subtitleText = this.subtitleText(product);
                                String footerNoteText;

                                if (subtitleText.length() == 0) {
                                    footerNoteText = "";
                                } else {
                                    // Price strings are the currency, a space and the amount; an
                                    // empty original price leaves the footer note empty.
                                    footerNoteText = MathUtils.concat3(this.viewModel.currency, " ", subtitleText);
                                }

                                String footerPriceText = "";

                                if (this.viewModel.showPrice) {
                                    footerPriceText = MathUtils.concat3(this.viewModel.currency, " ", this.priceText(product));
                                }

                                float footerNoteWidth = footerNoteText.length() == 0 ? 0.0f
                                        : this.measureWidth(this.compactFooterTextSize, this.typeface(this.viewModel.originalPriceFont, 400), footerNoteText);

                                float footerPriceWidth;
                                if (footerPriceText.length() == 0) {
                                    footerPriceWidth = 0.0f;
                                } else {
                                    footerPriceWidth = this.measureWidth(this.compactFooterPriceSize, this.typeface(this.viewModel.priceFont, 400), footerPriceText);
                                }

                                float footerMeasureWidth = Math.max(footerNoteWidth, footerPriceWidth);

                                // With prices shown the footer block is 84 px with an original
                                // price (48 + 36) and 48 px without; hidden prices give 0.
                                float footerBlockHeight = this.viewModel.showPrice ? (footerNoteText.length() <= 0 ? 12.0f : 48.0f) + 36.0f : 0.0f;

                                // The price area is at least 0.2727273 of the text width and at
                                // least the wider footer string, capped at the text width; chips
                                // get the rest. For 1062 px text and a 150 px footer, prices get
                                // 289.6 px and chips 772.4 px.
                                float priceAreaWidth = Math.min(textContentWidth, Math.max(0.2727273f * textContentWidth, footerMeasureWidth));
                                float chipAreaWidth = Math.max(0.0f, textContentWidth - priceAreaWidth);
                                Typeface chipFont = this.typeface(FontFamily.SANS, 400);

                                ArrayList<MeasuredChip> chips =
                                        new ArrayList<>(IterableUtils.collectionSizeOrDefault(product.features, 10));

                                for (Object feature : product.features) {
                                    String tag = (String) feature;
                                    float checkWidth = this.measureWidth(14.0f, chipFont, "✔");
                                    float tagWidth = this.measureWidth(14.0f, chipFont, tag);
                                    // Chip width is check width + label width + 26 + 8; drawing
                                    // puts the icon 13 px in from the chip's left (1 + 12) and the
                                    // label 8 px after the icon, leaving 13 px on the right.
                                    chips.add(new MeasuredChip(tag, checkWidth + 26.0f + 8.0f + tagWidth, checkWidth));
                                }

                                // Chips are flowed into rows that fit the chip area.
                                ArrayList<ChipRow> chipRows = new ArrayList<>();
                                // A row is flushed only when it already holds a chip, so a chip
                                // wider than the whole area still gets a row of its own.
                                ArrayList<MeasuredChip> currentRow = new ArrayList<>();
                                float chipRowWidth = 0.0f;

                                for (MeasuredChip chip : chips) {
                                    float nextChipWidth;

                                    if (currentRow.isEmpty()) {
                                        nextChipWidth = chip.width;
                                    } else {
                                        nextChipWidth = chip.width + 8.0f;
                                    }

                                    // Gaps of 8 px count only between chips, not before the first
                                    // one in a row.
                                    if (!currentRow.isEmpty() && nextChipWidth + chipRowWidth > chipAreaWidth) {
                                        chipRows.add(new ChipRow(ListUtils.toList(currentRow)));
                                        currentRow = new ArrayList<>();
                                        chipRowWidth = 0.0f;
                                    }

                                    float appendWidth;

                                    if (currentRow.isEmpty()) {
                                        appendWidth = chip.width;
                                    } else {
                                        appendWidth = chip.width + 8.0f;
                                    }

                                    chipRowWidth = chipRowWidth + appendWidth;
                                    currentRow.add(chip);
                                }

                                if (!currentRow.isEmpty()) {
                                    chipRows.add(new ChipRow(ListUtils.toList(currentRow)));
                                }

                                // Chip rows are 30 px high with 8 px between them plus 16 px of
                                // padding; 2 rows give 84 px and no rows give 16.
                                float badgeBlockHeight = (chipRows.isEmpty() ? 0.0f
                                        : chipRows.size() * 30.0f + (chipRows.size() - 1) * 8.0f) + 16.0f;

                                float footerGap = footerBlockHeight + 24.0f;

                                // Chips and prices share one band as tall as the taller of the
                                // two, and each gets its own vertical offset within it.
                                float textBlockHeight = Math.max(badgeBlockHeight, footerGap);

                                float chipOffset = BezierUtils.centerOffset(textBlockHeight, badgeBlockHeight, 2.0f, 16.0f);
                                float priceOffset = BezierUtils.centerOffset(textBlockHeight, footerGap, 2.0f, 24.0f);

                                // The heading block is its line count times the compact title line
                                // height, plus 8 px above and below.
                                float headingTextHeight = MathUtils.productPlus(headingLines.size(), this.compactTitleLineHeight, 8.0f, 8.0f);

                                // The overlay height covers heading, description lines, the chip
                                // and price band, and an 8 px gap; it is measured upward from the
                                // bottom edge.
                                float overlayHeight = priceLines.size() * this.compactPriceLineHeight + headingTextHeight + textBlockHeight + 8.0f;

                                float qrSize;

                                // With the QR code enabled, its size is 7 percent of the height
                                // from 768 px width, or 7 percent of the width below that.
                                if (!this.viewModel.showQrCode) {
                                    qrSize = 0.0f;
                                } else if (rightWidth >= 768.0f) {
                                    qrSize = bottomHeight * 0.07f;
                                } else {
                                    qrSize = 0.07f * rightWidth;
                                }

                                bottomLayout = new BottomLayout(product, headingLines, priceLines, chipRows,
                                        footerNoteText, footerPriceText, footerMeasureWidth, chipAreaWidth,
                                        priceAreaWidth, chipOffset, priceOffset, overlayHeight, qrSize);

                                this.bottomLayoutCache.put(pageIndexKey, bottomLayout);
                            }
                        }
                    }
                }

                if (bottomLayout != null) {
                    String footerNote = bottomLayout.originalPrice;
                    String imageUrl = bottomLayout.product.imageUrl;

                    this.strokePaint.setShader((Shader) null);
                    this.strokePaint.setColor(-16777216);
                    this.strokePaint.setAlpha(255);
                    this.strokePaint.setStrokeWidth(1.0f);

                    // A 1 px black frame at half-pixel offsets, then a black fill inside it, so
                    // areas the image leaves uncovered stay black.
                    canvas.drawRect(0.5f, 0.5f, width - 0.5f, height - 0.5f, this.strokePaint);

                    float contentWidth = width - 2.0f;
                    float contentHeight = height - 2.0f;

                    if (!(contentWidth <= 0.0f) && !(contentHeight <= 0.0f)) {
                        int contentSave = canvas.save();
                        float contentRight = contentWidth + 1.0f;
                        float contentBottom = contentHeight + 1.0f;

                        // Drawing is clipped to the interior so the cover image and overlay text
                        // stay inside the frame.
                        canvas.clipRect(1.0f, 1.0f, contentRight, contentBottom);

                        this.fillPaint.setShader((Shader) null);
                        this.fillPaint.setColor(-16777216);
                        this.fillPaint.setAlpha(255);
                        canvas.drawRect(1.0f, 1.0f, contentRight, contentBottom, this.fillPaint);

                        Bitmap imageBitmap = this.bitmapCache.get(imageUrl);

                        if (imageUrl.length() > 0 && isBitmapReady(imageBitmap)) {
                            this.drawCover(canvas, imageBitmap, 1.0f, 1.0f, contentWidth, contentHeight, 0.0f);
                        }

                        float priceTop = contentBottom - bottomLayout.overlayHeight;

                        if (Color.alpha(this.viewModel.gradientColor) > 0) {
                            // The gradient starts from the same RGB at alpha 0 and runs down to
                            // the full color, so the overlay fades in only by opacity from its
                            // top.
                            int startColor = Color.argb(0, Color.red(this.viewModel.gradientColor),
                                    Color.green(this.viewModel.gradientColor), Color.blue(this.viewModel.gradientColor));
                            int endColor = this.viewModel.gradientColor;
                            Shader.TileMode tileMode = Shader.TileMode.CLAMP;

                            this.fillPaint.setShader(new LinearGradient(0.0f, priceTop, 0.0f, contentBottom, startColor, endColor, tileMode));
                            this.fillPaint.setAlpha(255);
                            canvas.drawRect(1.0f, priceTop, contentRight, contentBottom, this.fillPaint);
                            this.fillPaint.setShader((Shader) null);
                        }

                        // Titles default to white here; x 9 is the 1 px border plus 8 px padding.
                        float titleY = priceTop + 8.0f;
                        Typeface headingFont = this.typeface(this.viewModel.titleFont, 700);

                        for (String headingText : (List<String>) bottomLayout.titleLines) {
                            float headingBaseline = this.baselineY(titleY, this.compactTitleLineHeight, this.compactTitleSize, headingFont);
                            Integer headingColor = this.viewModel.titleColor;
                            drawText(canvas, headingText, 9.0f, headingBaseline, this.compactTitleSize, headingFont,
                                    headingColor != null ? headingColor.intValue() : -1, Paint.Align.LEFT, false);
                            titleY += this.compactTitleLineHeight;
                        }

                        float priceLineY = titleY + 8.0f;
                        Typeface priceFont = this.typeface(this.viewModel.descriptionFont, 400);

                        for (String priceText : (List<String>) bottomLayout.descriptionLines) {
                            float priceBaseline = this.baselineY(priceLineY, this.compactPriceLineHeight, this.compactPriceTextSize, priceFont);
                            Integer priceColor = this.viewModel.descriptionColor;
                            drawText(canvas, priceText, 9.0f, priceBaseline, this.compactPriceTextSize, priceFont,
                                    priceColor != null ? priceColor.intValue() : -1, Paint.Align.LEFT, false);
                            priceLineY += this.compactPriceLineHeight;
                        }

                        // Chip rows step 38 px: the 30 px chip plus the 8 px gap used in the
                        // height calculation.
                        float rowY = priceLineY + bottomLayout.chipOffset;

                        for (Object chipRowData : bottomLayout.chipRows) {
                            float rowX = 9.0f;

                            for (Object chipItem : ((ChipRow) chipRowData).chips) {
                                MeasuredChip currentChip = (MeasuredChip) chipItem;

                                this.fillPaint.setShader((Shader) null);
                                // Each chip is a translucent pill with radius 15 and a white 1 px
                                // outline, with white check and label text.
                                this.fillPaint.setColor(SHADOW_COLOR);
                                this.fillPaint.setAlpha(Color.alpha(SHADOW_COLOR));

                                float chipWidth = currentChip.width;
                                float chipRight = rowX + chipWidth;
                                float chipBottom = rowY + 30.0f;

                                this.scratchRect.set(rowX, rowY, chipRight, chipBottom);
                                canvas.drawRoundRect(this.scratchRect, 15.0f, 15.0f, this.fillPaint);

                                this.strokePaint.setShader((Shader) null);
                                this.strokePaint.setColor(-1);
                                this.strokePaint.setAlpha(255);
                                this.strokePaint.setStrokeWidth(1.0f);

                                this.scratchRect.set(rowX + 0.5f, rowY + 0.5f, chipRight - 0.5f, chipBottom - 0.5f);
                                canvas.drawRoundRect(this.scratchRect, 15.0f, 15.0f, this.strokePaint);

                                Typeface chipFont = this.typeface(FontFamily.SANS, 400);
                                // Text sits in a 20 px line box starting 5 px below the chip top,
                                // centering it inside the 30 px chip.
                                float chipTextY = rowY + 1.0f + 4.0f;
                                float chipIconX = rowX + 1.0f + 12.0f;

                                float checkBaseline = this.baselineY(chipTextY, 20.0f, 14.0f, chipFont);
                                drawText(canvas, "✔", chipIconX, checkBaseline, 14.0f, chipFont, -1, Paint.Align.LEFT, false);
                                drawText(canvas, currentChip.label, chipIconX + currentChip.iconWidth + 8.0f,
                                        this.baselineY(chipTextY, 20.0f, 14.0f, chipFont), 14.0f, chipFont, -1, Paint.Align.LEFT, false);
                                // The next chip starts 8 px after this one, matching the gap
                                // counted when rows were built.
                                rowX = chipWidth + 8.0f + rowX;
                            }

                            rowY += 38.0f;
                        }

                        if (this.viewModel.showPrice) {
                            float footerStartYValue = priceLineY + bottomLayout.priceOffset + 12.0f;
                            // The footer starts at the price area's right edge minus the layout's
                            // price block width, aligning the footer block to that edge.
                            float footerTextX = 9.0f + bottomLayout.chipAreaWidth + bottomLayout.priceAreaWidth - bottomLayout.priceBlockWidth;

                            if (footerNote.length() > 0) {
                                Typeface footerNoteFont = this.typeface(this.viewModel.originalPriceFont, 400);
                                float footerNoteY = this.baselineY(footerStartYValue, 28.0f, this.compactFooterTextSize, footerNoteFont);
                                Integer footerNoteColor = this.viewModel.originalPriceColor;

                                drawText(canvas, footerNote, footerTextX, footerNoteY, this.compactFooterTextSize, footerNoteFont,
                                        footerNoteColor != null ? footerNoteColor.intValue() : -1, Paint.Align.LEFT, true);

                                // A shown original price pushes the current price 36 px down.
                                footerStartYValue = footerStartYValue + 36.0f;
                            }

                            Typeface footerPriceFont = this.typeface(this.viewModel.priceFont, 400);
                            String footerPrice = bottomLayout.price;
                            float footerPriceBaseline = this.baselineY(footerStartYValue, 28.0f, this.compactFooterPriceSize, footerPriceFont);
                            Integer footerPriceColor = this.viewModel.priceColor;

                            drawText(canvas, footerPrice, footerTextX, footerPriceBaseline, this.compactFooterPriceSize, footerPriceFont,
                                    footerPriceColor != null ? footerPriceColor.intValue() : -1, Paint.Align.LEFT, false);
                        }

                        float badgeWidth = bottomLayout.qrSize;

                        if (badgeWidth > 0.0f) {
                            // The QR card is placed 16 px in from the interior's right edge and 21
                            // px from the top, above the clip state restored next.
                            this.drawBadge(canvas, contentRight - 16.0f - badgeWidth, 21.0f, badgeWidth);
                        }

                        canvas.restoreToCount(contentSave);
                        return;
                    }
                }
                break;
            }
            default:
                ExhaustiveGuard.noBranchMatched();
                break;
        }
    }

    // Draws a white card with a grid of dark cells generated from the preview link.
    public final void drawBadge(Canvas canvas, float left, float top, float size) {
        // Draws a shadow card offset 3 px down in the divider color, the white card over it, then
        // the decoded grid inside an 8 px inset.
        this.fillPaint.setShader((Shader) null);
        this.fillPaint.setColor(DIVIDER_COLOR);
        this.fillPaint.setAlpha(Color.alpha(DIVIDER_COLOR));

        float right = left + size;
        float bottom = top + size;

        this.scratchRect.set(left, top + 3.0f, right, 3.0f + bottom);
        canvas.drawRoundRect(this.scratchRect, 8.0f, 8.0f, this.fillPaint);
        this.fillPaint.setColor(-1);
        this.fillPaint.setAlpha(255);
        this.scratchRect.set(left, top, right, bottom);
        canvas.drawRoundRect(this.scratchRect, 8.0f, 8.0f, this.fillPaint);

        // Sizes of 16 px or less leave no inner area, so only the blank card is drawn.
        float innerSize = size - 16.0f;
        if (innerSize <= 0.0f) {
            return;
        }

        // A null result, no rows or an empty first row leaves only the blank card.
        boolean[][] grid = PixelGridDecoder.INSTANCE.decode("https://cdn.example/CarDealershipTemplates/CarDealerShipPreview.png");

        if (grid == null) {
            return;
        }

        float innerLeft = left + 8.0f;
        float innerTop = top + 8.0f;

        int rowCount = grid.length;
        if (rowCount == 0) {
            return;
        }

        // The column count comes from the first row, so every row is read as having that length.
        int columnCount = grid[0].length;
        if (columnCount == 0) {
            return;
        }

        // Cells fill the inner square; size 100 with 21 columns gives an 84 px inner area and 4 px
        // cells.
        float cellWidth = innerSize / columnCount;
        float cellHeight = innerSize / rowCount;

        // Cell edges are rounded to whole pixels once, so adjacent runs share exact edges without
        // gaps or overlaps.
        int[] xPoints = new int[columnCount + 1];
        for (int xIndex = 0; xIndex < xPoints.length; xIndex++) {
            xPoints[xIndex] = RoundUtils.round(xIndex * cellWidth + innerLeft);
        }

        int[] yPoints = new int[rowCount + 1];
        for (int yIndex = 0; yIndex < yPoints.length; yIndex++) {
            yPoints[yIndex] = RoundUtils.round(yIndex * cellHeight + innerTop);
        }

        this.barcodePaint.setShader((Shader) null);
        this.barcodePaint.setColor(-16777216);
        this.barcodePaint.setAlpha(255);

        // Consecutive filled cells in a row are drawn as one rectangle.
        for (int row = 0; row < rowCount; row++) {
            // A row true, true, false, true draws two rectangles covering columns 0 to 2 and 3 to
            // 4.
            int column = 0;
            while (column < columnCount) {
                if (!grid[row][column]) {
                    column++;
                    continue;
                }

                // The run extends while cells stay filled, so continuationColumn ends just past
                // the run and indexes its right edge in xPoints.
                int continuationColumn = column;
                do {
                    continuationColumn++;
                } while (continuationColumn < columnCount && grid[row][continuationColumn]);

                canvas.drawRect(xPoints[column], yPoints[row], xPoints[continuationColumn], yPoints[row + 1], this.barcodePaint);

                column = continuationColumn;
            }
        }
    }

    /**
     * Draws the side-panel layout: a full-view cover image, a left third panel with title,
     * description, check-marked features and prices, and an optional QR card at the top right, all
     * faded by progress.
     */
    public final void drawCard(float width, float height, float progress, int index, Canvas canvas) {
        // Alpha 0 returns before any layout is built, so an invisible page costs nothing.
        int alpha = CollectionUtils.toClampedInt(progress, 255.0f, 0, 255);

        if (alpha == 0) {
            return;
        }

        // Partial alpha draws into an offscreen layer faded as a whole; the saved count is
        // restored on every exit path.
        int saved = alpha < 255 ? canvas.saveLayerAlpha(0.0f, 0.0f, width, height, alpha) : canvas.save();
        Integer index2 = index;
        GridItemLayout layout = this.cardLayoutCache.get(index2);

        if (layout == null) {
            float cardWidth = (float) this.getWidth();
            float cardHeight = (float) this.getHeight();

            if (!(cardWidth <= 0.0f) && !(cardHeight <= 0.0f)) {
                List<Product> pageProducts = (List<Product>) ListUtils.getOrNull(index, this.viewModel.pages);

                if (pageProducts != null) {
                    Product product = (Product) ListUtils.firstOrNull(pageProducts);
                    if (product != null) {
                        // Text wraps within a third of the width minus 16 px padding on each side;
                        // a 1920 px view gives 608 px.
                        float availableTextWidth = Math.max(1.0f, (cardWidth * 0.33333334f) - 32.0f);
                        String headingText = product.title;
                        float headingTextSize = this.specTextSize;
                        Typeface headingFont = this.typeface(this.viewModel.titleFont, 700);
                        List<String> headingLines = this.wrapLines(headingText, headingFont, headingTextSize, availableTextWidth);
                        String offerText = product.description;
                        float offerTextSize = this.detailTextSize;
                        Typeface offerFont = this.typeface(this.viewModel.descriptionFont, 400);
                        List<String> offerLines = this.wrapLines(offerText, offerFont, offerTextSize, availableTextWidth);
                        // Feature lines leave room for the check icon, one optionTextSize wide,
                        // plus an 8 px gap.
                        float specWrapWidth = Math.max(1.0f, availableTextWidth - this.optionTextSize - 8.0f);
                        Typeface specFont = this.typeface(FontFamily.SANS, 400);
                        ArrayList<WrappedLines> specBlocks =
                                new ArrayList<>(IterableUtils.collectionSizeOrDefault(product.features, 10));

                        for (Object specText : product.features) {
                            String spec = (String) specText;
                            List<String> specLines = this.wrapLines(spec, specFont, this.optionTextSize, specWrapWidth);
                            // Each feature block is at least one line tall and at least the icon
                            // size, so an empty feature still shows its check mark.
                            int lineCount = Math.max(1, specLines.size());
                            float blockHeight = Math.max(this.optionTextSize, this.optionLineHeight * lineCount);
                            specBlocks.add(new WrappedLines(specLines, blockHeight));
                        }

                        String originalPriceText = subtitleText(product);
                        String originalPriceLabel;
                        if (originalPriceText.length() == 0) {
                            originalPriceLabel = "";
                        } else {
                            originalPriceLabel = MathUtils.concat3(this.viewModel.currency, " ", originalPriceText);
                        }

                        String priceLabel = this.viewModel.showPrice ? MathUtils.concat3(this.viewModel.currency, " ", this.priceText(product)) : "";

                        float titleHeight = headingLines.size() * this.specLineHeight;
                        // Content height sums title lines, description lines, two 8 px gaps and
                        // all feature blocks.
                        float contentHeight = offerLines.size() * this.detailLineHeight + 8.0f + 8.0f + titleHeight;

                        for (WrappedLines block : specBlocks) {
                            contentHeight += block.height;
                        }

                        if (this.viewModel.showPrice) {
                            float withGap = contentHeight + 12.0f;
                            // Prices add a 12 px gap, 36 px for an original price when present,
                            // and 36 px for the current price.
                            contentHeight = (originalPriceLabel.length() > 0 ? withGap + 36.0f : withGap) + 36.0f;
                        }

                        // The content block is centered vertically; when taller than the view this
                        // top is negative and the overflow is clipped.
                        float startY = (cardHeight - contentHeight) / 2.0f;

                        float qrSize;

                        // The QR size is 7 percent of the height from 768 px width, 8 percent of
                        // the width below that, and 0 when disabled.
                        if (!this.viewModel.showQrCode) {
                            qrSize = 0.0f;
                        } else if (cardWidth >= 768.0f) {
                            qrSize = cardHeight * 0.07f;
                        } else {
                            qrSize = 0.08f * cardWidth;
                        }

                        layout = new GridItemLayout(product, startY, headingLines, offerLines, specBlocks, originalPriceLabel, priceLabel, qrSize);

                        this.cardLayoutCache.put(index2, layout);
                    }
                }
            }
        }

        // Without a page, a product or a usable size nothing is drawn, but the saved layer or save
        // is still restored.
        if (layout == null) {
            canvas.restoreToCount(saved);
            return;
        }

        String footerText = layout.originalPrice;
        String imageUrl = layout.product.imageUrl;

        Bitmap imageBitmap = this.bitmapCache.get(imageUrl);

        if (imageUrl.length() > 0 && isBitmapReady(imageBitmap)) {
            // The cover image fills the whole view under the panel.
            this.drawCover(canvas, imageBitmap, 0.0f, 0.0f, width, height, 0.0f);
        }

        // The panel covers the left third; a transparent panel color leaves the image visible
        // behind the text.
        float leftWidth = width * 0.33333334f;
        int bodyFillAlpha = Color.alpha(this.viewModel.panelColor);

        if (bodyFillAlpha > 0) {
            this.fillPaint.setShader((Shader) null);
            this.fillPaint.setColor(this.viewModel.panelColor);
            this.fillPaint.setAlpha(Color.alpha(this.viewModel.panelColor));
            canvas.drawRect(0.0f, 0.0f, leftWidth, height, this.fillPaint);
        }

        int contentSave = canvas.save();
        // Clipping to the panel keeps long words and lines from spilling over the image.
        canvas.clipRect(0.0f, 0.0f, leftWidth, height);

        float rowY = layout.top;
        Typeface headingFont = this.typeface(this.viewModel.titleFont, 700);

        for (String headingLine : (List<String>) layout.titleLines) {
            float bandTop = this.baselineY(rowY, this.specLineHeight, this.specTextSize, headingFont);
            float textSize = this.specTextSize;

            Integer headingTextColor = this.viewModel.titleColor;
            int headingTextColorValue;

            if (headingTextColor != null) {
                headingTextColorValue = headingTextColor;
            } else {
                headingTextColorValue = -16777216;
            }

            // Title lines get a soft drop shadow under the text.
            if (headingLine.length() != 0 && !(textSize <= 0.0f)) {
                // textPaint is configured directly here; the shadow copy is drawn 3 px lower in
                // the divider color before the real text.
                this.textPaint.setTypeface(headingFont);
                this.textPaint.setTextSize(textSize);
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                this.textPaint.setColor(DIVIDER_COLOR);
                this.textPaint.setAlpha(Color.alpha(DIVIDER_COLOR));
                canvas.drawText(headingLine, 16.0f, bandTop + 3.0f, this.textPaint);
                this.textPaint.setColor(headingTextColorValue);
                this.textPaint.setAlpha(Color.alpha(headingTextColorValue));
                canvas.drawText(headingLine, 16.0f, bandTop, this.textPaint);
            }

            rowY += this.specLineHeight;
        }

        Typeface bodyFont = this.typeface(this.viewModel.descriptionFont, 400);
        rowY += 8.0f;

        for (String bodyLine : (List<String>) layout.descriptionLines) {
            float bodyTop = this.baselineY(rowY, this.detailLineHeight, this.detailTextSize, bodyFont);

            Integer bodyTextColor = this.viewModel.descriptionColor;
            int bodyTextColorValue;
            if (bodyTextColor != null) {
                bodyTextColorValue = bodyTextColor;
            } else {
                // Description lines fall back to the accent color rather than black.
                bodyTextColorValue = ACCENT_COLOR;
            }

            drawText(canvas, bodyLine, 16.0f, bodyTop, this.detailTextSize, bodyFont,
                    bodyTextColorValue, Paint.Align.LEFT, false);

            rowY += this.detailLineHeight;
        }

        rowY += 8.0f;

        Typeface specFont = this.typeface(FontFamily.SANS, 400);

        for (Object section : layout.features) {
            WrappedLines currentSection = (WrappedLines) section;
            float specHeight = currentSection.height;
            List<String> specLines = currentSection.lines;
            float iconSize = this.optionTextSize;
            float specTop = BezierUtils.centerOffset(specHeight, iconSize, 2.0f, rowY);

            // Check mark icon scaled from a 24-unit design.
            if (!(iconSize <= 0.0f)) {
                // The check mark path is designed in a 24-unit box and scaled to the icon size, 16
                // px from the panel's left edge.
                float checkScale = iconSize / 24.0f;
                Path checkBoxPath = this.checkPath;
                checkBoxPath.reset();
                float checkLeft = 16.0f;

                checkBoxPath.moveTo(checkLeft + (10.5858f * checkScale), specTop + (13.4142f * checkScale));
                checkBoxPath.lineTo(checkLeft + (7.75735f * checkScale), specTop + (10.5858f * checkScale));
                checkBoxPath.lineTo(checkLeft + (6.34314f * checkScale), specTop + (12.0f * checkScale));
                checkBoxPath.lineTo(checkLeft + (10.5858f * checkScale), specTop + (16.2427f * checkScale));
                checkBoxPath.lineTo(checkLeft + (17.6568f * checkScale), specTop + (9.1716f * checkScale));
                checkBoxPath.lineTo(checkLeft + (16.2426f * checkScale), specTop + (7.75739f * checkScale));
                checkBoxPath.close();

                this.fillPaint.setShader((Shader) null);
                this.fillPaint.setColor(-16777216);
                this.fillPaint.setAlpha(255);

                canvas.drawPath(checkBoxPath, this.fillPaint);
            }

            // Feature lines are centered vertically within their block, which may be taller than
            // the lines when the icon is larger.
            float specLineYAbsolute = (specHeight - specLines.size() * this.optionLineHeight) / 2.0f + rowY;

            for (String specLine : specLines) {
                float specLineTextSize = this.optionTextSize;
                float specLineBaseline = this.baselineY(specLineYAbsolute, this.optionLineHeight, specLineTextSize, specFont);

                // Feature text starts after the 16 px padding, the icon width and an 8 px gap, in
                // black.
                drawText(canvas, specLine, 16.0f + specLineTextSize + 8.0f, specLineBaseline, this.optionTextSize, specFont,
                        -16777216, Paint.Align.LEFT, false);

                specLineYAbsolute += this.optionLineHeight;
            }

            rowY += specHeight;
        }

        if (this.viewModel.showPrice) {
            // Prices sit 12 px below the features in 28 px line boxes, with the original price
            // struck through and the current price 36 px lower.
            rowY += 12.0f;

            if (footerText.length() > 0) {
                Typeface footerNoteFont = this.typeface(this.viewModel.originalPriceFont, 400);

                float footerNoteY = this.baselineY(rowY, 28.0f, this.footerTextSize, footerNoteFont);

                Integer footerNoteColor = this.viewModel.originalPriceColor;
                drawText(canvas, footerText, 16.0f, footerNoteY, this.footerTextSize, footerNoteFont,
                        footerNoteColor != null ? footerNoteColor.intValue() : -16777216, Paint.Align.LEFT, true);

                rowY += 36.0f;
            }

            Typeface priceFont = this.typeface(this.viewModel.priceFont, 400);
            String priceText = layout.price;

            float priceY = this.baselineY(rowY, 28.0f, this.footerPriceSize, priceFont);

            Integer priceColor = this.viewModel.priceColor;
            drawText(canvas, priceText, 16.0f, priceY, this.footerPriceSize, priceFont,
                    priceColor != null ? priceColor.intValue() : -16777216, Paint.Align.LEFT, false);
        }

        canvas.restoreToCount(contentSave);

        float badgeSize = layout.qrSize;

        if (badgeSize > 0.0f) {
            // The QR card is drawn after the panel clip is restored so it can sit outside the
            // panel, 16 px from the right edge and 20 px from the top.
            this.drawBadge(canvas, width - 16.0f - badgeSize, 20.0f, badgeSize);
        }

        // Restoring the outer save ends the fade layer, compositing everything at the computed
        // alpha.
        canvas.restoreToCount(saved);
    }

    // Scales the bitmap to cover the target area and centers it.
    public final void drawCover(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height, float cornerRadius) {
        // An empty target area draws nothing.
        boolean emptyArea = width <= 0.0f || height <= 0.0f;
        if (emptyArea) {
            return;
        }

        float sourceWidth = bitmap.getWidth();
        float sourceHeight = bitmap.getHeight();
        // The larger scale makes the bitmap cover both dimensions. An 800x600 bitmap into 400x400
        // scales by 0.667 to about 533x400, centered with about -66.7 px x offset, cropping the
        // sides.
        float scale = Math.max(width / sourceWidth, height / sourceHeight);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;

        BitmapShader shader = new BitmapShader(bitmap, tileMode, tileMode);
        Matrix matrix = this.shaderMatrix;

        matrix.reset();
        matrix.setScale(scale, scale);

        // Centering offsets are negative on the overflowing axis, so the crop is split evenly.
        float translateX = (width - (sourceWidth * scale)) / 2.0f;
        float translateY = (height - (sourceHeight * scale)) / 2.0f;

        matrix.postTranslate(translateX + x, translateY + y);
        shader.setLocalMatrix(matrix);

        this.bitmapPaint.setShader(shader);

        this.scratchRect.set(x, y, x + width, y + height);

        if (cornerRadius > 0.0f) {
            canvas.drawRoundRect(this.scratchRect, cornerRadius, cornerRadius, this.bitmapPaint);
        } else {
            canvas.drawRect(this.scratchRect, this.bitmapPaint);
        }

        // The shader is cleared so later uses of bitmapPaint do not keep a reference to this
        // bitmap.
        this.bitmapPaint.setShader((Shader) null);
    }

    // Cubic bezier with endpoints 0 and 1, first control point 0 and the given second control point.
    public static float bezierY(float t, float control) {
        // Evaluates 3(1-t)t²·control + t³, the first-control term being zero; t = 0.5 gives 0.5
        // for control 1 and 0.3425 for control 0.58.
        float inverse = 1.0f - t;
        float threeInverse = 3.0f * inverse;
        return BezierUtils.tripleProductPlus(t, t, t,
                CollectionUtils.quadProductPlus(threeInverse, t, t, control,
                        MathUtils.quadProduct(threeInverse, inverse, t, 0.0f)));
    }

    /**
     * Drops a URL from both maps: the pending target, if any, is removed and passed on for
     * release, and the bitmap entry is removed either way.
     */
    public final void releaseBitmap(String url) {
        // Removing first means a retry or a later trim finds no pending entry and will not release
        // the same target twice.
        RequestTarget target = (RequestTarget) this.pendingLoads.remove(url);
        if (target != null) {
            try {
                a.c(this.getContext().getApplicationContext()).o(target);
            } catch (Exception e) {
                String detail = MathUtils.concat4("could not release '", url, "': ", e.getMessage());
                Log.w("SignageApp", "[CarDealershipView] ".concat(detail));
                AnalyticsLogger.INSTANCE.log("W", "CarDealershipView", detail, null);
                Logger.log("W", "CarDealershipView", detail);
            }
        }
        // Runs even when the release step threw, so a failed release still frees the cache slot.
        this.bitmapCache.remove(url);
    }

    /**
     * Starts an image load for a URL unless it is already cached or pending, at the given target
     * size.
     */
    public final void requestBitmap(int width, int height, String url) {
        if (this.bitmapCache.containsKey(url)) {
            return;
        }

        HashMap<String, Object> pendingTargets = this.pendingLoads;
        if (pendingTargets.containsKey(url)) {
            return;
        }

        GlideWarmer warmer = GlideWarmer.INSTANCE;
        Context context = this.getContext();
        warmer.warmUp(context);

        ImageLoadListener listener = new ImageLoadListener(this, url, 3);

        // The listener is registered before the request starts, so a second call for the same URL
        // is ignored while the first is in flight.
        pendingTargets.put(url, listener);

        // The request is built from the application context with the URL and size, then started
        // with the listener as its target and the logger's callback executor.
        ImageRequest request = (ImageRequest) a.c(this.getContext().getApplicationContext()).e().C(url).j(width, height);
        request.into(listener, null, request, Logger.callbackExecutor);
    }

    /**
     * Applies a numeric weight to a base typeface.
     */
    public static Typeface weightedTypeface(Typeface base, int weight) {
        // From API 28 the exact weight is honored, always upright.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, weight, false);
        }

        // Older platforms only know regular and bold, so weights of 600 and above map to style 1
        // (bold) and lighter weights keep the base.
        if (weight >= 600) {
            return Typeface.create(base, 1);
        }

        return base;
    }

    /**
     * A bitmap is usable only when present, not recycled and non-empty in both dimensions; every
     * draw of a cached image goes through this test.
     */
    public static boolean isBitmapReady(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    // Returns the given percentage of the width, picked by width breakpoint.
    public static float scaleForWidth(float width, float smallPercent, float mediumPercent, float largePercent, float extraLargePercent) {
        // Breakpoints: from 1024 px extraLargePercent, from 768 largePercent, from 400
        // mediumPercent, from 200 a fixed 6 percent, below that smallPercent. A 500 px width with
        // mediumPercent 3 gives 15 px.
        float percent;

        if (width >= 1024.0f) {
            percent = extraLargePercent;
        } else if (width >= 768.0f) {
            percent = largePercent;
        } else if (width >= 400.0f) {
            percent = mediumPercent;
        } else if (width >= 200.0f) {
            // The 200 to 399 px band ignores the percentages passed in.
            percent = 6.0f;
        } else {
            percent = smallPercent;
        }

        return (percent * width) / 100.0f;
    }

    /**
     * Returns a configured size when it is a finite non-negative number; null, NaN, infinities and
     * negatives fall back to the default.
     */
    public static float sizeOrDefault(Float value, float defaultValue) {
        if (value != null) {
            float floatValue = value.floatValue();

            // NaN fails this comparison and infinities exceed MAX_VALUE, so only finite values
            // pass; 0 passes, and a 0 size then makes text drawing skip.
            boolean finiteEnough = Math.abs(floatValue) <= Float.MAX_VALUE;

            if (finiteEnough && !(floatValue < 0.0f)) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * Draws one text run with the given font, size, color, alignment and optional strikethrough;
     * empty text or a non-positive size draws nothing.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, float size, Typeface typeface, int color, Paint.Align align, boolean strikethrough) {
        if (text.length() == 0 || size <= 0.0f) {
            return;
        }

        this.textPaint.setTypeface(typeface);
        this.textPaint.setTextSize(size);
        this.textPaint.setColor(color);
        this.textPaint.setAlpha(Color.alpha(color));
        this.textPaint.setTextAlign(align);
        this.textPaint.setStrikeThruText(strikethrough);

        canvas.drawText(text, x, y, this.textPaint);

        // Strikethrough and alignment are reset afterwards so later direct uses of textPaint start
        // from left-aligned, unstruck text.
        this.textPaint.setStrikeThruText(false);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
