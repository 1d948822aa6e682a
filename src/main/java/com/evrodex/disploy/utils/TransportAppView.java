/*
 * Turns a TransportState snapshot into a paged, timed departures board drawn on one Android View.
 * setState stores the snapshot, logs it, rebuilds the TransportLayout through recomputeLayout and
 * reposts frameRunnable through scheduleFrame; onSizeChanged also rebuilds, and onDraw rebuilds
 * lazily when the layout is null. onDraw advances frameIndex from lastFrameTime in whole
 * intervals, then draws one frame of each card on the current page in fixed design units (480-wide
 * cards, 28-unit lines) scaled by the layout's scale. The layout, frame index, frame time and the
 * reused paints and rectangles are mutable state shared by these paths.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.caverock.androidsvg.SVG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsLogger;
import unnamed.Asserts;
import unnamed.BezierUtils;
import unnamed.CollectionUtils;
import unnamed.ColumnFormatter;
import unnamed.Departure;
import unnamed.EmptyLists;
import unnamed.FrameRunnable;
import unnamed.LineSlice;
import unnamed.ListFactory;
import unnamed.ListHelpers;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.RoundUtils;
import unnamed.RouteGroup;
import unnamed.RouteLine;
import unnamed.RouteRow;
import unnamed.RouteSection;
import unnamed.StringConcat;
import unnamed.StringUtils;
import unnamed.TextHelper;
import unnamed.TransitGlyph;
import unnamed.TransitGlyphs;
import unnamed.TransitMode;
import unnamed.TransportCard;
import unnamed.TransportLayout;
import unnamed.TransportState;

/**
 * Draws the transport departures board as one view: the visible route columns
 * are laid out as scaled cards, their rows are packed into height-based frames
 * and the frames cycle on a timer with a short fade-in.
 */
public final class TransportAppView extends View {
    /**
     * Theme colours read by onDraw: the card, bar and overlay colours apply in the dark theme, the
     * background and border colours in the light one, and the three line colours tint the transit
     * glyph for each mode.
     */
    public static final int COLOR_CARD = Color.parseColor("#1f2937");
    public static final int COLOR_ROUTE = Color.parseColor("#374151");
    public static final int COLOR_DIVIDER = Color.parseColor("#9ca3af");
    public static final int COLOR_TITLE = Color.parseColor("#ef4444");
    public static final int COLOR_HD_GREY_12 = Color.parseColor("#4c4f52");
    public static final int COLOR_ROUTE_OVERLAY = Color.parseColor("#b89d9fa1");
    public static final int COLOR_BG_LIGHT = Color.parseColor("#F3F4F5");
    public static final int COLOR_BORDER = Color.parseColor("#bfbfbf");
    public static final int COLOR_TIME_DARK = Color.parseColor("#b3ffffff");
    public static final int COLOR_TIME_LIGHT = Color.parseColor("#b3000000");
    public static final int COLOR_LINE_RED = Color.parseColor("#e43b3b");
    public static final int COLOR_LINE_GREEN = Color.parseColor("#21ba45");
    public static final int COLOR_LINE_TEAL = Color.parseColor("#00b5ad");
    /**
     * Pagination built by recomputeLayout; null when the view has no size, the state has no data
     * or no column's mode is visible, and onDraw then tries to rebuild it before drawing.
     */
    public TransportLayout layout;
    /** The local frame index, advanced by elapsed time in onDraw. */
    public int frameIndex;
    /**
     * Elapsed-realtime moment at which the current frame started; onDraw advances it in whole
     * periods, and both the fade and scheduleFrame measure from it.
     */
    public long lastFrameTime;
    /**
     * Last snapshot passed to setState; starts as a default instance so the lifecycle callbacks
     * can read hasData before any bind.
     */
    public TransportState state = new TransportState();
    /**
     * Shared fill paint for the background, cards, slices, badges and dividers; callers reset
     * shader and alpha before setting a colour because a previous use may have left them changed.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint;
    public final Paint bitmapPaint;
    /**
     * Configured in full by drawText on every call and also used by centeredBaseline for font
     * metrics, so no caller may rely on its settings surviving.
     */
    public final TextPaint textPaint;
    /**
     * Used only for measuring in ellipsize, wrapText and the title width, so measuring never
     * disturbs the drawing paint.
     */
    public final TextPaint measurePaint;
    /**
     * Reused for the card, title bar, overlay, slice and badge rectangles so onDraw allocates no
     * RectF per frame.
     */
    public final RectF cardRect;
    public final RectF iconRect;
    public final Typeface regularTypeface;
    public final Typeface mediumTypeface;
    public final Typeface boldTypeface;
    /**
     * The only runnable scheduleFrame posts; scheduleFrame removes it before each post, so at most
     * one copy is pending from that path.
     */
    public final FrameRunnable frameRunnable;
    /**
     * Gates the visibility handling in onVisibilityChanged.
     */
    public final boolean productionBuild;

