/*
 * Renders a rotating set of chat messages as full-view slides, each with a media grid on the left
 * half and a text bubble holding a title, rich body text, author lines and an optional QR code.
 * bind stores a ViewState and, when the content differs, resets playback and caches. layoutSlide
 * turns one message into a cached SlideLayout, drawSlide paints it, and onDraw slides the previous
 * and current slide horizontally over 300 ms along an eased curve. Images are requested through
 * Glide by preload and read back from the bitmaps map, with a blurred backdrop per image kept in
 * rasterCache. A single child PlayerView is moved over the slide's video card by positionVideo,
 * and timers and the coroutine scope run only while the view is bound, attached and visible, with
 * release tearing everything down.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.evrodex.disploy.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppRuntime;
import unnamed.BaseDispatcher;
import unnamed.BindCoroutine;
import unnamed.BitmapRequest;
import unnamed.BitmapTarget;
import unnamed.BlockData;
import unnamed.CardSlot;
import unnamed.CellData;
import unnamed.ClampUtils;
import unnamed.CommonOps;
import unnamed.CoreUtils;
import unnamed.Coroutines;
import unnamed.DispatcherRegistry;
import unnamed.DrawHelpers;
import unnamed.EmptyLists;
import unnamed.FloatOps;
import unnamed.FontLoader;
import unnamed.FrameRunnable2;
import unnamed.GlideWarmer;
import unnamed.ImageLoadListener;
import unnamed.JobHolder;
import unnamed.KotlinBridge;
import unnamed.LaunchedTask;
import unnamed.LineLayout;
import unnamed.ListMerger;
import unnamed.ListUtils;
import unnamed.MainLoader;
import unnamed.MediaPool;
import unnamed.MessageData;
import unnamed.PixelGridDecoder;
import unnamed.RefreshRunnable;
import unnamed.RoundOutline;
import unnamed.RoundUtils;
import unnamed.SizeUtils;
import unnamed.SlideHelper;
import unnamed.SlideLayout;
import unnamed.SpanData;
import unnamed.StringUtils;
import unnamed.TaskHandle;
import unnamed.TaskScope;
import unnamed.TextBlock;
import unnamed.TextRun;
import unnamed.VideoPlayer;
import unnamed.ViewState;

/**
 * Shows Microsoft Teams messages as sliding cards with media, title, body text,
 * author lines and an optional QR code.
 */
public final class MicrosoftTeamsAppView extends FrameLayout {
    /**
     * Multipliers of titleSize indexed by a block's heading level after clamping to 0..6. Level 0
     * never reads the table and keeps the base size, so with an 18 px base, level 1 gives 36 px
     * and level 6 gives about 12 px.
     */
    public static final float[] FONT_SCALES = {1.0F, 2.0F, 1.5F, 1.17F, 1.0F, 0.83F, 0.67F};
    /**
     * Fills the whole view at the start of onDraw, so it shows only where no slide is painted,
     * such as the empty state or a slide whose layout could not be built.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("");
    /**
     * Fill for cards that are neither image nor video, which drawSlide shows with the file name
     * and an optional link row.
     */
    public static final int FILE_CARD_COLOR = Color.parseColor("");
    /**
     * Colour of the centred message drawn when there is no data or no message.
     */
    public static final int EMPTY_TEXT_COLOR = Color.parseColor("");
    /**
     * Colour of the underlined link row on file cards.
     */
    public static final int LINK_COLOR = Color.parseColor("");

    public final PlayerView playerView;
    public final FrameLayout videoContainer;
    /**
     * Posted by scheduleAdvance, either after the remaining slide time or on the next animation
     * frame while a transition is running.
     */
    public final FrameRunnable2 advanceRunnable;
    /**
     * Posted by scheduleRefresh only when the state's refresh interval is positive.
     */
    public final RefreshRunnable refreshRunnable;
    public final SlideHelper helper;
    /**
     * Last state passed to bind; bind compares the next one with equals to decide whether anything
     * must be reset.
     */
    public ViewState state;
    /**
     * Set when content is bound through bind, attach or becoming visible; release clears it, and
     * scheduleAdvance and scheduleRefresh post nothing while it is false.
     */
    public boolean bound;
    public boolean spareFlag;
    /**
     * Index into state.messages of the slide shown, or the incoming one during a transition.
     */
    public int currentIndex;
    /**
     * Slide that is leaving; onDraw and pruneCaches use it only while transitionStartMs is
     * non-zero.
     */
    public int previousIndex;
    /**
     * elapsedRealtime at which the current transition began; zero means no transition, and onDraw
     * then draws only currentIndex without offset.
     */
    public long transitionStartMs;
    /**
     * Moment the current slide became current; scheduleAdvance subtracts the elapsed time since
     * then from slideMs.
     */
    public long lastSwitchMs;
    /**
     * Coroutine binding the current video card; cancelled whenever the video url changes, content
     * is cleared or the view is released.
     */
    public LaunchedTask loadJob;
    /**
     * Main-thread scope for video binding; onDetachedFromWindow cancels it, and attach or becoming
     * visible builds a new one when the old one is no longer active.
     */
    public TaskScope scope;
    public VideoPlayer player;
    /**
     * While true, clearContent and release reset it and call MediaPool.INSTANCE.release, so that
     * call is made at most once per time it was set.
     */
    public boolean keepAwake;
    /**
     * Url of the video card being bound; empty means no video. drawSlide, cellHeight and
     * positionVideo compare card urls against it before using any video state.
     */
    public String currentUrl;
    /**
     * While false, the video card is painted black and positionVideo keeps the player container
     * transparent.
     */
    public boolean videoReady;
    public final Paint fillPaint;
    public final Paint bitmapPaint;
    public final Paint gridPaint;
    public final TextPaint textPaint;
    public final TextPaint measurePaint;
    public final RectF destRect;
    public final RectF boundsRect;
    public final Path clipPath;
    public final Matrix videoMatrix;
    /**
     * Decoded images keyed by url; drawSlide, cellHeight and the logo lookup read from it, and
     * pruneCaches drops urls not needed for nearby slides.
     */
    public final HashMap bitmaps;
    /**
     * Glide targets keyed by url for loads in flight; an entry here stops preload from starting a
     * second request for the same url.
     */
    public final HashMap pendingLoads;
    /**
     * Blurred backdrops keyed by url plus "#raster" plus the raster width, so one image may have
     * several entries if the card width changes.
     */
    public final HashMap rasterCache;
    /**
     * Typefaces keyed by font resource id only.
     */
    public final HashMap typefaceCache;
    /**
     * Base text size for body blocks; 20 when the view is at least 1024 px wide, else 18, set by
     * resetLayoutCaches.
     */
    public float titleSize;
    public float lineHeight;
    /**
     * True when the view is at least 768 px wide; plain body text then uses the fixed lineHeight
     * instead of 1.5 times the font size.
     */
    public boolean wideLayout;
    /**
     * Radius last applied to the video container's outline; starting at -1 means the first
     * positionVideo call always sets an outline.
     */
    public float lastCornerRadius;
    /**
     * SlideLayout per message index, built lazily by layoutSlide and cleared whenever
     * width-dependent values or content change.
     */
    public final HashMap layoutCache;
    /**
     * Pixel size of the bound video; zero until known, which makes cellHeight report zero and
     * positionVideo skip the crop matrix.
     */
    public int videoWidth;
    public int videoHeight;

