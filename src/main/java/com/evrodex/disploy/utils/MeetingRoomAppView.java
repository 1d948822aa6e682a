/*
 * Paints a meeting-room status screen. The background colour shows whether a booking is in
 * progress, a left column holds the status text, and an optional right column shows cards for
 * upcoming bookings. The room name and date/time line are drawn above them. bindState installs a
 * new RoomState and onDraw derives everything else from it and the current clock. onDraw keeps a
 * RoomFrame holding precomputed draw commands and card rectangles, and rebuilds it only when its
 * text key changes. The attach, detach and visibility callbacks and the two schedule methods post
 * and cancel the tick and refresh runnables. Every measurement helper shares measurePaint, so each
 * one sets its own typeface and size first.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evrodex.disploy.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsLogger;
import unnamed.BezierUtils;
import unnamed.BookingEvent;
import unnamed.CollectionSizes;
import unnamed.CollectionUtils;
import unnamed.DrawCommand;
import unnamed.EmptyItemList;
import unnamed.FontLoader;
import unnamed.FrameRunnable2;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.RefreshRunnable;
import unnamed.RoomFrame;
import unnamed.RoomState;
import unnamed.SizePair;
import unnamed.StringUtils;

public final class MeetingRoomAppView extends View {
    /**
     * Background for the free state; onDraw swaps in COLOR_BUSY when a booking covers the current
     * time, and COLOR_CARD fills each booking card.
     */
    public static final int COLOR_FREE = Color.parseColor("");
    public static final int COLOR_BUSY = Color.parseColor("");
    public static final int COLOR_CARD = Color.parseColor("");

    /**
     * Horizontal padding on the screen edges and column edges; widths subtract it twice, once for
     * each side.
     */
    private static final float H_PAD = 16f;
    /**
     * Text sizes in pixels, as Paint.setTextSize takes them. Each is paired in onDraw with a fixed
     * line height: 45 for status, 40 for time lines and titles, 30 for the header and card times,
     * and 25 for card titles.
     */
    private static final float STATUS_SIZE = 37.5f;
    private static final float TIME_SIZE = 30f;
    private static final float HEADER_SIZE = 20f;
    private static final float RIGHT_TITLE_SIZE = 30f;
    private static final float CARD_TIME_SIZE = 20f;
    private static final float CARD_TITLE_SIZE = 17.5f;

    /**
     * Layout from the last rebuild; null forces onDraw to rebuild even when the key matches.
     */
    public RoomFrame frame;
    public boolean flag;
    public RoomState state = new RoomState();
    /**
     * Key that frame was built for; it is cleared together with frame wherever the layout must be
     * discarded.
     */
    public String cacheKey = "";
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG; all three paints draw or measure with anti-aliasing.
     */
    public final Paint backgroundPaint = new Paint(1);
    public final TextPaint textPaint = new TextPaint(1);
    /**
     * Scratch paint for measuring only. Each helper overwrites its typeface and size, so no caller
     * may rely on what a previous call left in it.
     */
    public final TextPaint measurePaint = new TextPaint(1);
    /**
     * Maps a font resource id to the Typeface returned by loadTypeface, including fallback faces.
     */
    public final HashMap typefaceCache = new HashMap();
    /**
     * formatTime chooses between these two formats by state.hour12 each time it is called.
     */
    public final SimpleDateFormat time12Format = new SimpleDateFormat("", Locale.US);
    public final SimpleDateFormat time24Format = new SimpleDateFormat("", Locale.US);
    /**
     * Date part of the header and of each booking range: weekday, month, day of month and year,
     * with US names.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US);
    /**
     * Both runnables are posted with postDelayed by the schedule methods and removed on detach or
     * when the view stops being visible.
     */
    public final FrameRunnable2 tickRunnable;
    public final RefreshRunnable refreshRunnable;
    // Guards onVisibilityChanged against calls made before construction has finished.
    public final boolean handlesVisibility;

    /**
     * Builds both runnables around this view before setting handlesVisibility, so visibility
     * callbacks made earlier by the super constructor do nothing.
     */
    public MeetingRoomAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickRunnable = new FrameRunnable2(this, 27);
        refreshRunnable = new RefreshRunnable(this, 23);
        handlesVisibility = true;
    }

    public MeetingRoomAppView(Context context) {
        // Mask 6 has bit 2 set (6 & 2 = 2), so the four-argument constructor passes a null
        // attribute set.
        this(context, null, 6, 0);
    }

    public MeetingRoomAppView(Context context, AttributeSet attrs) {
        // Mask 4 has bit 2 clear (4 & 2 = 0), so attrs is kept.
        this(context, attrs, 4, 0);
    }

    // Default-argument constructor: bit 2 of the mask drops the attribute set.
    public MeetingRoomAppView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        // The three-argument constructor receives 0 here as its style attribute, and defStyleRes
        // is not used.
        this(context, (defStyleAttr & 2) != 0 ? null : attrs, 0);
    }

    /**
     * Replaces the whole state and drops the cached layout, so the next onDraw rebuilds even if
     * the key text would match.
     */
    public final void bindState(RoomState roomState) {
        state = roomState;
        cacheKey = "";
        frame = null;

        // The same summary goes to logcat, AnalyticsLogger and Logger.
        String msg =
                "bind → room='" + roomState.roomName +
                        "' hour12=" + roomState.hour12 +
                        " events=" + roomState.events.size() +
                        " hasData=" + roomState.hasData;

        Log.i("Disploy", "[MeetingRoomView] ".concat(msg));
        AnalyticsLogger.INSTANCE.log("", "MeetingRoomView", msg, null);
        Logger.write("", "MeetingRoomView", msg);

        // Both schedule methods first remove any pending callback, so repeated binds never stack
        // runnables. They post only when the new state has data and the view is visible and
        // attached.
        scheduleTick();
        scheduleRefresh();
        invalidate();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // The key already contains the size, but the frame is cleared as well, so a resize always
        // rebuilds.
        cacheKey = "";
        frame = null;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes timers that onDetachedFromWindow removed, but only for a visible view with data.
        if (state.hasData && getVisibility() == VISIBLE) {
            scheduleTick();
            scheduleRefresh();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Callbacks are removed before the view leaves the window, so neither runnable stays
        // queued for a detached view.
        removeCallbacks(tickRunnable);
        removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (handlesVisibility) {
            // INVISIBLE and GONE both cancel the timers; becoming VISIBLE again reschedules them
            // only if there is data.
            if (visibility != VISIBLE) {
                removeCallbacks(tickRunnable);
                removeCallbacks(refreshRunnable);
                return;
            }

            if (state.hasData) {
                scheduleTick();
                scheduleRefresh();
            }
        }
    }

    // Redraws on the next full second.
    public final void scheduleTick() {
        // Delay until the next whole second: with the clock at 250 ms past a second, the delay is
        // 1000 - 250 = 750. At exactly a whole second it is 1000. The remainder is 0 to 999, so
        // the delay falls between 1 and 1000 ms.
        removeCallbacks(tickRunnable);

        if (state.hasData && getVisibility() == VISIBLE && isAttachedToWindow()) {
            postDelayed(tickRunnable, Math.max(1L, 1000L - (System.currentTimeMillis() % 1000L)));
        }
    }

    public final void scheduleRefresh() {
        removeCallbacks(refreshRunnable);

        // Posts only when refresh.interval is positive; the delay itself is a fixed 300000 ms,
        // five minutes.
        if (state.hasData && getVisibility() == VISIBLE && isAttachedToWindow() && state.refresh.interval > 0) {
            postDelayed(refreshRunnable, 300_000L);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        // Skips drawing before layout gives a non-zero size; the negated comparisons also reject
        // NaN.
        if (!(width > 0f) || !(height > 0f)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Upcoming means starting strictly after now, in the order of state.events; the next-event
        // and card choices below take from the front of this list.
        List upcomingEvents = new ArrayList();
        for (Object item : state.events) {
            if (((BookingEvent) item).startMillis > now) {
                upcomingEvents.add(item);
            }
        }

        BookingEvent current = null;
        // The current booking is the first event whose half-open range start <= now < end contains
        // now. An event ending exactly at now leaves the room free.
        for (Object item : state.events) {
            BookingEvent event = (BookingEvent) item;
            if (event.startMillis <= now && event.endMillis > now) {
                current = event;
                break;
            }
        }

        boolean free = current == null;
        BookingEvent next = (BookingEvent) ListUtils.firstOrNull(upcomingEvents);
        // When free, this is the next booking's start, or empty if none is upcoming; when busy, it
        // is the current booking's end.
        String time = free
                ? next == null
                ? ""
                : formatTime(next.startMillis)
                : formatTime(current.endMillis);

        // Only a reminder time strictly after now enables the right column; booking cards are laid
        // out only in that case.
        boolean hasUpcomingReminders = false;
        if (!state.reminderTimes.isEmpty()) {
            for (Object value : state.reminderTimes) {
                if (((Number) value).longValue() > now) {
                    hasUpcomingReminders = true;
                    break;
                }
            }
        }

        // A busy room with an empty booking title shows "No title" instead of blank text.
        String statusText = free
                ? "Available"
                : (current.title.length() == 0 ? "No title" : current.title);

        // Empty whenever no event is upcoming, even while the room is busy.
        String secondary = upcomingEvents.isEmpty()
                ? ""
                : free
                ? "Until ".concat(time)
                : "Next Available ".concat(time);

        // Contains formatTime(now), so the key, and with it the layout, changes whenever that
        // formatted time changes.
        String headerText =
                CollectionUtils.concat(dateFormat.format(new Date(now)), "", formatTime(now));

        // At most four bookings from the front of the upcoming list get cards.
        List<BookingEvent> visibleBookings = ListUtils.take(upcomingEvents, 4);

        // Layout is rebuilt only when anything shown on screen changes.
        StringBuilder built = new StringBuilder();
        built.append(width);
        built.append('x');
        built.append(height);
        built.append('|');
        built.append(free);
        built.append('|');
        built.append(statusText);
        built.append('|');
        built.append(secondary);
        built.append('|');
        built.append(hasUpcomingReminders);
        built.append('|');
        built.append(headerText);
        built.append('|');
        built.append(state.roomName);
        built.append('|');

        // Each card's title and range go into the key, so a changed booking forces a rebuild.
        for (BookingEvent booking : visibleBookings) {
            built.append(booking.title);
            built.append('~');
            built.append(formatBookingRange(booking));
            built.append(';');
        }

        String key = built.toString();

        RoomFrame frame = this.frame;
        // Rebuilds only when there is no cached frame or any displayed text, state flag or size
        // differs from the last build.
        if (frame == null || !key.equals(cacheKey)) {
            // Cached by resource id; the weights are used only if a bundled font fails to load.
            Typeface poppinsMedium = loadTypeface(R.font.poppins_medium, 500);
            Typeface poppinsSemibold = loadTypeface(R.font.poppins_semibold, 600);
            Typeface poppinsRegular = loadTypeface(R.font.poppins_regular, 400);

            ArrayList drawCommands = new ArrayList();
            ArrayList cardRects = new ArrayList();

            float topAvailableWidth = Math.max(0f, width - H_PAD * 2f);
            float topTitleWidth = measureTextWidth(RIGHT_TITLE_SIZE, poppinsMedium, state.roomName);
            float topHeaderWidth = measureTextWidth(HEADER_SIZE, poppinsSemibold, headerText);
            float topTotalWidth = topTitleWidth + topHeaderWidth;

            // Shares the overflow in proportion to each width. Example: available 300, title 200,
            // header 200 gives total 400 and overflow 100. Each then shrinks by 100 * 200 / 400 =
            // 50, to 150, but never below the widest piece from measureMaxLineWidth.
            if (topTotalWidth > topAvailableWidth && topTotalWidth > 0f) {
                float overflow = topTotalWidth - topAvailableWidth;
                topTitleWidth =
                        Math.max(
                                measureMaxLineWidth(RIGHT_TITLE_SIZE, poppinsMedium, state.roomName),
                                topTitleWidth - overflow * topTitleWidth / topTotalWidth
                        );
                topHeaderWidth =
                        Math.max(
                                measureMaxLineWidth(HEADER_SIZE, poppinsSemibold, headerText),
                                topHeaderWidth - overflow * topHeaderWidth / topTotalWidth
                        );
            }

            List<String> roomTitleLines = wrapText(state.roomName, poppinsMedium, topTitleWidth, RIGHT_TITLE_SIZE);
            List<String> headerLines = wrapText(headerText, poppinsSemibold, topHeaderWidth, HEADER_SIZE);

            // Top bar height is the taller of the title and header blocks plus 48; for example,
            // one title line (40) and two header lines (60) give 108.
            float titleHeight = roomTitleLines.size() * 40f;
            float headerHeight = headerLines.size() * 30f;
            float topBarHeight = Math.max(titleHeight, headerHeight) + 48f;

            float halfWidth = width / 2f;
            // Each column gets half the width less padding on both sides, and the card width uses
            // the same value.
            float leftColumnWidth = Math.max(0f, halfWidth - H_PAD * 2f);

            float statusWidth = measureTextWidth(STATUS_SIZE, poppinsMedium, statusText);
            float currentWidth = free ? 0f : measureTextWidth(TIME_SIZE, poppinsMedium, "In Progress");
            float secondaryWidth = measureTextWidth(TIME_SIZE, poppinsMedium, secondary);
            // The widest of the left texts, capped at the column width, sets the wrap width for
            // all three.
            float leftTextWidth = Math.min(leftColumnWidth, Math.max(statusWidth, Math.max(currentWidth, secondaryWidth)));

            List<String> statusLines = wrapText(statusText, poppinsMedium, leftTextWidth, STATUS_SIZE);
            // The "In Progress" line exists only while a booking is current.
            List<String> currentLines = free ? EmptyItemList.INSTANCE : wrapText("In Progress", poppinsMedium, leftTextWidth, TIME_SIZE);
            List<String> secondaryLines = wrapText(secondary, poppinsMedium, leftTextWidth, TIME_SIZE);

            // For example, one status line, one in-progress line and one secondary line give 45 +
            // 40 + 40 = 125.
            float leftColumnHeight =
                    statusLines.size() * 45f +
                            currentLines.size() * 40f +
                            secondaryLines.size() * 40f;

            List<String> rightTitleLines =
                    hasUpcomingReminders
                            ? wrapText("Upcoming Bookings", poppinsSemibold, leftColumnWidth, RIGHT_TITLE_SIZE)
                            : EmptyItemList.INSTANCE;

            // Card text is inset 12 on the left and right, matching the text x of rightX + 12.
            float cardTextWidth = Math.max(0f, leftColumnWidth - 24f);
            ArrayList bookingTextBlocks = new ArrayList(CollectionSizes.sizeOrDefault(visibleBookings, 10));

            for (BookingEvent booking : visibleBookings) {
                bookingTextBlocks.add(
                        new SizePair(
                                wrapText(formatBookingRange(booking), poppinsSemibold, cardTextWidth, CARD_TIME_SIZE),
                                wrapText(booking.title, poppinsRegular, cardTextWidth, CARD_TITLE_SIZE)
                        )
                );
            }

            ArrayList cardHeights = new ArrayList(CollectionSizes.sizeOrDefault(bookingTextBlocks, 10));
            for (Object pairObj : bookingTextBlocks) {
                SizePair pair = (SizePair) pairObj;
                List times = (List) pair.first;
                List titles = (List) pair.second;
                // 24 covers the 12-pixel inset above and below the text. One time line and one
                // title line give 24 + 30 + 25 = 79.
                cardHeights.add(Float.valueOf(24f + times.size() * 30f + titles.size() * 25f));
            }

            float totalCardHeight = 0f;
            for (Object heightObj : cardHeights) {
                totalCardHeight += ((Number) heightObj).floatValue();
            }
            // 8-pixel gaps between cards; four cards add 24. The drawing loop below adds the same
            // gaps, so drawn and measured heights agree.
            if (visibleBookings.size() > 1) {
                totalCardHeight += 8f * (visibleBookings.size() - 1);
            }

            float rightColumnHeight =
                    !hasUpcomingReminders
                            ? 0f
                            : MathUtils.scaledSum(rightTitleLines.size(), 40f, 8f, totalCardHeight);

            float availableWithMargins = topBarHeight;
            // Content height is at least the view height minus the top bar, and grows to fit the
            // taller column plus 32. With a view height of 600 and a top bar of 88 it is 512,
            // unless a column needs more.
            float contentHeight =
                    Math.max(
                            height - availableWithMargins,
                            Math.max(leftColumnHeight, rightColumnHeight) + 32f
                    );

            // The last argument is H_PAD, plus a quarter of the width when there is no right
            // column; at width 800 that is 200 + 16 = 216.
            float leftStartX =
                    BezierUtils.centeredOffset(
                            leftColumnWidth,
                            leftTextWidth,
                            2f,
                            (hasUpcomingReminders ? 0f : (width - halfWidth) / 2f) + H_PAD
                    );

            // Starts the left block so its free space splits evenly above and below; for example,
            // (512 - 125) / 2 = 193.5. Each line then advances by its own block height.
            float leftY = (contentHeight - leftColumnHeight) / 2f;
            for (String statusLine : statusLines) {
                drawCommands.add(
                        new DrawCommand(
                                statusLine,
                                leftStartX,
                                centeredBaseline(leftY, 45f, STATUS_SIZE, poppinsMedium),
                                STATUS_SIZE,
                                poppinsMedium
                        )
                );
                leftY += 45f;
            }
            for (String currentLine : currentLines) {
                drawCommands.add(
                        new DrawCommand(
                                currentLine,
                                leftStartX,
                                centeredBaseline(leftY, 40f, TIME_SIZE, poppinsMedium),
                                TIME_SIZE,
                                poppinsMedium
                        )
                );
                leftY += 40f;
            }
            for (String secondaryLine : secondaryLines) {
                drawCommands.add(
                        new DrawCommand(
                                secondaryLine,
                                leftStartX,
                                centeredBaseline(leftY, 40f, TIME_SIZE, poppinsMedium),
                                TIME_SIZE,
                                poppinsMedium
                        )
                );
                leftY += 40f;
            }

            if (hasUpcomingReminders) {
                // The right column starts one padding past the middle of the view.
                float rightX = halfWidth + H_PAD;
                float rightY = (contentHeight - (rightColumnHeight + 32f)) / 2f + H_PAD;
                for (String titleLine : rightTitleLines) {
                    drawCommands.add(
                            new DrawCommand(
                                    titleLine,
                                    rightX,
                                    centeredBaseline(rightY, 40f, RIGHT_TITLE_SIZE, poppinsSemibold),
                                    RIGHT_TITLE_SIZE,
                                    poppinsSemibold
                            )
                    );
                    rightY += 40f;
                }

                // Cards begin 8 below the last title line.
                float cardTop = rightY + 8f;
                int index = 0;

                for (Object blockObj : bookingTextBlocks) {
                    SizePair block = (SizePair) blockObj;
                    int currentIndex = index++;
                    List<String> times = (List<String>) block.first;
                    List<String> titles = (List<String>) block.second;

                    if (currentIndex > 0) {
                        cardTop += 8f;
                    }

                    // Uses the height measured earlier for this index, so the rectangle matches
                    // the text laid out inside it.
                    float cardHeight = ((Number) cardHeights.get(currentIndex)).floatValue();
                    float cardBottom = cardHeight + cardTop;
                    cardRects.add(
                            new RectF(
                                    rightX,
                                    cardTop,
                                    rightX + leftColumnWidth,
                                    cardBottom
                            )
                    );

                    // Text sits 12 below the card top, the upper half of the 24 added to every
                    // card height.
                    float textY = cardTop + 12f;
                    for (String timeLine : times) {
                        drawCommands.add(
                                new DrawCommand(
                                        timeLine,
                                        rightX + 12f,
                                        centeredBaseline(textY, 30f, CARD_TIME_SIZE, poppinsSemibold),
                                        CARD_TIME_SIZE,
                                        poppinsSemibold
                                )
                        );
                        textY += 30f;
                    }
                    for (String titleLine : titles) {
                        drawCommands.add(
                                new DrawCommand(
                                        titleLine,
                                        rightX + 12f,
                                        centeredBaseline(textY, 25f, CARD_TITLE_SIZE, poppinsRegular),
                                        CARD_TITLE_SIZE,
                                        poppinsRegular
                                )
                        );
                        textY += 25f;
                    }
                    // The next card's top continues from this card's bottom, and its 8-pixel gap
                    // is added at the top of the loop.
                    cardTop = cardBottom;
                }
            }

            float headerStartY = topBarHeight;
            // The room title and the header are each placed by BezierUtils.centeredOffset from the
            // top bar height, their own block height and the content height.
            float topTextY = BezierUtils.centeredOffset(headerStartY, titleHeight, 2F, contentHeight);
            for (String titleLine : roomTitleLines) {
                drawCommands.add(
                        new DrawCommand(
                                titleLine,
                                H_PAD,
                                centeredBaseline(topTextY, 40f, RIGHT_TITLE_SIZE, poppinsMedium),
                                RIGHT_TITLE_SIZE,
                                poppinsMedium
                        )
                );
                topTextY += 40f;
            }

            // Right-aligns the header against the right padding using its possibly shrunken width.
            float headerX = (width - H_PAD - topHeaderWidth);
            float headerY = BezierUtils.centeredOffset(headerStartY, headerHeight, 2F, contentHeight);
            for (String headerLine : headerLines) {
                drawCommands.add(
                        new DrawCommand(
                                headerLine,
                                headerX,
                                centeredBaseline(headerY, 30f, HEADER_SIZE, poppinsSemibold),
                                HEADER_SIZE,
                                poppinsSemibold
                        )
                );
                headerY += 30f;
            }

            // The key is saved with the frame, so later draws with identical text and size reuse
            // these commands.
            RoomFrame frameValue = new RoomFrame(free, contentHeight, cardRects, drawCommands);
            this.frame = frameValue;
            this.cacheKey = key;
            frame = frameValue;
        }

        // Paint order is background, cards, lower bar, then text last so it lies on top of all
        // fills.
        int backgroundColor = frame.isFree ? COLOR_FREE : COLOR_BUSY;
        Paint paint = this.backgroundPaint;
        paint.setColor(backgroundColor);
        canvas.drawRect(0f, 0f, width, height, paint);

        paint.setColor(COLOR_CARD);
        ArrayList rects = frame.cardRects;
        int rectIndex = 0;
        int rectCount = rects.size();

        while (rectIndex < rectCount) {
            Object rectObj = rects.get(rectIndex++);
            RectF rect = (RectF) rectObj;
            canvas.drawRect(rect, paint);
        }

        // White bar below the content area.
        paint.setColor(-1);
        // -1 is 0xFFFFFFFF, opaque white; the bar covers everything from contentHeight to the view
        // bottom.
        canvas.drawRect(0f, frame.contentHeight, width, height, paint);

        TextPaint textPaint = this.textPaint;
        // -16777216 is 0xFF000000, opaque black, and alpha 255 keeps it fully opaque.
        textPaint.setColor(-16777216);
        textPaint.setAlpha(255);
        textPaint.setLetterSpacing(0f);

        ArrayList commands = frame.drawCommands;
        int commandIndex = 0;
        int commandCount = commands.size();

        while (commandIndex < commandCount) {
            Object commandObj = commands.get(commandIndex++);
            DrawCommand command = (DrawCommand) commandObj;
            // Typeface and size are set for every command because they share one TextPaint.
            textPaint.setTypeface(command.typeface);
            textPaint.setTextSize(command.textSize);
            canvas.drawText(command.text, command.x, command.y, textPaint);
        }
    }

    /**
     * Empty text measures 0 without touching the paint.
     */
    public final float measureTextWidth(float size, Typeface typeface, String text) {
        if (text.length() == 0) {
            return 0f;
        }
        return CollectionUtils.measureText(measurePaint, typeface, size, 0f, text);
    }

    /**
     * Returns the widest non-empty piece from StringUtils.split; onDraw uses it as a floor when
     * shrinking top-bar widths.
     */
    public final float measureMaxLineWidth(float size, Typeface typeface, String text) {
        if (text.length() == 0) {
            return 0f;
        }

        TextPaint paint = measurePaint;
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setLetterSpacing(0f);

        float maxWidth = 0f;
        for (String line : (List<String>) StringUtils.split(text, new char[]{})) {
            if (line.length() > 0) {
                maxWidth = Math.max(maxWidth, paint.measureText(line));
            }
        }
        return maxWidth;
    }

    /**
     * Wraps greedily. Empty text gives no lines, and a non-positive width or text that already
     * fits gives one line. Otherwise pieces join a line while the joined width fits. A piece wider
     * than maxWidth on its own still gets its own line and is never broken.
     */
    public final List wrapText(String text, Typeface typeface, float maxWidth, float size) {
        if (text.length() == 0) {
            return EmptyItemList.INSTANCE;
        }

        TextPaint paint = measurePaint;
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setLetterSpacing(0f);

        if (maxWidth <= 0f || paint.measureText(text) <= maxWidth) {
            return ListFactory.listOf(text);
        }

        ArrayList<String> lines = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        for (String word : (List<String>) StringUtils.split(text, new char[]{})) {
            if (word.length() == 0) {
                continue;
            }
            if (builder.length() == 0) {
                builder.append(word);
                continue;
            }

            // Example with maxWidth 100: if "Board Room" measures 80 it stays on one line. If
            // "Board Room East" measures 115, "Board Room" is emitted and "East" starts the next
            // line.
            String combined = CollectionUtils.joined(builder, " ", word);
            if (paint.measureText(combined) <= maxWidth) {
                builder.setLength(0);
                builder.append(combined);
            } else {
                lines.add(builder.toString());
                builder.setLength(0);
                builder.append(word);
            }
        }

        // Flushes the last partial line, which the loop never emits itself.
        if (builder.length() > 0) {
            lines.add(builder.toString());
        }

        return lines;
    }

    // Baseline that vertically centres text of the given size inside a block.
    public final float centeredBaseline(float top, float blockHeight, float size, Typeface typeface) {
        TextPaint paint = measurePaint;
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        return top
                + (blockHeight - (metrics.descent - metrics.ascent)) / 2f
                - metrics.ascent;
    }

    /**
     * Reads state.hour12 at call time, so a newly bound state changes the format on the next draw.
     */
    public final String formatTime(long timeMillis) {
        String time =
                (state.hour12 ? time12Format : time24Format).format(new Date(timeMillis));
        return time;
    }

    /**
     * Only the start date is shown, so a booking ending on a later day shows only its start day.
     */
    public final String formatBookingRange(BookingEvent booking) {
        long startTime = booking.startMillis;
        String day =
                dateFormat.format(new Date(startTime));

        return CollectionUtils.concat(
                day,
                "",
                formatTime(booking.startMillis),
                " - ",
                formatTime(booking.endMillis)
        );
    }

    /**
     * A cache hit returns fallback faces too, so a font that failed once is not loaded again.
     */
    public final Typeface loadTypeface(int fontRes, int weight) {
        Integer key = Integer.valueOf(fontRes);
        Typeface cached = (Typeface) typefaceCache.get(key);
        if (cached != null) {
            return cached;
        }

        Typeface loaded = null;

        try {
            // Load failures are logged to all three sinks, and the fallback below is used instead.
            loaded = FontLoader.load(getContext(), fontRes);
        } catch (Exception error) {
            String msg = "bundled font " + fontRes + " unavailable: " + error.getMessage();
            Log.w("Disploy", "[MeetingRoomView] ".concat(msg));
            AnalyticsLogger.INSTANCE.log("", "MeetingRoomView", msg, null);
            Logger.write("", "MeetingRoomView", msg);
        }

        // Fall back to a system sans-serif of similar weight.
        if (loaded == null) {
            // API 28 and later create a sans-serif face of the exact weight. Older versions use
            // bold style 1 for 600 and above, the sans-serif-medium family for 500 to 599, and
            // plain sans-serif otherwise.
            if (Build.VERSION.SDK_INT >= 28) {
                loaded = Typeface.create(Typeface.SANS_SERIF, weight, false);
            } else if (weight >= 600) {
                loaded = Typeface.create(Typeface.SANS_SERIF, 1);
            } else if (weight >= 500) {
                loaded = Typeface.create("sans-serif-medium", 0);
            } else {
                loaded = Typeface.SANS_SERIF;
            }
        }

        typefaceCache.put(key, loaded);
        return loaded;
    }
}