    /**
     * Builds the paints and the three typefaces once; weights 400, 600 and 700 become the regular,
     * medium and bold faces used for times, names and titles.
     */
    public TransportAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stroke style is needed because this paint draws only the 1-unit card outline in the
        // light theme.
        paint.setStyle(Paint.Style.STROKE);
        strokePaint = paint;
        // Bitmap filtering smooths the glyph icon when drawBitmap scales it into iconRect.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        cardRect = new RectF();
        iconRect = new RectF();
        regularTypeface = typefaceForWeight(400);
        mediumTypeface = typefaceForWeight(600);
        boldTypeface = typefaceForWeight(700);
        frameRunnable = new FrameRunnable(this, 19);
        // onVisibilityChanged reads this flag; the field is final, so it cannot change after
        // construction.
        productionBuild = true;
    }

    public TransportAppView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransportAppView(Context context) {
        this(context, null, 0);
    }

    /** Upcoming departures as "Xm, Ym." text, or "" when none are left. */
    public static String formatMinutes(List times) {
        // Minutes are already filtered and sorted by upcomingMinutes, so an empty list means every
        // departure is in the past.
        List minutes = upcomingMinutes(times);
        if (minutes.isEmpty()) {
            return "";
        }
        // The separator and suffix give each number its unit; for example, minutes [2, 7] become
        // "2m, 7m.".
        return CollectionUtils.joinToString(minutes, "m, ", null, null, 0, null, 62).concat("m.");
    }

    /** Converts epoch-second departure times into minutes from now, dropping the past ones. */
    public static List upcomingMinutes(List times) {
        // Returns the shared empty list without reading the clock.
        if (times.isEmpty()) {
            return EmptyLists.INSTANCE;
        }
        // Departure times are compared in epoch seconds, so the clock is reduced from milliseconds
        // once per call.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        ArrayList<Integer> minutes = new ArrayList<>(ListUtils.collectionSizeOrDefault(times, 10));
        Iterator iterator = times.iterator();
        while (iterator.hasNext()) {
            // Rounds to the nearest minute; for example, a time 90 s ahead gives 1.5 and rounds to
            // 2, while one 30 s in the past gives -0.5, rounds to 0 and is kept, and one 31 s in
            // the past rounds to -1 and is dropped below.
            minutes.add(Integer.valueOf((int) Math.round((((Number) iterator.next()).longValue() - nowSeconds) / 60.0)));
        }
        ArrayList<Integer> upcoming = new ArrayList<>();
        int size = minutes.size();
        int index = 0;
        while (index < size) {
            Integer minute = minutes.get(index);
            index++;
            // Zero counts as upcoming, so a departure that is due now still shows as 0m.
            if (minute.intValue() >= 0) {
                upcoming.add(minute);
            }
        }
        // Sorted ascending so formatMinutes lists the nearest departure first whatever the input
        // order.
        return CollectionUtils.sorted(upcoming);
    }

    /** Sans-serif at the given weight, approximated by style before API 28. */
    public static Typeface typefaceForWeight(int weight) {
        // API 28 and later take a numeric weight directly; earlier releases fall back to
        // style-based faces below.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(Typeface.SANS_SERIF, weight, false);
        }
        // Before API 28, both the 600 and 700 weights used by this view resolve to the same bold
        // face.
        if (weight >= 600) {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        if (500 <= weight && weight < 600) {
            return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    /** Baseline that centres text of the given size vertically in the region. */
    public final float centeredBaseline(float regionTop, float regionHeight, float size, Typeface typeface) {
        // Metrics come from textPaint set to the given typeface and size, so the baseline matches
        // what drawText later renders with the same arguments.
        Paint.FontMetrics metrics = TextHelper.fontMetrics(textPaint, typeface, size);
        // The baseline is derived from ascent and descent around the region's midpoint, regionTop
        // + regionHeight / 2; for example, a 28-unit line starting at 67 is centred on 81.
        return TextHelper.baseline(metrics.ascent, metrics.descent, 2.0F, regionHeight / 2.0F + regionTop);
    }

    /** Rebuilds the model from a snapshot; the cycle restarts only when the state changed. */
    public final void setState(TransportState next) {
        // A missing layout counts as a change, so the first bind always restarts the cycle even
        // when the snapshot equals the default state.
        boolean unchanged = next.equals(this.state) && layout != null;
        this.state = next;
        if (!unchanged) {
            // A restart returns to the first frame and stamps the frame time, which also starts
            // the 350 ms fade-in in onDraw.
            this.frameIndex = 0;
            lastFrameTime = SystemClock.elapsedRealtime();
        }
        // The rest of this method builds one summary line and sends it to the system log, the
        // analytics logger and the file logger.
        String theme = next.dark ? "Dark" : "Light";
        long every = next.intervalMs;
        String columns = CollectionUtils.joinToString(next.columns, null, null, null, 0, new ColumnFormatter(19), 31);
        String visible = CollectionUtils.joinToString(next.visibleModes, null, null, null, 0, null, 63);
        boolean hasData = next.hasData;
        StringBuilder builder = new StringBuilder("bind \u2192 theme=");
        builder.append(theme);
        builder.append(" every=");
        builder.append(every);
        StringConcat.appendAll(builder, "ms columns=", columns, " visible=", visible);
        String message = builder.append(" hasData=").append(hasData).toString();
        Log.i("Disploy", "[TransportAppView] ".concat(message));
        AnalyticsLogger.INSTANCE.log("I", "TransportAppView", message, null);
        Logger.write("I", "TransportAppView", message);
        // The layout must be rebuilt before scheduleFrame, which reads its page and frame counts
        // to choose between a one-second wait and the timed cycle.
        recomputeLayout();
        scheduleFrame();
        invalidate();
    }

    /** Shortens text with an ellipsis until it fits maxWidth. */
    public final String ellipsize(String text, Typeface typeface, float size, float maxWidth) {
        // Empty text is returned unchanged; a non-positive width turns any other text into "".
        if (text.length() != 0) {
            if (!(maxWidth <= 0.0F)) {
                TextPaint paint = this.measurePaint;
                // Text that already fits is returned without an ellipsis.
                if (TextHelper.measureWidth(paint, typeface, size, 0.0F, text) <= maxWidth) {
                    return text;
                }
                // The loop measures with measurePaint directly, without setting typeface or size
                // here, so it relies on what measureWidth left on that paint; it drops one
                // trailing character at a time until the text plus the ellipsis fits.
                while (text.length() > 0 && paint.measureText(text.concat("\u2026")) > maxWidth) {
                    text = TextHelper.dropLast(1, text);
                }
                // If even a single character with the ellipsis is too wide, nothing is drawn
                // rather than a bare ellipsis.
                if (text.length() != 0) {
                    return text.concat("\u2026");
                }
            }
            return "";
        }
        return text;
    }

    /**
     * Draws one line with textPaint after setting every property it uses; empty text or a
     * non-positive size draws nothing.
     */
    public final void drawText(float x, float baseline, float size, int color, Canvas canvas, Paint.Align align,
            Typeface typeface, String text) {
        if (text.length() == 0 || size <= 0.0F) {
            return;
        }
        Paint paint = this.textPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color));
        paint.setLetterSpacing(0.0F);
        paint.setTextAlign(align);
        canvas.drawText(text, x, baseline, paint);
        // Alignment is reset to LEFT so a CENTER from the badge label does not carry over to later
        // uses of the shared paint.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Recomputes the pagination from the model and the view size. Each column's
     * route sections are packed into frames that fit the available page height;
     * a section that does not fit is split across frames.
     */
    public final void recomputeLayout() {
        // Works in unscaled design units: 480-wide cards with 12-unit gaps, a 16-pixel outer
        // margin, a 67-unit title bar, 28-unit text lines and 8-unit spacing between blocks.
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (!(viewWidth <= 0.0F) && !(viewHeight <= 0.0F)) {
            TransportState current = this.state;
            if (current.hasData) {
                ArrayList<RouteGroup> columns = new ArrayList<>();
                for (Object item : current.columns) {
                    RouteGroup column = (RouteGroup) item;
                    // Only columns whose mode is in the state's visibleModes are laid out; their
                    // order follows the state's columns list.
                    if (this.state.visibleModes.contains(column.mode)) {
                        columns.add(column);
                    }
                }
                // With no visible column there is nothing to page, so the layout is cleared and
                // onDraw draws only the background.
                if (columns.isEmpty()) {
                    this.layout = null;
                    return;
                }
                ArrayList<ArrayList<RouteSection>> columnSections =
                        new ArrayList<>(ListUtils.collectionSizeOrDefault(columns, 10));
                int columnCount = columns.size();
                int columnIndex = 0;
                while (columnIndex < columnCount) {
                    RouteGroup column = columns.get(columnIndex);
                    columnIndex++;
                    ArrayList routes = column.routes;
                    ArrayList<RouteSection> sections = new ArrayList<>();
                    int routeCount = routes.size();
                    int routeIndex = 0;
                    while (routeIndex < routeCount) {
                        RouteLine route = (RouteLine) routes.get(routeIndex);
                        routeIndex++;
                        // Only "Bus" and "Métro" routes get a badge, a narrower destination column
                        // and a minimum row height.
                        boolean isTransit = route.kind.equals("Bus") || route.kind.equals("M\u00e9tro");
                        Typeface medium = this.mediumTypeface;
                        // Route titles wrap at 456, the card width less 12 units of padding on
                        // each side.
                        List headerLines = wrapText(route.title, medium, 20.0F, 456.0F);
                        // A header takes at least one 28-unit line plus 8 units; for example, a
                        // two-line title gives 56 + 8 = 64.
                        float headerHeight = Math.max(28.0F, headerLines.size() * 28.0F) + 8.0F;
                        float destWidth;
                        if (isTransit) {
                            // Transit destinations are narrower because the 128-unit badge and its
                            // margin occupy the left side of the row, where drawing puts the text
                            // at 172.
                            destWidth = Math.max(1.0F, 296.0F);
                        } else {
                            destWidth = 456.0F;
                        }
                        ArrayList<RouteRow> rows = new ArrayList<>();
                        ArrayList departures = route.departures;
                        int departureCount = departures.size();
                        int departureIndex = 0;
                        while (departureIndex < departureCount) {
                            Departure departure = (Departure) departures.get(departureIndex);
                            departureIndex++;
                            List times = departure.times;
                            // Departures with no upcoming time are left out, so the board never
                            // shows a row without minutes.
                            if (!upcomingMinutes(times).isEmpty()) {
                                List destinationLines = wrapText(departure.destination, medium, 20.0F, destWidth);
                                int timeLines = wrapText(formatMinutes(times), regularTypeface, 18.0F, destWidth).size();
                                // A row reserves at least one time line even if wrapping returns
                                // no lines.
                                if (timeLines < 1) {
                                    timeLines = 1;
                                }
                                // For example, one destination line and one time line give 56; a
                                // transit row is raised to 40 only when its text needs less.
                                float textHeight = timeLines * 28.0F + destinationLines.size() * 28.0F;
                                float rowHeight = Math.max(textHeight, isTransit ? 40.0F : 0.0F);
                                // The time-line count and width stored here are what onDraw uses
                                // when it rewraps the live minutes text, so rows keep the height
                                // computed now.
                                rows.add(new RouteRow(departure.badgeText, isTransit, departure.color, destinationLines,
                                        times, timeLines, destWidth, rowHeight));
                            }
                        }
                        // A route with no remaining departures adds no section, so section indexes
                        // refer to this filtered list, which is also the list onDraw indexes.
                        if (!rows.isEmpty()) {
                            sections.add(new RouteSection(headerLines, headerHeight, rows));
                        }
                    }
                    columnSections.add(sections);
                }

                // The available width excludes a 16-pixel margin on each side and is never below
                // 1, which keeps the ratio below defined.
                float availableWidth = Math.max(1.0F, viewWidth - 32.0F);
                // Drop columns per page until the cards are at least 75% of their natural width.
                int fitColumns = columns.size();
                // For example, at 1280 pixels wide the available width is 1248; four columns need
                // 3 * 12 + 4 * 480 = 1956 (ratio 0.64), three need 1464 (ratio 0.85), so three
                // columns go on each page.
                while (fitColumns > 1
                        && availableWidth / ((fitColumns - 1) * 12.0F + fitColumns * 480.0F) < 0.75F) {
                    fitColumns--;
                }

                // The tallest section across all columns sets a height the scale must fit, so the
                // tallest section plus the title bar and one gap fits the page height.
                Iterator allSections = ListUtils.flatten(columnSections).iterator();
                Float tallestSection;
                if (!allSections.hasNext()) {
                    tallestSection = null;
                } else {
                    float tallest = ((RouteSection) allSections.next()).totalHeight();
                    while (allSections.hasNext()) {
                        tallest = Math.max(tallest, ((RouteSection) allSections.next()).totalHeight());
                    }
                    tallestSection = tallest;
                }
                // Adds the 67-unit title bar and one 8-unit gap to the tallest section; with no
                // sections this is 75.
                float modelHeight = (tallestSection != null ? tallestSection.floatValue() : 0.0F) + 67.0F + 8.0F;
                float pageColumns = fitColumns;
                float pageWidth = (fitColumns - 1) * 12.0F + 480.0F * pageColumns;
                // The scale is the smaller of the width fit and the height fit, capped at 1.6; for
                // example, 1248 / 1464 = 0.85 against 688 / 475 = 1.45 gives 0.85.
                float scale = Math.min(Math.min(availableWidth / pageWidth,
                        modelHeight > 0.0F ? (viewHeight - 32.0F) / modelHeight : 1.6F), 1.6F);
                // A floor of 0.2 keeps text legible on very small views, at the cost of
                // overflowing them.
                if (scale < 0.2F) {
                    scale = 0.2F;
                }
                // Centres the scaled page horizontally but never closer than 16 pixels to the left
                // edge.
                float originX = Math.max(16.0F, (viewWidth - pageWidth * scale) / 2.0F);
                // Page height converted back to design units, so packing can compare it with
                // unscaled section heights; for example, 688 / 0.85 is about 807.
                float pageHeight = Math.max(1.0F, (viewHeight - 32.0F) / scale);

                ArrayList<TransportCard> pages = new ArrayList<>(ListUtils.collectionSizeOrDefault(columns, 10));
                int pageIndex = 0;
                while (pageIndex < columnCount) {
                    RouteGroup column = columns.get(pageIndex);
                    ArrayList<RouteSection> sections = columnSections.get(pageIndex);
                    pageIndex++;
                    // The space below the title bar that slices may fill in one frame.
                    float contentHeight = Math.max(1.0F, pageHeight - 67.0F);
                    // Each frame is a list of LineSlice ranges; a card's frames are shown one at a
                    // time by onDraw.
                    ArrayList<List> frames = new ArrayList<>();
                    ArrayList<LineSlice> currentFrame = new ArrayList<>();
                    float filled = 0.0F;
                    int sectionIndex = 0;
                    for (RouteSection section : sections) {
                        int row = 0;
                        while (true) {
                            ArrayList sectionRows = section.rows;
                            if (row >= sectionRows.size()) {
                                break;
                            }
                            // Grows the span from row one row at a time while its height from
                            // section.spanHeight plus the 8-unit gap still fits the space left in
                            // the current frame.
                            float remaining = contentHeight - filled;
                            float spanHeight = 0.0F;
                            int end = row;
                            while (end < sectionRows.size()) {
                                int next = end + 1;
                                float nextHeight = section.spanHeight(row, next);
                                if (nextHeight + 8.0F > remaining) {
                                    break;
                                }
                                end = next;
                                spanHeight = nextHeight;
                            }
                            if (end == row) {
                                // Nothing fits: start a new frame, or force one row onto an empty frame.
                                if (!currentFrame.isEmpty()) {
                                    // Closing a non-empty frame and retrying the same row on a
                                    // fresh one keeps rows from being squeezed into a nearly full
                                    // frame.
                                    frames.add(currentFrame);
                                    currentFrame = new ArrayList<>();
                                    filled = 0.0F;
                                    continue;
                                }
                                // On an empty frame, one row is forced in even if it is taller
                                // than the page, so packing always makes progress and cannot loop
                                // forever.
                                end = row + 1;
                                spanHeight = section.spanHeight(row, end);
                            }
                            currentFrame.add(new LineSlice(spanHeight, sectionIndex, row, end));
                            // Each slice costs its height plus the 8-unit gap, matching the
                            // spacing onDraw uses when stacking slices.
                            filled = spanHeight + 8.0F + filled;
                            // A section split mid-way closes the frame here, so its remaining rows
                            // start at the top of the next frame; a finished section leaves the
                            // frame open for the next section.
                            if (end < sectionRows.size()) {
                                frames.add(currentFrame);
                                currentFrame = new ArrayList<>();
                                row = end;
                                filled = 0.0F;
                            } else {
                                row = end;
                            }
                        }
                        sectionIndex++;
                    }
                    if (!currentFrame.isEmpty()) {
                        frames.add(currentFrame);
                    }
                    // Every card gets at least one frame, even an empty one, so the modulo by
                    // frames.size() in onDraw never divides by zero.
                    if (frames.isEmpty()) {
                        frames.add(EmptyLists.INSTANCE);
                    }
                    pages.add(new TransportCard(column.mode, column.title, sections, frames));
                }
                // Pages are groups of fitColumns cards; for example, five visible columns at three
                // per page give ceil(5 / 3) = 2 pages.
                int pageCount = (int) (float) Math.ceil(columns.size() / pageColumns);
                if (pageCount < 1) {
                    pageCount = 1;
                }
                Iterator<TransportCard> pageIterator = pages.iterator();
                if (pageIterator.hasNext()) {
                    // Every page shows as many frames as the card with the most frames; cards with
                    // fewer frames repeat theirs through the modulo in onDraw.
                    int mostFrames = pageIterator.next().frames.size();
                    while (pageIterator.hasNext()) {
                        int frameCount = pageIterator.next().frames.size();
                        if (mostFrames < frameCount) {
                            mostFrames = frameCount;
                        }
                    }
                    int framesPerPage = mostFrames < 1 ? 1 : mostFrames;
                    this.layout = new TransportLayout(scale, originX, fitColumns, pageCount, framesPerPage, pages);
                    return;
                }
                ListHelpers.throwNoSuchElement();
                return;
            }
        }
        this.layout = null;
    }

    /** Posts the next redraw: every animation frame while fading, otherwise up to once a second. */
    public final void scheduleFrame() {
        FrameRunnable runnable = this.frameRunnable;
        removeCallbacks(runnable);
        // Nothing is posted without data, while hidden or before attachment; onAttachedToWindow
        // and onVisibilityChanged call back here when those conditions change.
        if (state.hasData && getVisibility() == VISIBLE && isAttachedToWindow()) {
            TransportLayout current = this.layout;
            int frameCount;
            if (current == null) {
                frameCount = 1;
            } else {
                frameCount = current.framesPerPage * current.pageCount;
            }
            // With a single frame there is nothing to cycle, so the runnable is only posted again
            // after one second.
            if (frameCount < 2) {
                postDelayed(runnable, 1000L);
                return;
            }
            // Intervals shorter than 2000 ms are raised to 2000, the same floor onDraw uses when
            // advancing frames.
            long period = Math.max(2000L, state.intervalMs);
            long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.lastFrameTime);
            // During the 350 ms fade the runnable is posted for the next animation frame so the
            // alpha ramp is drawn smoothly.
            if (elapsed < 350.0F) {
                postOnAnimation(runnable);
                return;
            }
            // Otherwise the wait is the time left in the period, capped at one second and at least
            // 1 ms; for example, a 5000 ms period with 4600 ms elapsed waits 400 ms, and with 1000
            // ms elapsed it waits 1000 ms.
            postDelayed(runnable, Math.min(1000L, Math.max(1L, period - elapsed)));
        }
    }

    /** Wraps text to maxWidth, breaking words that are too long on their own. */
    public final List wrapText(String text, Typeface typeface, float size, float maxWidth) {
        // Trimmed text that is empty, or a non-positive width, yields no lines; callers rely on
        // this to count lines for row heights.
        String content = StringUtils.trim(text).toString();
        if (content.length() == 0 || maxWidth <= 0.0F) {
            return EmptyLists.INSTANCE;
        }
        TextPaint paint = this.measurePaint;
        // Text that fits on one line is returned as a single-element list without splitting.
        if (TextHelper.measureWidth(paint, typeface, size, 0.0F, content) <= maxWidth) {
            return ListFactory.listOf(content);
        }
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so runs of spaces produce empty words, which are skipped; the
        // measureText calls below rely on the typeface and size measureWidth left on measurePaint.
        for (String word : (List<String>) StringUtils.split(content, new char[]{' '})) {
            if (word.length() == 0) {
                continue;
            }
            String candidate;
            if (line.length() == 0) {
                candidate = word;
            } else {
                candidate = TextHelper.joinWith(line, " ", word);
            }
            // Words are added greedily while the joined line still fits.
            if (paint.measureText(candidate) <= maxWidth) {
                line = new StringBuilder(candidate);
                continue;
            }
            // A word that does not fit ends the current line before it is placed or broken.
            if (line.length() > 0) {
                lines.add(line.toString());
            }
            // A word wider than the line on its own is cut into the longest prefix that fits;
            // TextHelper.takeChunk receives the line list and the cut length and returns the part
            // that remains, until the rest fits or is one character long.
            while (paint.measureText(word) > maxWidth && word.length() > 1) {
                int length = word.length();
                while (length > 1 && paint.measureText(word.substring(0, length)) > maxWidth) {
                    length--;
                }
                word = TextHelper.takeChunk(word, 0, length, lines, length);
            }
            // The remainder of the word, or the whole word, starts the next line.
            line = new StringBuilder(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scheduling is skipped in scheduleFrame while detached, so it is started here once the
        // view is attached, visible and has data.
        if (state.hasData && getVisibility() == VISIBLE) {
            scheduleFrame();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // The runnable is removed before detaching so no redraw stays posted for a view that is no
        // longer in a window.
        removeCallbacks(frameRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // A view without size draws nothing, not even the background.
        if (!(viewWidth <= 0.0F) && !(viewHeight <= 0.0F)) {
            Paint fill = this.fillPaint;
            fill.setShader(null);
            fill.setAlpha(255);
            // The background is always painted, so a view without data or layout shows a plain
            // black or white fill.
            fill.setColor(this.state.dark ? Color.BLACK : Color.WHITE);
            canvas.drawRect(0.0F, 0.0F, viewWidth, viewHeight, fill);
            if (this.state.hasData) {
                TransportLayout current = this.layout;
                if (current == null) {
                    // A null layout is rebuilt here once, which covers a state bound before the
                    // view had a size.
                    recomputeLayout();
                    current = this.layout;
                    if (current == null) {
                        return;
                    }
                }
                float scale = current.scale;
                int framesPerPage = current.framesPerPage;
                int frameCount = current.pageCount * framesPerPage;
                if (frameCount < 1) {
                    frameCount = 1;
                }
                // The same 2000 ms floor as in scheduleFrame, so both agree on when a frame is
                // due.
                long period = Math.max(2000L, this.state.intervalMs);
                if (frameCount > 1) {
                    long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.lastFrameTime);
                    // Advances by whole periods and moves lastFrameTime by the same amount,
                    // keeping the remainder; for example, with a 5000 ms period and 11200 ms
                    // elapsed, the index moves 2 frames and 1200 ms carry into the new frame.
                    if (elapsed >= period) {
                        int steps = (int) (elapsed / period);
                        this.frameIndex = (this.frameIndex + steps) % frameCount;
                        this.lastFrameTime = steps * period + this.lastFrameTime;
                    }
                }
                // A rebuilt layout may have fewer frames than the stored index, so out-of-range
                // indexes restart at the first frame.
                if (this.frameIndex >= frameCount) {
                    this.frameIndex = 0;
                }
                long sinceFrame = Math.max(0L, SystemClock.elapsedRealtime() - this.lastFrameTime);
                float fadeElapsed;
                int saveCount;
                // A new frame fades in over 350 ms.
                if (frameCount > 1 && (fadeElapsed = sinceFrame) < 350.0F) {
                    // The layer alpha grows linearly from 0 to 255 over 350 ms; for example, 175
                    // ms into a frame gives about 128.
                    saveCount = canvas.saveLayerAlpha(0.0F, 0.0F, viewWidth, viewHeight,
                            RoundUtils.roundToInt(fadeElapsed * 255.0F / 350.0F));
                } else {
                    saveCount = canvas.save();
                }
                // After this, everything is drawn in design units: origin at the page's left edge
                // and 16 pixels down, scaled by the layout scale.
                canvas.translate(current.originX, 16.0F);
                canvas.scale(scale, scale);
                int frameIndex = this.frameIndex;
                // Indexes run through every frame of one page before moving to the next; for
                // example, with 3 frames per page, index 4 is page 1, frame 1.
                int page = frameIndex / framesPerPage;
                int frame = frameIndex % framesPerPage;
                int columnsPerPage = current.columns;
                int firstColumn = page * columnsPerPage;
                for (int slot = 0; slot < columnsPerPage; slot++) {
                    // The last page may hold fewer cards than columnsPerPage; the first missing
                    // card ends the row of cards.
                    TransportCard card = (TransportCard) CollectionUtils.getOrNull(firstColumn + slot, current.pages);
                    if (card == null) {
                        break;
                    }
                    canvas.save();
                    // Cards sit 492 units apart, the card width plus the 12-unit gap used in the
                    // layout width.
                    canvas.translate(slot * 492.0F, 0.0F);
                    ArrayList frames = card.frames;
                    // Cards with fewer frames than the page's frame count repeat theirs through
                    // the modulo.
                    Iterable slides = (List) frames.get(frame % frames.size());
                    float bodyHeight = 0.0F;
                    for (LineSlice slice : (Iterable<LineSlice>) slides) {
                        bodyHeight += slice.height + 8.0F;
                    }
                    // The card grows to fit this frame's slices, each with its 8-unit gap, below
                    // the 67-unit title bar, so card heights change between frames.
                    float cardHeight = bodyHeight + 67.0F;
                    RectF cardRect = this.cardRect;
                    cardRect.set(0.0F, 0.0F, 480.0F, cardHeight);
                    fill.setShader(null);
                    fill.setAlpha(255);
                    fill.setColor(this.state.dark ? COLOR_CARD : COLOR_BG_LIGHT);
                    canvas.drawRoundRect(cardRect, 6.0F, 6.0F, fill);
                    if (this.state.dark) {
                        // Title bar strip, then the translucent overlay under it.
                        canvas.save();
                        canvas.clipRect(0.0F, 0.0F, 480.0F, 67.0F);
                        // The bar is drawn 79 units tall and clipped to 67, so only its top
                        // corners are rounded and its bottom edge is straight.
                        cardRect.set(0.0F, 0.0F, 480.0F, 79.0F);
                        fill.setColor(COLOR_HD_GREY_12);
                        canvas.drawRoundRect(cardRect, 6.0F, 6.0F, fill);
                        canvas.restore();
                        canvas.save();
                        canvas.clipRect(0.0F, 67.0F, 480.0F, cardHeight);
                        // The overlay starts at 55 but is clipped from 67, hiding its rounded top
                        // corners so it meets the bar with a straight edge while keeping the
                        // card's rounded bottom.
                        cardRect.set(0.0F, 55.0F, 480.0F, cardHeight);
                        fill.setColor(COLOR_ROUTE_OVERLAY);
                        canvas.drawRoundRect(cardRect, 6.0F, 6.0F, fill);
                        canvas.restore();
                    }
                    TransitMode mode = card.mode;
                    Typeface bold = this.boldTypeface;
                    // Titles are cut to 397 units so the title, the icon slot and the margins fit
                    // within the 480-unit card.
                    String titleText = ellipsize(card.title, bold, 20.0F, 397.0F);
                    float titleWidth;
                    if (titleText.length() == 0) {
                        titleWidth = 0.0F;
                    } else {
                        titleWidth = TextHelper.measureWidth(this.measurePaint, bold, 20.0F, 0.0F, titleText);
                    }
                    // The icon and title are right-aligned in the title bar.
                    float iconX = 464.0F - (titleWidth + 51.0F);
                    String glyphName;
                    switch (mode.ordinal()) {
                        case 0:
                            glyphName = "bus";
                            break;
                        case 1:
                            glyphName = "train";
                            break;
                        case 2:
                            glyphName = "subway";
                            break;
                        default:
                            Asserts.noWhenBranchMatched();
                            return;
                    }
                    // The icon is rasterised at its on-screen pixel height, the 35-unit slot times
                    // the scale, and capped at 192 pixels below.
                    int iconPixels = RoundUtils.roundToInt(scale * 35.0F);
                    int glyphColor;
                    switch (mode.ordinal()) {
                        case 0:
                            glyphColor = COLOR_LINE_RED;
                            break;
                        case 1:
                            glyphColor = COLOR_LINE_GREEN;
                            break;
                        case 2:
                            glyphColor = COLOR_LINE_TEAL;
                            break;
                        default:
                            Asserts.noWhenBranchMatched();
                            return;
                    }
                    LruCache bitmapCache = TransitGlyphs.bitmapCache;
                    Bitmap icon;
                    if (iconPixels > 0) {
                        TransitGlyph glyph = (TransitGlyph) TransitGlyphs.glyphs.get(glyphName);
                        if (glyph != null) {
                            int glyphWidth = glyph.width;
                            int bitmapHeight = Math.min(iconPixels, 192);
                            // Glyph paths use a 512-unit-high box, so the width keeps the glyph's
                            // aspect ratio; for example, a 448-wide glyph at 30 pixels gives 26.
                            int bitmapWidth = RoundUtils.roundToInt(bitmapHeight * glyphWidth / 512.0F);
                            if (bitmapWidth < 1) {
                                bitmapWidth = 1;
                            }
                            // The key holds name, size and colour, so each scale gets its own
                            // bitmap and a rescale never reuses a wrongly sized one.
                            String cacheKey = new StringBuilder(glyphName).append("@").append(bitmapWidth).append("@")
                                    .append(bitmapHeight).append("@").append(glyphColor).toString();
                            icon = (Bitmap) bitmapCache.get(cacheKey);
                            // A recycled bitmap in the cache is treated as missing and rendered
                            // again.
                            if (icon == null || icon.isRecycled()) {
                                // Only the RGB part of the colour goes into the SVG fill; the
                                // alpha byte is masked off.
                                String fillColor = String.format(Locale.ENGLISH, "#%06X",
                                        Integer.valueOf(glyphColor & 0xffffff));
                                String svgText = BezierUtils.appendAndBuild(
                                        new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
                                                .append(glyphWidth).append(" 512\"><path fill=\"").append(fillColor)
                                                .append("\" d=\""),
                                        glyph.path, "\"/></svg>");
                                try {
                                    SVG svg = SVG.getFromString(svgText);
                                    svg.setDocumentWidth(bitmapWidth);
                                    svg.setDocumentHeight(bitmapHeight);
                                    icon = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                                    svg.renderToCanvas(new Canvas(icon));
                                } catch (Exception exception) {
                                    String message = StringConcat.concat("could not rasterise '", glyphName, "': ",
                                            exception.getMessage());
                                    Log.w("Disploy", "[TransitGlyphs] ".concat(message));
                                    AnalyticsLogger.INSTANCE.log("W", "TransitGlyphs", message, null);
                                    Logger.write("W", "TransitGlyphs", message);
                                    icon = null;
                                } catch (OutOfMemoryError error) {
                                    String message = "out of memory rasterising '" + glyphName + "' at " + bitmapHeight
                                            + "px";
                                    Log.w("Disploy", "[TransitGlyphs] ".concat(message));
                                    AnalyticsLogger.INSTANCE.log("W", "TransitGlyphs", message, null);
                                    Logger.write("W", "TransitGlyphs", message);
                                    icon = null;
                                }
                                if (icon != null) {
                                    bitmapCache.put(cacheKey, icon);
                                }
                            }
                        } else {
                            icon = null;
                        }
                    } else {
                        icon = null;
                    }
                    if (icon != null) {
                        TransitGlyph glyph = (TransitGlyph) TransitGlyphs.glyphs.get(glyphName);
                        // The icon width in design units, centred in the 35-unit slot; the slot
                        // spans 16 to 51 vertically, below the card's top edge.
                        float iconWidth = (glyph == null ? 1.0F : glyph.width / 512.0F) * 35.0F;
                        float iconLeft = BezierUtils.centeredOffset(35.0F, iconWidth, 2.0F, iconX);
                        RectF iconRect = this.iconRect;
                        iconRect.set(iconLeft, 16.0F, (iconWidth + 35.0F) / 2.0F + iconX, 51.0F);
                        canvas.drawBitmap(icon, null, iconRect, bitmapPaint);
                    }
                    float titleX = iconX + 51.0F;
                    // The title is centred in a 28-unit line starting at 19.5, which puts it level
                    // with the icon's middle at 33.5.
                    drawText(titleX, centeredBaseline(19.5F, 28.0F, 20.0F, bold), 20.0F, COLOR_TITLE, canvas,
                            Paint.Align.LEFT, this.boldTypeface, titleText);
                    float sliceTop = 67.0F;
                    for (LineSlice slice : (Iterable<LineSlice>) slides) {
                        List sections = card.sections;
                        int sectionIndex = slice.section;
                        float sliceHeight = slice.height;
                        RouteSection section = (RouteSection) sections.get(sectionIndex);
                        // Each slice is drawn as its own rounded block; its height is the one
                        // packing stored, so the card height computed above matches.
                        cardRect.set(0.0F, sliceTop, 480.0F, sliceTop + sliceHeight);
                        fill.setShader(null);
                        fill.setAlpha(255);
                        fill.setColor(this.state.dark ? COLOR_ROUTE : Color.WHITE);
                        canvas.drawRoundRect(cardRect, 4.0F, 4.0F, fill);
                        int labelColor;
                        if (this.state.dark) {
                            labelColor = Color.WHITE;
                        } else {
                            labelColor = Color.BLACK;
                        }
                        // Header lines start 12 units into the slice and take 28 units each.
                        float headerTop = sliceTop + 12.0F;
                        Iterator headerLines = section.headerLines.iterator();
                        float lineTop = headerTop;
                        Typeface medium;
                        while (true) {
                            boolean hasNext = headerLines.hasNext();
                            medium = this.mediumTypeface;
                            if (!hasNext) {
                                break;
                            }
                            String headerLine = (String) headerLines.next();
                            float baseline = centeredBaseline(lineTop, 28.0F, 20.0F, medium);
                            drawText(12.0F, baseline, 20.0F, labelColor, canvas, Paint.Align.LEFT, this.mediumTypeface,
                                    headerLine);
                            lineTop += 28.0F;
                        }
                        // A 1-unit divider follows the header, spanning the card's inner width
                        // from 12 to 468.
                        float separatorY = headerTop + section.headerHeight;
                        fill.setColor(COLOR_DIVIDER);
                        float rowTop = separatorY + 1.0F;
                        canvas.drawRect(12.0F, separatorY, 468.0F, rowTop, fill);
                        int rowEnd = slice.rowEnd;
                        // Only the rows in this slice's range are drawn, so a section split across
                        // frames shows its header again above the continued rows.
                        for (int rowIndex = slice.rowStart; rowIndex < rowEnd; rowIndex++) {
                            RouteRow row = (RouteRow) section.rows.get(rowIndex);
                            // Each row starts 8 units below the previous one's end, matching the
                            // row layout used for the slice height.
                            float contentTop = rowTop + 8.0F;
                            boolean hasBadge = row.badge;
                            float rowHeight = row.height;
                            List destinationLines = row.destinationLines;
                            int badgeColor = row.color;
                            float textLeft;
                            if (hasBadge) {
                                // The badge is 128 units wide and 40 tall, centred vertically in
                                // the row.
                                cardRect.set(12.0F, BezierUtils.centeredOffset(rowHeight, 40.0F, 2.0F, contentTop),
                                        140.0F, (40.0F + rowHeight) / 2.0F + contentTop);
                                // A colour of 0 skips the badge fill, and the label is then drawn in
                                // the theme's label colour.
                                if (badgeColor != 0) {
                                    fill.setShader(null);
                                    fill.setAlpha(255);
                                    fill.setColor(badgeColor);
                                    canvas.drawRoundRect(cardRect, 4.0F, 4.0F, fill);
                                }
                                // The badge label is cut to 112 units, the badge width less 8
                                // units on each side, and centred at the badge's middle.
                                String badgeLabel = ellipsize(row.badgeText, medium, 16.0F, 112.0F);
                                drawText(cardRect.centerX(), centeredBaseline(cardRect.top + 8.0F, 24.0F, 16.0F, medium),
                                        16.0F, badgeColor != 0 ? Color.WHITE : labelColor, canvas, Paint.Align.CENTER, this.mediumTypeface, badgeLabel);
                                textLeft = 172.0F;
                            } else {
                                textLeft = 12.0F;
                            }
                            // Minutes are recomputed from the clock at draw time, so the text can
                            // change between frames while the layout stays fixed.
                            String times = formatMinutes(row.times);
                            Typeface regular = this.regularTypeface;
                            List timeLines;
                            if (times.length() == 0) {
                                timeLines = EmptyLists.INSTANCE;
                            } else {
                                timeLines = wrapText(times, regular, 18.0F, row.width);
                                int maxTimeLines = row.maxTimeLines;
                                // Extra lines are dropped so the row never needs more height than
                                // the layout reserved for it.
                                if (timeLines.size() > maxTimeLines) {
                                    timeLines = timeLines.subList(0, maxTimeLines);
                                }
                            }
                            // Destination and time lines are centred together in the row.
                            float nameBlockHeight = destinationLines.size() * 28.0F;
                            // For example, a 40-unit transit row with one name line and no time
                            // lines starts its text 6 units below the row's content top.
                            float lineY = (rowHeight - (timeLines.size() * 28.0F + nameBlockHeight)) / 2.0F + contentTop;
                            for (String nameLine : (List<String>) destinationLines) {
                                float baseline = centeredBaseline(lineY, 28.0F, 20.0F, medium);
                                drawText(textLeft, baseline, 20.0F, labelColor, canvas, Paint.Align.LEFT,
                                        this.mediumTypeface, nameLine);
                                lineY += 28.0F;
                            }
                            for (String timeLine : (List<String>) timeLines) {
                                drawText(textLeft, centeredBaseline(lineY, 28.0F, 18.0F, regular), 18.0F,
                                        this.state.dark ? COLOR_TIME_DARK : COLOR_TIME_LIGHT, canvas, Paint.Align.LEFT,
                                        this.regularTypeface, timeLine);
                                lineY += 28.0F;
                            }
                            // The next row begins right after this one's height; the 8-unit gap is
                            // added at the top of the loop.
                            rowTop = contentTop + rowHeight;
                        }
                        // Slices stack with the same 8-unit gap used when the card height was
                        // summed.
                        sliceTop = sliceHeight + 8.0F + sliceTop;
                    }
                    // Light theme only: 1px border inset by 0.5 so it stays crisp.
                    if (!this.state.dark) {
                        // The half-unit inset keeps the 1-unit stroke entirely inside the card's
                        // bounds.
                        cardRect.set(0.5F, 0.5F, 479.5F, cardHeight - 0.5F);
                        Paint stroke = this.strokePaint;
                        stroke.setColor(COLOR_BORDER);
                        stroke.setAlpha(255);
                        stroke.setStrokeWidth(1.0F);
                        canvas.drawRoundRect(cardRect, 6.0F, 6.0F, stroke);
                    }
                    canvas.restore();
                }
                // Restores past the card saves and either the fade layer or the plain save,
                // whichever was made for this frame.
                canvas.restoreToCount(saveCount);
                return;
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scale, columns per page and frame packing all depend on the view size, so any resize
        // rebuilds the layout.
        recomputeLayout();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (productionBuild) {
            // Hiding the view stops the frame cycle so no redraws stay posted.
            if (visibility != VISIBLE) {
                removeCallbacks(frameRunnable);
                return;
            }
            // Becoming visible again restarts scheduling only when there is data to show.
            if (state.hasData) {
                scheduleFrame();
            }
        }
    }
}
