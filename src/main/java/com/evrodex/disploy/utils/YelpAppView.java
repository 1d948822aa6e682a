/*
 * A custom view that renders one place's rating screen: a red review card that cycles through
 * reviews on a timer, over a darker footer with the review count, stars, a wrapped name and
 * address, and an optional pixel-grid QR badge. bind() stores new PlaceData, and rebuildLayout()
 * turns it into a PlaceLayout in a fixed 1000x600 design space; onDraw() scales the canvas to that
 * space and reads the layout. Each review's wrapped lines are cached per index in cardCache, and
 * QR bitmaps per data and pixel size in qrCache. scheduleAdvance() and advanceRunnable keep
 * reviewIndex and lastAdvance on the refresh cadence, and onDraw() catches up any ticks it missed.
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
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyLists;
import unnamed.IconBitmaps;
import unnamed.LayoutUtils;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.LruBitmapCache;
import unnamed.MathUtils;
import unnamed.PixelGridDecoder;
import unnamed.PlaceData;
import unnamed.PlaceLayout;
import unnamed.ReviewEntry;
import unnamed.ReviewPageLayout;
import unnamed.RoundUtils;
import unnamed.StringUtils;

public final class YelpAppView extends View {

    /**
     * Background colour of the whole view; it also fills the star chips drawn on the dark footer.
     */
    public static final int PRIMARY_RED = Color.parseColor("#CE0000");
    /**
     * Footer background colour.
     */
    public static final int DEEP_RED = Color.parseColor("#B32200");
    /**
     * Colours for empty stars: the light one on white chips in the card, the dark one on red chips
     * in the footer.
     */
    public static final int STAR_EMPTY_LIGHT = Color.parseColor("#d1d5db");
    public static final int STAR_EMPTY_DARK = Color.parseColor("#9ca3af");

    // Font weights mapped onto sans-serif faces.
    public final Typeface mediumSans = createTypeface(500, false);
    public final Typeface semiboldSans = createTypeface(600, false);
    public final Typeface semiboldItalic = createTypeface(600, true);
    public final Typeface boldSans = createTypeface(700, false);

    /**
     * Starts as an empty PlaceData, so the checks on data in onDraw and the lifecycle callbacks
     * can read it before bind() is called.
     */
    public PlaceData data = new PlaceData();
    /**
     * Null until the view has a size and data.hasData is true; onDraw() retries the build when
     * this is null.
     */
    public PlaceLayout layout;
    /**
     * Keyed by review index and emptied by each rebuildLayout(), so cached pages never outlive the
     * sizes they were wrapped for.
     */
    public final HashMap<Integer, ReviewPageLayout> cardCache = new HashMap<>();
    public int reviewIndex;
    /**
     * Time on the elapsedRealtime clock of the last review change; the timer and the catch-up in
     * onDraw both measure from it.
     */
    public long lastAdvance;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pixelPaint = new Paint();
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangle reused for each star chip.
     */
    public final RectF cardRect = new RectF();
    /**
     * Scratch rectangle shared by drawIcon() and the QR bitmap destination; the QR outline itself
     * comes from layout.qrRect.
     */
    public final RectF qrRect = new RectF();
    public final Path starPath = new Path();
    /**
     * Checks the default paint's font for the star character; when it is missing, drawStars builds
     * a ten-point path instead.
     */
    public final boolean hasStarGlyph = new Paint().hasGlyph("★");
    public final LruBitmapCache qrCache = new LruBitmapCache(4, 0.75f, true, 4);

    /**
     * Moves to the next review, wrapping to 0 after the last, and always re-posts itself through
     * scheduleAdvance(). Setting lastAdvance to now keeps onDraw's catch-up from counting the same
     * tick again.
     */
    public final Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            int count = data.reviews.size();
            if (count > 1) {
                reviewIndex = (reviewIndex + 1) % count;
                lastAdvance = SystemClock.elapsedRealtime();
                invalidate();
            }
            scheduleAdvance();
        }
    };

    public YelpAppView(Context context) {
        this(context, null);
    }

    public YelpAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YelpAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set only after super() returns, so a visibility callback made from inside the superclass
        // constructor still sees false.
        initialized = true;
    }

    public final boolean initialized;

    public final void bind(PlaceData next) {
        // Counts as the same data only if a layout already exists; with an equal PlaceData but no
        // layout, the index and clock are reset again.
        boolean sameData = next.equals(data) && layout != null;
        data = next;
        if (!sameData) {
            // New data can change qrData, so cached QR bitmaps are dropped along with the rotation
            // position.
            qrCache.clear();
            reviewIndex = 0;
            lastAdvance = SystemClock.elapsedRealtime();
        }
        String yelpClass = "YelpAppView";
        // The same message goes to logcat, AnalyticsLogger and Logger.
        String yelpMsg = "bind → place='" + next.place + "' rating=" + next.rating + " reviews="
                + next.reviews.size() + " every=" + next.refreshMs + "ms hasData=" + next.hasData;
        Log.i("Disploy", "[" + yelpClass + "] " + yelpMsg);
        AnalyticsLogger.INSTANCE.log("I", yelpClass, yelpMsg, null);
        Logger.write("I", yelpClass, yelpMsg);
        // rebuildLayout() also empties cardCache, so review pages are wrapped again even when the
        // data is unchanged.
        rebuildLayout();
        scheduleAdvance();
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rotation when the view comes back onto a window; scheduleAdvance() checks
        // the same conditions again.
        if (data.hasData && getVisibility() == VISIBLE) scheduleAdvance();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the timer before detaching, so no pending advance runs against a view that is off
        // screen.
        removeCallbacks(advanceRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Skips callbacks that arrive while the superclass constructor runs, when data and
        // advanceRunnable are still null.
        if (!initialized) return;
        if (visibility != VISIBLE) {
            removeCallbacks(advanceRunnable);
        } else if (data.hasData) {
            scheduleAdvance();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The QR bitmap's pixel size depends on the scale, so a size change drops the cached
        // bitmaps and rebuilds the layout.
        qrCache.clear();
        rebuildLayout();
    }

    public final void scheduleAdvance() {
        // Removing first means each call leaves at most one pending advance, however often bind
        // and the lifecycle callbacks call it.
        removeCallbacks(advanceRunnable);
        if (!data.hasData || getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        if (data.reviews.size() < 2) return;
        // The interval is at least one second, so a refreshMs of 0 or a negative value ticks every
        // 1000 ms.
        long every = Math.max(1000L, data.refreshMs);
        // Waits only for the rest of the current interval. Example: every=5000 and 12300 ms since
        // lastAdvance gives 12300 % 5000 = 2300, so it posts after 2700 ms. A clock going
        // backwards counts as 0 elapsed, which posts a full interval.
        long remaining = every - (Math.max(0L, SystemClock.elapsedRealtime() - lastAdvance) % every);
        postDelayed(advanceRunnable, remaining);
    }

    // Dimensions computed once per (size, data) change in the design's 1000x600 space.
    public final void rebuildLayout() {
        cardCache.clear();
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || !data.hasData) {
            layout = null;
            return;
        }

        // Fits the 1000x600 design into the view, with a floor of 0.2. Example: 1920x1080 gives
        // min(1.92, 1.8) = 1.8, so the design space becomes about 1066.7 x 600; the longer axis
        // grows and the other stays at its design size.
        float scale = Math.max(0.2f, Math.min(width / 1000f, height / 600f));
        float designW = width / scale;
        float designH = height / scale;

        String reviewLabel = data.reviewCountLabel.length() == 0
                ? "Reviews"
                : LayoutUtils.concat(data.reviewCountLabel, " Reviews");
        ArrayList<Integer> fullStars = starStates(data.rating);
        float reviewTextW = measureText(18f, semiboldSans, reviewLabel);
        // Five 24-unit stars with 6-unit gaps take 5*24 + 4*6 = 144 units; these match the pad of
        // 1 that drawStars uses when onDark is true and size is 24.
        float starsW = fullStars.isEmpty() ? 0f : fullStars.size() * 24f + (fullStars.size() - 1) * 6f;
        float leftW = Math.max(reviewTextW, starsW);
        boolean hasQr = data.qrData.length() > 0;
        float qrW = hasQr ? 104f : 0f;
        // The name and address column gets what is left after the two 32-unit side margins, the
        // review block on the left, a 32-unit gap and the 104-unit QR slot.
        float maxTextW = Math.max(0f, designW - 32f * 2f - leftW - 32f - qrW);
        float nameW = measureText(20f, semiboldSans, data.place);
        float addressW = measureText(14f, mediumSans, data.address);
        // The column is as wide as the longer of name and address, but never wider than the space
        // left, so short text keeps the column narrow.
        float textBlockW = Math.min(Math.max(nameW, addressW), maxTextW);
        List<String> nameLines = wrapText(data.place, semiboldSans, 20f, textBlockW);
        List<String> addressLines = wrapText(data.address, mediumSans, 14f, textBlockW);
        float textBlockH = nameLines.size() * 28f
                + (addressLines.isEmpty() ? 0f : 4f + addressLines.size() * 20f);
        // The footer's inner height is at least 60 units for the rating row, and at least 96 when
        // a QR badge is shown.
        float innerH = Math.max(hasQr ? 96f : 0f, Math.max(60f, textBlockH));

        // Adds 24 units of padding above and below, with a minimum of 120 and never more than the
        // whole design height; with a QR badge that gives at least 96 + 48 = 144.
        float footerH = Math.min(designH, Math.max(120f, innerH + 24f * 2f));
        float footerTop = designH - footerH;
        // Simplifies to designW - 48 - textBlockW - qrW. Example: designW 1066.7, textBlockW 300
        // and a QR badge give 614.7, so the centred text sits at x = 764.7.
        float contentLeft = designW - 32f - (textBlockW + 16f + 16f + qrW) + 16f;

        // The 96-unit QR square sits against the 32-unit right margin, vertically placed inside
        // the footer.
        float qrLeft = designW - 32f - 96f;
        float qrTop = LayoutUtils.centerOffset(footerH, 96f, 2f, footerTop);
        RectF qrRect = new RectF(qrLeft, qrTop, qrLeft + 96f, qrTop + 96f);

        float availableH = Math.max(0f, designH - footerH);
        // The review card takes up to 420 units of the space above the footer and is centred in
        // it. Example: 600 - 144 = 456 leaves cardTop = 18.
        float cardHeight = Math.min(420f, availableH);
        float cardTop = Math.max(0f, (availableH - cardHeight) / 2f);
        float contentW = Math.max(0f, designW - 80f);
        // Reserves 40 units of padding and 160 units for the quote, author and stars; what remains
        // is for body lines.
        float bodyH = cardHeight - 40f - 160f;
        // Body lines are 32.5 units tall; a 420-unit card leaves 220 units, and 220/32.5 floors to
        // 6 before the clamp to the range 1 to 6.
        int maxBodyLines = bodyH <= 0f ? 1 : ClampUtils.clamp((int) Math.floor(bodyH / 32.5f), 1, 6);

        layout = new PlaceLayout(scale, designW, designH, cardTop, cardHeight, contentW,
                maxBodyLines, footerTop, footerH, reviewLabel, fullStars, contentLeft, textBlockW,
                nameLines, addressLines, textBlockH, qrRect);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        // Background red.
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        fillPaint.setColor(PRIMARY_RED);
        // The red fill is painted even when there is no data, so an unbound view is plain red.
        canvas.drawRect(0, 0, width, height, fillPaint);

        if (!data.hasData) return;
        PlaceLayout layout = this.layout;
        if (layout == null) {
            // Builds the layout lazily when it is missing; it stays null, and nothing more is
            // drawn, if the size or data still do not allow it.
            rebuildLayout();
            layout = this.layout;
            if (layout == null) return;
        }
        float scale = layout.scale;
        float designW = layout.width;

        canvas.save();
        // Everything below this point is in design units; drawIcon and the QR bitmap multiply by
        // scale again to pick pixel sizes.
        canvas.scale(scale, scale);

        // Centered white 'No reviews available' line.
        if (data.reviews.isEmpty()) {
            List<String> noReviews = wrapText("No reviews available", semiboldSans, 24f,
                    Math.max(0f, designW - 40f * 2f));
            if (!noReviews.isEmpty()) {
                // Centres the block vertically in the full design height, 32 units per line.
                float noY = (layout.height - noReviews.size() * 32f) / 2f;
                for (String line : noReviews) {
                    drawText(designW / 2f, baselineY(noY, 32f, 24f, semiboldSans), 24f,
                            Color.WHITE, canvas, Paint.Align.CENTER, semiboldSans, line);
                    noY += 32f;
                }
            }
            canvas.restore();
            return;
        }

        // Advance the review index to satisfy the refresh cadence, catching up any missed ticks.
        int count = data.reviews.size();
        if (count > 1) {
            long every = Math.max(1000L, data.refreshMs);
            long elapsed = SystemClock.elapsedRealtime() - lastAdvance;
            if (elapsed < 0) elapsed = 0;
            if (elapsed >= every) {
                // Skips every interval that has fully passed and keeps the remainder. Example:
                // elapsed 12300 with every 5000 moves the index by 2 and lastAdvance by 10000,
                // leaving 2300 ms in the current interval.
                int steps = (int) (elapsed / every);
                reviewIndex = (reviewIndex + steps) % count;
                lastAdvance += steps * every;
            }
        }
        // Keeps a stale index within the current list before it is used as a cache key.
        if (reviewIndex >= count) reviewIndex = 0;
        int query = reviewIndex;
        ReviewPageLayout page = cardCache.get(query);
        if (page == null) {
            ReviewEntry entry = (ReviewEntry) ListUtils.getOrNull(query, data.reviews);
            if (entry != null) {
                String rawAuthor = entry.author;
                String author = rawAuthor.length() == 0 ? "Anonymous" : rawAuthor;
                String rawBody = entry.text;
                String text = rawBody.length() == 0 ? "Great experience!" : rawBody;

                float textWidth = layout.contentWidth;
                List<String> nameLines = wrapText(author, semiboldItalic, 24f, textWidth);
                List<String> body = wrapText(text, mediumSans, 20f, textWidth);
                // Cuts the body to the line limit of the layout; only the last kept line gets an
                // ellipsis.
                if (body.size() > layout.maxLines) {
                    body = new ArrayList<>(body.subList(0, layout.maxLines));
                    if (!body.isEmpty()) {
                        // Append ellipsis to the last line that fits the cap.
                        measurePaint.setTypeface(mediumSans);
                        measurePaint.setTextSize(20f);
                        measurePaint.setLetterSpacing(0f);
                        String last = body.get(body.size() - 1);
                        // Drops one character at a time until the line plus the ellipsis fits; an
                        // empty result leaves just the ellipsis.
                        while (last.length() > 0 && measurePaint.measureText(last + "…") > textWidth) {
                            last = CollectionUtils.dropLast(1, last);
                        }
                        body.set(body.size() - 1, last + "…");
                    }
                }

                float authorGap = MathUtils.mapRange(nameLines.size(), 32f, 76f, 12f);
                float bodyH = body.size() * 32.5f;
                float starsH = 28f;
                float contentH = bodyH + authorGap + 12f + starsH;
                float availableH = Math.max(0f, layout.cardHeight - 40f);
                // Shrinks the whole card content uniformly when it is taller than the card minus
                // padding. Example: 300 units of content in a 250-unit space gives a scale of
                // about 0.833.
                float contentScale = (contentH > availableH && contentH > 0f) ? availableH / contentH : 1f;

                // A rating of 0 or less counts as missing and shows five full stars.
                Double ratingValue = entry.rating > 0.0 ? entry.rating : null;
                ArrayList<Integer> stars = starStates(ratingValue != null ? ratingValue : 5.0);
                page = new ReviewPageLayout(contentScale, nameLines, body, stars);
                cardCache.put(query, page);
            }
        }

        if (page != null) {
            canvas.save();
            // Clips to the card band so scaled content cannot spill into the footer.
            canvas.clipRect(0, layout.top, designW, layout.top + layout.cardHeight);

            float contentScale = page.scale;
            float left = 40f;
            float top = layout.top + 40f;
            float quoteSize = 40f * contentScale;
            // The quote icon, author lines, body lines and stars are all multiplied by
            // contentScale, so a shrunk card keeps its proportions.
            drawIcon(canvas, "quote", layout.scale, left, top + 8f * contentScale, quoteSize, Color.WHITE);

            float authorY = MathUtils.mapRange(contentScale, 16f, contentScale * 60f, top);
            for (String line : page.nameLines) {
                float lineH = 32f * contentScale;
                float fontPx = 24f * contentScale;
                drawText(left, baselineY(authorY, lineH, fontPx, semiboldItalic), fontPx,
                        Color.WHITE, canvas, Paint.Align.LEFT, semiboldItalic, line);
                authorY += lineH;
            }
            float bodyY = authorY + 12f * contentScale;
            for (String line : page.bodyLines) {
                float lineH = 32.5f * contentScale;
                float fontPx = 20f * contentScale;
                drawText(left, baselineY(bodyY, lineH, fontPx, mediumSans), fontPx,
                        Color.WHITE, canvas, Paint.Align.LEFT, mediumSans, line);
                bodyY += lineH;
            }
            float starsY = bodyY + 12f * contentScale;
            drawStars(canvas, layout, left, starsY, page.stars, 28f * contentScale, false);
            canvas.restore();
        }

        // Footer background + content.
        fillPaint.setShader(null);
        fillPaint.setAlpha(255);
        fillPaint.setColor(DEEP_RED);
        float footerTop = layout.footerTop;
        RectF qrRect = layout.qrRect;
        String reviewLabel = layout.label;
        ArrayList<Integer> fullStars = layout.stars;
        List<String> nameLines = layout.nameLines;
        List<String> addressLines = layout.addressLines;
        float footerTextBlockH = layout.textBlockHeight;
        float contentLeft = layout.contentLeft;
        float textBlockW = layout.wrapWidth;
        canvas.drawRect(0, footerTop, layout.width, layout.height, fillPaint);

        // Centres a 60-unit row: the 28-unit label line, then stars 36 units down that are 24
        // units tall.
        float rowY = LayoutUtils.centerOffset(layout.footerHeight, 60f, 2f, footerTop);

        // Review count + stars on the left.
        drawText(32f, baselineY(rowY, 28f, 18f, semiboldSans), 18f, Color.WHITE,
                canvas, Paint.Align.LEFT, semiboldSans, fitSingleLine(reviewLabel, semiboldSans, 18f, designW));
        drawStars(canvas, layout, 32f, rowY + 36f, fullStars, 24f, true);

        // Centered name + address.
        float centerX = contentLeft + textBlockW / 2f;
        // Centres the name and address block, using the height that rebuildLayout measured for it.
        float addrY = LayoutUtils.centerOffset(layout.footerHeight, footerTextBlockH, 2f, footerTop);
        for (String line : nameLines) {
            drawText(centerX, baselineY(addrY, 28f, 20f, semiboldSans), 20f, Color.WHITE,
                    canvas, Paint.Align.CENTER, semiboldSans, line);
            addrY += 28f;
        }
        if (!addressLines.isEmpty()) {
            addrY += 4f;
            for (String line : addressLines) {
                drawText(centerX, baselineY(addrY, 20f, 14f, mediumSans), 14f, Color.WHITE,
                        canvas, Paint.Align.CENTER, mediumSans, line);
                addrY += 20f;
            }
        }

        // QR badge — rounded white card with a pixel-grid bitmap inside.
        if (data.qrData.length() != 0) {
            fillPaint.setShader(null);
            fillPaint.setAlpha(255);
            fillPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(qrRect, 8f, 8f, fillPaint);
            Bitmap qrBmp = yelpQrBitmap(scale);
            if (qrBmp != null) {
                RectF dst = this.qrRect;
                // The 8-unit inset leaves an 80x80 destination, the same 80 that yelpQrBitmap
                // multiplies by scale, so the bitmap maps close to one-to-one onto device pixels.
                dst.set(qrRect.left + 8f, qrRect.top + 8f, qrRect.right - 8f, qrRect.bottom - 8f);
                canvas.drawBitmap(qrBmp, null, dst, bitmapPaint);
            }
        }

        canvas.restore();
    }

    private Bitmap yelpQrBitmap(float scale) {
        // Pixel size of the bitmap. Example: a scale of 1.8 makes 144 px.
        int qrSize = RoundUtils.round(scale * 80f);
        if (qrSize <= 0 || data.qrData.length() == 0) return null;
        // The key holds both the data and the pixel size, so each size is drawn once and cached
        // separately.
        String cacheName = data.qrData + "@" + qrSize;
        Bitmap cached = (Bitmap) qrCache.get(cacheName);
        // Recycled bitmaps are not reused; the grid is drawn again in their place.
        if (cached != null && !cached.isRecycled()) return cached;

        boolean[][] grid = PixelGridDecoder.INSTANCE.decode(data.qrData);
        // Builds nothing when the decoder returns no grid, no rows or no columns.
        if (grid == null) return null;
        int rows = grid.length;
        if (rows == 0) return null;
        int cols = grid[0].length;
        if (cols == 0) return null;

        Bitmap bitmap;
        try {
            // Out of memory is logged at warning level, and the badge is left as an empty white
            // card.
            bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            String oomClass = "YelpAppView";
            String oomMsg = CollectionUtils.wrapNumber(qrSize, "out of memory building a ", "px QR");
            Log.w("Disploy", "[" + oomClass + "] " + oomMsg);
            AnalyticsLogger.INSTANCE.log("W", oomClass, oomMsg, null);
            Logger.write("W", oomClass, oomMsg);
            return null;
        }
        Canvas bc = new Canvas(bitmap);
        pixelPaint.setColor(Color.WHITE);
        pixelPaint.setAlpha(255);
        bc.drawRect(0, 0, qrSize, qrSize, pixelPaint);

        float cellWf = qrSize / (float) cols;
        float cellHf = qrSize / (float) rows;
        // Snap cell edges onto the bitmap grid so the QR keeps crisp pixels at any
        // target size (anti-aliased edges would soften the bars).
        int[] xEdges = new int[cols + 1];
        // Each cell boundary is computed once, so neighbouring cells share the same integer edge
        // and leave no gaps or overlaps between them.
        for (int i = 0; i <= cols; i++) xEdges[i] = RoundUtils.round(i * cellWf);
        int[] yEdges = new int[rows + 1];
        for (int i = 0; i <= rows; i++) yEdges[i] = RoundUtils.round(i * cellHf);
        pixelPaint.setColor(Color.BLACK);
        for (int y = 0; y < rows; y++) {
            int x = 0;
            while (x < cols) {
                if (!grid[y][x]) { x++; continue; }
                int start = x;
                // Moves x past a run of set cells, so each run in a row is filled by a single
                // rectangle ending at xEdges[x].
                while (++x < cols && grid[y][x]) {}
                bc.drawRect(xEdges[start], yEdges[y], xEdges[x], yEdges[y + 1], pixelPaint);
            }
        }

        qrCache.put(cacheName, bitmap);
        return bitmap;
    }

    public final void drawIcon(Canvas canvas, String name, float scale, float left, float top,
            float size, int color) {
        if (size <= 0f) return;
        // Fetches the bitmap at pixel size, not design size, and draws nothing if IconBitmaps
        // returns null.
        Bitmap bitmap = IconBitmaps.get(RoundUtils.round(scale * size), color, name);
        if (bitmap == null) return;
        // Reuses the qrRect scratch field; onDraw sets it again before drawing the QR bitmap, so
        // sharing it is harmless.
        qrRect.set(left, top, left + size, size + top);
        canvas.drawBitmap(bitmap, null, qrRect, bitmapPaint);
    }

    public final void drawStars(Canvas canvas, PlaceLayout layout, float left, float top,
            ArrayList<Integer> states, float size, boolean onDark) {
        if (size <= 0f) return;
        // Every chip metric scales with size: a 24 chip on the footer and a 28 chip in the card
        // both give pad 1, so gap 6, corner radius 4 and a glyph size of 18.
        float pad = size / (onDark ? 24f : 28f);
        float gap = pad * 6f;
        float radius = pad * 4f;
        float chipSize = size;
        float fontSize1 = 18f * pad;
        // Colours are swapped between the two backgrounds: white stars on red chips in the footer,
        // red stars on white chips in the card.
        int fill = onDark ? PRIMARY_RED : Color.WHITE;
        int colorFull = onDark ? Color.WHITE : PRIMARY_RED;
        int colorEmpty = onDark ? STAR_EMPTY_DARK : STAR_EMPTY_LIGHT;

        int n = states.size();
        for (int i = 0; i < n; i++) {
            int state = states.get(i);
            cardRect.set(left, top, left + chipSize, top + chipSize);
            fillPaint.setShader(null);
            fillPaint.setAlpha(255);
            fillPaint.setColor(fill);
            canvas.drawRoundRect(cardRect, radius, radius, fillPaint);

            // State 1 draws the half-star icon; state 0 uses the full colour and any other value
            // the empty colour.
            if (state == 1) {
                float iconSize = fontSize1;
                float iconLeft = left + (chipSize - iconSize) / 2f;
                float iconTop = top + (chipSize - iconSize) / 2f;
                drawIcon(canvas, "starhalf", layout.scale, iconLeft, iconTop, iconSize, colorFull);
            } else {
                float cx = left + chipSize / 2f;
                float cy = top + chipSize / 2f;
                int color = state == 0 ? colorFull : colorEmpty;
                if (fontSize1 > 0f) {
                    if (hasStarGlyph) {
                        float starTop = cy - fontSize1 / 2f;
                        // Centres the glyph's line box, 18 units tall, on the chip centre.
                        drawText(cx, baselineY(starTop, fontSize1, fontSize1, boldSans), fontSize1,
                                color, canvas, Paint.Align.CENTER, boldSans, "★");
                    } else {
                        // Fallback star: ten points taking turns between the outer and inner
                        // radius, starting straight up (-π/2) and stepping 36°.
                        float outer = fontSize1 * 0.72f / 2f;
                        float inner = outer * 0.382f;
                        starPath.reset();
                        for (int p = 0; p < 10; p++) {
                            float r = (p % 2 == 0) ? outer : inner;
                            double angle = -Math.PI / 2.0 + p * Math.PI / 5.0;
                            float px = cx + (float) (r * Math.cos(angle));
                            float py = cy + (float) (r * Math.sin(angle));
                            if (p == 0) starPath.moveTo(px, py);
                            else starPath.lineTo(px, py);
                        }
                        starPath.close();
                        fillPaint.setShader(null);
                        fillPaint.setAlpha(255);
                        fillPaint.setColor(color);
                        canvas.drawPath(starPath, fillPaint);
                    }
                }
            }
            left += chipSize + gap;
        }
    }

    private String fitSingleLine(String text, Typeface typeface, float fontSize, float maxWidth) {
        // Returns an empty string for empty text, for no width, and when not even one character
        // plus the ellipsis fits.
        if (text.length() == 0 || maxWidth <= 0f) return "";
        if (CollectionUtils.measureWidth(measurePaint, typeface, fontSize, 0f, text) <= maxWidth) return text;
        String out = text;
        while (out.length() > 0 && measurePaint.measureText(out + "…") > maxWidth) {
            out = CollectionUtils.dropLast(1, out);
        }
        return out.length() == 0 ? "" : out + "…";
    }

    public final float baselineY(float top, float height, float fontPx, Typeface typeface) {
        Paint.FontMetrics metrics = CollectionUtils.fontMetrics(textPaint, typeface, fontPx);
        // Finds the baseline that centres the font's ascent and descent in a box of the given
        // height starting at top.
        return CollectionUtils.centeredBaseline(metrics.ascent, metrics.descent, 2f, height / 2f + top);
    }

    public final void drawText(float x, float baseline, float fontPx, int color, Canvas canvas,
            Paint.Align align, Typeface typeface, String text) {
        if (text.length() == 0 || fontPx <= 0f) return;
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontPx);
        textPaint.setColor(color);
        textPaint.setAlpha(255);
        textPaint.setLetterSpacing(0f);
        textPaint.setTextAlign(align);
        canvas.drawText(text, x, baseline, textPaint);
        // Resets the alignment to LEFT, because textPaint is shared and other callers only set it
        // when they draw.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** Measures the text at the given size and typeface without letter spacing. */
    public final float measureText(float fontPx, Typeface typeface, String text) {
        if (text.length() == 0) return 0f;
        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(fontPx);
        measurePaint.setLetterSpacing(0f);
        return measurePaint.measureText(text);
    }

    /** Wraps the text into lines that fit within the supplied width. */
    public final List<String> wrapText(String text, Typeface typeface, float fontPx, float maxWidth) {
        // Trims first, so text made only of whitespace gives an empty list.
        String normalized = StringUtils.trim(text).toString();
        if (normalized.length() == 0 || maxWidth <= 0f) return EmptyLists.EMPTY_LIST;
        // Fast path: text that fits returns as one line without being split on spaces.
        if (CollectionUtils.measureWidth(measurePaint, typeface, fontPx, 0f, normalized) <= maxWidth) {
            return ListFactory.singleton(normalized);
        }

        ArrayList<String> output = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        List<String> spaceTokens = StringUtils.split(normalized, new char[]{' '});
        for (String token : spaceTokens) {
            if (token.length() == 0) continue;
            // Adds words greedily while the joined line still fits; empty tokens from repeated
            // spaces are skipped.
            String candidate = current.length() == 0 ? token : CollectionUtils.joinWith(current, " ", token);
            if (measurePaint.measureText(candidate) <= maxWidth) {
                current = new StringBuilder(candidate);
                continue;
            }
            // Flushes the line that was being built before placing the word that overflowed.
            if (current.length() > 0) output.add(current.toString());
            String word = token;
            // Stops at one character, so a single character wider than the column is still placed
            // on its own.
            while (measurePaint.measureText(word) > maxWidth && word.length() > 1) {
                // Greedy char-by-char split so very long tokens don't overflow the column.
                int fit = word.length();
                while (fit > 1 && measurePaint.measureText(word.substring(0, fit)) > maxWidth) fit -= 1;
                word = CollectionUtils.breakWord(word, 0, fit, output, fit);
            }
            current = new StringBuilder(word);
        }
        if (current.length() > 0) output.add(current.toString());
        return output;
    }

    /** Rounds the rating to halves and emits the 5-star fill pattern. */
    public static ArrayList<Integer> starStates(double rating) {
        // Rounds to the nearest half star. Example: 3.7 → 7.4 → 7 → 3.5 gives three 0s, one 1 and
        // one 2; 4.8 rounds to 5.0 and gives five 0s.
        double rounded = Math.round(rating * 2.0) / 2.0;
        int clamped = (int) Math.floor(rounded);
        int full = ClampUtils.clamp(clamped, 0, 5);
        // No half star is added once all five stars are full.
        int half = (rounded - full) == 0.5 && full < 5 ? 1 : 0;
        int empty = Math.max(0, 5 - full - half);
        ArrayList<Integer> out = new ArrayList<>(5);
        for (int i = 0; i < full; i++) out.add(0);
        if (half == 1) out.add(1);
        for (int i = 0; i < empty; i++) out.add(2);
        return out;
    }

    public static Typeface createTypeface(int weight, boolean italic) {
        // From API 28 the exact weight and italic flag are used.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.SANS_SERIF, weight, italic);
        }
        int style;
        if (weight >= 600 && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (weight >= 600) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        } else {
            style = Typeface.NORMAL;
        }
        // Weights 500 to 599 use the medium sans family; lower weights use plain sans and 600 or
        // more use bold.
        if (500 <= weight && weight < 600) {
            return Typeface.create("sans-serif-medium", style);
        }
        return Typeface.create(Typeface.SANS_SERIF, style);
    }
}
