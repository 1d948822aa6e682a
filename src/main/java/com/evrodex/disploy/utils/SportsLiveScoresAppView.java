/*
 * Rotates through a list of game scores, showing one matchup at a time: a home team column, a
 * center column with "VS", an optional status and info lines, and an away team column, drawn over
 * a full-view background bitmap with a small sport logo in the corner. setScores binds new data,
 * loads the sport logo from a shared cache, requests team logos and asks for a background sized to
 * the view, which is built on one shared background thread. Timing lives in phase, phaseStartTime
 * and nextPhaseTime. Both scheduleFrame and onDraw advance these through advanceAnimation: a 1000
 * ms fade-in, a hold until nextPhaseTime, a 1000 ms fade-out, then the next game. Per-game layouts
 * are cached by index until the size or data changes, and logos land in imageCache while their
 * requests are tracked in pendingRequests.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ImageOptions;
import unnamed.MathUtils;
import unnamed.RequestTarget;
import unnamed.PriorityThreadFactory;
import unnamed.ImageUtils;
import unnamed.StringChecks;
import unnamed.StringUtils;
import unnamed.ListUtils;
import unnamed.ListFactory;
import unnamed.BezierUtils;
import unnamed.SizeBitmapTask;
import unnamed.FrameRunnable;
import unnamed.ColumnBounds;
import unnamed.Logger;
import unnamed.Regex;
import unnamed.EmptyLists;
import unnamed.GameScore;
import unnamed.GameLayout;
import unnamed.LogoTarget;
import unnamed.CollectionUtils;
import unnamed.ImageRequest;
import unnamed.AnalyticsLogger;
import unnamed.GlideWarmer;
import unnamed.ClampUtils;
import unnamed.ScoresData;

public final class SportsLiveScoresAppView extends View {
    /**
     * Main-thread handler shared by every instance of this view.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background bitmap builds for different sizes run one after
     * another, never in parallel.
     */
    public static final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor(new PriorityThreadFactory(5));
    /**
     * Matches runs of whitespace; wrapText uses it to collapse them to single spaces before
     * measuring.
     */
    public static final Regex whitespace = new Regex("\\s+");
    /**
     * Background bitmaps shared across all instances, keyed by "WIDTHxHEIGHT" strings, and always
     * read while holding the map itself as the lock.
     */
    public static final LinkedHashMap sizeBitmapCache = new LinkedHashMap();
    /**
     * Sport logos shared across instances and keyed by the sport string; setScores reads and fills
     * it while holding the map as the lock.
     */
    public static final HashMap sportLogoCache = new HashMap();
    // stays false while the View super constructor runs
    public final boolean initialized;
    /**
     * Starts as an empty data object so draw and timing code can read games and hasData before the
     * first bind.
     */
    public ScoresData scores = new ScoresData();
    public Bitmap backgroundBitmap;
    public Bitmap logoBitmap;
    /**
     * GameLayout per game index, built lazily in onDraw; it is cleared whenever the size or the
     * bound data may have changed, because positions depend on both.
     */
    public final HashMap layoutCache = new HashMap();
    // 0 = showing the current game, 1 = fading out, 2 = fading in
    public int phase = 2;
    public int gameIndex;
    /**
     * Time when the current fade phase began, on the elapsedRealtime clock; 0 means timing was
     * never started.
     */
    public long phaseStartTime;
    /**
     * Time at which the held game starts fading out; each flip pushes it forward by
     * scores.duration.
     */
    public long nextPhaseTime;
    /**
     * Last index for which loadImages ran after a flip, so a repeated index does not trigger
     * another load.
     */
    public int lastIndex = -1;
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = CollectionUtils.i(Paint.ANTI_ALIAS_FLAG, true);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public final Typeface regularTypeface = createTypeface(400);
    public final Typeface boldTypeface = createTypeface(700);
    /**
     * Decoded team logos keyed by their URL; drawTeamColumn draws a logo only once it appears
     * here.
     */
    public final HashMap imageCache = new HashMap();
    /**
     * In-flight logo targets keyed by URL, so a URL is never requested twice while a load is
     * pending and can be released if it leaves the active set.
     */
    public final HashMap pendingRequests = new HashMap();
    /**
     * Size key of the background currently in backgroundBitmap, used by loadBackground to skip
     * redundant work.
     */
    public String lastSize = "";
    /**
     * Size key whose background is being built on the executor, so a second request for the same
     * size is not queued.
     */
    public String pendingSize = "";
    /**
     * The tick that scheduleFrame posts; it is removed before every repost so this view queues it
     * at most once.
     */
    public final FrameRunnable tickRunnable = new FrameRunnable(this, 11);

    /**
     * On API 28 and above the numeric weight goes straight to Typeface.create; older devices map
     * 600 or more to BOLD, 500 to 599 to the sans-serif-medium family, and anything lower to plain
     * sans-serif, so 700 gives bold and 400 gives regular. The getClass calls throw a
     * NullPointerException if a result is null.
     */
    public static Typeface createTypeface(int weight) {
        if (Build.VERSION.SDK_INT >= 28) {
            Typeface create = Typeface.create(Typeface.SANS_SERIF, weight, false);
            create.getClass();
            return create;
        } else if (weight >= 600) {
            Typeface create2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
            create2.getClass();
            return create2;
        } else if (weight >= 500) {
            Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            medium.getClass();
            return medium;
        } else {
            Typeface regular = Typeface.SANS_SERIF;
            regular.getClass();
            return regular;
        }
    }

    /**
     * Evaluates one coordinate of a cubic curve at parameter time, with control as the second
     * control value; onDraw calls it with 0.58 while solving for the parameter and with 1.0 to get
     * the eased output.
     */
    public static float bezierEase(float time, float control) {
        return BezierUtils.bezier(time, time, time,
                CollectionUtils.c(3.0f * (1.0f - time), time, time, control,
                        MathUtils.u(3.0f * (1.0f - time), (1.0f - time), time, 0.0f)));
    }

    public SportsLiveScoresAppView(Context context) {
        // Mask 6 has bit 2 set, so the four-argument constructor drops attrs (null here anyway).
        this(context, null, 6, 0);
    }

    public SportsLiveScoresAppView(Context context, AttributeSet attrs) {
        // Mask 4 has bit 2 clear, so 4 & 2 == 0 and attrs are passed on unchanged.
        this(context, attrs, 4, 0);
    }

    public SportsLiveScoresAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set only after super returns; onVisibilityChanged checks it so callbacks fired during
        // super construction, before field initializers run, do nothing.
        initialized = true;
    }

    /**
     * Only bit 2 of mask is read: when set, attrs is replaced by null. marker is ignored and
     * defStyleAttr is always 0.
     */
    public SportsLiveScoresAppView(Context context, AttributeSet attrs, int mask, int marker) {
        this(context, (mask & 2) != 0 ? null : attrs, 0);
    }

    /**
     * Binding equal data keeps the current game and timing; different data restarts at game 0 with
     * a fresh fade-in. Logo, layout, image and background refresh run on every call.
     */
    public final void setScores(ScoresData data) {
        // The equality check must happen before scores is replaced, otherwise it would compare the
        // new data with itself.
        boolean unchanged = data.equals(scores);
        scores = data;
        if (!unchanged) {
            layoutCache.clear();
            clearImageCache();
            gameIndex = 0;
            phase = 2;
            // Fade-in starts now and the first flip is due duration ms later, e.g. duration 8000
            // at time T gives a flip at T + 8000.
            phaseStartTime = SystemClock.elapsedRealtime();
            nextPhaseTime = phaseStartTime + data.duration;
            lastIndex = -1;
        }

        String tag = "SportsLiveScoresAppView";
        String msg = "bind \u2192 games=" + data.games.size() + " sport=" + data.sport + " duration=" + data.duration + "ms hasData=" + data.hasData;
        Log.i("Disploy", "[" + tag + "] " + msg);
        AnalyticsLogger.instance.log("I", tag, msg, null);
        Logger.x("I", tag, msg);

        Context context = getContext();
        context.getClass();

        String sport = data.sport;
        // The lookup and any load happen under the lock, so concurrent binds for the same sport
        // cannot both load and insert it.
        synchronized (sportLogoCache) {
            Bitmap cached = (Bitmap) sportLogoCache.get(sport);
            Bitmap logoBitmapResult;
            if (cached == null || cached.isRecycled()) {
                Bitmap loaded = null;
                try {
                    loaded = ImageUtils.q(
                            context.getApplicationContext(),
                            sport);
                } catch (Exception e) {
                    String warnMsg = "sport logo '" + sport + "' failed: " + e.getMessage();
                    Log.w("Disploy", "[" + tag + "] " + warnMsg);
                    AnalyticsLogger.instance.log("W", tag, warnMsg, null);
                    Logger.x("W", tag, warnMsg);
                }
                // A failed or null load is not cached, so the next bind for this sport tries
                // again, and logoBitmap ends up null, which onDraw skips.
                if (loaded != null) {
                    sportLogoCache.put(sport, loaded);
                }
                logoBitmapResult = loaded;
            } else {
                logoBitmapResult = cached;
            }
            logoBitmap = logoBitmapResult;
        }

        // Cleared again even when the data compared equal, so any layout built before this bind is
        // rebuilt from the current scores.
        layoutCache.clear();
        // Keeps gameIndex usable by ListUtils and layout lookups; an empty list gives 0 >= 0, so
        // the index resets to 0.
        if (gameIndex >= scores.games.size()) {
            gameIndex = 0;
        }
        // Loads logos before the first frame is scheduled so the current game's images can arrive
        // during its fade-in.
        loadImages();
        loadBackground();
        scheduleFrame();
        invalidate();
    }

    /**
     * Walks the phase machine forward to currentTime, one transition per loop pass, so a long gap
     * between calls is caught up in a single call.
     */
    public final void advanceAnimation(long currentTime) {
        // Covers a draw or tick that arrives before any timing was started.
        if (phaseStartTime == 0L) {
            resetTiming();
        }
        int iterations = 0;
        while (true) {
            int iteration = iterations + 1;
            // Caps catch-up at 64 transitions per call; the next call continues from where this
            // one stopped.
            if (iterations >= 64) {
                return;
            }
            if (phase == 1) {
                if (currentTime - phaseStartTime < 1000L) {
                    return;
                }
                int next;
                // Guards the modulo against an empty list, which would divide by zero.
                if (scores.games.isEmpty()) {
                    next = 0;
                } else {
                    next = (gameIndex + 1) % scores.games.size();
                }
                gameIndex = next;
                phase = 2;
                // Advancing by exactly 1000 instead of jumping to currentTime keeps the schedule
                // on its grid, so late ticks do not stretch the cycle.
                phaseStartTime += 1000L;
                // With one game the index stays the same, so loadImages runs only when the index
                // actually changes.
                if (next != lastIndex) {
                    lastIndex = next;
                    loadImages();
                }
            } else if (phase == 2) {
                long elapsed = currentTime - phaseStartTime;
                if (elapsed < 1000L) {
                    return;
                }
                phase = 0;
                // Hold begins here and lasts until nextPhaseTime. Example with duration 8000 from
                // 0: fade-in 0 to 1000, hold to 8000, fade-out 8000 to 9000, next fade-in 9000 to
                // 10000, next flip at 16000.
                phaseStartTime += 1000L;
            } else {
                // With zero or one game there is nothing to rotate to, so the current game stays
                // shown.
                if (scores.games.size() < 2) {
                    return;
                }
                if (currentTime < nextPhaseTime) {
                    return;
                }
                phase = 1;
                // The fade-out starts at the scheduled flip time, not at currentTime, so its
                // progress reflects any lateness.
                phaseStartTime = nextPhaseTime;
                nextPhaseTime += scores.duration;
                // After a long stall, adding duration can still land in the past; it then restarts
                // a full hold from currentTime instead of firing flips back to back.
                if (nextPhaseTime <= currentTime) {
                    nextPhaseTime = currentTime + scores.duration;
                }
            }
            iterations = iteration;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Logo requests are restarted unconditionally because onDetachedFromWindow released them
        // all.
        loadImages();
        // Without data or while not visible, timing stays untouched and no tick is posted.
        if (!scores.hasData || getVisibility() != View.VISIBLE) {
            return;
        }
        resetTiming();
        scheduleFrame();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the tick before the images it would draw are released.
        removeCallbacks(tickRunnable);
        // Releases every pending logo target and drops the decoded logos; a later attach reloads
        // them through loadImages.
        clearImageCache();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        changedView.getClass();
        super.onVisibilityChanged(changedView, visibility);
        // Skips callbacks delivered during super construction, before initialized is set.
        if (!initialized) {
            return;
        }
        // changedView may be this view or an ancestor, and hiding either stops the tick.
        if (visibility != View.VISIBLE) {
            removeCallbacks(tickRunnable);
        } else if (scores.hasData) {
            // Becoming visible restarts the current game's fade-in and hold instead of resuming
            // mid-cycle.
            resetTiming();
            scheduleFrame();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Layout positions depend on width and height, so every cached layout is stale after a
        // resize.
        layoutCache.clear();
        if (gameIndex >= scores.games.size()) {
            gameIndex = 0;
        }
        loadBackground();
    }

    /**
     * Puts the current game at the start of a fade-in, with its flip due a full duration from now.
     */
    public final void resetTiming() {
        long now = SystemClock.elapsedRealtime();
        phase = 2;
        phaseStartTime = now;
        nextPhaseTime = now + scores.duration;
    }

    /**
     * Chooses how soon the next tick runs: every display frame while a fade is in progress, a
     * delayed post at the flip time while holding, and nothing when one game or none is bound.
     */
    public final void scheduleFrame() {
        FrameRunnable runnable = tickRunnable;
        // Removing first means repeated calls never stack several ticks in the queue.
        removeCallbacks(runnable);
        if (!scores.hasData || getVisibility() != View.VISIBLE || !isAttachedToWindow()) {
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();
        advanceAnimation(currentTime);
        // Phases 1 and 2 need a frame on every vsync for a smooth fade.
        if (phase != 0) {
            postOnAnimation(runnable);
        } else if (scores.games.size() >= 2) {
            long delay = nextPhaseTime - currentTime;
            postDelayed(runnable, delay < 0L ? 0L : delay);
        }
    }

    /**
     * Does nothing while the view has no size yet.
     */
    public final void loadBackground() {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            String cacheKey = width + "x" + height;
            // Skips sizes already shown or already being built, so repeated layouts at one size
            // queue no duplicate tasks.
            if (!cacheKey.equals(lastSize) && !cacheKey.equals(pendingSize)) {
                LinkedHashMap map = sizeBitmapCache;
                Bitmap bitmap;
                synchronized (map) {
                    bitmap = (Bitmap) map.get(cacheKey);
                    // A recycled bitmap still in the cache is treated as missing and gets rebuilt.
                    if (bitmap != null && bitmap.isRecycled()) {
                        bitmap = null;
                    }
                }
                // On a cache miss the build runs off the main thread on the shared executor with
                // the application context; this method does not set backgroundBitmap in that case.
                if (bitmap == null) {
                    pendingSize = cacheKey;
                    Context appContext = getContext().getApplicationContext();
                    backgroundExecutor.execute(
                            new SizeBitmapTask(appContext, width, height, cacheKey, this));
                    return;
                }
                // Cache hit: used right away, and lastSize records the size it fits.
                backgroundBitmap = bitmap;
                lastSize = cacheKey;
                postInvalidate();
            }
        }
    }

    /**
     * Keeps the logos for the current game, the next two and game 0 loaded or loading, and
     * releases every other entry from both maps.
     */
    public final void loadImages() {
        List games = scores.games;
        if (games.isEmpty()) {
            return;
        }

        HashSet activeKeys = new HashSet();
        ArrayList indices = new ArrayList(4);
        // Wraps around the list, e.g. 5 games at index 3 give 3, 4 and 0, and 0 is then added
        // again; with a single game every index is 0. Duplicates are harmless because keys go into
        // a set and existing entries are skipped.
        for (int i = 0; i < 3; i++) {
            indices.add((gameIndex + i) % games.size());
        }
        // Game 0 is always kept, so the logos for the first game stay loaded.
        indices.add(0);

        int indexCount = indices.size();
        for (int i = 0; i < indexCount; i++) {
            int idx = ((Number) indices.get(i)).intValue();
            String homeLogo = ((GameScore) games.get(idx)).homeLogo;
            String awayLogo = ((GameScore) games.get(idx)).awayLogo;
            List keys = ListFactory.D(new String[]{homeLogo, awayLogo});
            for (int k = 0; k < keys.size(); k++) {
                String key = (String) keys.get(k);
                // Empty logo strings are neither requested nor kept active.
                if (!key.isEmpty()) {
                    activeKeys.add(key);
                    // A URL already decoded or already loading gets no second request.
                    if (imageCache.containsKey(key) || pendingRequests.containsKey(key)) {
                        continue;
                    }

                    // Called before every new request, after the cache and pending checks.
                    GlideWarmer.viewModel.warm(getContext());
                    // URLs that pass the .svg check go through a separate request path with
                    // ImageOptions.c, and the others through one given 256 and 256. Either way the
                    // target is registered in pendingRequests before the request starts.
                    if (StringChecks.c0(StringUtils.F0(key, '?'), ".svg", true)) {
                        LogoTarget target = new LogoTarget(key, this);
                        pendingRequests.put(key, target);
                        ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext())
                                .i()
                                .C(ImageUtils.H(key))
                                .f(ImageOptions.c);
                        request.z(target, null, request, Logger.e);
                    } else {
                        LogoTarget target = new LogoTarget(this, key);
                        pendingRequests.put(key, target);
                        ImageRequest request = (ImageRequest) a.c(getContext().getApplicationContext())
                                .e()
                                .C(ImageUtils.H(key))
                                .j(256, 256);
                        request.z(target, null, request, Logger.e);
                    }
                }
            }
        }

        // Keys that fell out of the active set are released in both maps, so memory tracks the
        // current window of games.
        Iterator imageIterator = CollectionUtils.y(imageCache);
        while (imageIterator.hasNext()) {
            String url = (String) imageIterator.next();
            if (!activeKeys.contains(url)) {
                releaseImage(url);
            }
        }

        Iterator pendingIterator = CollectionUtils.y(pendingRequests);
        while (pendingIterator.hasNext()) {
            String url = (String) pendingIterator.next();
            if (!activeKeys.contains(url)) {
                releaseImage(url);
            }
        }
    }

    /**
     * Forgets a URL in both maps. A pending target is handed to o on the object from a.c; if that
     * throws, the error is only logged and the cached bitmap is still removed.
     */
    public final void releaseImage(String url) {
        RequestTarget target = (RequestTarget) pendingRequests.remove(url);
        if (target != null) {
            try {
                a.c(getContext().getApplicationContext()).o(target);
            } catch (Exception e) {
                String msg = MathUtils.f("could not release '", url, "': ", e.getMessage());
                Log.w("Disploy", "[SportsLiveScoresAppView] " + msg);
                AnalyticsLogger.instance.log("W", "SportsLiveScoresAppView", msg, null);
                Logger.x("W", "SportsLiveScoresAppView", msg);
            }
        }
        // Runs even when no target was pending, which covers logos that have already finished
        // loading.
        imageCache.remove(url);
    }

    /**
     * Releases every in-flight target, then drops all decoded logos, including those that finished
     * before this call.
     */
    public final void clearImageCache() {
        Iterator iterator = CollectionUtils.y(pendingRequests);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            key.getClass();
            releaseImage(key);
        }
        imageCache.clear();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }

        // The shared paint is reset each frame and a black fill is drawn first, so areas not
        // covered by the background are black.
        Paint bgPaint = backgroundPaint;
        bgPaint.setShader(null);
        bgPaint.setAlpha(0xFF);
        bgPaint.setColor(Color.BLACK);
        canvas.drawRect(0.0F, 0.0F, width, height, bgPaint);

        // The background is stretched to the full view without keeping its aspect ratio.
        Bitmap bg = backgroundBitmap;
        Rect src = srcRect;
        RectF rectF = dstRect;
        Paint paint = bitmapPaint;
        if (bg != null && !bg.isRecycled()) {
            src.set(0, 0, bg.getWidth(), bg.getHeight());
            rectF.set(0.0F, 0.0F, width, height);
            paint.setAlpha(0xFF);
            canvas.drawBitmap(bg, src, rectF, paint);
        }

        // The sport logo is 40 px wide at (24, 24) with its height scaled by aspect, e.g. a 200 by
        // 100 bitmap draws from (24, 24) to (64, 44).
        Bitmap logo = logoBitmap;
        if (logo != null && !logo.isRecycled() && logo.getWidth() > 0 && logo.getHeight() > 0) {
            // Width is checked as positive above, so this division cannot divide by zero.
            float aspectHeight = ((float) logo.getHeight() * 40.0F) / (float) logo.getWidth();
            src.set(0, 0, logo.getWidth(), logo.getHeight());
            rectF.set(24.0F, 24.0F, 64.0F, aspectHeight + 24.0F);
            paint.setAlpha(0xFF);
            canvas.drawBitmap(logo, src, rectF, paint);
        }

        ScoresData data = scores;
        // Without data or games, only the background and the sport logo are drawn.
        if (data.hasData && !data.games.isEmpty()) {
            long currentTime = SystemClock.elapsedRealtime();
            // The draw computes the phase itself, so the fade matches the clock even if a tick ran
            // late.
            advanceAnimation(currentTime);

            int index = gameIndex;
            HashMap layoutMap = layoutCache;
            // Layouts are keyed by game index and built at most once per index until the cache is
            // cleared.
            GameLayout layout = (GameLayout) layoutMap.get(index);
            if (layout == null) {
                float canvasWidth = getWidth();
                float canvasHeight = getHeight();
                if (canvasWidth <= 0.0f || canvasHeight <= 0.0f) {
                    return;
                }

                GameScore game = (GameScore) ListUtils.b0(index, scores.games);
                if (game == null) {
                    return;
                }

                // wide screens put the three columns side by side, narrow ones stack them
                boolean isWide = canvasWidth >= 768.0F;
                // Example for a 1280 by 720 view: wide, logos 160, contentWidth 1232,
                // maxContentWidth 1024, contentLeft 152, and each column about 325.3 wide; a 600
                // wide view gets one 504 wide column starting at 48.
                float logoSize = isWide ? 160.0F : 112.0F;
                float contentWidth = Math.max(0.0F, canvasWidth - 48.0F);
                float maxContentWidth = Math.min(contentWidth, 1024.0F);
                // Centers the content block, which is capped at 1024, inside the 24 px margins and
                // adds a further 24 px inset.
                float contentLeft = (contentWidth - maxContentWidth) / 2.0F + 24.0F + 24.0F;
                float columnWidth = Math.max(0.0F, maxContentWidth - 48.0F);
                if (isWide) {
                    columnWidth /= 3.0F;
                }

                List homeLines = wrapText(columnWidth, boldTypeface, game.homeName);
                List awayLines = wrapText(columnWidth, boldTypeface, game.awayName);
                List infoLines = wrapText(columnWidth, regularTypeface, game.infoLine);
                List subInfoLines = wrapText(columnWidth, regularTypeface, game.subInfoLine);

                float teamHeaderHeight = logoSize + 8.0F;
                // A team column is its logo, an 8 px gap, then 28 px per name line; these heights
                // must match the spacing used by drawTeamColumn.
                float homeHeight = (float) homeLines.size() * 28.0F + teamHeaderHeight;
                float awayHeight = (float) awayLines.size() * 28.0F + teamHeaderHeight;
                // The center column is the 40 px VS line, 32 px for a status if present, and 28 px
                // per info and sub-info line, matching the drawing below.
                float centerHeaderHeight = (game.status != null ? 32.0F : 0.0F) + 40.0F;
                float centerInfoHeight = (float) infoLines.size() * 28.0F + centerHeaderHeight;
                float centerHeight = (float) subInfoLines.size() * 28.0F + centerInfoHeight;
                // Wide views take the tallest column; narrow views stack all three with two 16 px
                // gaps.
                float contentHeight = isWide ? Math.max(homeHeight, Math.max(centerHeight, awayHeight)) : homeHeight + 16.0F + centerHeight + 16.0F + awayHeight;
                float paddedHeight = contentHeight + 48.0F;
                // The available height is at least the view height minus the 64 px top band, and
                // grows when the content needs more.
                float availableHeight = Math.max(canvasHeight - 64.0F, paddedHeight + 48.0F);
                // Normally top is 64; when the content needs more height than the view has, top
                // moves up, below 64 and possibly negative, so the overflow is split above and
                // below.
                float top = !(availableHeight + 64.0F <= canvasHeight) ? (canvasHeight - availableHeight - 64.0F) / 2.0F + 64.0F : 64.0F;
                // Example for 720 high and wide, with one home line, one away line, one info line
                // and no status: home 196, center 68, content 196, padded 244, available 656, top
                // 64, startY 294.
                float startY = (availableHeight - 48.0F - paddedHeight) / 2.0F + (top + 24.0F) + 24.0F;

                ColumnBounds colA, colB, colC;
                // Wide: three columns side by side, each centered vertically within contentHeight
                // from startY through centerOffset with its own height.
                if (isWide) {
                    colA = new ColumnBounds(contentLeft, columnWidth, BezierUtils.centerOffset(contentHeight, homeHeight, 2.0F, startY));
                    colB = new ColumnBounds(contentLeft + columnWidth, columnWidth, BezierUtils.centerOffset(contentHeight, centerHeight, 2.0F, startY));
                    colC = new ColumnBounds(columnWidth * 2.0F + contentLeft, columnWidth, BezierUtils.centerOffset(contentHeight, awayHeight, 2.0F, startY));
                } else {
                    colA = new ColumnBounds(contentLeft, columnWidth, startY);
                    // Narrow: the center column starts below the home block plus a 16 px gap, and
                    // the away column follows the same way.
                    float centerY = startY + homeHeight + 16.0F;
                    colB = new ColumnBounds(contentLeft, columnWidth, centerY);
                    colC = new ColumnBounds(contentLeft, columnWidth, centerY + centerHeight + 16.0F);
                }

                // The stored layout holds the wrapped lines and the status, so text changes need a
                // cache clear to show up.
                layout = new GameLayout(logoSize, colA, colB, colC, homeLines, awayLines, infoLines, subInfoLines, game.status);
                layoutMap.put(index, layout);
            }

            List gamesList = scores.games;
            GameScore currentGame = (GameScore) ListUtils.b0(gameIndex, gamesList);
            if (currentGame == null) {
                return;
            }

            float elapsed;
            // During fades, elapsed is the fraction of the 1000 ms phase; while holding it is 1,
            // so everything shows at full opacity and in place.
            if (phase == 1 || phase == 2) {
                elapsed = (currentTime - phaseStartTime) / 1000.0F;
            } else {
                elapsed = 1.0f;
            }
            // Clamped to 0 to 1 because a late or early clock read would otherwise overshoot the
            // fade.
            elapsed = ClampUtils.clamp(ClampUtils.clamp(elapsed, 0.0f, 1.0f), 0.0f, 1.0f);

            float eased = elapsed;
            // The end points 0 and 1 skip the solver and map to themselves.
            if (!(elapsed <= 0.0f) && !(elapsed >= 1.0f)) {
                // Newton's method: find the curve parameter for the elapsed fraction, then map it
                float t = elapsed;
                boolean fallback = false;
                // At most six steps: it stops when the curve is within 1e-5 of the target or when
                // the slope is too flat to divide by, and otherwise uses the last estimate.
                for (int iter = 0; iter < 6; iter++) {
                    float x = bezierEase(t, 0.58f) - elapsed;
                    // x is the error between the curve at t and the elapsed fraction.
                    if (Math.abs(x) < 1.0E-5f) {
                        eased = bezierEase(t, 1.0f);
                        fallback = true;
                        break;
                    }
                    float inverse = 1.0f - t;
                    float derivative = CollectionUtils.c(
                            t, 3.0f, t, 0.42000002f,
                            CollectionUtils.c(inverse, 6.0f, t, 0.58f,
                                    MathUtils.u(inverse, 3.0f, inverse, 0.0f)));
                    // A slope under 1e-5 would make the next step huge, so the current t is used
                    // as is.
                    if (Math.abs(derivative) < 1.0E-5f) {
                        eased = bezierEase(t, 1.0f);
                        fallback = true;
                        break;
                    }
                    // t stays inside 0 to 1 so the curve is never evaluated off its ends.
                    t = ClampUtils.clamp(t - x / derivative, 0.0f, 1.0f);
                }
                if (!fallback) {
                    eased = bezierEase(t, 1.0f);
                }
            }

            // In phase 1 the game fades out and slides away from center; in phase 2 it fades in
            // and slides toward its resting place.
            boolean flipping = phase == 1;
            float fadeOpacity = flipping ? 1.0f - eased : eased;
            // Example fade-in with eased 0.25: opacity 0.25 and a slide of 112.5, so the home
            // column is drawn 112.5 px left and the away column 112.5 px right of their places.
            float slideX = flipping ? eased * 150.0F : (1.0f - eased) * 150.0F;

            drawTeamColumn(canvas, layout, layout.columnA, currentGame.homeLogo, layout.homeLines, -slideX, fadeOpacity);

            // The center column only fades and does not slide; it is skipped entirely when the
            // scaled alpha rounds to 0.
            int opacityInt = CollectionUtils.f(fadeOpacity, 255.0F, 0, 255);
            if (opacityInt != 0) {
                float yB = layout.columnB.y;
                float contentY = yB;
                // Each center line is centered on its own within column B, so lines of different
                // width share a center, not a left edge.
                drawCenteredText(canvas, "VS", layout.columnB, contentY, 40.0F, 36.0F, boldTypeface, opacityInt);
                contentY += 40.0F;

                if (layout.status != null) {
                    drawCenteredText(canvas, layout.status, layout.columnB, contentY, 32.0F, 24.0F, boldTypeface, opacityInt);
                    contentY += 32.0F;
                }

                // Step sizes of 28 per line match the heights used to build the layout, so the
                // block ends where centerHeight says.
                for (String name : (List<String>) layout.infoLines) {
                    drawCenteredText(canvas, name, layout.columnB, contentY, 28.0F, 18.0F, regularTypeface, opacityInt);
                    contentY += 28.0F;
                }

                for (String name : (List<String>) layout.subInfoLines) {
                    drawCenteredText(canvas, name, layout.columnB, contentY, 28.0F, 18.0F, regularTypeface, opacityInt);
                    contentY += 28.0F;
                }
            }

            // The away column gets the opposite offset sign from the home column, so the two slide
            // in mirror image.
            drawTeamColumn(canvas, layout, layout.columnC, currentGame.awayLogo, layout.awayLines, slideX, fadeOpacity);
        }
    }

    /**
     * Draws a logo square and its name lines; horizontalOffset moves both together, and nothing is
     * drawn when the alpha rounds to 0.
     */
    public final void drawTeamColumn(Canvas canvas, GameLayout layout, ColumnBounds column, String logoKey, List nameLines, float horizontalOffset, float opacity) {
        int opacityInt = CollectionUtils.f(opacity, 255.0F, 0, 255);
        if (opacityInt == 0) {
            return;
        }
        float columnX = column.x;
        float logoSize = layout.size;
        float logoY = column.y;
        float columnWidth = column.width;
        // The logo square is centered in the column, e.g. a column 325.3 wide with logos of 160
        // puts it about 82.7 px in, before the offset.
        float logoX = columnX + (columnWidth - logoSize) / 2.0F + horizontalOffset;
        // A logo that is not decoded yet is simply left out, and its name lines still draw at the
        // same positions.
        Bitmap logo = (Bitmap) imageCache.get(logoKey);
        Bitmap logoBitmap = logo;
        if (logoBitmap != null && !logoBitmap.isRecycled() && logoBitmap.getWidth() > 0 && logoBitmap.getHeight() > 0) {
            srcRect.set(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight());
            dstRect.set(logoX, logoY, logoX + logoSize, logoY + logoSize);
            bitmapPaint.setAlpha(opacityInt);
            canvas.drawBitmap(logoBitmap, srcRect, dstRect, bitmapPaint);
            // bitmapPaint is shared with the background and sport logo draws, so its alpha is put
            // back to 255.
            bitmapPaint.setAlpha(0xFF);
        }

        // The name lines form one block, left-aligned at a common x, which is centered by the
        // widest line capped at the column width.
        if (!nameLines.isEmpty()) {
            float maxTextWidth = 0.0f;
            for (String name : (List<String>) nameLines) {
                float width = name.length() == 0 ? 0.0F : CollectionUtils.d(measurePaint, boldTypeface, 18.0F, 0.0F, name);
                maxTextWidth = Math.max(maxTextWidth, width);
            }
            float centeredX = columnX + (columnWidth - Math.min(maxTextWidth, columnWidth)) / 2.0F + horizontalOffset;
            // Name lines begin 8 px below the logo and step down 28 px each, matching
            // teamHeaderHeight and the per-line height in the layout.
            float textY = logoY + logoSize + 8.0F;
            for (String nameLine : (List<String>) nameLines) {
                Paint.FontMetrics metrics = CollectionUtils.h(textPaint, boldTypeface, 18.0F);
                float drawY = CollectionUtils.b(metrics.ascent, metrics.descent, 2.0F, 14.0F + textY);
                drawText(canvas, nameLine, centeredX, drawY, 18.0F, opacityInt, boldTypeface);
                textY += 28.0F;
            }
        }
    }

    /**
     * Centers one line of text horizontally in the column and vertically within a box of
     * lineHeight that starts at startY.
     */
    public final void drawCenteredText(Canvas canvas, String text, ColumnBounds column, float startY, float lineHeight, float fontSize, Typeface typeface, int alpha) {
        if (text.length() == 0) {
            return;
        }

        float textWidth = text.length() == 0 ? 0.0F : CollectionUtils.d(measurePaint, typeface, fontSize, 0.0F, text);
        // The text x is derived from the column width, the measured text width and the column's x.
        float x = BezierUtils.centerOffset(column.width, textWidth, 2.0F, column.x);
        Paint.FontMetrics metrics = CollectionUtils.h(textPaint, typeface, fontSize);
        // The baseline is derived from the font's ascent and descent and the middle of the line
        // box.
        float y = CollectionUtils.b(metrics.ascent, metrics.descent, 2.0F, startY + lineHeight / 2.0F);
        drawText(canvas, text, x, y, fontSize, alpha, typeface);
    }

    /**
     * textPaint is shared by every text draw, so typeface, size, color, alpha, spacing and
     * alignment are all set on each call instead of relying on what the last call left.
     */
    public final void drawText(Canvas canvas, String text, float startX, float baselineY, float fontSize, int alpha, Typeface typeface) {
        // Empty text and non-positive sizes draw nothing.
        if (text.isEmpty() || fontSize <= 0.0f) {
            return;
        }
        TextPaint paint = textPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setLetterSpacing(0.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, startX, baselineY, paint);
    }

    /**
     * Splits text into lines no wider than maxWidth at size 18, breaking between words and, when a
     * single word is too wide, inside it.
     */
    public final List wrapText(float maxWidth, Typeface typeface, String text) {
        // Whitespace runs of any kind become single spaces before measuring, so line breaks or
        // tabs in team names do not affect wrapping.
        String normalized = StringUtils.J0(whitespace.replace(text, " ")).toString();
        // Empty text or a zero width column yields no lines, which gives the layout 0 px for that
        // text.
        if (normalized.length() == 0 || maxWidth <= 0.0F) {
            return EmptyLists.a;
        }

        TextPaint paint = measurePaint;
        // The common case: text that fits whole comes back as a single line without word
        // splitting.
        if (CollectionUtils.d(paint, typeface, 18.0F, 0.0F, normalized) <= maxWidth) {
            return ListFactory.C(normalized);
        }

        // Greedy fill. Example with maxWidth 100 where "Real" is 40 and "Real Madrid" is 110:
        // "Real" fits, adding "Madrid" overflows, so "Real" is emitted and "Madrid" starts the
        // next line, giving ["Real", "Madrid"].
        ArrayList lines = new ArrayList();
        StringBuilder currentLine = new StringBuilder();
        Iterator wordIterator = StringUtils.A0(normalized, new char[]{' '}).iterator();
        while (wordIterator.hasNext()) {
            String word = (String) wordIterator.next();
            if (word.length() == 0) {
                continue;
            }

            // Empty words from repeated separators are skipped above, so joining with one space
            // never produces a double space.
            String combined = currentLine.length() == 0 ? word : CollectionUtils.r(currentLine, " ", word);
            if (paint.measureText(combined) <= maxWidth) {
                currentLine = new StringBuilder(combined);
            } else {
                // The line collected so far is emitted before the word that did not fit.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                // split words that are wider than a line on their own
                String remaining = word;
                // Repeats while what remains is still too wide; a single character wider than
                // maxWidth is kept as its own line rather than looping forever.
                while (paint.measureText(remaining) > maxWidth && remaining.length() > 1) {
                    int breakIdx = remaining.length();
                    // Finds the longest prefix that fits, but never shorter than one character, so
                    // each pass makes progress.
                    while (breakIdx > 1 && paint.measureText(remaining.substring(0, breakIdx)) > maxWidth) {
                        breakIdx--;
                    }
                    remaining = CollectionUtils.n(remaining, 0, breakIdx, lines, breakIdx);
                }
                // The fitting tail of the word starts the next line, so following words can still
                // join it.
                currentLine = new StringBuilder(remaining);
            }
        }
        // Flushes the last partial line, which the loop never emits on its own.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

}
