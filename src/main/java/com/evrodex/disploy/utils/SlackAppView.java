/*
 * Draws one message at a time from a bound SlackAppData as a full-view slide: a header with an
 * optional round logo, the title and a channel badge, word-wrapped body text, and an optional
 * author line with a round avatar. bind stores the data, restarts the clock in startTime, builds a
 * SlackLayout of rectangles and wrapped lines, and keeps at most the current slide's avatar
 * loading or loaded. onDraw reads that layout and startTime to pick the fade-in level and the body
 * scroll offset. scheduleNextFrame posts tickRunnable every frame during the fade or a scroll, and
 * otherwise only at the next slide boundary. Ticks stop when the view is hidden or detached.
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
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.evrodex.disploy.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.MathUtils;
import unnamed.SvgIconCache;
import unnamed.ViewCallback;
import unnamed.RequestTarget;
import unnamed.StringUtils;
import unnamed.ListUtils;
import unnamed.ListFactory;
import unnamed.MapUtils;
import unnamed.BezierUtils;
import unnamed.SlackAppData;
import unnamed.FrameRunnable;
import unnamed.SlackLayout;
import unnamed.Logger;
import unnamed.TextPattern;
import unnamed.EmptyLists;
import unnamed.SlackMessage;
import unnamed.ImageLoadListener;
import unnamed.IterableUtils;
import unnamed.CollectionUtils;
import unnamed.ImageRequest;
import unnamed.StatelessCallback;
import unnamed.AnalyticsLogger;
import unnamed.FontLoader;
import unnamed.GlideWarmer;
import unnamed.ClampUtils;

public final class SlackAppView
extends View {
    /**
     * Packed ARGB color ints. backgroundColor fills the view and also covers the content during
     * the fade-in.
     */
    public static final int backgroundColor = -1;
    public static final int textColor = -16777216;
    public static final int accentColor = Color.parseColor("#EAB308");
    /**
     * Collapses any run of whitespace in the body text into a single space before wrapping.
     */
    public static final TextPattern whitespacePattern = new TextPattern("\\s+");
    /**
     * Current content. It is replaced in bind, and every method reads its message list, slide
     * duration and flags.
     */
    public SlackAppData data;
    /**
     * Index of the message that the current layout was built for. It is -1 before any layout
     * exists and whenever recomputeLayout cannot build one.
     */
    public int slideIndex;
    /**
     * SystemClock.elapsedRealtime base for the slide index, the fade-in and the body scroll.
     * Resetting it restarts all three.
     */
    public long startTime;
    /**
     * Result of recomputeLayout. It is null until the view has a size and data, or when padding
     * leaves no content area.
     */
    public SlackLayout layout;
    public final Paint fillPaint;
    public final Paint bitmapPaint;
    public final TextPaint textPaint;
    /**
     * Used for measuring in recomputeLayout and by baselineFor, which changes its typeface and
     * size. It never draws, so textPaint keeps its own settings.
     */
    public final TextPaint headerPaint;
    /**
     * Reused for the oval clip of both the logo and the avatar, so onDraw allocates no Path per
     * frame.
     */
    public final Path clipPath;
    public final Rect srcRect;
    /**
     * Typeface per exact weight value, filled lazily by getTypeface, including fallback faces.
     */
    public final HashMap typefaceCache;
    /**
     * Loaded avatar bitmaps keyed by URL. updateAvatar keeps at most the current one.
     */
    public final HashMap avatarBitmaps;
    /**
     * Glide targets of avatar loads keyed by URL. An entry here marks a load in flight, so
     * updateAvatar does not start the same URL twice.
     */
    public final HashMap pendingRequests;
    public final FrameRunnable tickRunnable;
    // Stays false while the View constructor runs, which may already dispatch visibility changes.
    public final boolean initialized;

    public SlackAppView(Context context) {
        this(context, null, 6, 0);
    }

    public SlackAppView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 4, 0);
    }

    /**
     * Only the Paint objects and maps are built here. The layout waits for a size and data, and
     * setting initialized last lets onVisibilityChanged ignore calls made before this point.
     */
    public SlackAppView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.data = new SlackAppData();
        this.slideIndex = -1;
        this.fillPaint = new Paint(1);
        this.bitmapPaint = new Paint(2);
        this.textPaint = new TextPaint(1);
        this.headerPaint = new TextPaint(1);
        this.clipPath = new Path();
        this.srcRect = new Rect();
        this.typefaceCache = new HashMap<>();
        this.avatarBitmaps = new HashMap<>();
        this.pendingRequests = new HashMap<>();
        this.tickRunnable = new FrameRunnable(this, 10);
        this.initialized = true;
    }

    // Cubic Bézier component for the control points p1 and p2.
    public static float bezier(float t, float p1, float p2) {
        float u = 1.0f - t;
        float threeU = 3.0f * u;
        return BezierUtils.productPlus(t, t, t, CollectionUtils.productSum(threeU, t, t, p2, MathUtils.product(threeU, u, t, p1)));
    }

    // Solves the x curve for the given progress with Newton's method and returns the matching y value.
    public static float ease(float x) {
        // The curve's x control points are 0.4 and 0.2, and its y control points are 0 and 1. The
        // result is the y value at the parameter whose x equals the input.
        float p1x = 0.4f;
        float p2x = 0.2f;
        float clamped = ClampUtils.clamp(x, 0.0f, 1.0f);

        // The endpoints map to themselves, so these need no solving.
        if (clamped <= 0.0f || clamped >= 1.0f) return clamped;

        float s = clamped;

        // Starts from s = x and runs at most six Newton steps. If none converges, the last
        // estimate is used.
        for (int i = 0; i < 6; i++) {
            float f = bezier(s, p1x, p2x) - clamped;
            if (Math.abs(f) < 1e-5f) return bezier(s, 0.0f, 1.0f);
            float u = 1.0f - s;
            // Derivative of the x curve at s: 3u²·0.4 + 6us·(0.2−0.4) + 3s²·(1−0.2). The constants
            // come from p1x and p2x.
            float df = CollectionUtils.productSum(s, 3.0f, s, 0.8f,
                    CollectionUtils.productSum(u, 6.0f, s, -0.2f, MathUtils.product(u, 3.0f, u, 0.4f)));
            // A near-flat slope would make the Newton step huge, so the current estimate is kept.
            if (Math.abs(df) < 1e-5f) return bezier(s, 0.0f, 1.0f);
            // Clamping keeps an overshooting step inside the curve's parameter range.
            s = ClampUtils.clamp(s - f / df, 0.0f, 1.0f);
        }
        return bezier(s, 0.0f, 1.0f);
    }

    /**
     * Centers the font's ascent-to-descent box inside the band from top to top+height and returns
     * the baseline. For example, with height 20, ascent -15 and descent 5, the box is 20 high and
     * the baseline is top+15. It changes headerPaint's typeface and size.
     */
    public final float baselineFor(float top, float height, float textSize, Typeface typeface) {
        Paint paint = this.headerPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        return (height - (descent - ascent)) / 2.0f + top - ascent;
    }

    /**
     * Maps weight 600 and above to the semibold font, 500 to 599 to medium, and anything lower to
     * regular. Each distinct weight value is cached on its own key, so 550 and 500 are separate
     * entries that hold the same face.
     */
    public final Typeface getTypeface(int weight) {
        Integer key = weight;
        HashMap cache = this.typefaceCache;
        Typeface typeface = (Typeface) cache.get(key);
        if (typeface != null) {
            return typeface;
        }
        int fontRes = weight >= 600 ? R.font.poppins_semibold : (weight >= 500 ? R.font.poppins_medium : R.font.poppins_regular);
        try {
            typeface = FontLoader.load(this.getContext(), fontRes);
        }
        catch (Exception exception) {
            String message = "bundled font " + fontRes + " unavailable: " + exception.getMessage();
            Log.w("SignageApp", "[SlackAppView] ".concat(message));
            AnalyticsLogger.INSTANCE.log("W", "SlackAppView", message, null);
            Logger.log("W", "SlackAppView", message);
            typeface = null;
        }
        // Fallback if the bundled font fails. From API 28 a sans-serif face with the exact weight
        // is created. Below that, 600 and above gets style 1 and the rest get the plain sans-serif
        // face.
        if (typeface == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                typeface = Typeface.create(Typeface.SANS_SERIF, weight, false);
            } else if (weight >= 600) {
                typeface = Typeface.create(Typeface.SANS_SERIF, 1);
            } else {
                typeface = Typeface.SANS_SERIF;
            }
        }
        // The fallback face is cached too, so a font that failed once is not loaded again for that
        // weight.
        cache.put(weight, typeface);
        return typeface;
    }

    /**
     * Call this whenever the content changes. The order below matters: recomputeLayout sets
     * slideIndex before updateAvatar reads it, and scheduling comes after the layout so it can see
     * whether the body overflows.
     */
    public final void bind(SlackAppData newData) {
        boolean showLogo = newData.showLogo;
        // Only changed data drops the avatars and the slide index. Rebinding equal data keeps a
        // loaded avatar.
        boolean same = newData.equals(this.data);
        this.data = newData;
        if (!same) {
            this.releaseAllAvatars();
            this.slideIndex = -1;
        }
        // Restarted on every bind, even with equal data, so the fade-in and the slide sequence
        // begin again from the first message.
        this.startTime = SystemClock.elapsedRealtime();
        String channel = newData.channel;
        int messageCount = newData.messages.size();
        long slideDuration = newData.slideDurationMs;
        boolean loop = newData.loop;
        boolean showAuthor = newData.showAuthor;
        boolean hasData = newData.hasData;
        String message = "bind \u2192 channel='#" + channel + "' messages=" + messageCount + " slide=" + slideDuration + "ms loop=" + loop + " logo=" + showLogo + " author=" + showAuthor + " hasData=" + hasData;

        Log.i("SignageApp", "[SlackAppView] ".concat(message));
        AnalyticsLogger.INSTANCE.log("I", "SlackAppView", message, null);
        Logger.log("I", "SlackAppView", message);
        // The logo is fetched only when shown. onDraw draws it once SvgIconCache can return a
        // bitmap.
        if (showLogo) {
            SvgIconCache.load("https://assets.signage.example/app/slack.svg", new ViewCallback(this, 13), new StatelessCallback(10));
        }
        this.recomputeLayout();
        this.updateAvatar(this.slideIndex);
        this.scheduleNextFrame();
        this.invalidate();
    }

    /**
     * Cancels any in-flight load for the URL through Glide and forgets its bitmap. Calling it for
     * a URL that is only loaded, or unknown, just removes the map entries.
     */
    public final void releaseAvatar(String url) {
        RequestTarget requestTarget = (RequestTarget) this.pendingRequests.remove(url);
        if (requestTarget != null) {
            try {
                // A failure to clear is logged and not rethrown, and the bitmap entry below is
                // still removed.
                Glide.with(this.getContext().getApplicationContext()).clear(requestTarget);
            }
            catch (Exception exception) {
                String message = "could not release '" + url + "': " + exception.getMessage();
                Log.w("SignageApp", "[SlackAppView] ".concat(message));
                AnalyticsLogger.INSTANCE.log("W", "SlackAppView", message, null);
                Logger.log("W", "SlackAppView", message);
            }
        }
        this.avatarBitmaps.remove(url);
    }

    /**
     * Derives the slide from the time since startTime. With 3 messages and 5000 ms slides, 12000
     * ms gives 2 elapsed slides and index 2. At 17000 ms it gives 3, which becomes 0 when looping
     * and stays at the last index, 2, when not.
     */
    public final int currentSlideIndex(long now) {
        int size = this.data.messages.size();
        if (size <= 1) {
            return 0;
        }
        long slideDuration = this.data.slideDurationMs;
        if (slideDuration <= 0L) {
            return 0;
        }
        // A clock reading earlier than startTime counts as zero elapsed.
        long elapsedSlides = Math.max(0L, now - this.startTime) / slideDuration;
        if (this.data.loop) {
            return (int) (elapsedSlides % size);
        }
        return (int) Math.min(elapsedSlides, size - 1);
    }

    /**
     * Keeps only the avatar of the message at index, or none when authors are hidden or the
     * message has no avatar URL. The empty string stands for none.
     */
    public final void updateAvatar(int index) {
        SlackAppData current = this.data;
        String url = "";
        if (current.showAuthor) {
            SlackMessage message = (SlackMessage) ListUtils.getOrNull(index, current.messages);
            String avatarUrl = message != null ? message.avatarUrl : null;
            if (avatarUrl != null) {
                url = avatarUrl;
            }
        }
        HashMap bitmaps = this.avatarBitmaps;
        Set bitmapKeys = bitmaps.keySet();
        HashMap pending = this.pendingRequests;
        Collection pendingKeys = pending.keySet();
        int pendingCount = pendingKeys.size();
        int capacity = MapUtils.capacityFor(bitmapKeys.size() + pendingCount);
        // Joins the keys of both maps without duplicates into a new set, so releaseAvatar can
        // change the maps while this loop runs.
        AbstractCollection keys = new LinkedHashSet<>(capacity);
        keys.addAll(bitmapKeys);
        IterableUtils.addAllTo(pendingKeys, keys);
        // Everything except the wanted URL is released, so at most one avatar is held or loading
        // at a time.
        for (String key : (List<String>) ListUtils.toList(keys)) {
            if (ListFactory.areEqual(key, url)) continue;
            this.releaseAvatar(key);
        }
        // Nothing is wanted, or the avatar is already loaded or loading. Returning here avoids a
        // second request for the same URL.
        if (url.length() == 0) {
            return;
        }
        if (bitmaps.containsKey(url)) {
            return;
        }
        if (pending.containsKey(url)) {
            return;
        }
        GlideWarmer glideWarmer = GlideWarmer.INSTANCE;
        Context context = this.getContext();
        glideWarmer.warmUp(context);
        ImageLoadListener imageLoadListener = new ImageLoadListener(this, url, 15);
        // Registered as pending before the request starts, so a call that runs again in the
        // meantime sees the load as in flight.
        pending.put(url, imageLoadListener);
        // Requests a 160×160 bitmap through the application context, so the load is not tied to
        // this view's context.
        ImageRequest imageRequest = (ImageRequest) Glide.with(this.getContext().getApplicationContext()).asBitmap().load(url).override(160, 160);
        imageRequest.into(imageLoadListener, null, imageRequest, Logger.callbackExecutor);
    }

    /**
     * Rebuilds the layout for the current size, time and data, and sets slideIndex. Without a
     * positive size or without data, it clears the layout and sets slideIndex to -1.
     */
    public final void recomputeLayout() {
        float width = this.getWidth();
        float height = this.getHeight();
        if (!(width <= 0.0f) && !(height <= 0.0f) && this.data.hasData) {
            int index = this.currentSlideIndex(SystemClock.elapsedRealtime());
            SlackMessage slideData = (SlackMessage) ListUtils.getOrNull(index, this.data.messages);
            if (slideData == null) {
                slideData = new SlackMessage();
            }
            this.slideIndex = index;
            // Breakpoints by width. For a width of 800 this gives padding 32, logo 40, title text
            // 14, body text 20 with 28 line height, and author text 18 with 28 line height. For a
            // width of 360 it gives padding 16, logo 32, title text 13 with 16 line height, body
            // text 18 with 29.25 line height, and author text 14 with 20 line height.
            float padding = width >= 1024.0f ? 40.0f : (width >= 768.0f ? 32.0f : (width >= 400.0f ? 24.0f : 16.0f));
            float doublePadding = padding * 2.0f;
            float contentWidth = width - doublePadding;
            float contentHeight = height - doublePadding;
            if (contentWidth <= 0.0f || contentHeight <= 0.0f) {
                this.layout = null;
                return;
            }
            float logoSize = width >= 400.0f ? 40.0f : 32.0f;
            float titleTextSize = width <= 300.0f ? 10.0f : (width <= 767.0f ? 13.0f : 14.0f);
            float titleLineHeight = width >= 400.0f ? 20.0f : 16.0f;
            float bodyTextSize = width >= 1024.0f ? 24.0f : (width >= 768.0f ? 20.0f : 18.0f);
            float bodyLineHeight = width >= 1024.0f ? 32.0f : (width >= 400.0f ? 28.0f : 1.625f * bodyTextSize);
            float authorTextSize = width >= 768.0f ? 18.0f : (width >= 400.0f ? 16.0f : 14.0f);
            float authorLineHeight = width >= 768.0f ? 28.0f : (width >= 400.0f ? 24.0f : 20.0f);
            float titleHeight = slideData.title.length() == 0 ? 0.0f : titleLineHeight;
            // The header is as tall as the logo or the title line, and never less than the 40 px
            // badge.
            float headerHeight = Math.max(Math.max(this.data.showLogo ? logoSize : 0.0f, titleHeight), 40.0f);
            RectF logoClipRect = null;
            RectF logoRect = null;
            if (this.data.showLogo) {
                float logoTop = BezierUtils.centerOffset(headerHeight, logoSize, 2.0f, padding);
                logoClipRect = new RectF(padding, logoTop, padding + logoSize, logoTop + logoSize);
                logoRect = new RectF(padding, logoTop, padding + 40.0f, logoTop + 40.0f);
            }
            SlackAppData current = this.data;
            float titleX = current.showLogo ? padding + logoSize + 8.0f : padding;
            float titleTop = BezierUtils.centerOffset(headerHeight, titleLineHeight, 2.0f, padding);
            String channelLabel = "#" + current.channel;
            Typeface typeface = this.getTypeface(500);
            Paint paint = this.headerPaint;
            paint.setTypeface(typeface);
            paint.setTextSize(16.0f);
            paint.setLetterSpacing(0.0f);
            // The badge is measured with the same 16 px, weight 500 settings that onDraw uses for
            // its text, plus 16 px padding on each side. It is right-aligned to the content edge.
            float badgeWidth = paint.measureText(channelLabel) + 32.0f;
            float contentRight = padding + contentWidth;
            float badgeLeft = contentRight - badgeWidth;
            float badgeTop = BezierUtils.centerOffset(headerHeight, 40.0f, 2.0f, padding);
            RectF badgeRect = new RectF(badgeLeft, badgeTop, badgeWidth + badgeLeft, badgeTop + 40.0f);
            boolean showAuthor = this.data.showAuthor;
            String avatarUrl = showAuthor ? slideData.avatarUrl : "";
            // The footer is empty when authors are hidden. Otherwise it is one author line high,
            // or at least the avatar size when there is an avatar, which sits at the left with the
            // name 12 px to its right.
            float footerHeight = !showAuthor ? 0.0f : (avatarUrl.length() == 0 ? authorLineHeight : Math.max(logoSize, authorLineHeight));
            float footerTop = padding + contentHeight - footerHeight;
            float authorX;
            RectF avatarRect;
            if (avatarUrl.length() == 0) {
                authorX = padding;
                avatarRect = null;
            } else {
                float avatarTop = BezierUtils.centerOffset(footerHeight, logoSize, 2.0f, footerTop);
                float avatarRight = padding + logoSize;
                avatarRect = new RectF(padding, avatarTop, avatarRight, logoSize + avatarTop);
                authorX = avatarRight + 12.0f;
            }
            float authorTop = BezierUtils.centerOffset(footerHeight, authorLineHeight, 2.0f, footerTop);
            float bodyTop = padding + headerHeight + 32.0f;
            // The body sits between the header and the footer with a 32 px gap on each side, and
            // its height is floored at 0. For example, 800×480 with an avatar gives a body from
            // y=104 that is 416−40−40−64 = 272 px high.
            float bodyHeight = Math.max(0.0f, contentHeight - headerHeight - footerHeight - 64.0f);
            RectF bodyRect = new RectF(padding, bodyTop, contentRight, bodyHeight + bodyTop);
            String text = slideData.text;
            // Trims the text and makes single spaces, so splitting on ' ' yields words without
            // empty pieces in between.
            String normalized = StringUtils.trim(whitespacePattern.replace(text, " ")).toString();
            Typeface bodyTypeface = this.getTypeface(400);
            List lines;
            if (normalized.length() == 0 || contentWidth <= 0.0f) {
                lines = EmptyLists.EMPTY;
            } else {
                paint.setTypeface(bodyTypeface);
                paint.setTextSize(bodyTextSize);
                paint.setLetterSpacing(0.0f);
                ArrayList wrapped = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                // Greedy wrap. A word joins the current line if the joined text fits. Otherwise
                // the line is flushed and the word is tried again on an empty line.
                for (String word : (List<String>) StringUtils.split(normalized, new char[]{' '})) {
                    if (word.length() != 0) {
                        while (word.length() > 0) {
                            String candidate;
                            if (sb.length() == 0) {
                                candidate = word;
                            } else {
                                candidate = sb + " " + word;
                            }
                            if (paint.measureText(candidate) <= contentWidth) {
                                sb = new StringBuilder(candidate);
                                word = "";
                                continue;
                            }
                            // The line already holds words, so it is emitted and the same word is
                            // retried alone on the next pass.
                            if (sb.length() > 0) {
                                wrapped.add(sb.toString());
                                sb = new StringBuilder();
                                continue;
                            }
                            // A single word wider than the line is split between grapheme clusters.
                            int end = 0;
                            while (true) {
                                // fitEnd is the longest prefix, ending on a cluster boundary,
                                // already known to fit. end then advances one whole cluster at a
                                // time.
                                int fitEnd = end;
                                if (end < word.length()) {
                                    end = Character.charCount(word.codePointAt(end)) + end;
                                    // Keep joiners, variation selectors, skin tones, keycaps, tags and combining marks with their base.
                                    while (end < word.length()) {
                                        int codePoint = word.codePointAt(end);
                                        if (codePoint != 8205) {
                                            if ((65024 > codePoint || codePoint >= 65040)
                                                    && (127995 > codePoint || codePoint >= 128000)
                                                    && codePoint != 8419
                                                    && (917536 > codePoint || codePoint >= 917632)
                                                    && Character.getType(codePoint) != 6) {
                                                break;
                                            }
                                            end += Character.charCount(codePoint);
                                            continue;
                                        }
                                        // The code point tested first also takes the one after it
                                        // into the cluster, unless it is the word's last.
                                        int next = Character.charCount(codePoint) + end;
                                        if (next >= word.length()) {
                                            break;
                                        }
                                        end = Character.charCount(word.codePointAt(next)) + next;
                                    }
                                    // Keeps growing while the prefix still fits. The first prefix
                                    // that is too wide ends the search at fitEnd.
                                    if (!(paint.measureText(word, 0, end) > contentWidth)) {
                                        continue;
                                    }
                                }
                                // Not even one cluster fits, so the rest of the word becomes its
                                // own line. This guarantees progress and keeps the loop from
                                // running forever.
                                if (fitEnd <= 0) {
                                    wrapped.add(word);
                                    word = "";
                                } else {
                                    // The fitting prefix is split off toward wrapped, and the loop
                                    // continues with the returned remainder.
                                    word = CollectionUtils.splitOff(word, 0, fitEnd, wrapped, fitEnd);
                                }
                                break;
                            }
                        }
                    }
                }
                if (sb.length() > 0) {
                    wrapped.add(sb.toString());
                }
                lines = wrapped;
            }
            // The total body height is line count × line height. onDraw compares it with bodyRect
            // to choose between centering and scrolling.
            this.layout = new SlackLayout(logoClipRect, logoRect, titleX, titleTop, titleTextSize, titleLineHeight, badgeRect, badgeLeft + 16.0f, bodyRect, lines, bodyTextSize, bodyLineHeight, lines.size() * bodyLineHeight, avatarRect, authorX, authorTop, authorTextSize, authorLineHeight);

            return;
        }
        // Without a size or without data there is nothing to lay out.
        this.layout = null;
        this.slideIndex = -1;
    }

    /**
     * Cancels every pending load and then drops all loaded bitmaps, including ones that have no
     * pending entry.
     */
    public final void releaseAllAvatars() {
        Iterator iterator = CollectionUtils.keyIterator(this.pendingRequests);
        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            this.releaseAvatar(url);
        }
        this.avatarBitmaps.clear();
    }

    /**
     * Removes any posted tick first, so at most one is queued. Nothing is posted without data,
     * while the view is not visible, or while it is detached.
     */
    public final void scheduleNextFrame() {
        FrameRunnable runnable = this.tickRunnable;
        this.removeCallbacks(runnable);
        if (!this.data.hasData) {
            return;
        }
        if (this.getVisibility() != 0) {
            return;
        }
        if (!this.isAttachedToWindow()) {
            return;
        }
        SlackLayout current = this.layout;
        boolean scrolling = current != null && current.bodyHeight > current.bodyRect.height();
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.startTime);
        // Ticks every frame while the body is scrolling or during the first 600 ms fade-in.
        if (scrolling || (float) elapsed < 600.0f) {
            this.postOnAnimation(runnable);
            return;
        }
        int messageCount = this.data.messages.size();
        long slideDuration = this.data.slideDurationMs;
        // Otherwise it waits for the next slide boundary, which only exists with several messages
        // and a positive duration. Without looping, it stops once the last slide has started. For
        // example, with 5000 ms slides and 12300 ms elapsed, the next tick comes in 2700 ms. The 1
        // ms floor avoids a zero delay.
        if (messageCount > 1 && slideDuration > 0L && (this.data.loop || elapsed / slideDuration < messageCount - 1)) {
            this.postDelayed(runnable, Math.max(1L, slideDuration - elapsed % slideDuration));
        }
    }

    /**
     * The timer restarts only when the view is visible with data, which also restarts the slide
     * sequence and the fade.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.data.hasData && this.getVisibility() == 0) {
            this.startTime = SystemClock.elapsedRealtime();
            this.scheduleNextFrame();
        }
        // Detaching dropped the avatar, so it is requested again, as bind does.
        if (this.data.hasData) {
            this.recomputeLayout();
            this.updateAvatar(this.slideIndex);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops ticks and drops every avatar and pending load; they load again on attach or bind.
        this.removeCallbacks(this.tickRunnable);
        // Released before super.onDetachedFromWindow, while getContext is still usable by
        // releaseAvatar.
        this.releaseAllAvatars();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = this.getWidth();
        float height = this.getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        Paint paint = this.fillPaint;
        int background = backgroundColor;
        paint.setColor(background);
        // The background is filled even without data or a layout, so an empty view is a plain
        // fill.
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        if (!this.data.hasData) {
            return;
        }
        SlackLayout layout = this.layout;
        // Builds the layout lazily if it was cleared or never built. If that still fails, only the
        // background remains.
        if (layout == null) {
            this.recomputeLayout();
            layout = this.layout;
            if (layout == null) {
                return;
            }
        }
        List messages = this.data.messages;
        // Uses the slide chosen at the last layout rather than the current time, so the text,
        // layout and avatar stay consistent until recomputeLayout runs again.
        SlackMessage slideData = (SlackMessage) ListUtils.getOrNull(this.slideIndex, messages);
        if (slideData == null) {
            slideData = new SlackMessage();
        }
        String title = slideData.title;
        float elapsed = SystemClock.elapsedRealtime() - this.startTime;
        float alpha;
        // The fade level falls from 1 toward 1−ease(0.2) over the first 100 ms. It then rises back
        // to 1 on the eased curve by 600 ms, meeting the first part at 100 ms. Clock skew and
        // later times draw fully.
        if (elapsed <= 0.0f) {
            alpha = 1.0f;
        } else if (elapsed >= 600.0f) {
            alpha = 1.0f;
        } else if (elapsed < 100.0f) {
            alpha = 1.0f - ease(elapsed / 500.0f);
        } else {
            float startAlpha = 1.0f - ease(0.2f);
            alpha = ease((elapsed - 100.0f) / 500.0f) * (1.0f - startAlpha) + startAlpha;
        }
        if (alpha <= 0.0f) {
            return;
        }
        RectF logoClipRect = layout.logoClipRect;
        RectF badgeRect = layout.badgeRect;
        float titleTextSize = layout.titleTextSize;
        RectF logoRect = layout.logoRect;
        Bitmap logo = logoClipRect == null ? null : SvgIconCache.get("https://assets.signage.example/app/slack.svg");
        Paint bitmapPaint = this.bitmapPaint;
        Path path = this.clipPath;
        // The logo is drawn only after SvgIconCache has it. Until then the header shows just the
        // title and the badge.
        if (logo != null && logoClipRect != null && logoRect != null) {
            canvas.save();
            path.reset();
            path.addOval(logoClipRect, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawBitmap(logo, null, logoRect, bitmapPaint);
            canvas.restore();
        }
        Paint.Align align = Paint.Align.LEFT;
        Paint textPaint = this.textPaint;
        textPaint.setTextAlign(align);
        textPaint.setLetterSpacing(0.0f);
        int color = textColor;
        if (title.length() > 0) {
            Typeface typeface = this.getTypeface(600);
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(titleTextSize);
            textPaint.setColor(color);
            // The title is vertically centered in its line band with the same 600 weight face used
            // to draw it.
            canvas.drawText(title, layout.titleX, this.baselineFor(layout.titleTop, layout.titleLineHeight, titleTextSize, typeface), textPaint);
        }
        paint.setColor(accentColor);
        canvas.drawRoundRect(badgeRect, 8.0f, 8.0f, paint);
        Typeface badgeTypeface = this.getTypeface(500);
        textPaint.setTypeface(badgeTypeface);
        textPaint.setTextSize(16.0f);
        textPaint.setColor(-1);
        // The badge text is centered in the 24 px band left by 8 px insets inside the 40 px badge,
        // and starts at the badge's left padding.
        canvas.drawText("#" + this.data.channel, layout.badgeTextX, this.baselineFor(badgeRect.top + 8.0f, 24.0f, 16.0f, badgeTypeface), textPaint);
        List lines = layout.bodyLines;
        float lineHeight = layout.bodyLineHeight;
        RectF bodyRect = layout.bodyRect;
        if (!lines.isEmpty() && !(bodyRect.height() <= 0.0f)) {
            float visibleHeight = bodyRect.height();
            float totalHeight = layout.bodyHeight;
            float overflow = totalHeight - visibleHeight;
            float top = bodyRect.top;
            float textTop;
            // Text that fits is centered vertically in the body. Longer text scrolls.
            if (overflow <= 0.0f) {
                textTop = BezierUtils.centerOffset(visibleHeight, totalHeight, 2.0f, top);
            } else {
                // Pause 2.5 s, scroll at 40 px/s, pause 2.5 s, then start over.
                long slideDuration = this.data.slideDurationMs;
                long sinceStart = Math.max(0L, SystemClock.elapsedRealtime() - this.startTime);
                // With several slides, the scroll timer restarts at each slide boundary. A single
                // slide scrolls from startTime.
                float slideElapsed = this.data.messages.size() > 1 && slideDuration > 0L ? sinceStart - sinceStart / slideDuration * slideDuration : sinceStart;
                float scrollDuration = overflow / 40.0f * 1000.0f;
                float scrollEnd = scrollDuration + 2500.0f;
                float cycle = scrollEnd + 2500.0f;
                // For example, 200 px of overflow scrolls for 5000 ms in a 10000 ms cycle. At a
                // cycle time of 5000 ms, the offset is (5000−2500)·200/5000 = 100 px.
                float cycleTime = cycle <= 0.0f ? 0.0f : slideElapsed % cycle;
                float scroll = overflow;
                if (cycleTime <= 2500.0f) {
                    scroll = 0.0f;
                } else if (!(cycleTime >= scrollEnd)) {
                    scroll = (cycleTime - 2500.0f) * overflow / scrollDuration;
                }
                textTop = top - scroll;
            }
            textPaint.setTypeface(this.getTypeface(400));
            textPaint.setTextSize(layout.bodyTextSize);
            textPaint.setColor(color);
            textPaint.setTextAlign(align);
            textPaint.setLetterSpacing(0.0f);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float descent = fontMetrics.descent;
            float ascent = fontMetrics.ascent;
            float baselineOffset = (lineHeight - (descent - ascent)) / 2.0f - ascent;
            int first = (int) (float) Math.floor((bodyRect.top - textTop) / lineHeight);
            if (first < 0) {
                first = 0;
            }
            int last = (int) (float) Math.ceil((bodyRect.bottom - textTop) / lineHeight);
            int lineCount = lines.size();
            if (last > lineCount) {
                last = lineCount;
            }
            canvas.save();
            // The clip keeps scrolled lines from being drawn over the header or the footer.
            canvas.clipRect(bodyRect);
            for (; first < last; first++) {
                canvas.drawText((String) lines.get(first), bodyRect.left, MathUtils.scaledOffset(first, lineHeight, textTop, baselineOffset), textPaint);
            }
            canvas.restore();
        }
        if (this.data.showAuthor) {
            RectF avatarRect = layout.avatarRect;
            float authorTextSize = layout.authorTextSize;
            Bitmap avatar = avatarRect != null ? (Bitmap) this.avatarBitmaps.get(slideData.avatarUrl) : null;
            if (avatarRect != null && avatar != null && avatar.getWidth() > 0 && avatar.getHeight() > 0) {
                canvas.save();
                path.reset();
                path.addOval(avatarRect, Path.Direction.CW);
                canvas.clipPath(path);
                // The larger ratio makes the bitmap cover the oval. A 160×120 bitmap in a 40 px
                // square gets scale 1/3 and a centered 120×120 source rectangle. A square 160 px
                // bitmap uses the whole bitmap.
                float scale = Math.max(avatarRect.width() / avatar.getWidth(), avatarRect.height() / avatar.getHeight());
                Rect rect = this.srcRect;
                if (scale <= 0.0f) {
                    rect.set(0, 0, avatar.getWidth(), avatar.getHeight());
                } else {
                    // Center-crop the bitmap to the avatar's aspect ratio.
                    float srcWidth = Math.min(avatar.getWidth(), avatarRect.width() / scale);
                    float srcHeight = Math.min(avatar.getHeight(), avatarRect.height() / scale);
                    float srcLeft = (avatar.getWidth() - srcWidth) / 2.0f;
                    float srcTop = (avatar.getHeight() - srcHeight) / 2.0f;
                    int left = (int) srcLeft;
                    int rectTop = (int) srcTop;
                    int right = (int) (srcLeft + srcWidth);
                    int bitmapWidth = avatar.getWidth();
                    if (right > bitmapWidth) {
                        right = bitmapWidth;
                    }
                    int bottom = (int) (srcTop + srcHeight);
                    int bitmapHeight = avatar.getHeight();
                    if (bottom > bitmapHeight) {
                        bottom = bitmapHeight;
                    }
                    rect.set(left, rectTop, right, bottom);
                }
                // The author name below is drawn even when the avatar is missing or still loading.
                canvas.drawBitmap(avatar, rect, avatarRect, bitmapPaint);
                canvas.restore();
            }
            Typeface authorTypeface = this.getTypeface(600);
            textPaint.setTypeface(authorTypeface);
            textPaint.setTextSize(authorTextSize);
            textPaint.setColor(color);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setLetterSpacing(0.0f);
            canvas.drawText(slideData.authorName, layout.authorX, this.baselineFor(layout.authorTop, layout.authorLineHeight, authorTextSize, authorTypeface), textPaint);
        }
        if (alpha >= 1.0f) {
            return;
        }
        // Fade in by covering the content with the background color.
        paint.setColor(background);
        // Alpha (1−fade)·255, clamped to 0..255, lets the content show through more as the fade
        // level rises toward 1.
        paint.setAlpha(ClampUtils.clamp((int) ((1.0f - alpha) * 255.0f), 0, 255));
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        // Leaves the shared fillPaint opaque for the next draw.
        paint.setAlpha(255);
    }

    /**
     * Rebuilds the layout for the new size. The avatar and the ticks are left as they are.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.recomputeLayout();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!this.initialized) {
            return;
        }
        // Hiding stops ticks. Showing again with data restarts startTime, so the slides begin
        // again at the first message, with a new fade.
        if (visibility != 0) {
            this.removeCallbacks(this.tickRunnable);
            return;
        }
        if (this.data.hasData) {
            this.startTime = SystemClock.elapsedRealtime();
            this.scheduleNextFrame();
        }
    }

    /**
     * Bit 2 of mask discards attributeSet, and defStyleAttr is always 0. The one-argument
     * constructor passes 6, which has that bit set, and the two-argument one passes 4, which keeps
     * attributeSet.
     */
    public SlackAppView(Context context, AttributeSet attributeSet, int mask, int marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, 0);
    }

}
