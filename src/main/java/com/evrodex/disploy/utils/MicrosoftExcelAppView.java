/*
 * Renders a read-only table preview from a SheetData inside a card inset 4 px from the view edges,
 * with an optional 40-px title bar, a header row pinned to the top of the scroll pane, and thin
 * scrollbars. bind and onSizeChanged both call recalculateLayout, which measures each column's
 * widest word and widest line, then calls buildLayout up to three times to settle which scrollbars
 * are needed and stores the SheetLayout and pane size. Scroll position lives in scrollX/scrollY,
 * not in View's own scroll state; drag, fling through the OverScroller and key presses all move
 * it, and it is clamped against maxScrollX/maxScrollY, which depend on the stored layout and pane
 * size. When the data reports no content, onDraw shows a centred placeholder with an icon and a
 * wrapped message instead of the table.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.MathUtils;
import unnamed.SheetData;
import unnamed.RoundUtils;
import unnamed.IconCache;
import unnamed.RowLayout;
import unnamed.SheetLayout;
import unnamed.AppBootstrap;
import unnamed.StringUtils;
import unnamed.ListFactory;
import unnamed.BezierUtils;
import unnamed.IterableUtils;
import unnamed.Logger;
import unnamed.EmptyLists;
import unnamed.ReplaceUtils;
import unnamed.CollectionUtils;
import unnamed.AnalyticsLogger;
import unnamed.FontLoader;
import unnamed.ClampUtils;

public final class MicrosoftExcelAppView extends View {

    /**
     * Palette colours read by onDraw, each parsed once when the class is initialised;
     * EMPTY_TEXT_COLOR is used both for the placeholder icon stroke and for its message lines.
     */
    public static final int SHEET_BACKGROUND_COLOR = Color.parseColor("");

    public static final int EMPTY_BACKGROUND_COLOR = Color.parseColor("");

    public static final int GRID_LINE_COLOR = Color.parseColor("");

    public static final int TITLE_BAR_COLOR = Color.parseColor("");

    public static final int SCROLLBAR_TRACK_COLOR = Color.parseColor("");

    public static final int SCROLLBAR_THUMB_COLOR = Color.parseColor("");

    public static final int EMPTY_TITLE_COLOR = Color.parseColor("");

    public static final int EMPTY_TEXT_COLOR = Color.parseColor("");

    /**
     * Runs animated scrolls and flings in whole pixels; computeScroll copies its current position
     * into scrollX/scrollY on every frame until it finishes.
     */
    public final OverScroller scroller;

    /**
     * One fill paint is shared by every rectangle onDraw paints, so colour, alpha and shader carry
     * over between draws; onDraw resets shader and alpha before each group of fills.
     */
    public final Paint fillPaint;
    public final Paint strokePaint;
    /**
     * textPaint is used only for drawing, while measurePaint takes the typeface and size changes
     * made while measuring (baselineFor, buildLayout), so measuring never alters the drawing
     * paint's state.
     */
    public final TextPaint textPaint;
    public final TextPaint measurePaint;
    public final Paint bitmapPaint;
    /**
     * Reused for the title icon destination and the scrollbar thumbs so onDraw allocates no
     * rectangles.
     */
    public final RectF tmpRect;
    /**
     * Reset and rebuilt each time the placeholder icon is drawn.
     */
    public final Path iconPath;
    /**
     * Maps a font resource id to its Typeface; the key is the id alone, so the weight given with
     * the first request for an id decides the fallback that is stored.
     */
    public final HashMap typefaceCache;
    /**
     * Scaled from ViewConfiguration in the constructor; touchSlop decides when a touch becomes a
     * drag, the two velocities bound flings in onTouchEvent.
     */
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    /**
     * Starts as an empty SheetData so layout and drawing never see null before bind; bind reads
     * the new value's fields at once.
     */
    public SheetData sheetData;
    /**
     * Null whenever the view has no size, there is no data or there are no columns;
     * maxScrollX/maxScrollY then return 0 and onDraw skips the table.
     */
    public SheetLayout layout;
    /**
     * View size minus the 4-px inset on each side, matching the translate(4, 4) in onDraw; never
     * negative.
     */
    public float contentWidth;
    public float contentHeight;
    /**
     * Height of the title bar: 40 when the data asks for it, otherwise 0.
     */
    public float headerHeight;
    /**
     * Visible table viewport below the title bar, narrowed or shortened by 6 px for each scrollbar
     * shown; it includes the pinned header row.
     */
    public float paneWidth;
    public float paneHeight;
    /**
     * Set by recalculateLayout and read by onDraw to decide which 6-px scrollbar strips to paint.
     */
    public boolean showVerticalBar;
    public boolean showHorizontalBar;
    /**
     * Offsets of the table in pixels, held within [0, maxScrollX()] and [0, maxScrollY()] by
     * clampScroll after each change.
     */
    public float scrollX;
    public float scrollY;
    /**
     * Becomes true once a touch moves past touchSlop; on release it selects between a fling and a
     * click.
     */
    public boolean dragging;
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Obtained on the first touch event while scrolling is possible and recycled on up, cancel and
     * detach, then set back to null.
     */
    public VelocityTracker velocityTracker;

    /**
     * Bit 2 of mask replaces attrs with null: the one-argument constructor passes 6, so attrs is
     * dropped, and the two-argument one passes 4, so attrs is kept; the style passed on is always
     * 0.
     */
    public MicrosoftExcelAppView(Context context, AttributeSet attrs, int mask, int marker) {
        this(context, (mask & 2) != 0 ? null : attrs, 0);
    }

    /**
     * Allocates every paint, rect, path and cache once here so drawing reuses them rather than
     * creating objects per frame.
     */
    public MicrosoftExcelAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.sheetData = new SheetData();
        this.scroller = new OverScroller(context);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = fillPaint;
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint = strokePaint;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = textPaint;
        TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.measurePaint = measurePaint;
        Paint bitmapPaint = CollectionUtils.createPaint(1, true);
        this.bitmapPaint = bitmapPaint;
        RectF tmpRect = new RectF();
        this.tmpRect = tmpRect;
        Path iconPath = new Path();
        this.iconPath = iconPath;
        HashMap typefaceCache = new HashMap();
        this.typefaceCache = typefaceCache;

        // Focus in touch mode lets onKeyDown receive D-pad and page keys after a tap, since
        // onTouchEvent requests focus on each down.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Values are scaled for the screen density, so slop and fling limits match the platform's
        // own scrolling views.
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public MicrosoftExcelAppView(Context context, AttributeSet attrs) {
        // Keeps attrs: bit 2 is clear in 4.
        this(context, attrs, 4, 0);
    }

    public MicrosoftExcelAppView(Context context) {
        // Passes null attrs; bit 2 is set in 6, so attrs would be dropped anyway.
        this(context, null, 6, 0);
    }

    // Splits into words, each keeping the run of spaces that follows it.
    public static ArrayList splitWords(String text) {
        // Leading spaces form an element of their own: " a  b" gives [" ", "a  ", "b"]; an empty
        // string gives an empty list.
        ArrayList arrayList = new ArrayList();
        int start = 0;
        // After each word the labelled continue restarts the scan from the new start, so end never
        // carries over from the previous word.
        words:
        while (true) {
            int end = start;
            for (; end < text.length(); end++) {
                if (text.charAt(end) == ' ') {
                    while (end < text.length() && text.charAt(end) == ' ') {
                        end++;
                    }
                    arrayList.add(text.substring(start, end));
                    start = end;
                    continue words;
                }
            }
            if (start < text.length()) {
                arrayList.add(text.substring(start));
            }
            return arrayList;
        }
    }

    /**
     * Drops leading and trailing whitespace and turns every inner run into one space, with
     * whitespace judged by AppBootstrap.isWhitespace: "  Net\t\tTotal " becomes "Net Total". A
     * pending space is only written before a later visible character and only once the builder has
     * content, which is why trailing and leading runs vanish.
     */
    public static String collapseWhitespace(String str) {
        if (str.length() == 0) {
            return str;
        }
        StringBuilder builder = new StringBuilder(str.length());
        boolean pendingSpace = false;
        for (int index = 0; index < str.length(); index++) {
            char charAt = str.charAt(index);
            if (AppBootstrap.isWhitespace(charAt)) {
                pendingSpace = true;
            } else {
                if (pendingSpace && builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(charAt);
                pendingSpace = false;
            }
        }
        return builder.toString();
    }

    /**
     * CRLF is replaced first and any remaining lone CR afterwards, so a CRLF pair becomes one LF
     * rather than two; the normalised text is then passed to StringUtils.split, whose result
     * callers treat as the cell's lines.
     */
    public static List splitLines(String str) {
        String normalized = ReplaceUtils.replace(str, "\r\n", "\n").replace('\r', '\n');
        return StringUtils.split(normalized, new char[]{});
    }

    // Baseline that vertically centres text of the given size in a box starting at top.
    public final float baselineFor(float top, float boxHeight, float textSize, Typeface typeface) {
        TextPaint textPaint = this.measurePaint;
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The text's height (descent minus ascent) is centred in the box and the negative ascent
        // is subtracted to reach the baseline. With ascent -12, descent 4, top 8 and box 24: (24 -
        // 16) / 2 + 8 + 12 = 24.
        return (((boxHeight - (fontMetrics.descent - fontMetrics.ascent)) / 2.0f) + top) - fontMetrics.ascent;
    }

    /**
     * Replaces the data, then stops any running animation and returns to the top-left before
     * relayout, so an offset from the old table never carries into the new one. If the view has no
     * size yet, recalculateLayout leaves layout null until onSizeChanged runs it again.
     */
    public final void bind(SheetData data) {
        this.sheetData = data;
        this.scroller.forceFinished(true);
        this.scrollX = 0.0f;
        this.scrollY = 0.0f;
        int size = data.headers.size();
        int rowCount = data.rows.size();
        boolean showBar = data.showTitleBar;
        boolean pinned = data.pinned;
        boolean hasData = data.hasData;
        String title = data.title;
        // The same summary text goes to Logcat, AnalyticsLogger and Logger.
        StringBuilder builder = BezierUtils.builderOf("bind → cols=", size, " rows=", rowCount, " bar=");
        MathUtils.appendFlags(builder, showBar, " pinned=", pinned, " hasData=");
        builder.append(hasData);
        builder.append(" title='");
        builder.append(title);
        builder.append("'");
        String message = builder.toString();
        String string = "";
        Log.i("Disploy", "[MicrosoftExcelView] ".concat(message));
        AnalyticsLogger.instance.log(string, "MicrosoftExcelView", message, null);
        Logger.log(string, "MicrosoftExcelView", message);
        recalculateLayout();
        invalidate();
    }

    /**
     * Turns per-column text widths into column edges and each row's wrapped lines. Every cell
     * takes a 1-px grid line plus 10 px of padding per side, so spacing reserves 21 px per column
     * plus the closing line. A column's base width is its longest line capped at 320 px, but never
     * less than its longest word. Example: min {40, 60}, max {100, 500}, availableWidth 600 gives
     * spacing 43, bases 100 and 320 (total 420), available 557 and widths 132.6 and 424.4.
     */
    public final SheetLayout buildLayout(float[] minWidths, float[] maxWidths, float availableWidth) {
        int length = minWidths.length;
        float columnCount = length;
        float spacing = 21.0f * columnCount + 1.0f;
        float[] baseWidths = new float[length];
        float totalBase = 0.0f;
        for (int i = 0; i < length; i++) {
            float max = Math.max(minWidths[i], Math.min(maxWidths[i], 320.0f));
            baseWidths[i] = max;
            totalBase += max;
        }
        float available = Math.max(0.0f, availableWidth - spacing);
        float[] widths = new float[length];
        if (available > totalBase && totalBase > 0.0f) {
            // Spare width is shared out in proportion to each column's base width.
            float extra = available - totalBase;
            for (int i = 0; i < length; i++) {
                float base = baseWidths[i];
                widths[i] = extra * base / totalBase + base;
            }
        } else if (available > totalBase) {
            for (int i = 0; i < length; i++) {
                widths[i] = available / columnCount;
            }
        } else {
            for (int i = 0; i < length; i++) {
                widths[i] = baseWidths[i];
            }
        }
        // Holds n + 1 left edges, each the previous edge plus grid line, width and padding. With
        // widths 132.6 and 424.4 it is {0, 153.6, 599}, and the table width becomes 599 + 1 = 600
        // for the closing grid line.
        float[] columnX = new float[length + 1];
        for (int i = 0; i < length; i++) {
            columnX[i + 1] = columnX[i] + 1.0f + widths[i] + 20.0f;
        }

        // Headers are stored collapsed, the same form recalculateLayout measured, so drawn header
        // text matches the measured widths.
        Iterable headerNames = this.sheetData.headers;
        ArrayList headers = new ArrayList(IterableUtils.sizeOrDefault(headerNames, 10));
        for (String str : (Iterable<String>) headerNames) {
            headers.add(collapseWhitespace(str));
        }

        // One 19.5-px line plus 20 px of padding; with no headers the first row starts at the top.
        float headerRowHeight = !headers.isEmpty() ? 39.5f : 0.0f;
        Typeface typeface = loadTypeface(R.font.poppins_regular, 400);
        ArrayList rows = new ArrayList(this.sheetData.rows.size());
        Iterator rowIter = this.sheetData.rows.iterator();
        // Rows are stacked, so each RowLayout.top is the sum of the heights above it; onDraw uses
        // top and height to skip rows outside the viewport.
        float rowTop = headerRowHeight;
        while (rowIter.hasNext()) {
            Iterable row = (List) rowIter.next();
            ArrayList cells = new ArrayList(IterableUtils.sizeOrDefault(row, 10));
            int column = 0;
            int maxLines = 0;
            for (Object item : row) {
                int next = column + 1;
                // Guards the int column counter against wrapping negative;
                // ListFactory.throwIndexOverflow reports it before the throw. The same guard
                // appears in every indexed loop below.
                if (column < 0) {
                    ListFactory.throwIndexOverflow();
                    throw null;
                }
                String text = (String) item;
                List lines = EmptyLists.EMPTY;
                // Cells past the known column count, and empty cells, keep the empty list, so they
                // add no lines to the row and onDraw draws nothing for them.
                if (column < length) {
                    float cellWidth = widths[column];
                    if (text.length() != 0) {
                        TextPaint paint = this.measurePaint;
                        paint.setTypeface(typeface);
                        paint.setTextSize(13.0f);
                        ArrayList wrapped = new ArrayList();
                        lines = wrapped;
                        // Greedy wrap with the same body typeface and 13-px size that
                        // recalculateLayout measured with. Since every width is at least its
                        // column's longest word, a single word placed on a line always fits.
                        for (String line : (List<String>) splitLines(text)) {
                            // A blank line in the cell is kept as an empty string so it still adds
                            // 19.5 px to the row height.
                            if (line.length() == 0) {
                                wrapped.add("");
                            } else {
                                StringBuilder builder = new StringBuilder();
                                ArrayList words = splitWords(line);
                                int wordCount = words.size();
                                int wordIndex = 0;
                                while (wordIndex < wordCount) {
                                    String word = (String) words.get(wordIndex);
                                    wordIndex++;
                                    // The first word of a line is always taken, so a line is never
                                    // empty unless its source line was.
                                    if (builder.length() == 0) {
                                        builder.append(word);
                                    } else if (paint.measureText(StringUtils.trimEnd(builder + word, ' ')) > cellWidth) {
                                        wrapped.add(builder.toString());
                                        builder = new StringBuilder(word);
                                    } else {
                                        builder.append(word);
                                    }
                                }
                                wrapped.add(builder.toString());
                            }
                        }
                    }
                }
                // The tallest cell in the row decides how many lines the row height must hold.
                maxLines = Math.max(maxLines, lines.size());
                cells.add(lines);
                column = next;
            }

            // Row height is computed by MathUtils.multiplyAdd from the line count and the 19.5-px
            // line height.
            float rowHeight = MathUtils.multiplyAdd(maxLines, 19.5f, 1.0f, 20.0f);
            rows.add(new RowLayout(rowTop, rowHeight, cells));
            rowTop += rowHeight;
        }
        // Width adds the closing vertical grid line and height the closing horizontal one, so both
        // match what onDraw paints.
        return new SheetLayout(columnX[length] + 1.0f, rowTop + 1.0f, columnX, headerRowHeight, headers, rows);
    }

    @Override
    public final void computeScroll() {
        OverScroller scroller = this.scroller;
        if (scroller.computeScrollOffset()) {
            this.scrollX = scroller.getCurrX();
            this.scrollY = scroller.getCurrY();
            clampScroll();
            postInvalidateOnAnimation();
        }
    }

    /**
     * With no layout both limits are 0, so this snaps the scroll back to the origin.
     */
    public final void clampScroll() {
        this.scrollX = ClampUtils.clamp(this.scrollX, 0.0f, maxScrollX());
        this.scrollY = ClampUtils.clamp(this.scrollY, 0.0f, maxScrollY());
    }

    /**
     * Results are cached per resource id, including the fallback, so a font that fails to load is
     * tried and logged only once. A failure or a null from FontLoader falls back to the system
     * sans-serif: at API 28 and above with the exact weight, below that as bold for weight 600 or
     * more and normal otherwise.
     */
    public final Typeface loadTypeface(int resId, int weight) {
        Integer key = resId;
        HashMap map = this.typefaceCache;
        Typeface typeface = (Typeface) map.get(key);
        if (typeface != null) {
            return typeface;
        }
        Typeface loaded;
        try {
            loaded = FontLoader.load(getContext(), resId);
        } catch (Exception e) {
            String message = "bundled font " + resId + " unavailable: " + e.getMessage();
            String string = "";
            Log.w("Disploy", "[MicrosoftExcelView] ".concat(message));
            AnalyticsLogger.instance.log(string, "MicrosoftExcelView", message, null);
            Logger.log(string, "MicrosoftExcelView", message);
            loaded = null;
        }
        if (loaded == null) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 28) {
                loaded = Typeface.create(Typeface.SANS_SERIF, weight, false);
            } else {
                loaded = Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? 1 : 0);
            }
        }

        map.put(key, loaded);
        return loaded;
    }

    /**
     * Animates to an absolute position in 260 ms after clamping it; returns false when already
     * within half a pixel, so onKeyDown passes the key on to super.
     */
    public final boolean scrollTo(float targetX, float targetY) {
        float safeTargetX = ClampUtils.clamp(targetX, 0.0f, maxScrollX());
        float safeTargetY = ClampUtils.clamp(targetY, 0.0f, maxScrollY());
        if (Math.abs(safeTargetX - this.scrollX) < 0.5f && Math.abs(safeTargetY - this.scrollY) < 0.5f) {
            return false;
        } else {
            startScroll(safeTargetX - this.scrollX, safeTargetY - this.scrollY, 260);
            return true;
        }
    }

    /**
     * How far the table extends past the pane: a 900-px table in a 600-px pane gives 300; 0 when
     * it fits or there is no layout.
     */
    public final float maxScrollX() {
        SheetLayout safe = this.layout;
        if (safe == null) {
            return 0.0f;
        } else {
            return Math.max(0.0f, safe.width - this.paneWidth);
        }
    }

    /**
     * layout.height includes the pinned header row, matching paneHeight, which also covers the
     * header row area.
     */
    public final float maxScrollY() {
        SheetLayout safe = this.layout;
        if (safe == null) {
            return 0.0f;
        } else {
            return Math.max(0.0f, safe.height - this.paneHeight);
        }
    }

    // Held keys scroll faster with each repeat.
    public final boolean smoothScrollBy(float dx, float dy, int repeatCount) {
        // Reports true only when at least one requested direction still has room, with 0.5-px
        // tolerance; at an edge the key is left to super, for example for focus movement.
        if (this.layout != null) {
            if (dx < 0.0f && this.scrollX > 0.5f || dx > 0.0f && this.scrollX < this.maxScrollX() - 0.5f
                    || dy < 0.0f && this.scrollY > 0.5f || dy > 0.0f && this.scrollY < this.maxScrollY() - 0.5f) {
                // Repeats scale the step by 1 + 0.35 per repeat, capped at 12 repeats (factor
                // 5.2). DPAD_DOWN over a 400-px body asks for 120 px; on the fifth repeat that
                // becomes 330 px over 90 ms, and startScroll clamps it to the content.
                float factor = Math.min(repeatCount, 12) * 0.35f + 1.0f;
                int duration = repeatCount > 0 ? 90 : 200;
                this.startScroll(dx * factor, dy * factor, duration);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears the layout first so that any early exit leaves no stale layout, then sets the content
     * and pane sizes. With data present it measures the column widths and decides scrollbars by
     * rebuilding the layout with 6 px removed for each bar that turns out to be needed.
     */
    public final void recalculateLayout() {
        this.layout = null;
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        this.contentWidth = Math.max(0.0f, width - 8.0f);
        this.contentHeight = Math.max(0.0f, height - 8.0f);
        float header;
        if (this.sheetData.showTitleBar) {
            header = 40.0f;
        } else {
            header = 0.0f;
        }

        this.headerHeight = header;
        this.paneWidth = this.contentWidth;
        this.paneHeight = Math.max(0.0f, this.contentHeight - header);
        this.showVerticalBar = false;
        this.showHorizontalBar = false;
        // A view with no area gets no layout; clampScroll then resets the offsets to 0.
        if (!(this.contentWidth <= 0.0f) && !(this.contentHeight <= 0.0f)) {
            if (this.sheetData.hasData) {
                // Rows may be ragged, so the column count is the larger of the header count and
                // the longest row.
                int columns = this.sheetData.headers.size();
                Iterator rowIter = this.sheetData.rows.iterator();
                while (rowIter.hasNext()) {
                    columns = Math.max(columns, ((List) rowIter.next()).size());
                }

                // Data with no headers and only empty rows yields no layout.
                if (columns <= 0) {
                    this.clampScroll();
                } else {
                    // Minimum widths fit the longest word, maximum widths the longest line.
                    float[] minWidths = new float[columns];
                    float[] maxWidths = new float[columns];

                    // Headers are measured with the medium face and body cells with the regular
                    // face, the same faces onDraw uses for each.
                    Typeface headerTypeface = loadTypeface(R.font.poppins_medium, 500);
                    Typeface bodyTypeface = loadTypeface(R.font.poppins_regular, 400);

                    Iterator headerIter = this.sheetData.headers.iterator();
                    int columnIndex = 0;
                    while (headerIter.hasNext()) {
                        Object item = headerIter.next();
                        int next = columnIndex + 1;
                        if (columnIndex < 0) {
                            ListFactory.throwIndexOverflow();
                            throw null;
                        }
                        String text = (String) item;
                        // Headers are never wrapped, so the full collapsed header width raises
                        // both the minimum and the maximum of its column.
                        if (columnIndex < columns) {
                            float textWidth = this.measureTextWidth(13.0f, headerTypeface, collapseWhitespace(text));
                            minWidths[columnIndex] = Math.max(minWidths[columnIndex], textWidth);
                            maxWidths[columnIndex] = Math.max(maxWidths[columnIndex], textWidth);
                        }
                        columnIndex = next;
                    }

                    // For each cell, the widest single word (trailing spaces trimmed) raises the
                    // column minimum and the widest line raises its maximum; empty cells
                    // contribute 0.
                    Iterator rowIter2 = this.sheetData.rows.iterator();
                    while (rowIter2.hasNext()) {
                        Iterator cellIter = ((List) rowIter2.next()).iterator();
                        columnIndex = 0;
                        while (cellIter.hasNext()) {
                            Object item = cellIter.next();
                            int next = columnIndex + 1;
                            if (columnIndex < 0) {
                                ListFactory.throwIndexOverflow();
                                throw null;
                            }
                            String text = (String) item;
                            if (columnIndex < columns) {
                                float currentMin = minWidths[columnIndex];
                                float wordMax = 0.0f;
                                if (text.length() != 0) {
                                    Iterator lineIter = splitLines(text).iterator();
                                    while (lineIter.hasNext()) {
                                        ArrayList words = splitWords((String) lineIter.next());
                                        int wordCount = words.size();
                                        int wordIndex = 0;
                                        while (wordIndex < wordCount) {
                                            Object word = words.get(wordIndex);
                                            wordIndex++;
                                            wordMax = Math.max(wordMax, this.measureTextWidth(13.0f, bodyTypeface, StringUtils.trimEnd((String) word, ' ')));
                                        }
                                    }
                                }
                                minWidths[columnIndex] = Math.max(currentMin, wordMax);

                                float currentMax = maxWidths[columnIndex];
                                float lineMax;
                                if (text.length() == 0) {
                                    lineMax = 0.0f;
                                } else {
                                    lineMax = 0.0f;
                                    Iterator lineIter = splitLines(text).iterator();
                                    while (lineIter.hasNext()) {
                                        lineMax = Math.max(lineMax, this.measureTextWidth(13.0f, bodyTypeface, StringUtils.trimEnd((String) lineIter.next(), ' ')));
                                    }
                                }
                                maxWidths[columnIndex] = Math.max(currentMax, lineMax);
                            }
                            columnIndex = next;
                        }
                    }

                    // Height left for the table below the title bar before any horizontal bar is
                    // subtracted.
                    float available = Math.max(0.0f, this.contentHeight - this.headerHeight);
                    SheetLayout result = this.buildLayout(minWidths, maxWidths, this.contentWidth);
                    // The first pass uses the full width; if the table is taller than the space it
                    // needs a vertical bar, and the layout is rebuilt 6 px narrower so the columns
                    // leave room for it.
                    boolean needsVertical = result.height > available + 0.5f;
                    if (needsVertical) {
                        result = this.buildLayout(minWidths, maxWidths, Math.max(0.0f, this.contentWidth - 6.0f));
                    }
                    float fullWidth = this.contentWidth;
                    // A horizontal bar is needed when the table is wider than the content width
                    // left after any vertical bar, with half a pixel of tolerance.
                    boolean hasScrollX = result.width > fullWidth - (needsVertical ? 6.0f : 0.0f) + 0.5f;
                    boolean hasScrollY;
                    // A horizontal bar takes height, which may in turn need a vertical bar.
                    if (hasScrollX && !needsVertical && result.height > available - 6.0f + 0.5f) {
                        // The horizontal bar made the table overflow vertically, so both bars are
                        // now shown; the narrower rebuild is measured again for horizontal
                        // overflow.
                        result = this.buildLayout(minWidths, maxWidths, Math.max(0.0f, fullWidth - 6.0f));
                        fullWidth = this.contentWidth;
                        hasScrollX = result.width > fullWidth - 6.0f + 0.5f;
                        hasScrollY = true;
                    } else {
                        hasScrollY = needsVertical;
                    }
                    this.showVerticalBar = hasScrollY;
                    this.showHorizontalBar = hasScrollX;
                    // Each visible bar takes a 6-px strip off the pane, and onDraw paints the bars
                    // in those strips.
                    this.paneWidth = Math.max(0.0f, fullWidth - (hasScrollY ? 6.0f : 0.0f));
                    this.paneHeight = Math.max(0.0f, available - (hasScrollX ? 6.0f : 0.0f));
                    this.layout = result;
                    // Clamps the offsets in case the new table or pane leaves the old position out
                    // of range.
                    this.clampScroll();

                    // Sizes are rounded only for the log message; the layout keeps fractional
                    // values.
                    int tableWidth = RoundUtils.roundToInt(result.width);
                    int tableHeight = RoundUtils.roundToInt(result.height);
                    int roundedPaneWidth = RoundUtils.roundToInt(this.paneWidth);
                    int roundedPaneHeight = RoundUtils.roundToInt(this.paneHeight);
                    boolean verticalBar = this.showVerticalBar;
                    boolean horizontalBar = this.showHorizontalBar;
                    StringBuilder builder = BezierUtils.builderOf("layout → table=", tableWidth, "", tableHeight, " pane=");
                    BezierUtils.appendPair(builder, roundedPaneWidth, "", roundedPaneHeight, " cols=");
                    builder.append(columns);
                    builder.append(" vbar=");
                    builder.append(verticalBar);
                    builder.append(" hbar=");
                    builder.append(horizontalBar);
                    String message = builder.toString();
                    String param = "";
                    Log.i("Disploy", "[MicrosoftExcelView] ".concat(message));
                    AnalyticsLogger.instance.log(param, "MicrosoftExcelView", message, null);
                    Logger.log(param, "MicrosoftExcelView", message);
                }
            } else {
                this.clampScroll();
            }
        } else {
            this.clampScroll();
        }
    }

    /**
     * Takes a relative delta, clamps the target and cancels any running animation so the new one
     * starts from the current position. OverScroller works in ints, so start and delta are rounded
     * separately: scrollX 10.4 with target 130 starts at 10 with delta round(119.6) = 120 and ends
     * at 130.
     */
    public final void startScroll(float dx, float dy, int duration) {
        float targetX = ClampUtils.clamp(this.scrollX + dx, 0.0f, maxScrollX());
        float targetY = ClampUtils.clamp(this.scrollY + dy, 0.0f, maxScrollY());
        OverScroller scroller = this.scroller;
        scroller.forceFinished(true);
        scroller.startScroll(RoundUtils.roundToInt(this.scrollX), RoundUtils.roundToInt(this.scrollY), RoundUtils.roundToInt(targetX - scrollX), RoundUtils.roundToInt(targetY - scrollY), duration);
        postInvalidateOnAnimation();
    }

    /**
     * Returns 0 for empty text or a non-positive size without calling the measurer.
     */
    public final float measureTextWidth(float fontSize, Typeface typeface, String text) {
        float result = 0.0f;
        if (!(text.length() == 0) && fontSize > 0.0f) {
            result = CollectionUtils.measureText(this.measurePaint, typeface, fontSize, text);
        }
        return result;
    }

    @Override
    public final void onDetachedFromWindow() {
        this.scroller.forceFinished(true);
        VelocityTracker tracker = this.velocityTracker;
        if (tracker != null) {
            tracker.recycle();
        }

        this.velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Pulls the latest animation position first so this frame draws where the scroller
        // currently is.
        computeScroll();
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        if (!(width <= 0.0f) && !(height <= 0.0f)) {
            Paint fillPaint = this.fillPaint;
            fillPaint.setShader(null);
            fillPaint.setAlpha(255);
            // Opaque black (0xFF000000) fills the whole view, which shows as the 4-px frame around
            // the card.
            fillPaint.setColor(-16777216);
            canvas.drawRect(0.0f, 0.0f, width, height, fillPaint);
            if (!(this.contentWidth <= 0.0f) && !(this.contentHeight <= 0.0f)) {
                // Everything after this is drawn in card coordinates and clipped to the content
                // area; the empty-state branch and the table branch each restore to this save.
                int card = canvas.save();
                canvas.translate(4.0f, 4.0f);
                canvas.clipRect(0.0f, 0.0f, this.contentWidth, this.contentHeight);
                TextPaint textPaint = this.textPaint;
                if (!this.sheetData.hasData) {
                    fillPaint.setColor(EMPTY_BACKGROUND_COLOR);
                    canvas.drawRect(0.0f, 0.0f, this.contentWidth, this.contentHeight, fillPaint);
                    Typeface typeface = loadTypeface(R.font.poppins_regular, 400);
                    float titleWidth = measureTextWidth(16.0f, typeface, "App instance preview");
                    float subtitleWidth = measureTextWidth(14.0f, typeface, "Please edit the app settings to get started");
                    // The message block is as wide as the wider of its two texts but never wider
                    // than the card, so the subtitle wraps only when the card is narrower than it.
                    float textWidth = Math.min(this.contentWidth, Math.max(titleWidth, subtitleWidth));
                    TextPaint measurePaint = this.measurePaint;
                    List wrapped;
                    if (CollectionUtils.measureText(measurePaint, typeface, 14.0f, "Please edit the app settings to get started") <= textWidth) {
                        wrapped = ListFactory.listOf("Please edit the app settings to get started");
                    } else {
                        ArrayList lines = new ArrayList();
                        StringBuilder current = new StringBuilder();

                        // Tokens from StringUtils.split with empty ones dropped are greedily
                        // joined with single spaces while the candidate fits textWidth.
                        Iterable tokens = StringUtils.split("Please edit the app settings to get started", new char[]{});
                        ArrayList words = new ArrayList();
                        for (Object token : tokens) {
                            if (((String) token).length() > 0) {
                                words.add(token);
                            }
                        }
                        int wordCount = words.size();
                        int wordIndex = 0;
                        while (wordIndex < wordCount) {
                            String word = (String) words.get(wordIndex);
                            wordIndex++;

                            String candidate;
                            if (current.length() == 0) {
                                candidate = word;
                            } else {
                                candidate = CollectionUtils.concat(current, " ", word);
                            }

                            // A word that does not fit starts a new line, except as the first word
                            // of a line, where it is kept even if wider than textWidth.
                            if (!(measurePaint.measureText(candidate) <= textWidth) && current.length() != 0) {
                                lines.add(current.toString());
                                current = new StringBuilder(word);
                                continue;
                            }
                            current = new StringBuilder(candidate);
                        }

                        if (current.length() > 0) {
                            lines.add(current.toString());
                        }

                        wrapped = lines;
                    }
                    // The block is a 64-px icon, a 24-px title line and 20 px per message line:
                    // two lines give 128 px, centred with top 136 in a 400-px card.
                    float blockHeight = wrapped.size() * 20.0f + 88.0f;
                    float x = this.contentWidth / 2.0f;
                    float top = (this.contentHeight - blockHeight) / 2.0f;

                    // Icon drawn on a 24-unit grid, scaled to 64 px.
                    int iconRestore = canvas.save();
                    canvas.translate(x - 32.0f, top);
                    // 64 / 24 = 2.6667, so grid coordinates map to pixels and the 2-unit stroke
                    // becomes about 5.3 px.
                    canvas.scale(2.6666667f, 2.6666667f);
                    Path iconPath = this.iconPath;
                    iconPath.reset();
                    // An open three-sided outline along the top and a closed bar beneath it.
                    iconPath.moveTo(3.0f, 7.0f);
                    iconPath.lineTo(3.0f, 3.0f);
                    iconPath.lineTo(21.0f, 3.0f);
                    iconPath.lineTo(21.0f, 7.0f);
                    iconPath.moveTo(4.0f, 10.0f);
                    iconPath.lineTo(20.0f, 10.0f);
                    iconPath.lineTo(20.0f, 14.0f);
                    iconPath.lineTo(4.0f, 14.0f);
                    iconPath.close();

                    Paint strokePaint = this.strokePaint;
                    int textColor = EMPTY_TEXT_COLOR;
                    strokePaint.setColor(textColor);
                    strokePaint.setAlpha(255);
                    strokePaint.setStrokeWidth(2.0f);
                    canvas.drawPath(iconPath, strokePaint);
                    canvas.restoreToCount(iconRestore);

                    // The title sits in a 24-px box right below the icon, and each message line in
                    // a 20-px box after that, all centred on x.
                    float titleTop = top + 64.0f;
                    textPaint.setTypeface(typeface);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTextSize(16.0f);
                    textPaint.setColor(EMPTY_TITLE_COLOR);
                    textPaint.setAlpha(255);
                    canvas.drawText("App instance preview", x, baselineFor(titleTop, 24.0f, 16.0f, typeface), textPaint);

                    float lineTop = titleTop + 24.0f;
                    textPaint.setTextSize(14.0f);
                    textPaint.setColor(textColor);
                    Iterator lineIter = wrapped.iterator();
                    while (lineIter.hasNext()) {
                        canvas.drawText((String) lineIter.next(), x, baselineFor(lineTop, 20.0f, 14.0f, typeface), textPaint);
                        lineTop += 20.0f;
                    }
                    // The shared text paint goes back to left alignment before returning, because
                    // table and title drawing position text by its left edge.
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.restoreToCount(card);
                    return;
                }

                fillPaint.setColor(SHEET_BACKGROUND_COLOR);
                canvas.drawRect(0.0f, 0.0f, this.contentWidth, this.contentHeight, fillPaint);
                RectF tmpRect = this.tmpRect;

                // The title icon and text are centred as one group: 28-px icon, 4-px gap, then the
                // title. A 100-px title in a 600-px card gives titleX 234 and text starting at
                // 266.
                if (this.sheetData.showTitleBar) {
                    fillPaint.setShader(null);
                    fillPaint.setAlpha(255);
                    fillPaint.setColor(TITLE_BAR_COLOR);
                    canvas.drawRect(0.0f, 0.0f, this.contentWidth, 40.0f, fillPaint);
                    Typeface titleTypeface = loadTypeface(R.font.poppins_semibold, 600);
                    float titleWidth = measureTextWidth(16.0f, titleTypeface, this.sheetData.title);
                    float titleX = (this.contentWidth - (titleWidth + 32.0f)) / 2.0f;
                    // When no bitmap comes back only the title text is drawn, still shifted by the
                    // icon's width.
                    Bitmap microsoftBitmap = IconCache.render("", RoundUtils.roundToInt(28.0f), 24.0f, -1);

                    if (microsoftBitmap != null) {
                        tmpRect.set(titleX, 6.0f, titleX + 28.0f, 34.0f);
                        Paint bitmapPaint = this.bitmapPaint;
                        bitmapPaint.setAlpha(255);
                        canvas.drawBitmap(microsoftBitmap, null, tmpRect, bitmapPaint);
                    }

                    if (this.sheetData.title.length() != 0) {
                        textPaint.setTypeface(titleTypeface);
                        textPaint.setTextSize(16.0f);
                        textPaint.setColor(-1);
                        textPaint.setAlpha(255);
                        // The 8..32 box is centred in the 40-px bar, matching the icon's 6..34
                        // span.
                        canvas.drawText(this.sheetData.title, titleX + 28.0f + 4.0f, this.baselineFor(8.0f, 24.0f, 16.0f, titleTypeface), textPaint);
                    }
                }

                SheetLayout layoutData = this.layout;
                if (layoutData != null) {
                    float[] columnX = layoutData.columnX;
                    float headerRowHeight = layoutData.headerHeight;
                    // Clamped again because a resize or relayout may have made the stored offset
                    // too large since it was last set.
                    this.clampScroll();
                    int saveVertical = canvas.save();
                    float barHeight = this.headerHeight;
                    // Limits drawing to the pane below the title bar, which excludes the scrollbar
                    // strips, and shifts the origin to the pane's top-left.
                    canvas.clipRect(0.0f, barHeight, this.paneWidth, this.paneHeight + barHeight);
                    canvas.translate(0.0f, this.headerHeight);
                    int savePane = canvas.save();
                    // The body clip starts below the header row so rows scrolled upward never
                    // paint over the pinned header; Math.min covers a pane shorter than the header
                    // row.
                    canvas.clipRect(0.0f, Math.min(headerRowHeight, this.paneHeight), this.paneWidth, this.paneHeight);
                    canvas.translate(-this.scrollX, -this.scrollY);
                    int lastColumn = columnX.length - 1;
                    // Viewport bounds in table coordinates; rows entirely above or below them are
                    // skipped in each of the three passes.
                    float viewportTop = this.scrollY;
                    float viewportBottom = viewportTop + this.paneHeight;

                    // Row backgrounds.
                    fillPaint.setShader(null);
                    fillPaint.setAlpha(255);
                    // Each visible row is filled white across the full table width, over the card
                    // background.
                    fillPaint.setColor(-1);
                    ArrayList layoutRows = layoutData.rows;
                    for (Object item : layoutRows) {
                        RowLayout row = (RowLayout) item;
                        float rowTop = row.top;
                        float rowBottom = row.height + rowTop;
                        if (!(rowBottom < viewportTop) && !(rowTop > viewportBottom)) {
                            canvas.drawRect(0.0f, rowTop, layoutData.width, rowBottom, fillPaint);
                        }
                    }

                    // Grid lines.
                    int gridColor = GRID_LINE_COLOR;
                    fillPaint.setColor(gridColor);
                    for (Object item : layoutRows) {
                        RowLayout row = (RowLayout) item;
                        float rowTop = row.top;
                        float rowHeight = row.height;
                        if (!(rowTop + rowHeight < viewportTop) && !(rowTop > viewportBottom)) {
                            // Lines span only the row's own cells, capped at the column count, so
                            // a short row gets a grid only over the cells it has. Each line is a
                            // 1-px rectangle; the boundary between two rows is painted by both.
                            int colLines = Math.min(row.cells.size(), lastColumn);
                            if (colLines > 0) {
                                float rightX = columnX[colLines] + 1.0f;
                                float top = row.top;
                                float bottom = top + rowHeight;
                                canvas.drawRect(0.0f, top, rightX, top + 1.0f, fillPaint);
                                canvas.drawRect(0.0f, bottom, rightX, bottom + 1.0f, fillPaint);
                                for (int i = 0; i <= colLines; i++) {
                                    float x = columnX[i];
                                    canvas.drawRect(x, row.top, x + 1.0f, bottom, fillPaint);
                                }
                            }
                        }
                    }

                    // Body text is set up once for all cells: regular face, 13 px, opaque black.
                    Typeface bodyTypeface = this.loadTypeface(R.font.poppins_regular, 400);
                    textPaint.setTypeface(bodyTypeface);
                    textPaint.setTextSize(13.0f);
                    textPaint.setColor(-16777216);
                    textPaint.setAlpha(255);
                    for (Object item : layoutRows) {
                        RowLayout row = (RowLayout) item;
                        float rowTop = row.top;
                        if (!(row.height + rowTop < viewportTop) && !(rowTop > viewportBottom)) {
                            int column = 0;
                            for (Object cell : row.cells) {
                                int next = column + 1;
                                if (column < 0) {
                                    ListFactory.throwIndexOverflow();
                                    throw null;
                                }
                                List lines = (List) cell;
                                // Text starts after the 1-px grid line and 10 px of padding, and
                                // each line takes a 19.5-px box, matching the row height computed
                                // in buildLayout.
                                if (column < lastColumn && !lines.isEmpty()) {
                                    float left = columnX[column] + 1.0f + 10.0f;
                                    float lineTop = row.top + 1.0f + 10.0f;
                                    for (String line : (List<String>) lines) {
                                        if (line.length() > 0) {
                                            canvas.drawText(line, left, this.baselineFor(lineTop, 19.5f, 13.0f, bodyTypeface), textPaint);
                                        }
                                        lineTop += 19.5f;
                                    }
                                }
                                column = next;
                            }
                        }
                    }
                    // Drops the body clip and scroll translation; the header is drawn next so it
                    // sits on top of the rows.
                    canvas.restoreToCount(savePane);

                    // Header row stays pinned vertically and scrolls only horizontally.
                    if (headerRowHeight > 0.0f) {
                        int saveHeader = canvas.save();
                        // The header scrolls horizontally with the body but stays at the top of
                        // the pane.
                        canvas.clipRect(0.0f, 0.0f, this.paneWidth, Math.min(headerRowHeight, this.paneHeight));
                        canvas.translate(-this.scrollX, 0.0f);
                        int headerColumns = columnX.length - 1;
                        fillPaint.setShader(null);
                        fillPaint.setAlpha(255);
                        fillPaint.setColor(gridColor);
                        float underlineTop = layoutData.headerHeight;
                        canvas.drawRect(0.0f, underlineTop, layoutData.width, underlineTop + 3.0f, fillPaint);
                        fillPaint.setColor(-1);
                        canvas.drawRect(0.0f, 0.0f, layoutData.width, layoutData.headerHeight, fillPaint);

                        Typeface headerTypeface = loadTypeface(R.font.poppins_medium, 500);
                        textPaint.setTypeface(headerTypeface);
                        textPaint.setTextSize(13.0f);
                        textPaint.setColor(-16777216);
                        textPaint.setAlpha(255);
                        int column = 0;
                        for (Object item : layoutData.headers) {
                            int next = column + 1;
                            if (column < 0) {
                                ListFactory.throwIndexOverflow();
                                throw null;
                            }
                            String text = (String) item;
                            if (column < headerColumns && text.length() != 0) {
                                // The header text box uses the same 10-px padding and 19.5-px line
                                // height as body cells.
                                canvas.drawText(text, columnX[column] + 1.0f + 10.0f, baselineFor(10.0f, 19.5f, 13.0f, headerTypeface), textPaint);
                            }
                            column = next;
                        }
                        canvas.restoreToCount(saveHeader);
                    }
                    canvas.restoreToCount(saveVertical);

                    // Scrollbars are drawn in card coordinates, outside the pane clip, in the 6-px
                    // strips the pane leaves free.
                    SheetLayout current = this.layout;
                    if (current != null) {
                        float currentHeaderHeight = current.headerHeight;
                        if (this.showVerticalBar || this.showHorizontalBar) {
                            fillPaint.setShader(null);
                            fillPaint.setAlpha(255);
                            int thumbColor = SCROLLBAR_THUMB_COLOR;
                            int trackColor = SCROLLBAR_TRACK_COLOR;
                            if (this.showVerticalBar) {
                                float visiblePane = this.paneHeight;
                                if (visiblePane > 0.0f) {
                                    // The vertical track starts below the title bar and the pinned
                                    // header row and covers only the scrolling body. Max(1, ...)
                                    // keeps the divisions below from dividing by zero.
                                    float trackTop = this.headerHeight + currentHeaderHeight;
                                    float trackHeight = Math.max(0.0f, visiblePane - currentHeaderHeight);
                                    float contentSpan = Math.max(1.0f, current.height - currentHeaderHeight);
                                    float visibleSpan = Math.max(1.0f, trackHeight);
                                    fillPaint.setColor(trackColor);
                                    float trackRight = this.contentWidth;
                                    canvas.drawRect(trackRight - 6.0f, trackTop, trackRight, trackTop + trackHeight, fillPaint);
                                    // Thumb length follows the visible share of the body, with a
                                    // 28-px minimum. A 1239.5-px table in a 339.5-px pane with a
                                    // 39.5-px header row gives track 300, body 1200, thumb 75 and
                                    // max scroll 900; at scrollY 450 the thumb's top is 112.5 px
                                    // down the track.
                                    float thumbHeight = Math.min(trackHeight, Math.max(28.0f, visibleSpan * trackHeight / contentSpan));
                                    float availableScroll = Math.max(1.0f, maxScrollY());
                                    float thumbTop = ClampUtils.clamp(this.scrollY / availableScroll, 0.0f, 1.0f) * (trackHeight - thumbHeight) + trackTop;
                                    float thumbRight = this.contentWidth;
                                    tmpRect.set(thumbRight - 6.0f, thumbTop, thumbRight, thumbHeight + thumbTop);
                                    fillPaint.setColor(thumbColor);
                                    canvas.drawRoundRect(tmpRect, 3.0f, 3.0f, fillPaint);
                                }
                            }
                            // The horizontal track runs under the pane. A 600-px pane over a
                            // 1200-px table gives a 300-px thumb; at scrollX 300 of a possible 600
                            // its left edge is at 150.
                            if (this.showHorizontalBar && this.paneWidth > 0.0f) {
                                float trackTop = this.paneHeight + this.headerHeight;
                                fillPaint.setColor(trackColor);
                                float trackBottom = trackTop + 6.0f;
                                canvas.drawRect(0.0f, trackTop, this.paneWidth, trackBottom, fillPaint);
                                float visibleWidth = this.paneWidth;
                                float thumbWidth = Math.min(visibleWidth, Math.max(28.0f, visibleWidth * visibleWidth / Math.max(1.0f, current.width)));
                                float availableScroll = Math.max(1.0f, maxScrollX());
                                float thumbTravel = this.paneWidth - thumbWidth;
                                float thumbLeft = ClampUtils.clamp(this.scrollX / availableScroll, 0.0f, 1.0f) * thumbTravel;
                                tmpRect.set(thumbLeft, trackTop, thumbWidth + thumbLeft, trackBottom);
                                fillPaint.setColor(thumbColor);
                                canvas.drawRoundRect(tmpRect, 3.0f, 3.0f, fillPaint);
                            }
                        }
                    }
                }
                canvas.restoreToCount(card);
            }
        }
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int repeatCount = event.getRepeatCount();
            SheetLayout layout = this.layout;
            float bodyHeight = layout != null ? Math.max(0.0f, this.paneHeight - layout.headerHeight) : this.paneHeight;
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    handled = this.smoothScrollBy(0.0f, -Math.max(96.0f, bodyHeight * 0.9f), 0);
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    handled = this.smoothScrollBy(0.0f, Math.max(96.0f, bodyHeight * 0.9f), 0);
                    break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    handled = this.scrollTo(0.0f, 0.0f);
                    break;
                case KeyEvent.KEYCODE_MOVE_END:
                    handled = this.scrollTo(this.scrollX, this.maxScrollY());
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = this.smoothScrollBy(0.0f, -Math.max(39.0f, bodyHeight * 0.3f), repeatCount);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = this.smoothScrollBy(0.0f, Math.max(39.0f, bodyHeight * 0.3f), repeatCount);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = this.smoothScrollBy(-Math.max(72.0f, this.paneWidth * 0.3f), 0.0f, repeatCount);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = this.smoothScrollBy(Math.max(72.0f, this.paneWidth * 0.3f), 0.0f, repeatCount);
                    break;
                default:
                    break;
            }
        }

        if (handled) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.recalculateLayout();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!(this.maxScrollX() > 0.5f) && !(this.maxScrollY() > 0.5f)) {
            return super.onTouchEvent(event);
        } else {
            VelocityTracker velocityTracker = this.velocityTracker;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
                this.velocityTracker = velocityTracker;
            }

            velocityTracker.addMovement(event);
            OverScroller scroller = this.scroller;
            switch (event.getActionMasked()) {
                case 0:
                    // A finger down stops any fling, stops the parent from taking over the
                    // gesture, and takes focus so keys act on this view afterwards.
                    scroller.forceFinished(true);
                    this.dragging = false;
                    this.lastTouchX = event.getX();
                    this.lastTouchY = event.getY();
                    ViewParent parent = this.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    if (!this.isFocused()) {
                        this.requestFocus();
                    }
                    break;
                case 1: {
                    if (this.dragging) {
                        // Velocity is measured in px/s, capped at the platform maximum and negated
                        // because a finger moving right scrolls toward smaller offsets; a fling
                        // starts when either axis reaches the minimum and stays within 0..max on
                        // both axes.
                        velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                        float xVelocity = -velocityTracker.getXVelocity();
                        float yVelocity = -velocityTracker.getYVelocity();
                        if (!(Math.abs(xVelocity) < (float) this.minFlingVelocity) || !(Math.abs(yVelocity) < (float) this.minFlingVelocity)) {
                            scroller.forceFinished(true);
                            scroller.fling(
                                    RoundUtils.roundToInt(this.scrollX),
                                    RoundUtils.roundToInt(this.scrollY),
                                    RoundUtils.roundToInt(xVelocity),
                                    RoundUtils.roundToInt(yVelocity),
                                    0,
                                    RoundUtils.roundToInt(this.maxScrollX()),
                                    0,
                                    RoundUtils.roundToInt(this.maxScrollY())
                            );
                            this.postInvalidateOnAnimation();
                        }
                    } else {
                        // A release without a drag counts as a tap.
                        super.performClick();
                    }

                    this.dragging = false;
                    VelocityTracker tracker = this.velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                    this.velocityTracker = null;
                    return true;
                }
                case 2:
                    // dx is last minus current, so a finger moving left gives a positive dx and a
                    // larger scrollX.
                    float dx = this.lastTouchX - event.getX();
                    float dy = this.lastTouchY - event.getY();
                    // The last position is not updated before the slop is passed, so the slop is
                    // measured from the down point and the first drag step includes that distance.
                    if (!this.dragging) {
                        if (Math.abs(dx) > (float) this.touchSlop || Math.abs(dy) > (float) this.touchSlop) {
                            this.dragging = true;
                        }
                    }

                    if (this.dragging) {
                        this.lastTouchX = event.getX();
                        this.lastTouchY = event.getY();
                        this.scrollX += dx;
                        this.scrollY += dy;
                        this.clampScroll();
                        this.invalidate();
                        return true;
                    }
                    break;
                // A cancelled gesture ends the drag without a fling.
                case 3: {
                    this.dragging = false;
                    VelocityTracker tracker = this.velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                    this.velocityTracker = null;
                    return true;
                }
                default:
                    return super.onTouchEvent(event);
            }

            // Down events and moves still inside the slop are consumed so the rest of the gesture
            // keeps arriving here.
            return true;
        }
    }

}