    /**
     * Builds the paints, caches and scope, then adds the hidden video container as the only child
     * so the slide drawing in onDraw sits beneath it.
     */
    public MicrosoftTeamsAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.state = new ViewState();
        this.titleSize = 18.0F;
        this.lineHeight = 27.0F;
        this.layoutCache = new HashMap();
        this.fillPaint = new Paint(1);
        this.bitmapPaint = DrawHelpers.newPaint(1, true);
        this.gridPaint = new Paint(1);
        this.textPaint = new TextPaint(1);
        this.measurePaint = new TextPaint(1);
        this.destRect = new RectF();
        this.boundsRect = new RectF();
        this.clipPath = new Path();
        this.videoMatrix = new Matrix();
        this.bitmaps = new HashMap();
        this.pendingLoads = new HashMap();
        this.rasterCache = new HashMap();
        this.typefaceCache = new HashMap();
        this.currentUrl = "";
        this.lastCornerRadius = -1.0F;
        JobHolder job = new JobHolder();
        BaseDispatcher defaultDispatcher = DispatcherRegistry.DEFAULT;
        // A fresh job combined with the main immediate dispatcher, so coroutines launched from
        // this scope start on the main thread and can be cancelled together on detach.
        this.scope = Coroutines.scopeOf(AppRuntime.combine(job, MainLoader.MAIN.immediate));
        this.advanceRunnable = new FrameRunnable2(this, 29);
        this.refreshRunnable = new RefreshRunnable(this, 26);
        // A FrameLayout skips onDraw by default; without this call no slide would be painted.
        this.setWillNotDraw(false);
        this.setClipChildren(true);
        this.setClipToPadding(true);
        FrameLayout container = new FrameLayout(context);
        container.setClipChildren(true);
        // Starts transparent; positionVideo raises the alpha only once the video is ready and its
        // card overlaps the view.
        container.setAlpha(0.0F);
        this.videoContainer = container;
        // Inflated with attachToRoot false and added explicitly below, so the PlayerView is the
        // container's only child.
        View inflated = LayoutInflater.from(context).inflate(R.layout.view_gallery_player, this.videoContainer, false);
        this.playerView = (PlayerView) inflated;
        this.playerView.setResizeMode(3);
        // No playback controls are shown over the card.
        this.playerView.setUseController(false);
        this.videoContainer.addView(this.playerView);
        // Added full size at first; positionVideo rewrites width and height of these params to
        // match the video card.
        this.addView(this.videoContainer, new FrameLayout.LayoutParams(-1, -1));
        this.helper = new SlideHelper(this);
    }

    public MicrosoftTeamsAppView(Context context, AttributeSet attrs) {
        // Mask 4 leaves bit 2 clear, so the attributes are kept and the default style is 0.
        this(context, attrs, 4, 0);
    }

    public MicrosoftTeamsAppView(Context context, AttributeSet attrs, int mask, int unused) {
        // Bit 2 of the mask discards the attributes; the last argument is ignored.
        this(context, (mask & 2) != 0 ? null : attrs, 0);
    }

    /** Horizontal 7-tap box blur; writes the result transposed into {@code dst}. */
    public static void boxBlurPass(int w, int h, int[] src, int[] dst) {
        for (int y = 0; y < h; y++) {
            int rowStart = y * w;
            // Seeds the window sum for column 0 with offsets -3..3, clamped into the row. For a
            // row of width 10, the first sum counts pixel 0 four times plus pixels 1, 2 and 3.
            int offset = -3;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            while (true) {
                int pixel = src[ClampUtils.clampInt(offset, 0, w - 1) + rowStart];
                sr += pixel >> 16 & 0xff;
                sg += pixel >> 8 & 0xff;
                sb += pixel & 0xff;
                if (offset == 3) {
                    break;
                }
                offset++;
            }
            for (int x = 0; x < w; x++) {
                // Writes the 7-pixel average with integer division and full alpha. The index x*h+y
                // stores the row as a column, so dst is an h-wide image, and calling again with
                // the sizes swapped blurs the other axis and restores the orientation.
                dst[x * h + y] = sr / 7 << 16 | 0xff000000 | sg / 7 << 8 | sb / 7;
                int lastColumn = w - 1;
                // Slides the window: the pixel at x-3 leaves and the one at x+4 enters, so the sum
                // covers x-2..x+4 for the next column; clamping repeats the edge pixels past
                // either end.
                int outgoing = src[ClampUtils.clampInt(x - 3, 0, lastColumn) + rowStart];
                int incoming = src[ClampUtils.clampInt(x + 4, 0, lastColumn) + rowStart];
                sr += (incoming >> 16 & 0xff) - (outgoing >> 16 & 0xff);
                sg += (incoming >> 8 & 0xff) - (outgoing >> 8 & 0xff);
                sb += (incoming & 0xff) - (outgoing & 0xff);
            }
        }
    }

    /**
     * Scales the bitmap to fit entirely inside r, keeping its aspect ratio, and centres it in out.
     * A 200x100 bitmap in a 100x100 rect gets scale min(0.5, 1) = 0.5, becoming 100x50 with 25 px
     * bands above and below.
     */
    public static void fitBitmapInto(Bitmap bitmap, RectF r, RectF out) {
        float scale = Math.min(r.width() / (float) bitmap.getWidth(), r.height() / (float) bitmap.getHeight());
        float nw = (float) bitmap.getWidth() * scale;
        float nh = (float) bitmap.getHeight() * scale;
        out.set(r.centerX() - nw / (float) 2, r.centerY() - nh / (float) 2, r.centerX() + nw / (float) 2, r.centerY() + nh / (float) 2);
    }

    /**
     * One coordinate of a cubic Bézier running from 0 to 1 whose inner control values are x1 and
     * y1, so t = 0 gives 0 and t = 1 gives 1. onDraw uses (0.25, 0.25) for the time axis and (0.1,
     * 1.0) for the progress axis.
     */
    public static float bezierEase(float t, float x1, float y1) {
        float mt = 1.0F - t;
        float threeMt = 3.0F * mt;
        return FloatOps.product3Plus(t, t, t, DrawHelpers.productPlus(threeMt, t, t, y1, CommonOps.product4(threeMt, mt, t, x1)));
    }

    /**
     * Wraps runs into one LineLayout whose height is the tallest run's line height, or the block's
     * own line height when there are no runs. The block's marker is attached only when showLabel
     * is set, which layoutSlide passes for the first line of each block.
     */
    public static LineLayout buildLine(TextBlock block, List runs, float contentWidth, boolean showLabel) {
        float fontSize = block.fontSize;
        Iterator iterator = runs.iterator();
        Float maxRunHeight;
        if (!iterator.hasNext()) {
            maxRunHeight = null;
        } else {
            float maxValue = ((TextRun) iterator.next()).lineHeight;
            while (iterator.hasNext()) {
                maxValue = Math.max(maxValue, ((TextRun) iterator.next()).lineHeight);
            }
            maxRunHeight = maxValue;
        }

        float height = maxRunHeight != null ? maxRunHeight.floatValue() : block.lineHeight;
        float indent = block.indent;
        String label = showLabel ? block.marker : "";
        return new LineLayout(runs, contentWidth, fontSize, height, indent, label);
    }

    /**
     * Copies every style field of run but replaces its text and measured width; used when wrapping
     * splits a run or truncation shortens it.
     */
    public static TextRun withText(TextRun run, String text, float width) {
        return new TextRun(text, run.typeface, run.size, width, run.lineHeight, run.underline, run.strike, run.color);
    }

    /**
     * Stops video and forgets the bound url while keeping the player instance for reuse; release
     * is the variant that also detaches and releases the player.
     */
    public final void clearContent() {
        TaskHandle job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }

        this.loadJob = null;
        this.currentUrl = "";
        this.videoReady = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.videoContainer.setAlpha(0.0F);
        VideoPlayer mp = this.player;
        if (mp != null) {
            mp.setPlaying(false);
            mp.stop();
            mp.clearMedia();
        }

        if (this.keepAwake) {
            this.keepAwake = false;
            MediaPool.INSTANCE.release();
        }
    }

    /**
     * Makes the video of the current slide the bound one. Building the layout here may create it
     * for the first time; with no video card any bound url is cleared.
     */
    public final void bindCurrentSlide() {
        SlideLayout dl = this.layoutSlide(this.currentIndex);
        CardSlot card;
        if (dl != null) {
            List cards = dl.cards;
            card = (CardSlot) ListUtils.getOrNull(dl.videoIndex, cards);
        } else {
            card = null;
        }

        String url = this.currentUrl;
        if (card == null) {
            if (url.length() > 0) {
                this.clearContent();
            }
        } else {
            String cardUrl = card.url;
            // An unchanged url does nothing, so the repeated calls from scheduleAdvance leave a
            // playing video alone.
            if (!CoreUtils.same(url, cardUrl)) {
                this.currentUrl = cardUrl;
                this.videoReady = false;
                this.videoWidth = 0;
                this.videoHeight = 0;
                this.videoContainer.setAlpha(0.0F);
                TaskHandle job = this.loadJob;
                if (job != null) {
                    job.cancel(null);
                }

                // Any earlier bind is cancelled just above, so only the coroutine for the latest
                // url can run; its handle is kept so a later change or clear can cancel it.
                this.loadJob = KotlinBridge.launch(this.scope, null, new BindCoroutine(this, card, null, 6), 3);
            }
        }
    }

    /**
     * Returns 0 for empty text or a non-positive size without touching measurePaint; otherwise the
     * width comes from DrawHelpers.measure with the given face and size.
     */
    public final float measureWidth(float size, Typeface face, String text) {
        if (text.length() == 0 || size <= 0.0F) {
            return 0.0F;
        }
        return DrawHelpers.measure(this.measurePaint, face, size, text);
    }

    /**
     * Breaks text on single spaces into lines no wider than maxWidth using greedy packing. Empty
     * text gives an empty list and text that fits gives one line, so callers can multiply the line
     * count by a line height directly.
     */
    public final List wrapText(String text, Typeface face, float size, float maxWidth) {
        if (text.length() == 0) {
            return EmptyLists.LIST;
        }
        TextPaint paint = this.measurePaint;
        if (DrawHelpers.measure(paint, face, size, text) <= maxWidth) {
            return CoreUtils.listOf(text);
        }

        char[] delimiters = new char[]{' '};
        Iterable parts = StringUtils.split(text, delimiters);
        ArrayList words = new ArrayList();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                words.add(part);
            }
        }

        ArrayList lines = new ArrayList();
        StringBuilder cur = new StringBuilder();
        for (Object element : words) {
            String word = (String) element;
            String candidate;
            if (cur.length() == 0) {
                candidate = word;
            } else {
                candidate = DrawHelpers.joinWith(cur, " ", word);
            }

            // A word that overflows starts a new line, but when the current line is empty it is
            // kept even if wider than maxWidth. With room for "aa bb" but not "aa bb cc", the
            // words give ["aa bb", "cc"].
            if (!(paint.measureText(candidate) <= maxWidth) && cur.length() != 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
                continue;
            }
            cur = new StringBuilder(candidate);
        }

        if (cur.length() > 0) {
            lines.add(cur.toString());
        }
        return lines;
    }

    /**
     * Centres the font's ascent-to-descent box vertically in a line of the given height. With
     * lineHeight 27, ascent -17 and descent 5 the content is 22 tall, the leading is 2.5, and the
     * baseline lands at top + 19.5.
     */
    public final float baselineFor(float top, float lineHeight, float size, Typeface face) {
        Paint proto = this.measurePaint;
        proto.setTypeface(face);
        proto.setTextSize(size);
        Paint.FontMetrics fm = proto.getFontMetrics();
        float contentHeight = fm.descent - fm.ascent;
        float leading = (lineHeight - contentHeight) / (float) 2;
        return top + leading - fm.ascent;
    }

    public final void bind(ViewState newState) {
        List slides = newState.messages;
        // Worked out before state is replaced; equal content while already bound only logs and
        // keeps playback, caches and timers as they are.
        boolean sameContent = newState.equals(this.state) && this.bound;
        this.state = newState;
        int messageCount = slides.size();
        long slideMs = newState.slideMs;
        boolean showLogo = newState.showLogo;
        boolean showAuthor = newState.showAuthor;
        boolean showQr = newState.showQr;
        boolean hasData = newState.hasData;
        MessageData first = (MessageData) ListUtils.firstOrNull(slides);
        String preview;
        if (first != null) {
            preview = StringUtils.take(40, first.title);
        } else {
            preview = null;
        }

        // Summary of the incoming state for logcat, AnalyticsLogger and AppRuntime; the first
        // title is cut to 40 characters.
        String msg = "bind \u2192 messages=" + messageCount + " slide=" + slideMs + "ms logo=" + showLogo + " author=" + showAuthor + "" + showQr
                + " hasData=" + hasData + " first='" + (preview == null ? "" : preview) + "'";
        Log.i("Signboard", "[MicrosoftTeamsView] ".concat(msg));
        AnalyticsLogger.INSTANCE.log("", "MicrosoftTeamsView", msg, null);
        AppRuntime.log("", "MicrosoftTeamsView", msg);
        if (sameContent) {
            return;
        }
        // resetPlayback clears caches and rewinds to slide 0 first; then width-dependent sizes are
        // recomputed, the first slides' images are requested, and the timers start from the fresh
        // lastSwitchMs.
        this.resetPlayback();
        this.bound = true;
        this.resetLayoutCaches();
        this.pruneCaches();
        this.scheduleAdvance();
        this.scheduleRefresh();
        this.invalidate();
    }

    /**
     * Keeps at most maxLines lines and shortens the last kept line's final run until the whole
     * line fits width minus its indent.
     */
    public final List truncateLines(ArrayList lines, int maxLines, float width) {
        // Short enough lists are returned as the same object, not a copy.
        if (lines.size() <= maxLines) {
            return lines;
        }
        ArrayList kept = new ArrayList(lines.subList(0, maxLines));
        LineLayout last = (LineLayout) kept.remove(kept.size() - 1);
        ArrayList lastRuns = new ArrayList(last.runs);
        if (lastRuns.isEmpty()) {
            kept.add(last);
            return kept;
        }

        TextRun tail = (TextRun) lastRuns.remove(lastRuns.size() - 1);
        Paint paint = this.measurePaint;
        paint.setTypeface(tail.typeface);
        paint.setTextSize(tail.size);
        String text = tail.text;
        // contentW is the width of the line's other runs, which stay untouched; only the last run
        // is cut.
        float contentW = last.width - tail.width;
        float budget = width - last.indent;
        // Drops one character at a time and re-measures with the tail run's face and size; the
        // text can end up empty if even the other runs fill the budget.
        while (text.length() > 0 && paint.measureText(text.concat("")) + contentW > budget) {
            text = DrawHelpers.dropLast(1, text);
        }

        String shortened = text.concat("");
        float adjustedWidth = paint.measureText(shortened);
        lastRuns.add(withText(tail, shortened, adjustedWidth));
        // The rebuilt line keeps the original font size, height, indent and label, with its width
        // reduced to the shortened total.
        kept.add(new LineLayout(lastRuns, contentW + adjustedWidth, last.fontSize, last.height, last.indent, last.label));
        return kept;
    }

    /**
     * Requests every image attachment with a url in the message at index and adds those urls to
     * keep, so pruneCaches will not drop them. An out-of-range index does nothing.
     */
    public final void collectPreloads(int index, HashSet keep) {
        MessageData message = (MessageData) ListUtils.getOrNull(index, this.state.messages);
        if (message != null) {
            ArrayList media = message.media;
            for (Object element : media) {
                CellData cell = (CellData) element;
                boolean image = cell.image;
                String url = cell.url;
                if (image && url.length() != 0) {
                    keep.add(url);
                    this.preload(url);
                }
            }
        }
    }

    /**
     * Draws laid-out lines top to bottom from top. A positive clipBottom skips lines whose bottom
     * would pass it by more than 0.01 px; zero disables that check.
     */
    public final void drawLines(Canvas canvas, List lines, float left, float top, float clipBottom) {
        for (LineLayout line : (List<LineLayout>) lines) {
            if (clipBottom > 0.0F && line.height + top > 0.01F + clipBottom) {
                continue;
            }

            float indent = line.indent;
            List runs = line.runs;
            float size = line.fontSize;
            String label = line.label;
            float height = line.height;
            float cursorX = indent + left;
            Paint paint = this.textPaint;
            if (label.length() > 0) {
                // List markers always use the regular face, whatever the style of the line's runs.
                Typeface labelFont = this.loadTypeface(R.font.poppins_regular, 400, false);
                paint.setTypeface(labelFont);
                paint.setTextSize(size);
                TextRun firstRun = (TextRun) ListUtils.firstOrNull(runs);
                // The marker takes the colour of the first run, or opaque black when the line has
                // no runs.
                paint.setColor(firstRun != null ? firstRun.color : -16777216);
                paint.setAlpha(255);
                // Right-aligned so the marker ends 0.3 em before the text start; at size 18 the
                // gap is 5.4 px.
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, cursorX - 0.3F * size, this.baselineFor(top, height, size, labelFont), paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }

            for (TextRun run : (List<TextRun>) runs) {
                float runSize = run.size;
                paint.setTypeface(run.typeface);
                paint.setTextSize(runSize);
                paint.setColor(run.color);
                paint.setAlpha(255);
                // Underline and strike-through are set per run and cleared right after drawing,
                // because textPaint is shared with every other text draw.
                paint.setUnderlineText(run.underline);
                paint.setStrikeThruText(run.strike);
                canvas.drawText(run.text, cursorX, this.baselineFor(top, height, runSize, run.typeface), paint);
                paint.setUnderlineText(false);
                paint.setStrikeThruText(false);
                // Runs are placed side by side using the widths measured during layout, not
                // re-measured here.
                cursorX += run.width;
            }

            // Each line advances by its own height, so headings and body lines can mix on one
            // slide.
            top += height;
        }
    }

    /**
     * Paints one slide shifted horizontally by slideOffset: white background, then each media
     * card, logo, title, body, author lines and QR code. Returns early without drawing when no
     * layout or message exists for index.
     */
    public final void drawSlide(float slideOffset, float viewW, float viewH, int index, Canvas canvas) {
        SlideLayout dl = this.layoutSlide(index);
        if (dl == null) {
            return;
        }
        List authorLines = dl.authorLines;
        MessageData message = (MessageData) ListUtils.getOrNull(index, this.state.messages);
        if (message == null) {
            return;
        }

        // The saved count is restored at the end, undoing both the clip and the translation for
        // later draws.
        int save = canvas.save();
        // Clipping before translating keeps the clip in view coordinates, so the part of a shifted
        // slide outside the view is cut off.
        canvas.clipRect(0.0F, 0.0F, viewW, viewH);
        canvas.translate(slideOffset, 0.0F);
        this.fillPaint.setShader(null);
        this.fillPaint.setAlpha(255);
        this.fillPaint.setColor(-1);
        // Opaque white covering the full slide area, hiding BACKGROUND_COLOR wherever a slide is
        // drawn.
        canvas.drawRect(0.0F, 0.0F, viewW, viewH, this.fillPaint);
        Iterator cardIterator = dl.cards.iterator();

        while (cardIterator.hasNext()) {
            CardSlot card = (CardSlot) cardIterator.next();
            int cardSave = canvas.save();
            float radius = card.radius;
            boolean video = card.video;
            String url = card.url;
            RectF rect = card.rect;
            // Cards in a multi-item grid get rounded clips; a single card has radius 0 and a plain
            // rectangular clip.
            if (radius > 0.0F) {
                this.clipPath.reset();
                this.clipPath.addRoundRect(rect, card.radius, card.radius, Path.Direction.CW);
                canvas.clipPath(this.clipPath);
            } else {
                canvas.clipRect(rect);
            }

            if (!card.image && !video) {
                // Generic attachment: file name plus an "Open file" link.
                this.fillPaint.setShader(null);
                this.fillPaint.setColor(FILE_CARD_COLOR);
                this.fillPaint.setAlpha(255);
                canvas.drawRect(rect, this.fillPaint);
                Typeface nameFont = this.loadTypeface(R.font.poppins_semibold, 600, false);
                Typeface rowFont = this.loadTypeface(R.font.poppins_regular, 400, false);
                // 16 px of padding on each side of the file name, never less than 1 px of text
                // width.
                float textW = Math.max(1.0F, rect.width() - 32.0F);
                String name = card.name;
                List lines;
                if (name.length() == 0) {
                    lines = EmptyLists.LIST;
                } else {
                    TextPaint measure = this.measurePaint;
                    if (DrawHelpers.measure(measure, nameFont, 18.0F, name) <= textW) {
                        lines = CoreUtils.listOf(name);
                    } else {
                        ArrayList wrapped = new ArrayList();
                        StringBuilder builder = new StringBuilder();
                        // Wraps by character rather than by word, so a name without spaces still
                        // breaks to the card width.
                        for (int position = 0; position < name.length(); position++) {
                            char ch = name.charAt(position);
                            String candidate = "" + builder + ch;
                            if (!(measure.measureText(candidate) <= textW) && builder.length() != 0) {
                                wrapped.add(builder.toString());
                                builder = new StringBuilder(String.valueOf(ch));
                            } else {
                                builder = new StringBuilder(candidate);
                            }
                        }
                        if (builder.length() > 0) {
                            wrapped.add(builder.toString());
                        }
                        lines = wrapped;
                    }
                }

                boolean hasOpen = url.length() > 0;
                // Height of the centred block: 27 px per name line plus 35 px for the link row.
                // Two name lines with a link give 89 px, starting 44.5 px above the card centre.
                float contentH = lines.size() * 27.0F + (hasOpen ? 35.0F : 0.0F);
                float cx = rect.centerX();
                float rowTop = rect.centerY() - contentH / 2.0F;
                this.textPaint.setTypeface(nameFont);
                this.textPaint.setTextSize(18.0F);
                this.textPaint.setColor(-16777216);
                this.textPaint.setAlpha(255);
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                Iterator lineIterator = lines.iterator();
                while (lineIterator.hasNext()) {
                    canvas.drawText((String) lineIterator.next(), cx, this.baselineFor(rowTop, 27.0F, 18.0F, nameFont), this.textPaint);
                    rowTop += 27.0F;
                }

                if (hasOpen) {
                    this.textPaint.setTypeface(rowFont);
                    this.textPaint.setColor(LINK_COLOR);
                    this.textPaint.setUnderlineText(true);
                    // The link row sits 8 px below the last name line and stays centred because
                    // textPaint is still centre-aligned.
                    canvas.drawText("Open file", cx, this.baselineFor(rowTop + 8.0F, 27.0F, 18.0F, rowFont), this.textPaint);
                    this.textPaint.setUnderlineText(false);
                }

                // Restores left alignment, which drawLines and the author lines expect from the
                // shared textPaint.
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.restoreToCount(cardSave);
            } else if (video) {
                // Black placeholder until the video surface for this card is ready.
                if (!CoreUtils.same(this.currentUrl, url) || !this.videoReady) {
                    this.fillPaint.setShader(null);
                    this.fillPaint.setColor(-16777216);
                    this.fillPaint.setAlpha(255);
                    canvas.drawRect(rect, this.fillPaint);
                }
                canvas.restoreToCount(cardSave);
            } else {
                Bitmap bitmap = (Bitmap) this.bitmaps.get(url);
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // Blurred, slightly enlarged copy fills the card behind the fitted image.
                    float padX = rect.width() * 0.100000024F / 2.0F;
                    float padY = rect.height() * 0.100000024F / 2.0F;
                    this.boundsRect.set(rect.left - padX, rect.top - padY, rect.right + padX, rect.bottom + padY);
                    float boundsW = this.boundsRect.width();
                    Bitmap raster;
                    if (!(boundsW <= 0.0F)) {
                        Bitmap source = (Bitmap) this.bitmaps.get(url);
                        if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
                            // Raster width is about 16 % of the padded card width, rounded to a
                            // multiple of 16 and clamped to 32..320. A card 880 px wide with its
                            // padding gives 880 * 0.159 / 16 = 8.75, rounded to 9, which is 144
                            // px.
                            int rasterW = ClampUtils.clampInt(RoundUtils.round(boundsW * 0.1590909F / 16.0F) * 16, 32, 320);
                            String key = new StringBuilder(url).append("#raster").append(rasterW).toString();
                            HashMap cache = this.rasterCache;
                            raster = (Bitmap) cache.get(key);
                            if (raster == null) {
                                // Keeps the source aspect ratio: a 1600x900 source at raster width
                                // 144 gives height 81, never less than 1.
                                int rasterH = Math.max(1, RoundUtils.round((float) (source.getHeight() * rasterW) / source.getWidth()));
                                try {
                                    raster = Bitmap.createScaledBitmap(source, rasterW, rasterH, true);
                                    // createScaledBitmap can hand back the source itself when the
                                    // size already matches. Copying gives a separate mutable
                                    // bitmap, so setPixels never alters the sharp image and a
                                    // later recycle of the raster never frees it.
                                    if (raster == source || !raster.isMutable()) {
                                        raster = raster.copy(Bitmap.Config.ARGB_8888, true);
                                    }
                                } catch (Exception e) {
                                    // On failure the card still gets the sharp image; only the
                                    // backdrop is missing, and the error goes to logcat,
                                    // AnalyticsLogger and AppRuntime.
                                    String msg = CommonOps.concat4("could not raster '", StringUtils.take(80, url), "': ", e.getMessage());
                                    Log.w("Signboard", "[MicrosoftTeamsView] ".concat(msg));
                                    AnalyticsLogger.INSTANCE.log("", "MicrosoftTeamsView", msg, null);
                                    AppRuntime.log("", "MicrosoftTeamsView", msg);
                                    raster = null;
                                }
                                if (raster != null) {
                                    int ow = raster.getWidth();
                                    int oh = raster.getHeight();
                                    // A 1-pixel side has nothing to blur; such a raster is cached
                                    // unblurred.
                                    if (ow > 1 && oh > 1) {
                                        int pixelCount = ow * oh;
                                        int[] pixels = new int[pixelCount];
                                        raster.getPixels(pixels, 0, ow, 0, 0, ow, oh);
                                        int[] tmp = new int[pixelCount];
                                        // Each boxBlurPass call transposes its output, so a pair
                                        // blurs horizontally and then vertically and leaves the
                                        // image upright. Three rounds of box blur give a soft,
                                        // roughly Gaussian result.
                                        for (int pass = 0; pass < 3; pass++) {
                                            boxBlurPass(ow, oh, pixels, tmp);
                                            boxBlurPass(oh, ow, tmp, pixels);
                                        }
                                        raster.setPixels(pixels, 0, ow, 0, 0, ow, oh);
                                    }
                                    // Cached under the width-specific key so later frames skip the
                                    // scaling and blurring.
                                    cache.put(key, raster);
                                }
                            }
                        } else {
                            raster = null;
                        }
                    } else {
                        raster = null;
                    }

                    if (raster != null) {
                        // Cover fit: the larger scale makes the backdrop fill the padded bounds
                        // entirely. A 144x81 raster in 968x726 bounds uses max(6.72, 8.96) = 8.96,
                        // giving about 1290x726, with the sides clipped by the card.
                        float scale = Math.max(this.boundsRect.width() / raster.getWidth(), this.boundsRect.height() / raster.getHeight());
                        float nw = raster.getWidth() * scale;
                        float nh = raster.getHeight() * scale;
                        float halfW = nw / 2.0F;
                        float halfH = nh / 2.0F;
                        this.destRect.set(this.boundsRect.centerX() - halfW, this.boundsRect.centerY() - halfH,
                                this.boundsRect.centerX() + halfW, this.boundsRect.centerY() + halfH);
                        this.bitmapPaint.setAlpha(255);
                        canvas.drawBitmap(raster, null, this.destRect, this.bitmapPaint);
                    }

                    // The sharp image goes on top with a contain fit, so any letterbox area shows
                    // the blurred backdrop instead of white.
                    fitBitmapInto(bitmap, rect, this.destRect);
                    this.bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(bitmap, null, this.destRect, this.bitmapPaint);
                    canvas.restoreToCount(cardSave);
                } else {
                    // Without a loaded bitmap the card stays the slide's white background until a
                    // later frame finds the image.
                    canvas.restoreToCount(cardSave);
                }
            }
        }

        RectF logoRect = dl.logoRect;
        if (logoRect != null) {
            // The key must be the same string that pruneCaches keeps and preloads when the logo is
            // enabled; the logo is drawn only once its bitmap has loaded.
            Bitmap logoBmp = (Bitmap) this.bitmaps.get("https://cdn.example/AppIcons/Microsoft%20Teams.png");
            if (logoBmp != null && logoBmp.getWidth() > 0 && logoBmp.getHeight() > 0) {
                fitBitmapInto(logoBmp, logoRect, this.destRect);
                this.bitmapPaint.setAlpha(255);
                canvas.drawBitmap(logoBmp, null, this.destRect, this.bitmapPaint);
            }
        }

        // The title is never clipped; the body stops at bodyClip, the bottom of the capped body
        // height computed by layoutSlide.
        this.drawLines(canvas, dl.titleLines, dl.textLeft, dl.titleTop, 0.0F);
        this.drawLines(canvas, dl.bodyLines, dl.textLeft, dl.bodyTop, dl.bodyClip);
        // Author lines use fixed 27 px rows at 18 px and are left-aligned at textLeft, matching
        // the height layoutSlide reserved for them.
        if (!authorLines.isEmpty()) {
            Typeface authorFont = this.loadTypeface(R.font.poppins_semibold, 600, false);
            this.textPaint.setTypeface(authorFont);
            this.textPaint.setTextSize(18.0F);
            this.textPaint.setColor(-16777216);
            this.textPaint.setAlpha(255);
            float rowTop = dl.authorTop;
            Iterator lineIterator = authorLines.iterator();
            while (lineIterator.hasNext()) {
                canvas.drawText((String) lineIterator.next(), dl.textLeft, this.baselineFor(rowTop, 27.0F, 18.0F, authorFont), this.textPaint);
                rowTop += 27.0F;
            }
        }

        RectF qrRect = dl.qrRect;
        if (qrRect != null) {
            String qrContent = message.qrContent;
            if (qrContent.length() != 0 && !(qrRect.width() <= 0.0F)) {
                // A 16 px inset on every side leaves a white margin, so a 100 px QR area draws its
                // modules in 68 px.
                RectF inner = new RectF(qrRect.left + 16.0F, qrRect.top + 16.0F, qrRect.right - 16.0F, qrRect.bottom - 16.0F);
                if (!(inner.width() <= 0.0F) && !(inner.height() <= 0.0F)) {
                    this.fillPaint.setShader(null);
                    this.fillPaint.setColor(-1);
                    this.fillPaint.setAlpha(255);
                    canvas.drawRect(inner, this.fillPaint);
                    boolean[][] grid = PixelGridDecoder.INSTANCE.grid(qrContent);
                    // The column count comes from the first row; an empty grid or a null result
                    // leaves only the white square.
                    if (grid != null && grid.length != 0) {
                        boolean[] firstRow = grid[0];
                        if (firstRow.length != 0) {
                            int rows = grid.length;
                            int cols = firstRow.length;
                            // With 25 columns in 68 px each module is 2.72 px wide; the rounded
                            // edges make modules 2 or 3 px, with neighbours sharing exact pixel
                            // boundaries.
                            float dx = inner.width() / cols;
                            float dy = inner.height() / rows;
                            // Cell edges are rounded to whole pixels so adjacent modules leave no seams.
                            int edgeCountX = cols + 1;
                            float[] edgesX = new float[edgeCountX];
                            for (int col = 0; col < edgeCountX; col++) {
                                edgesX[col] = RoundUtils.round(col * dx + inner.left);
                            }
                            int edgeCountY = rows + 1;
                            float[] edgesY = new float[edgeCountY];
                            for (int row = 0; row < edgeCountY; row++) {
                                edgesY[row] = RoundUtils.round(row * dy + inner.top);
                            }
                            this.gridPaint.setColor(-16777216);
                            this.gridPaint.setAlpha(255);
                            for (int row = 0; row < rows; row++) {
                                int col = 0;
                                // Consecutive dark modules in a row are merged into one rectangle,
                                // so a row of five dark cells costs one drawRect.
                                while (col < cols) {
                                    if (!grid[row][col]) {
                                        col++;
                                        continue;
                                    }
                                    int end = col;
                                    do {
                                        end++;
                                    } while (end < cols && grid[row][end]);
                                    canvas.drawRect(edgesX[col], edgesY[row], edgesX[end], edgesY[row + 1], this.gridPaint);
                                    col = end;
                                }
                            }
                        }
                    }
                }
            }
        }

        canvas.restoreToCount(save);
    }

    /**
     * Stops any load in flight for url and forgets its bitmap. The bitmap itself is not recycled
     * here, only removed from the map.
     */
    public final void releaseBitmap(String url) {
        // Removed first, so a later preload of the same url starts a new request even when
        // clearing the old one fails.
        BitmapTarget target = (BitmapTarget) this.pendingLoads.remove(url);
        if (target != null) {
            try {
                // Glide's clear on the target cancels its request or releases its resource; the
                // application context is used, tying the call to the app and not to this view's
                // context.
                Glide.with(this.getContext().getApplicationContext()).clear(target);
            } catch (Exception e) {
                String msg = CommonOps.concat4("could not release '", StringUtils.take(80, url), "': ", e.getMessage());
                Log.w("Signboard", "[MicrosoftTeamsView] ".concat(msg));
                AnalyticsLogger.INSTANCE.log("", "MicrosoftTeamsView", msg, null);
                AppRuntime.log("", "MicrosoftTeamsView", msg);
            }
        }

        // Runs even when no load was pending, which is how finished images are dropped.
        this.bitmaps.remove(url);
    }

    public final Typeface loadTypeface(int resId, int weight, boolean italic) {
        // The key is only the resource id, so weight and italic matter only when the bundled font
        // fails, and later calls with the same id get whatever face the first call cached.
        Integer key = resId;
        HashMap cache = this.typefaceCache;
        Typeface cached = (Typeface) cache.get(key);
        if (cached != null) {
            return cached;
        }

        Typeface face;
        try {
            face = FontLoader.load(this.getContext(), resId);
        } catch (Exception e) {
            String msg = "bundled font " + resId + " unavailable: " + e.getMessage();
            Log.w("Signboard", "[MicrosoftTeamsView] ".concat(msg));
            AnalyticsLogger.INSTANCE.log("", "MicrosoftTeamsView", msg, null);
            AppRuntime.log("", "MicrosoftTeamsView", msg);
            face = null;
        }

        // A system sans-serif fallback is built when the bundled font is missing or failed to
        // load.
        if (face == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                face = Typeface.create(Typeface.SANS_SERIF, weight, italic);
            } else {
                // Before API 28 weight is reduced to a style: 600 or more counts as bold, giving 3
                // (bold italic), 1 (bold), 2 (italic) or 0 (normal). Weight 800 italic maps to 3.
                int style = weight >= 600 && italic ? 3 : weight >= 600 ? 1 : italic ? 2 : 0;
                face = Typeface.create(Typeface.SANS_SERIF, style);
            }
        }

        // The fallback is cached too, so a failing font is tried and logged only once per id.
        cache.put(resId, face);
        return face;
    }

    /**
     * Height a media item needs at width w to keep its aspect ratio, or 0 when its size is
     * unknown. A 1920x1080 video at w 400 needs 225 px.
     */
    public final float cellHeight(CellData cell, float w) {
        if (cell.video) {
            // Only the bound video has known dimensions; every other video card counts as unknown.
            if (!CoreUtils.same(this.currentUrl, cell.url)) {
                return 0.0F;
            }
            if (this.videoWidth <= 0 || this.videoHeight <= 0) {
                return 0.0F;
            }
            return w * (float) this.videoHeight / (float) this.videoWidth;
        } else {
            Bitmap b = (Bitmap) this.bitmaps.get(cell.url);
            if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) {
                return 0.0F;
            }
            return w * (float) b.getHeight() / (float) b.getWidth();
        }
    }

    /**
     * Returns the widest piece produced by StringUtils.split with an empty delimiter array across
     * all runs, each measured with its own run's size and face. layoutSlide uses it as the
     * narrowest width the bubble may have.
     */
    public final float maxLineWidth(ArrayList runs) {
        float max = 0.0F;
        for (Object element : runs) {
            TextRun run = (TextRun) element;
            for (String word : (List<String>) StringUtils.split(run.text, new char[]{})) {
                if (word.length() == 0) {
                    continue;
                }
                max = Math.max(max, this.measureWidth(run.size, run.typeface, word));
            }
        }
        return max;
    }

    /**
     * Same search as maxLineWidth for a single string in one face and size; empty input gives 0.
     */
    public final float maxWordWidth(float size, Typeface face, String text) {
        Iterator iterator = StringUtils.split(text, new char[]{}).iterator();
        float max = 0.0F;
        while (iterator.hasNext()) {
            String word = (String) iterator.next();
            if (word.length() == 0) {
                continue;
            }
            max = Math.max(max, this.measureWidth(size, face, word));
        }
        return max;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!Coroutines.isActive(this.scope)) {
            JobHolder job = new JobHolder();
            BaseDispatcher defaultDispatcher = DispatcherRegistry.DEFAULT;
            this.scope = Coroutines.scopeOf(AppRuntime.combine(job, MainLoader.MAIN.immediate));
        }

        // Visibility 0 is VISIBLE. The steps match bind's reset without logging; the timers follow
        // in both cases.
        if (!this.bound && this.state.hasData && this.getVisibility() == 0) {
            this.resetPlayback();
            this.bound = true;
            this.resetLayoutCaches();
            this.pruneCaches();
        }

        // Both schedulers check the bound, data, visible and attached conditions themselves, so
        // these calls post nothing when binding was skipped.
        this.scheduleAdvance();
        this.scheduleRefresh();
    }

    @Override
    public final void onDetachedFromWindow() {
        // release runs while the scope is still live so it can cancel loadJob and release the
        // player itself; cancelling the scope afterwards stops anything else launched on it.
        this.release();
        Coroutines.cancel(this.scope);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = (float) this.getWidth();
        float h = (float) this.getHeight();
        // A view of zero width or height draws nothing at all.
        if (!(w <= 0.0F) && !(h <= 0.0F)) {
            this.fillPaint.setShader(null);
            this.fillPaint.setAlpha(255);
            this.fillPaint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(0.0F, 0.0F, w, h, this.fillPaint);
            ViewState current = this.state;
            int iter = 0;
            if (current.hasData && !current.messages.isEmpty()) {
                // With no transition the current slide is drawn in place and the video is aligned
                // to it.
                if (this.transitionStartMs == 0L) {
                    this.drawSlide(0.0F, w, h, this.currentIndex, canvas);
                    this.positionVideo(0.0F, w, this.currentIndex);
                    return;
                }

                // Linear time progress over 300 ms, clamped to 0..1; 150 ms after the start it is
                // 0.5 before easing.
                float progress = ClampUtils.clampFloat((SystemClock.elapsedRealtime() - this.transitionStartMs) / 300.0F, 0.0F, 1.0F);
                // At exactly 0 or 1 the eased value equals the linear one, so the solver is
                // skipped.
                if (!(progress <= 0.0F) && !(progress >= 1.0F)) {
                    // Newton's method finds t on the x-curve, then the eased y value is taken at t.
                    float t = progress;
                    while (true) {
                        if (iter >= 6) {
                            progress = bezierEase(t, 0.1F, 1.0F);
                            break;
                        }

                        // dx is how far the time curve at t is from the linear progress; under
                        // 1e-5 the current t is accepted.
                        float dx = bezierEase(t, 0.25F, 0.25F) - progress;
                        if (Math.abs(dx) < 1.0E-5F) {
                            progress = bezierEase(t, 0.1F, 1.0F);
                            break;
                        }

                        float mt = 1.0F - t;
                        // Derivative of the time curve at t for inner values 0.25 and 0.25: the 0
                        // term is their difference and 0.75 is 1 minus the second. A near-zero
                        // slope stops the iteration instead of dividing by it.
                        float slope = DrawHelpers.productPlus(t, 3.0F, t, 0.75F,
                                DrawHelpers.productPlus(mt, 6.0F, t, 0.0F, CommonOps.product4(mt, 3.0F, mt, 0.25F)));
                        if (Math.abs(slope) < 1.0E-5F) {
                            progress = bezierEase(t, 0.1F, 1.0F);
                            break;
                        }

                        // Newton step clamped to 0..1; after six iterations the last t is used as
                        // is.
                        t = ClampUtils.clampFloat(t - dx / slope, 0.0F, 1.0F);
                        iter++;
                    }
                }

                // The outgoing slide moves left by the eased fraction and the incoming one enters
                // from the right. At eased 0.25 with w 1000 they sit at -250 and 750, sharing the
                // view without a gap.
                this.drawSlide(-w * progress, w, h, this.previousIndex, canvas);
                float incomingOffset = (1.0F - progress) * w;
                this.drawSlide(incomingOffset, w, h, this.currentIndex, canvas);
                // The video follows the incoming slide, since only the current slide's video is
                // bound.
                this.positionVideo(incomingOffset, w, this.currentIndex);
                return;
            }

            // The empty state hides the video container and centres the wrapped message
            // vertically, using 24 px lines at 16 px text.
            this.videoContainer.setAlpha(0.0F);
            Typeface emptyFont = this.loadTypeface(R.font.poppins_regular, 400, false);
            List lines = this.wrapText("No Microsoft Teams messages available.", emptyFont, 16.0F, w);
            float y = (h - lines.size() * 24.0F) / 2.0F;
            this.textPaint.setTypeface(emptyFont);
            this.textPaint.setTextSize(16.0F);
            this.textPaint.setColor(EMPTY_TEXT_COLOR);
            this.textPaint.setAlpha(255);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            Iterator lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                canvas.drawText((String) lineIterator.next(), w / 2.0F, this.baselineFor(y, 24.0F, 16.0F, emptyFont), this.textPaint);
                y += 24.0F;
            }

            this.textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.resetLayoutCaches();
        this.scheduleAdvance();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        // A hidden view releases everything, player and caches included. When shown again with
        // data, the scope is recreated if needed and the content rebound, but only when attached.
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != 0) {
            this.release();
            return;
        }
        if (!this.state.hasData) {
            return;
        }
        if (!Coroutines.isActive(this.scope)) {
            JobHolder job = new JobHolder();
            BaseDispatcher defaultDispatcher = DispatcherRegistry.DEFAULT;
            this.scope = Coroutines.scopeOf(AppRuntime.combine(job, MainLoader.MAIN.immediate));
        }

        if (!this.bound && this.isAttachedToWindow()) {
            this.resetPlayback();
            this.bound = true;
            this.resetLayoutCaches();
            this.pruneCaches();
        }

        this.scheduleAdvance();
        this.scheduleRefresh();
    }

    /**
     * Moves the shared video container over the video card of the slide at index, shifted by
     * slideOffset, or hides it when that card is not bound, not ready or off-screen.
     */
    public final void positionVideo(float slideOffset, float viewW, int index) {
        // Reads the layout cache directly instead of calling layoutSlide, so no layout is built
        // here; onDraw always draws the same index first, which fills the cache.
        SlideLayout dl = (SlideLayout) this.layoutCache.get(index);
        TextureView textureView = null;
        CardSlot card;
        if (dl != null) {
            List cards = dl.cards;
            card = (CardSlot) ListUtils.getOrNull(dl.videoIndex, cards);
        } else {
            card = null;
        }

        View container = this.videoContainer;
        if (card != null) {
            RectF rect = card.rect;
            if (CoreUtils.same(this.currentUrl, card.url) && this.videoReady) {
                float vx = rect.left + slideOffset;
                // Shown only while the card overlaps the view horizontally; a card entirely left
                // of 0 or right of viewW hides the container.
                if (!(rect.width() + vx <= 0.0F) && !(vx >= viewW)) {
                    ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                    int lpw = RoundUtils.round(rect.width());
                    int lph = RoundUtils.round(rect.height());
                    // setLayoutParams requests a new layout pass, so it is called only when the
                    // rounded card size actually changes.
                    if (lp.width != lpw || lp.height != lph) {
                        lp.width = lpw;
                        lp.height = lph;
                        container.setLayoutParams(lp);
                    }

                    container.setTranslationX(vx);
                    container.setTranslationY(rect.top);
                    container.setAlpha(1.0F);
                    float radius = card.radius;
                    // The outline is rebuilt only when the radius changes; radius 0 turns outline
                    // clipping off and returns to the background outline.
                    if (this.lastCornerRadius != radius) {
                        this.lastCornerRadius = radius;
                        if (radius <= 0.0F) {
                            container.setClipToOutline(false);
                            container.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                        } else {
                            container.setOutlineProvider(new RoundOutline(radius));
                            container.setClipToOutline(true);
                        }
                    }

                    float cw = rect.width();
                    float ch = rect.height();
                    if (!(cw <= 0.0F) && !(ch <= 0.0F) && this.videoWidth > 0 && this.videoHeight > 0) {
                        View surface = this.playerView.getVideoSurfaceView();
                        if (surface instanceof TextureView) {
                            textureView = (TextureView) surface;
                        }
                        if (textureView != null) {
                            // Center-crop the video inside the card.
                            float scale = Math.max(cw / this.videoWidth, ch / this.videoHeight);
                            this.videoMatrix.reset();
                            // The view stretches the video to the card, so the matrix rescales it
                            // back to its own aspect and crops the overflow. A 1920x1080 video in
                            // a 400x300 card uses scale max(0.208, 0.278) = 0.278, giving x scale
                            // 1.33 and y scale 1.0 around the card centre.
                            this.videoMatrix.setScale(this.videoWidth * scale / cw, this.videoHeight * scale / ch, cw / 2.0F, ch / 2.0F);
                            textureView.setTransform(this.videoMatrix);
                            textureView.invalidate();
                        }
                    }
                    return;
                }
                container.setAlpha(0.0F);
                return;
            }
        }
        container.setAlpha(0.0F);
    }

    /**
     * Keeps images for the logo, the current and next slide, and the outgoing slide during a
     * transition, requests them if needed, and drops every other bitmap, pending load and blurred
     * backdrop.
     */
    public final void pruneCaches() {
        HashSet keep = new HashSet();
        int n = this.state.messages.size();
        if (n > 0) {
            if (this.state.showLogo) {
                keep.add("https://cdn.example/AppIcons/Microsoft%20Teams.png");
                this.preload("https://cdn.example/AppIcons/Microsoft%20Teams.png");
            }

            // Next index wraps around: with 5 messages and currentIndex 4 the kept slides are 4
            // and 0. With one message both offsets give 0, and the set and preload's checks absorb
            // the duplicate.
            for (int offset = 0; offset < 2; offset++) {
                this.collectPreloads((this.currentIndex + offset) % n, keep);
            }

            // The outgoing slide is still drawn until its transition ends, so its images must
            // stay.
            if (this.transitionStartMs != 0L) {
                this.collectPreloads(this.previousIndex, keep);
            }
        }

        // Key snapshots are iterated because releaseBitmap removes entries from the maps being
        // walked.
        Iterator bitmapKeys = DrawHelpers.keysSnapshot(this.bitmaps);
        while (bitmapKeys.hasNext()) {
            String k = (String) bitmapKeys.next();
            if (!keep.contains(k)) {
                this.releaseBitmap(k);
            }
        }

        Iterator pendingKeys = DrawHelpers.keysSnapshot(this.pendingLoads);
        while (pendingKeys.hasNext()) {
            String k = (String) pendingKeys.next();
            if (!keep.contains(k)) {
                this.releaseBitmap(k);
            }
        }

        HashMap cache = this.rasterCache;
        Iterator rasterKeys = DrawHelpers.keysSnapshot(cache);
        while (rasterKeys.hasNext()) {
            String k = (String) rasterKeys.next();
            // A backdrop is kept when StringUtils.keyBase of its cache key is a kept url; all
            // others are recycled, since nothing else draws them.
            if (!keep.contains(StringUtils.keyBase(k))) {
                Bitmap raster = (Bitmap) cache.remove(k);
                if (raster != null) {
                    raster.recycle();
                }
            }
        }
    }

    /**
     * Drops all cached layouts and backdrops and recomputes the width breakpoints. A 1024 px view
     * gets a 20 px title size, a 28 px line height and the wide layout; a 700 px view gets 18, 27
     * and narrow.
     */
    public final void resetLayoutCaches() {
        this.layoutCache.clear();
        HashMap cache = this.rasterCache;
        for (Bitmap it : (Iterable<Bitmap>) cache.values()) {
            it.recycle();
        }

        cache.clear();
        float w = (float) this.getWidth();
        this.titleSize = w >= 1024.0F ? 20.0F : 18.0F;
        this.lineHeight = w >= 768.0F ? 28.0F : 27.0F;
        this.wideLayout = w >= 768.0F;
    }

    /**
     * Cancels every load in flight, forgets every bitmap, and recycles and forgets every backdrop
     * and layout. The typeface cache is kept.
     */
    public final void clearCaches() {
        Iterator pendingKeys = DrawHelpers.keysSnapshot(this.pendingLoads);
        while (pendingKeys.hasNext()) {
            String k = (String) pendingKeys.next();
            this.releaseBitmap(k);
        }

        this.bitmaps.clear();
        HashMap cache = this.rasterCache;
        for (Bitmap it : (Iterable<Bitmap>) cache.values()) {
            it.recycle();
        }

        cache.clear();
        this.layoutCache.clear();
    }

    /**
     * Starts one Glide load per url; nothing happens when the bitmap is already present or a load
     * is pending.
     */
    public final void preload(String url) {
        if (!this.bitmaps.containsKey(url)) {
            HashMap pending = this.pendingLoads;
            if (!pending.containsKey(url)) {
                GlideWarmer warmer = GlideWarmer.INSTANCE;
                Context context = this.getContext();
                warmer.warmUp(context);
                ImageLoadListener listener = new ImageLoadListener(this, url, 8);
                // Registered before the request starts, so a second call for the same url during
                // the load sees it pending.
                pending.put(url, listener);
                BitmapRequest request = (BitmapRequest) Glide.with(this.getContext().getApplicationContext())
                        .asBitmap().load(url).override(1600, 1600);
                request.into(listener, null, request, AppRuntime.CALLBACK_EXECUTOR);
            }
        }
    }

    /**
     * Stops slide advancing and video, empties all image and layout caches, and returns to slide 0
     * with no transition.
     */
    public final void resetPlayback() {
        this.removeCallbacks(this.advanceRunnable);
        TaskHandle job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }

        this.loadJob = null;
        this.clearContent();
        this.clearCaches();
        this.previousIndex = this.currentIndex = 0;
        this.transitionStartMs = 0L;
        // Stamping the current time gives the first slide its full slideMs before scheduleAdvance
        // fires.
        this.lastSwitchMs = SystemClock.elapsedRealtime();
    }

    /**
     * Reposts the advance runnable and binds the current slide's video whenever the view is bound,
     * has data, is visible and is attached; otherwise it only removes any pending post.
     */
    public final void scheduleAdvance() {
        FrameRunnable2 runnable = this.advanceRunnable;
        this.removeCallbacks(runnable);
        if (this.bound && this.state.hasData && this.getVisibility() == 0 && this.isAttachedToWindow()) {
            this.bindCurrentSlide();
            // A single message never advances; the video is still bound above.
            if (this.state.messages.size() >= 2) {
                if (this.transitionStartMs != 0L) {
                    this.postOnAnimation(runnable);
                } else {
                    long elapsed = SystemClock.elapsedRealtime() - this.lastSwitchMs;
                    // Waits only for the rest of the slide time: slideMs 10000 with 3000 ms
                    // already elapsed posts in 7000 ms. An overdue slide posts after 1 ms.
                    this.postDelayed(runnable, Math.max(1L, this.state.slideMs - elapsed));
                }
            }
        }
    }

    /**
     * Reposts the refresh runnable under the same conditions as advancing, plus a positive refresh
     * interval.
     */
    public final void scheduleRefresh() {
        RefreshRunnable runnable = this.refreshRunnable;
        this.removeCallbacks(runnable);
        if (this.bound && this.state.hasData && this.getVisibility() == 0 && this.isAttachedToWindow()
                && this.state.refresh.interval > 0) {
            // The delay is a fixed 3,000,000 ms and does not depend on the interval's value.
            this.postDelayed(runnable, 3000000L);
        }
    }

    /**
     * Builds and caches the geometry for the message at index: media grid, text bubble position,
     * wrapped title and body, author lines, logo and QR rectangles. Returns null, without caching,
     * for an out-of-range index or a view without positive width and height, so a later call
     * retries.
     */
    public final SlideLayout layoutSlide(int index) {
        Integer key = index;
        HashMap cache = this.layoutCache;
        SlideLayout cached = (SlideLayout) cache.get(key);
        if (cached != null) {
            return cached;
        }

        MessageData message = (MessageData) ListUtils.getOrNull(index, this.state.messages);
        if (message != null) {
            String author = message.author;
            String title = message.title;
            float w = (float) this.getWidth();
            float h = (float) this.getHeight();
            if (!(w <= 0.0F)) {
                int heightSign = h < 0.0F ? -1 : h == 0.0F ? 0 : 1;
                if (heightSign > 0) {
                    ArrayList media = message.media;
                    boolean noMedia = media.isEmpty();
                    float mediaW;
                    if (!noMedia) {
                        // Media takes the left half of the view; without media the text spans the
                        // full width.
                        mediaW = w / 2.0F;
                    } else {
                        mediaW = 0.0F;
                    }
                    // With media on a view narrower than 1024 px, 16 px is held back from the
                    // height used to centre the text.
                    float availableH = !noMedia && w < 1024.0F ? h - 16.0F : h;
                    // Text area to the right of the media, minus 16 px of margin on each side.
                    float textMaxW = Math.max(0.0F, w - mediaW - 32.0F);
                    Typeface bold = this.loadTypeface(R.font.poppins_bold, 700, false);
                    Typeface semibold = this.loadTypeface(R.font.poppins_semibold, 600, false);

                    Iterable sourceBlocks = message.blocks;
                    ArrayList blocks = new ArrayList(SizeUtils.collectionSize(sourceBlocks, 10));
                    for (BlockData block : (Iterable<BlockData>) sourceBlocks) {
                        // Levels outside 0..6 are clamped; level 0 is body text at titleSize and
                        // levels 1..6 are headings scaled by FONT_SCALES.
                        int level = ClampUtils.clampInt(block.level, 0, 6);
                        float fontSize = this.titleSize;
                        if (level != 0) {
                            fontSize *= FONT_SCALES[level];
                        }
                        float blockLineHeight;
                        if (level != 0) {
                            // Headings use 1.42 times their size: level 1 at 36 px gets 51.12 px
                            // lines.
                            blockLineHeight = 1.42F * fontSize;
                        } else if (this.wideLayout) {
                            blockLineHeight = this.lineHeight;
                        } else {
                            // Narrow layouts give body text 1.5 times its size, 27 px at 18 px;
                            // wide layouts use the fixed lineHeight.
                            blockLineHeight = fontSize * 1.5F;
                        }

                        Iterable spans = block.spans;
                        ArrayList runs = new ArrayList(SizeUtils.collectionSize(spans, 10));
                        for (SpanData span : (Iterable<SpanData>) spans) {
                            boolean segBold = span.bold;
                            boolean segItalic = span.italic;
                            Typeface font;
                            // The four bold and italic combinations map to four bundled faces,
                            // with bold plus italic using the extra-bold italic face.
                            if (segBold && segItalic) {
                                font = this.loadTypeface(R.font.poppins_extrabold_italic, 800, true);
                            } else if (segBold) {
                                font = this.loadTypeface(R.font.poppins_bold, 700, false);
                            } else if (segItalic) {
                                font = this.loadTypeface(R.font.poppins_italic, 400, true);
                            } else {
                                font = this.loadTypeface(R.font.poppins_regular, 400, false);
                            }

                            Float explicitSize = span.size;
                            float segSize;
                            if (explicitSize != null) {
                                // An explicit size wins; otherwise scale multiplies the block's
                                // size, and no scale means the block's size itself.
                                segSize = explicitSize;
                            } else {
                                Float scale = span.scale;
                                segSize = (scale != null ? scale.floatValue() : 1.0F) * fontSize;
                            }
                            String text = span.text;
                            float segWidth = this.measureWidth(segSize, font, text);
                            // Narrow body text follows each span's own size, so a larger span gets
                            // a taller line; headings and wide layouts use the block's line
                            // height.
                            float segLineHeight = !this.wideLayout && level == 0 ? segSize * 1.5F : blockLineHeight;
                            Integer color = span.color;
                            // Spans without a colour are drawn opaque black.
                            int segColor = color != null ? color.intValue() : -16777216;
                            runs.add(new TextRun(text, font, segSize, segWidth, segLineHeight, span.underline, span.strike, segColor));
                        }
                        // Block indent is measured in multiples of the block's font size.
                        float indent = block.indent * fontSize;
                        blocks.add(new TextBlock(fontSize, blockLineHeight, indent, block.marker, runs));
                    }

                    // Widths reserved beside the text: 48 px for the logo, 100 px for a QR code
                    // only when the message has QR content, and 288 px for the author.
                    float logoW = this.state.showLogo ? 48.0F : 0.0F;
                    float qrSize = this.state.showQr && message.qrContent.length() > 0 ? 100.0F : 0.0F;
                    float authorW = this.state.showAuthor ? 288.0F : 0.0F;
                    float titleW = this.measureWidth(24.0F, bold, title);

                    // Widest block on a single line: indent plus all run widths.
                    Iterator blockIterator = blocks.iterator();
                    Float widest;
                    if (!blockIterator.hasNext()) {
                        widest = null;
                    } else {
                        TextBlock block = (TextBlock) blockIterator.next();
                        float value = block.indent + sumWidths(block.runs);
                        while (blockIterator.hasNext()) {
                            TextBlock next = (TextBlock) blockIterator.next();
                            value = Math.max(value, next.indent + sumWidths(next.runs));
                        }
                        widest = value;
                    }
                    // No blocks gives a natural body width of 0.
                    float blocksW = widest != null ? widest.floatValue() : 0.0F;

                    // The minimum widths use the widest single word, since wrapping can never make
                    // a line narrower than that.
                    float titleWordW = this.maxWordWidth(24.0F, bold, title);
                    Iterator wordIterator = blocks.iterator();
                    Float widestWord;
                    if (!wordIterator.hasNext()) {
                        widestWord = null;
                    } else {
                        TextBlock block = (TextBlock) wordIterator.next();
                        float value = this.maxLineWidth(block.runs) + block.indent;
                        while (wordIterator.hasNext()) {
                            TextBlock next = (TextBlock) wordIterator.next();
                            value = Math.max(value, this.maxLineWidth(next.runs) + next.indent);
                        }
                        widestWord = value;
                    }
                    float blockWordW = widestWord != null ? widestWord.floatValue() : 0.0F;
                    float authorWordW = this.state.showAuthor ? Math.min(288.0F, this.maxWordWidth(18.0F, semibold, author)) : 0.0F;

                    float sideW = authorW + qrSize;
                    // The 80 px added here is the bubble's padding: textLeft adds 40 on the left
                    // and textW takes 80 away.
                    float naturalW = KotlinBridge.maxOf(logoW, titleW, blocksW, sideW) + 80.0F;
                    float minimumW = KotlinBridge.maxOf(logoW, titleWordW, blockWordW, authorWordW + qrSize) + 80.0F;
                    float bubbleW;
                    if (!noMedia) {
                        // With media the bubble shrinks toward its natural width but never below
                        // the minimum, even when the minimum exceeds the available space. Natural
                        // 600, minimum 300 and available 928 give 600.
                        bubbleW = Math.max(minimumW, Math.min(naturalW, textMaxW));
                    } else {
                        // Without media the bubble takes the whole text area, ignoring the natural
                        // width.
                        bubbleW = textMaxW;
                    }
                    // With media the bubble is centred in its area: w 1920 gives mediaW 960 and
                    // textMaxW 928, and a 600 px bubble gives textLeft = 164 + 976 + 40 = 1180 and
                    // textW 520.
                    float textLeft = (!noMedia ? Math.max(0.0F, (textMaxW - bubbleW) / 2.0F) + (mediaW + 16.0F) : mediaW + 16.0F) + 40.0F;
                    float textW = Math.max(1.0F, bubbleW - 80.0F);
                    float logoBlockH;
                    if (this.state.showLogo) {
                        logoBlockH = 60.0F;
                    } else {
                        logoBlockH = 0.0F;
                    }

                    // The title is wrapped at 24 px bold with 32 px lines and cut to at most 3
                    // lines, shortening the third to fit.
                    Iterable titleParts = this.wrapText(title, bold, 24.0F, textW);
                    ArrayList titleLayouts = new ArrayList(SizeUtils.collectionSize(titleParts, 10));
                    for (String line : (Iterable<String>) titleParts) {
                        float lineW = this.measureWidth(24.0F, bold, line);
                        List lineRuns = CoreUtils.listOf(new TextRun(line, bold, 24.0F, lineW, 32.0F, false, false, -16777216));
                        titleLayouts.add(new LineLayout(lineRuns, lineW, 24.0F, 32.0F, 0.0F, ""));
                    }
                    List titleLines = this.truncateLines(titleLayouts, 3, textW);
                    // The title block height combines the title line count with the 32 px line
                    // height, a 20 px gap and the logo block, so the body starts below both.
                    float titleBlockH = CommonOps.scaledSum(((ArrayList) titleLines).size(), 32.0F, 20.0F, logoBlockH);

                    ArrayList bodyLayouts = new ArrayList();
                    Paint measure = this.measurePaint;
                    List empty = EmptyLists.LIST;
                    for (Object element : blocks) {
                        TextBlock block = (TextBlock) element;
                        ArrayList runs = block.runs;
                        float available = textW - block.indent;
                        List blockLines;
                        if (runs.isEmpty()) {
                            // A block without runs still yields one blank line of the block's
                            // height, which keeps its marker and spacing.
                            blockLines = CoreUtils.listOf(new LineLayout(empty, 0.0F, block.fontSize, block.lineHeight, block.indent, block.marker));
                        } else if (available <= 0.0F) {
                            // With no room left after the indent, the block becomes one unwrapped
                            // line at its natural width.
                            blockLines = CoreUtils.listOf(buildLine(block, runs, sumWidths(runs), true));
                        } else {
                            ArrayList lines = new ArrayList();
                            ArrayList lineRuns = new ArrayList();
                            float lineW = 0.0F;
                            for (Object runElement : runs) {
                                TextRun run = (TextRun) runElement;
                                measure.setTypeface(run.typeface);
                                measure.setTextSize(run.size);
                                String text = run.text;

                                // Split into words that keep their trailing spaces.
                                ArrayList words = new ArrayList();
                                int pos = 0;
                                int start = 0;
                                // Each word keeps its trailing spaces: "hi  there" splits into "hi
                                // " and "there", so rejoining the pieces restores the original
                                // spacing.
                                while (pos < text.length()) {
                                    if (text.charAt(pos) == ' ') {
                                        pos++;
                                        while (pos < text.length() && text.charAt(pos) == ' ') {
                                            pos++;
                                        }
                                        words.add(text.substring(start, pos));
                                        start = pos;
                                        continue;
                                    }
                                    pos++;
                                }
                                if (start < text.length()) {
                                    words.add(text.substring(start));
                                }

                                StringBuilder builder = new StringBuilder();
                                for (Object wordElement : words) {
                                    String word = (String) wordElement;
                                    String candidate = builder + word;
                                    // A word that would push the line past the available width
                                    // starts a new line, unless nothing is on the line yet from
                                    // this run or earlier runs. lineW holds the width of runs
                                    // already finished on the current line.
                                    if (!(measure.measureText(candidate) + lineW <= available) && (!lineRuns.isEmpty() || builder.length() != 0)) {
                                        // Trailing spaces are trimmed before measuring the
                                        // finished piece, so they do not count toward the line
                                        // width.
                                        String finished = StringUtils.trimmedLine(builder.toString()).toString();
                                        if (finished.length() > 0) {
                                            float finishedW = measure.measureText(finished);
                                            lineRuns.add(withText(run, finished, finishedW));
                                            lineW += finishedW;
                                        }
                                        // Only the first line of a block receives its marker.
                                        lines.add(buildLine(block, ListUtils.toList(lineRuns), lineW, lines.isEmpty()));
                                        lineRuns = new ArrayList();
                                        // The overflowing word opens the next line with
                                        // StringUtils.trimmedWord applied, so leading spaces do
                                        // not indent it.
                                        builder = new StringBuilder(StringUtils.trimmedWord(word).toString());
                                        lineW = 0.0F;
                                    } else {
                                        builder = new StringBuilder(candidate);
                                    }
                                }
                                // Whatever is left of this run stays on the current line, and the
                                // next run continues on the same line after lineW.
                                String rest = builder.toString();
                                if (rest.length() > 0) {
                                    float restW = measure.measureText(rest);
                                    lineRuns.add(withText(run, rest, restW));
                                    lineW += restW;
                                }
                            }
                            Collection remaining = lineRuns;
                            // Flushes the last line, and adds an empty one when the block produced
                            // no lines at all.
                            if (!remaining.isEmpty() || lines.isEmpty()) {
                                lines.add(buildLine(block, ListUtils.toList(remaining), lineW, lines.isEmpty()));
                            }
                            blockLines = lines;
                        }
                        ListMerger.appendTo(blockLines, bodyLayouts);
                    }

                    // Bodies longer than 100 characters are cut to 22 lines; shorter bodies keep
                    // every line.
                    List bodyLines = message.bodyLength > 100 ? this.truncateLines(bodyLayouts, 22, textW) : bodyLayouts;
                    Iterator bodyIterator = bodyLines.iterator();
                    double totalBodyH = 0.0;
                    while (bodyIterator.hasNext()) {
                        totalBodyH += (double) ((LineLayout) bodyIterator.next()).height;
                    }
                    // The body is capped at 900 px, which also sets bodyClip, so drawLines skips
                    // lines below that point.
                    float bodyH = Math.min((float) totalBodyH, 900.0F);
                    // The text block is the title block, a 12 px gap and the body.
                    float textBlockH = 12.0F + bodyH + titleBlockH;

                    float authorTextW;
                    if (this.state.showAuthor) {
                        // Author text shares the bubble with the QR code and never exceeds 288 px.
                        authorTextW = Math.min(288.0F, Math.max(0.0F, textW - qrSize));
                    } else {
                        authorTextW = 0.0F;
                    }
                    List authorLines;
                    if (this.state.showAuthor && author.length() > 0) {
                        authorLines = this.wrapText(author, semibold, 18.0F, authorTextW);
                        // More than two author lines are cut to two, and the second is shortened
                        // one character at a time until it fits.
                        if (authorLines.size() > 2) {
                            ArrayList shortened = new ArrayList(authorLines.subList(0, 2));
                            measure.setTypeface(semibold);
                            measure.setTextSize(18.0F);
                            String last = (String) shortened.remove(shortened.size() - 1);
                            while (last.length() > 0 && measure.measureText(last.concat("")) > authorTextW) {
                                last = DrawHelpers.dropLast(1, last);
                            }
                            shortened.add(last.concat(""));
                            authorLines = shortened;
                        }
                    } else {
                        authorLines = empty;
                    }

                    float authorH = authorLines.size() * 27.0F;
                    float sideH = Math.max(authorH, qrSize);
                    // Text block plus side strip is centred vertically: h 1080, text 400 and side
                    // 100 give top 290. When content is taller, top stays 0.
                    float top = Math.max(0.0F, (availableH - (textBlockH + sideH)) / 2.0F);

                    List cards = empty;
                    if (!noMedia) {
                        int count = media.size();
                        if (count != 0 && !(mediaW <= 0.0F) && heightSign > 0) {
                            int columns;
                            // One item takes a single column; every other count uses two. Three
                            // items use two rows, with the first spanning both; other counts fill
                            // rows left to right, so five items need three rows with the last slot
                            // empty.
                            if (count == 1) {
                                columns = 1;
                            } else {
                                columns = 2;
                            }
                            int rows;
                            if (count == 3) {
                                rows = 2;
                            } else {
                                rows = (int) (float) Math.ceil((float) count / columns);
                            }
                            // Column width after the 8 px gaps: 960 px of media in two columns
                            // gives 476 px each.
                            float cellW = (mediaW - (columns - 1) * 8.0F) / columns;
                            // Only multi-item grids get 8 px rounded corners.
                            float radius = count > 1 ? 8.0F : 0.0F;

                            // Grid slot and row span per item; with three items the first spans two rows.
                            int[] slots = new int[count];
                            int[] rowSpans = new int[count];
                            for (int item = 0; item < count; item++) {
                                rowSpans[item] = 1;
                            }
                            // Slots count across rows: with two columns slot 1 is the top right
                            // and slot 3 the bottom right, next to the spanning first item.
                            if (count == 3) {
                                slots[0] = 0;
                                rowSpans[0] = 2;
                                slots[1] = 1;
                                slots[2] = 3;
                            } else {
                                for (int item = 0; item < count; item++) {
                                    slots[item] = item;
                                }
                            }

                            // Each row wants the tallest aspect-correct height among its
                            // single-row items; unknown sizes count as 0.
                            float[] wanted = new float[rows];
                            for (int item = 0; item < count; item++) {
                                if (rowSpans[item] == 1) {
                                    int row = slots[item] / columns;
                                    if (row < rows) {
                                        wanted[row] = Math.max(wanted[row], this.cellHeight((CellData) media.get(item), cellW));
                                    }
                                }
                            }
                            // A spanning item that needs more than its rows already want, minus
                            // the gaps inside its span, spreads the shortfall evenly over those
                            // rows.
                            for (int item = 0; item < count; item++) {
                                int span = rowSpans[item];
                                if (span > 1) {
                                    int firstRow = slots[item] / columns;
                                    int lastRow = Math.min(rows - 1, firstRow + span - 1);
                                    float needed = this.cellHeight((CellData) media.get(item), cellW);
                                    int extraRows = lastRow - firstRow;
                                    float neededWithoutGaps = needed - extraRows * 8.0F;
                                    float have;
                                    if (firstRow <= lastRow) {
                                        int row = firstRow;
                                        have = 0.0F;
                                        while (true) {
                                            have += wanted[row];
                                            if (row == lastRow) {
                                                break;
                                            }
                                            row++;
                                        }
                                    } else {
                                        have = 0.0F;
                                    }
                                    // With three items, rows wanting 300 and 250 and a first item
                                    // needing 700: 700 - 8 = 692 exceeds 550, so each row gains
                                    // 71, becoming 371 and 321.
                                    if (neededWithoutGaps > have) {
                                        float add = (neededWithoutGaps - have) / (extraRows + 1);
                                        if (firstRow <= lastRow) {
                                            while (true) {
                                                wanted[firstRow] += add;
                                                if (firstRow == lastRow) {
                                                    break;
                                                }
                                                firstRow++;
                                            }
                                        }
                                    }
                                }
                            }

                            // Give rows their wanted height where it fits, share the rest evenly.
                            float[] rowHeights = new float[rows];
                            int lastRowIndex = rows - 1;
                            // Row heights share the full view height, not availableH, minus the 8
                            // px gaps between rows.
                            float remainingH = Math.max(0.0F, h - lastRowIndex * 8.0F);
                            boolean[] settled = new boolean[rows];
                            int open = rows;
                            // Each round offers every open row an equal share of what is left.
                            // Rows whose shortfall fits take exactly their wanted height; when no
                            // row fits, every open row gets the share and the loop ends.
                            while (open > 0 && remainingH > 0.01F) {
                                float share = remainingH / open;
                                boolean changed = false;
                                for (int row = 0; row < rows; row++) {
                                    if (!settled[row]) {
                                        float want = wanted[row];
                                        float gap = want - rowHeights[row];
                                        if (!(gap > share)) {
                                            remainingH -= gap;
                                            rowHeights[row] = want;
                                            settled[row] = true;
                                            open--;
                                            changed = true;
                                        }
                                    }
                                }
                                if (!changed) {
                                    for (int row = 0; row < rows; row++) {
                                        if (!settled[row]) {
                                            rowHeights[row] += share;
                                        }
                                    }
                                    remainingH = 0.0F;
                                }
                            }
                            // Height left after every row is satisfied is spread evenly. Rows of
                            // 371 and 321 in 1072 px leave 380, so they become 561 and 511; rows
                            // with unknown sizes end up equal.
                            if (remainingH > 0.01F) {
                                float extra = remainingH / rows;
                                for (int row = 0; row < rows; row++) {
                                    rowHeights[row] += extra;
                                }
                            }

                            // Row tops accumulate heights plus the 8 px gaps; rowTops[0] is 0, so
                            // cards are placed from the top-left of the view.
                            float[] rowTops = new float[rows + 1];
                            for (int row = 0; row < rows; row++) {
                                rowTops[row + 1] = rowTops[row] + rowHeights[row] + 8.0F;
                            }

                            ArrayList slotList = new ArrayList(count);
                            for (int item = 0; item < count; item++) {
                                int slot = slots[item];
                                int row = slot / columns;
                                int column = slot % columns;
                                if (row < rows) {
                                    int endRow = Math.min(lastRowIndex, row + rowSpans[item] - 1);
                                    float x = column * (cellW + 8.0F);
                                    // A spanning card reaches from its first row's top to its last
                                    // row's bottom, covering the gap between them.
                                    float cellH = rowTops[endRow] + rowHeights[endRow] - rowTops[row];
                                    float y = rowTops[row];
                                    RectF rect = new RectF(x, y, x + cellW, y + cellH);
                                    CellData cell = (CellData) media.get(item);
                                    slotList.add(new CardSlot(rect, cell.url, cell.name, radius, cell.image, cell.video));
                                }
                            }
                            cards = slotList;
                        }
                    }

                    // Index of the first video card with a url, or -1; bindCurrentSlide and
                    // positionVideo treat -1 as no video, since getOrNull then finds nothing.
                    Iterator cardIterator = cards.iterator();
                    int videoIndex = 0;
                    while (true) {
                        if (!cardIterator.hasNext()) {
                            videoIndex = -1;
                            break;
                        }
                        CardSlot card = (CardSlot) cardIterator.next();
                        if (card.video && card.url.length() > 0) {
                            break;
                        }
                        videoIndex++;
                    }

                    RectF logoRect;
                    if (this.state.showLogo) {
                        // The 48 px logo sits at the top-left of the text area.
                        float logoTop = top + 0.0F;
                        logoRect = new RectF(textLeft, logoTop, textLeft + 48.0F, logoTop + 48.0F);
                    } else {
                        logoRect = null;
                    }
                    // The title starts below the logo block; the body starts below the title
                    // block, which already includes the logo.
                    float titleTop = top + logoBlockH;
                    float bodyTop = top + titleBlockH;
                    float bodyClip = bodyTop + bodyH;
                    float sideTop = top + textBlockH;
                    // The side strip starts under the text block; the author position is computed
                    // from the strip height, the author height and sideTop.
                    float authorTop = FloatOps.divideDiffPlus(sideH, authorH, 2.0F, sideTop);
                    RectF qrRect;
                    if (qrSize > 0.0F) {
                        // The QR square is right-aligned to the text area's right edge and placed
                        // within the side strip the same way as the author lines.
                        float qrTop = FloatOps.divideDiffPlus(sideH, 100.0F, 2.0F, sideTop);
                        float right = textLeft + textW;
                        qrRect = new RectF(right - 100.0F, qrTop, right, qrTop + 100.0F);
                    } else {
                        qrRect = null;
                    }

                    SlideLayout layout = new SlideLayout(cards, videoIndex, logoRect, titleLines, titleTop, textLeft, bodyLines,
                            bodyTop, bodyClip, authorLines, authorTop, qrRect);
                    // Cached by index until resetLayoutCaches, clearCaches or a content reset
                    // clears the cache.
                    cache.put(index, layout);
                    return layout;
                }
            }
        }
        return null;
    }

    /**
     * Total width of runs laid side by side, summed in double before returning float.
     */
    private static float sumWidths(ArrayList runs) {
        double sum = 0.0;
        for (Object run : runs) {
            sum += (double) ((TextRun) run).width;
        }
        return (float) sum;
    }

    /**
     * Full teardown for hiding and detaching: stops timers, cancels binding, releases the player
     * and clears all caches. A later bind, attach or visibility change must rebind before anything
     * is drawn or played again.
     */
    public final void release() {
        this.bound = false;
        this.removeCallbacks(this.advanceRunnable);
        this.removeCallbacks(this.refreshRunnable);
        TaskHandle job = this.loadJob;
        if (job != null) {
            job.cancel(null);
        }

        this.loadJob = null;
        this.currentUrl = "";
        this.videoReady = false;
        this.videoContainer.setAlpha(0.0F);
        VideoPlayer mp = this.player;
        if (mp != null) {
            // The player is detached from the view before being stopped and released, and the
            // field is cleared so a later bind does not reuse it.
            this.playerView.setPlayer(null);
            mp.stop();
            mp.releasePlayer();
        }

        this.player = null;
        if (this.keepAwake) {
            this.keepAwake = false;
            MediaPool.INSTANCE.release();
        }

        // Bitmaps, pending loads, backdrops and layouts are all dropped; only the typeface cache
        // survives.
        this.clearCaches();
    }

    public MicrosoftTeamsAppView(Context context) {
        // Mask 6 sets bit 2, so no attributes are passed and the default style is 0.
        this(context, null, 6, 0);
    }
}
