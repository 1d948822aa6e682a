/*
 * Draws a feed of posts either as grid pages of up to 80 cells that change every 7 s and
 * auto-scroll when they overflow, or as one post per page with an enter and exit transition. bind
 * stores the state and resets playback. scheduleLayout then turns the time since startTimeMillis
 * into a page via computeFrame, rebuilds the cells when the page or size changes, requests images
 * through Glide for cells near the visible band, and hands visible video cells to the PostSlot
 * pool. onDraw reads the same cells and caches and passes the slide transform and scroll to the
 * slots. Both derive page and scroll from the same elapsed clock, so they agree without exchanging
 * values.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppSupport;
import unnamed.CollectionUtils;
import unnamed.CoroutineBuilders;
import unnamed.CubicBezier;
import unnamed.DecoderBudget;
import unnamed.FrameRunnable;
import unnamed.FrameState;
import unnamed.GalleryPost;
import unnamed.GalleryState;
import unnamed.GlideWarmer;
import unnamed.GridCell;
import unnamed.ImageListener;
import unnamed.ImageRequestBuilder;
import unnamed.ImageRequestManager;
import unnamed.JobHandle;
import unnamed.LayoutMath;
import unnamed.LayoutRunnable;
import unnamed.Logger;
import unnamed.MathUtils;
import unnamed.Phase;
import unnamed.PostSlot;
import unnamed.RangeUtils;
import unnamed.RequestTarget;
import unnamed.RoundUtils;
import unnamed.Scopes;
import unnamed.SizePair;
import unnamed.SlideTransform;
import unnamed.SlotLoadJob;
import unnamed.SupervisorHandle;
import unnamed.TaskScope;
import unnamed.UiDispatchers;
import unnamed.VideoPlayer;

/**
 * Shows an Instagram business feed either as a paged grid or as a slide show of single
 * posts, with a small pool of reusable slots that play the visible videos.
 */
public final class InstagramBusinessGalleryAppView extends FrameLayout {
    public static final int BLACK = Color.parseColor("#000000");
    public static final int WHITE = Color.parseColor("#FFFFFF");
    public static final CubicBezier EASING = new CubicBezier(0.0F, 0.58F);

    /** Length of one page cycle (transition plus dwell). */
    private static final long CYCLE_MS = 7000L;
    /** Posts shown on one grid page. */
    private static final int GRID_PAGE_SIZE = 80;
    /** Most video slots that play at the same time. */
    private static final int MAX_PLAYING_SLOTS = 2;

    /**
     * Set by bind, attach or becoming visible, and cleared by stopPlayback; scheduleLayout does
     * nothing while it is false.
     */
    public boolean started;
    /**
     * Origin of every page and scroll calculation; 0 means unset, and scheduleLayout and onDraw
     * then replace it with the current time.
     */
    public long startTimeMillis;
    /**
     * View size at the last cell rebuild; a mismatch with getWidth() or getHeight() forces the
     * cells to be laid out again.
     */
    public int lastWidth;
    public int lastHeight;
    /** How far the grid content overflows the stage (0 = everything fits). */
    public float scrollExtent;
    /**
     * Decode size the cached images were requested at; when the computed size differs, all images
     * are dropped and requested again.
     */
    public int imageWidth;
    public int imageHeight;
    public GalleryState state = new GalleryState();
    /**
     * Cells in content coordinates: 4 px inside the view border and not yet shifted by the scroll
     * offset, which onDraw applies with a canvas translate.
     */
    public final ArrayList<GridCell> cells = new ArrayList<>();
    /**
     * Page the cells were built for; -1 means none, so the next scheduleLayout always rebuilds.
     */
    public int currentPage = -1;
    /** Scroll offset at which visible images were last requested. */
    public float pendingScroll = Float.NaN;
    /**
     * Both maps are keyed by post index; an entry in requestCache means a request exists for that
     * post, even before its drawable arrives.
     */
    public final LinkedHashMap<Integer, Drawable> drawableCache = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, RequestTarget> requestCache = new LinkedHashMap<>();
    /**
     * Post indices listed here are skipped when images are requested; both reset paths empty it.
     */
    public final HashSet<Integer> pendingIndices = new HashSet<>();
    /**
     * Grows up to MAX_PLAYING_SLOTS in bind and is never shrunk; a slot with postIndex below 0 is
     * free.
     */
    public final ArrayList<PostSlot> slots = new ArrayList<>();
    /**
     * Cancelled on detach and recreated on attach or when the view becomes visible again, so slot
     * load jobs never start in a cancelled scope.
     */
    public TaskScope scope;
    /**
     * One instance reused by every computeFrame call, so a caller holding the returned frame sees
     * it change on the next call.
     */
    public final FrameState frameState;
    public final SlideTransform slideTransform;
    public final RectF clipRect;
    public final Paint backgroundPaint;
    /**
     * Posted for the next cycle, the next animation frame or a size change, and removed before
     * each reschedule so that at most one copy is pending.
     */
    public final FrameRunnable frameCallback;
    public final LayoutRunnable layoutCallback;

    public InstagramBusinessGalleryAppView(Context context, AttributeSet set, int i) {
        super(context, set, i);
        scope = Scopes.create(AppSupport.plus(new SupervisorHandle(), UiDispatchers.MAIN.immediate));
        FrameState frame = new FrameState();
        frame.phase = Phase.HOLD;
        frame.progress = 1.0F;
        frameState = frame;
        SlideTransform transform = new SlideTransform();
        transform.scale = 1.0F;
        transform.alpha = 1.0F;
        slideTransform = transform;
        clipRect = new RectF();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(WHITE);
        backgroundPaint = paint;
        frameCallback = new FrameRunnable(this, 24);
        layoutCallback = new LayoutRunnable(this, 2);
        // A ViewGroup skips onDraw by default; without this call the border, background and images
        // would never be painted.
        setWillNotDraw(false);
        setClipChildren(true);
        setClipToPadding(true);
    }

    public InstagramBusinessGalleryAppView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public InstagramBusinessGalleryAppView(Context context) {
        this(context, null, 0);
    }

    /**
     * Stops a running animated drawable and detaches its callback so it no longer asks this view
     * to redraw once it is out of the caches.
     */
    public static void releaseDrawable(Drawable drawable) {
        Animatable animatable;
        if (drawable instanceof Animatable) {
            animatable = (Animatable) drawable;
        } else {
            animatable = null;
        }
        if (animatable != null) {
            animatable.stop();
        }
        drawable.setCallback(null);
    }

    /**
     * Decode size for a cell: the long edge is capped at 1920 px and the area at
     * 1920 x 1080 px; smaller cells are not enlarged.
     */
    public static SizePair computeTargetSize(int width, int height) {
        Integer zero = 0;
        if (width > 0 && height > 0) {
            float w = width;
            float h = height;
            // Smallest of the edge limit and the area limit (1920 x 1080 = 2,073,600 px); for 3840
            // x 2160 all three give at most 0.5, so the result is 1920 x 1080, while 1000 x 600
            // gives about 1.86 and is kept as it is.
            float min = Math.min(Math.min(1920.0F / w, 1920.0F / h), (float) Math.sqrt(2.0736E06F / (w * h)));
            if (min < 1.0F) {
                w *= min;
                h *= min;
            }
            Integer targetWidth = Math.max(1, RoundUtils.roundToInt(w));
            Integer targetHeight = Math.max(1, RoundUtils.roundToInt(h));
            return new SizePair(targetWidth, targetHeight);
        }
        // A zero or negative side yields 0 x 0, which scheduleLayout treats as "request no
        // images".
        return new SizePair(zero, zero);
    }

    /** Binds new content; an identical re-bind keeps the running playback. */
    public final void bind(GalleryState newState) {
        List<GalleryPost> posts = newState.posts;
        // The equality check matters only once playback has started; the same state bound after
        // stopPlayback still restarts.
        boolean unchanged = newState.equals(this.state) && this.started;
        this.state = newState;
        int size = posts.size();
        int videoCount = 0;
        for (GalleryPost post : posts) {
            if (post.isVideo) {
                videoCount++;
            }
        }
        String message = "bind \u2192 posts=" + size + " (video=" + videoCount + ") grid=" + newState.grid
                + " stretch=" + newState.stretch + " autoPlay=" + newState.autoPlay
                + " animation='" + newState.animation + "' hasData=" + newState.hasData;
        Log.i("Disploy", "[InstagramBusinessView] ".concat(message));
        Logger.INSTANCE.log("I", "InstagramBusinessView", message, null);
        AppSupport.log("I", "InstagramBusinessView", message);
        // The log lines above are written for every bind, including the skipped identical ones.
        if (unchanged) {
            return;
        }
        // resetPlayback zeroes startTimeMillis, so the clock is set only after it, and the new
        // state restarts from page 0.
        resetPlayback();
        this.started = true;
        this.startTimeMillis = SystemClock.elapsedRealtime();
        // An empty feed still counts as started; onDraw then shows only the border and the white
        // stage.
        if (posts.isEmpty()) {
            invalidate();
            return;
        }
        int videos = 0;
        for (GalleryPost post : posts) {
            if (post.isVideo) {
                videos++;
            }
        }
        // For example, 5 videos give 2 slots and 1 video gives 1; slots left from an earlier bind
        // stay in the list.
        int needed = Math.min(MAX_PLAYING_SLOTS, videos);
        while (slots.size() < needed) {
            slots.add(new PostSlot(this));
        }
        scheduleLayout();
        invalidate();
    }

    /** Which page is shown at {@code now} and where the slide transition stands. */
    public final FrameState computeFrame(long now) {
        int total = pageCount();
        FrameState frame = this.frameState;
        frame.index = 0;
        frame.phase = Phase.HOLD;
        frame.progress = 1.0F;
        if (total > 0) {
            long elapsed = now - this.startTimeMillis;
            if (elapsed < 0L) {
                elapsed = 0L;
            }
            // Whole 7 s cycles since the start; in grid mode each cycle is one page, wrapping
            // around, and there is never a transition.
            long cycle = elapsed / CYCLE_MS;
            if (state.grid) {
                frame.index = total > 1 ? (int) (cycle % total) : 0;
                return frame;
            }
            // In slide mode each cycle after the first opens with 1 s of the previous post exiting
            // and 1 s of the new post entering; for example, with 3 posts, elapsed 14,400 gives
            // cycle 2 and an EXIT of post 1 at 0.4, while 15,500 gives an ENTER of post 2 at 0.5.
            if (total > 1 && cycle != 0L) {
                long inCycle = elapsed - CYCLE_MS * cycle;
                if (inCycle < 1000L) {
                    frame.index = (int) ((cycle - 1L) % total);
                    frame.phase = Phase.EXIT;
                    frame.progress = inCycle / 1000.0F;
                    return frame;
                }
                if (inCycle < 2000L) {
                    frame.index = (int) (cycle % total);
                    frame.phase = Phase.ENTER;
                    frame.progress = (inCycle - 1000L) / 1000.0F;
                    return frame;
                }
                // The rest of the cycle, from 2 s to 7 s, holds the post fully shown.
                frame.index = (int) (cycle % total);
                return frame;
            }
            // the opening transition enters the first post
            if (elapsed < 1000L) {
                frame.phase = Phase.ENTER;
                frame.progress = elapsed / 1000.0F;
            }
        }
        return frame;
    }

    /** Grid pages of {@link #GRID_PAGE_SIZE} posts, or one page per post in slide mode. */
    public final int pageCount() {
        int size = state.posts.size();
        if (size == 0) {
            return 0;
        }
        int perPage;
        if (state.grid) {
            perPage = GRID_PAGE_SIZE;
        } else {
            perPage = 1;
        }
        // Ceiling division: 170 posts in grid mode give (170 + 79) / 80 = 3 pages.
        return (size + perPage - 1) / perPage;
    }

    public final void clearImages() {
        for (Drawable drawable : drawableCache.values()) {
            releaseDrawable(drawable);
        }
        drawableCache.clear();
        // Requests are cleared through the application context, the same manager the requests were
        // started with.
        ImageRequestManager manager = Glide.with(getContext().getApplicationContext());
        for (RequestTarget target : requestCache.values()) {
            manager.clear(target);
        }
        requestCache.clear();
    }

    public final void resetPlayback() {
        removeCallbacks(frameCallback);
        for (PostSlot slot : slots) {
            slot.release();
        }
        clearImages();
        pendingIndices.clear();
        cells.clear();
        currentPage = -1;
        lastWidth = 0;
        lastHeight = 0;
        scrollExtent = 0.0F;
        this.pendingScroll = Float.NaN;
        imageWidth = 0;
        imageHeight = 0;
        // A zero start time makes the next scheduleLayout or onDraw restart the clock from that
        // moment.
        startTimeMillis = 0L;
    }

    /**
     * Lays out the current page, requests the images near the visible area, binds the
     * video slots to visible video cells and schedules the next tick.
     */
    public final void scheduleLayout() {
        // Removing the callback first means an early return below leaves no tick pending, so a
        // stopped or hidden view stops updating.
        removeCallbacks(frameCallback);
        if (!this.started) {
            return;
        }
        GalleryState current = this.state;
        if (!current.hasData || current.posts.isEmpty() || getVisibility() != View.VISIBLE || !isAttachedToWindow()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The start time can still be 0 here after resetPlayback, for example when the view was
        // laid out before any bind set a clock.
        if (this.startTimeMillis == 0L) {
            this.startTimeMillis = now;
        }
        FrameState frame = computeFrame(now);
        int index = frame.index;
        // The cells are rebuilt only when the page or the view size changes; otherwise the
        // existing cells are reused and only images, slots and the next tick are updated.
        if (index != this.currentPage || getWidth() != this.lastWidth || getHeight() != lastHeight) {
            this.currentPage = index;
            this.lastWidth = getWidth();
            lastHeight = getHeight();
            cells.clear();
            this.scrollExtent = 0.0F;
            this.pendingScroll = Float.NaN;
            // The stage is the view minus the 4 px border on each side, matching the rectangle
            // onDraw fills and clips to.
            float stageW = getWidth() - 8.0F;
            float stageH = getHeight() - 8.0F;
            if (stageW > 0.0F && stageH > 0.0F) {
                List<GalleryPost> posts = this.state.posts;
                if (!posts.isEmpty()) {
                    if (!this.state.grid) {
                        GalleryPost post = (GalleryPost) CollectionUtils.getOrNull(index, posts);
                        if (post != null) {
                            boolean isVideo = post.isVideo;
                            float pad;
                            // In slide mode a single cell covers the stage; a video post is inset
                            // by 16 px on every side, while an image fills the whole stage.
                            if (isVideo) {
                                pad = 16.0F;
                            } else {
                                pad = 0.0F;
                            }
                            cells.add(new GridCell(index, new RectF(pad, pad, stageW - pad, stageH - pad), isVideo));
                        }
                    } else {
                        // Posts of this page only; the last page can be short, for example posts
                        // 160 to 169 of 170.
                        int first = index * GRID_PAGE_SIZE;
                        int end = Math.min(posts.size(), first + GRID_PAGE_SIZE);
                        if (first < end) {
                            int count = end - first;
                            int width = getWidth();
                            int cols;
                            // The column count comes from the full view width: 1080 px gives 5
                            // columns, 720 px gives 3.
                            if (width >= 1024) {
                                cols = 5;
                            } else if (width >= 768) {
                                cols = 4;
                            } else if (width >= 400) {
                                cols = 3;
                            } else {
                                cols = 2;
                            }
                            float gridH = 0.9F * stageH;
                            float top = (stageH - gridH) / 2.0F;
                            // Two 16 px outer margins and (cols - 1) 16 px gutters come off first;
                            // a 1072 px stage with 5 columns gives cells 195.2 px wide.
                            float cellW = (stageW - 32.0F - (cols - 1) * 16.0F) / cols;
                            if (cellW < 0.0F) {
                                cellW = 0.0F;
                            }
                            int rows = (count + cols - 1) / cols;
                            float available = gridH - 32.0F;
                            float rowCount = rows;
                            float gaps = (rows - 1) * 16.0F;
                            float minContent = rowCount * 200.0F + gaps;
                            float rowHeight;
                            // Rows keep their 200 px height unless the content fits into 90% of
                            // the stage less 32 px; 80 posts in 5 columns make 16 rows needing
                            // 3,440 px, so any stage shorter than that keeps 200 px rows.
                            if (rows > 0 && available > minContent) {
                                rowHeight = LayoutMath.rowHeight(available, minContent, rowCount, 200.0F);
                            } else {
                                rowHeight = 200.0F;
                            }
                            for (int k = 0; k < count; k++) {
                                int row = k / cols;
                                float x = MathUtils.cellOffset(cellW, 16.0F, k % cols, 16.0F);
                                float y = MathUtils.cellOffset(rowHeight, 16.0F, row, top + 16.0F);
                                int postIndex;
                                // Each cell rectangle is 200 px tall even when rowHeight is
                                // larger, so a taller rowHeight only widens the gap between rows.
                                cells.add(new GridCell(postIndex = first + k, new RectF(x, y, x + cellW, y + 200.0F),
                                        posts.get(postIndex).isVideo));
                            }
                            // With 16 rows of 200 px, a 95.6 px top inset and a 1,912 px stage,
                            // the content ends at 3,567.6 px, leaving 1,655.6 px to scroll.
                            float contentBottom = rowCount * rowHeight + (top + 16.0F) + gaps + 16.0F;
                            float overflow = contentBottom - stageH;
                            if (overflow < 0.0F) {
                                overflow = 0.0F;
                            }
                            // A positive extent makes scrollOffsetAt move the grid and makes this
                            // method tick on every frame.
                            this.scrollExtent = overflow;
                            if (overflow > 0.0F) {
                                String message = "grid content is " + RoundUtils.roundToInt(contentBottom)
                                        + "px tall in a " + RoundUtils.roundToInt(stageH) + "px stage (" + rows
                                        + " rows x " + cols + " cols) \u2014 auto-scrolling "
                                        + RoundUtils.roundToInt(this.scrollExtent)
                                        + "px so every post is reachable; the web clips these rows away instead";
                                Log.i("Disploy", "[InstagramBusinessView] ".concat(message));
                                Logger.INSTANCE.log("I", "InstagramBusinessView", message, null);
                                AppSupport.log("I", "InstagramBusinessView", message);
                            }
                        }
                    }
                }
            }
            // decode size: the whole stage in slide mode, one cell in grid mode
            Integer zero = 0;
            float sizeW = getWidth() - 8.0F;
            float sizeH = getHeight() - 8.0F;
            SizePair size;
            if (sizeW > 0.0F && sizeH > 0.0F) {
                if (!this.state.grid) {
                    size = computeTargetSize(RoundUtils.roundToInt(sizeW), RoundUtils.roundToInt(sizeH));
                } else {
                    int width = getWidth();
                    int cols;
                    if (width >= 1024) {
                        cols = 5;
                    } else if (width >= 768) {
                        cols = 4;
                    } else if (width >= 400) {
                        cols = 3;
                    } else {
                        cols = 2;
                    }
                    // Grid mode decodes at one cell's size, 195.2 x 200 rounded, instead of the
                    // whole stage, keeping images of 80 cells small.
                    float cellW = (sizeW - 32.0F - (cols - 1) * 16.0F) / cols;
                    size = computeTargetSize(RoundUtils.roundToInt(cellW < 1.0F ? 1.0F : cellW), RoundUtils.roundToInt(200.0F));
                }
            } else {
                size = new SizePair(zero, zero);
            }
            Object second = size.second;
            Number first = (Number) size.first;
            // A new decode size invalidates every image already loaded, and the NaN scroll forces
            // the request pass below to run again.
            if (first.intValue() != this.imageWidth || ((Number) second).intValue() != this.imageHeight) {
                this.imageWidth = first.intValue();
                this.imageHeight = ((Number) second).intValue();
                this.pendingScroll = Float.NaN;
                clearImages();
                pendingIndices.clear();
            }
        }
        float scroll = scrollOffsetAt(now);
        // images are requested again only after the scroll has moved by 64 px
        if (this.imageWidth > 0 && this.imageHeight > 0 && (Float.isNaN(this.pendingScroll) || !(Math.abs(scroll - this.pendingScroll) < 64.0F))) {
            this.pendingScroll = scroll;
            float stageW = getWidth() - 8.0F;
            float stageH = getHeight() - 8.0F;
            // Cells are requested when they lie within 200 px above or below the visible band, so
            // images are ready before the scroll reaches them.
            float minY = scroll - 200.0F;
            float maxY = stageH + scroll + 200.0F;
            LinkedHashSet<Integer> needed = new LinkedHashSet<>();
            for (GridCell cell : cells) {
                RectF rect = cell.r;
                if (rect.right > 0.0F && rect.left < stageW && rect.bottom > minY && rect.top < maxY) {
                    needed.add(cell.index);
                }
            }
            if (!this.state.grid) {
                // slide mode also warms the next post
                int pages = pageCount();
                if (pages > 1) {
                    // In slide mode the page equals the post index, so this is the post of the
                    // next cycle, wrapping to 0 after the last.
                    needed.add((this.currentPage + 1) % pages);
                }
            }
            for (Integer neededIndex : needed) {
                int postIndex = neededIndex;
                GalleryPost post = (GalleryPost) CollectionUtils.getOrNull(postIndex, this.state.posts);
                String url;
                if (post == null) {
                    url = "";
                } else if (post.isVideo) {
                    url = post.videoThumb;
                } else {
                    url = post.postImage;
                }
                // A post without a URL, or one whose index is in pendingIndices, is skipped.
                if (url.length() != 0 && !pendingIndices.contains(postIndex)) {
                    // An existing request is not issued again; an animated drawable that was
                    // stopped is started again instead.
                    if (requestCache.containsKey(postIndex)) {
                        Object cached = drawableCache.get(postIndex);
                        Animatable animatable;
                        if (cached instanceof Animatable) {
                            animatable = (Animatable) cached;
                        } else {
                            animatable = null;
                        }
                        if (animatable != null) {
                            animatable.start();
                        }
                    } else {
                        GlideWarmer.INSTANCE.warm(getContext());
                        int width = this.imageWidth;
                        int height = this.imageHeight;
                        ImageListener target = new ImageListener(this, postIndex, url, width, height, 0);
                        // The target goes into the cache before the request starts, so a later
                        // pass sees this post as already requested.
                        requestCache.put(postIndex, target);
                        ImageRequestBuilder request = (ImageRequestBuilder) Glide.with(getContext().getApplicationContext())
                                .load(url).override(this.imageWidth, this.imageHeight);
                        request.into(target, null, request, AppSupport.CALLBACK_EXECUTOR);
                    }
                }
            }
            // drop the images that are no longer near the visible area
            Set<Integer> keys = requestCache.keySet();
            // The keys are copied to a list first because entries are removed from the same map
            // while iterating.
            for (Integer key : (List<Integer>) CollectionUtils.toList(keys)) {
                if (!needed.contains(key)) {
                    Drawable drawable = drawableCache.remove(key);
                    if (drawable != null) {
                        releaseDrawable(drawable);
                    }
                    RequestTarget target = requestCache.remove(key);
                    if (target != null) {
                        Glide.with(getContext().getApplicationContext()).clear(target);
                    }
                }
            }
        }
        // With no video in the feed there are no slots and this whole step is skipped.
        if (!slots.isEmpty()) {
            float stageW = getWidth() - 8.0F;
            float stageH = getHeight() - 8.0F;
            // fully visible video cells, at most one per slot
            ArrayList<GridCell> visible = new ArrayList<>(2);
            if (this.started) {
                for (GridCell cell : cells) {
                    if (cell.isVideo) {
                        // Collects video cells that lie wholly inside the scrolled stage, with a
                        // 0.5 px tolerance for rounding, and stops once there is one cell per
                        // slot; video cells only partly visible are passed over.
                        if (visible.size() < slots.size()) {
                            RectF rect = cell.r;
                            if (!(rect.left < -0.5F) && !(rect.right > stageW + 0.5F) && !(rect.top - scroll < -0.5F)
                                    && !(rect.bottom - scroll > 0.5F + stageH)) {
                                visible.add(cell);
                            }
                            continue;
                        }
                        break;
                    }
                }
            }
            // free the slots whose post is no longer visible
            slotLoop:
            for (PostSlot slot : slots) {
                if (slot.postIndex >= 0) {
                    for (GridCell cell : visible) {
                        if (cell.index == slot.postIndex) {
                            continue slotLoop;
                        }
                    }
                    slot.release();
                }
            }
            // Freeing happens before binding, so a slot released above can take a newly visible
            // video in the same pass.
            for (GridCell cell : visible) {
                PostSlot bound = null;
                for (PostSlot candidate : slots) {
                    if (candidate.postIndex == cell.index) {
                        bound = candidate;
                        break;
                    }
                }
                PostSlot slot;
                if (bound == null) {
                    PostSlot free = null;
                    for (PostSlot candidate : slots) {
                        if (candidate.postIndex < 0) {
                            free = candidate;
                            break;
                        }
                    }
                    // All slots are busy with other visible videos, so this cell stays drawn as
                    // its thumbnail.
                    if (free == null) {
                        continue;
                    }
                    slot = free;
                } else {
                    slot = bound;
                }
                View slotView = slot.view;
                if (bound == null) {
                    GalleryPost post = (GalleryPost) CollectionUtils.getOrNull(cell.index, this.state.posts);
                    if (post == null) {
                        continue;
                    }
                    int postIndex = cell.index;
                    String url = post.postImage;
                    GalleryState currentState = this.state;
                    boolean grid = currentState.grid;
                    // Grid mode always counts as auto-advancing; slide mode follows the autoPlay
                    // flag.
                    boolean autoAdvance = grid || currentState.autoPlay;
                    slot.postIndex = postIndex;
                    slot.ready = false;
                    slot.videoWidth = 0;
                    slot.videoHeight = 0;
                    // The slot stays invisible until it is ready; until then onDraw keeps drawing
                    // the cell's thumbnail beneath it.
                    slotView.setAlpha(0.0F);
                    JobHandle job = slot.loadJob;
                    if (job != null) {
                        job.cancel(null);
                    }
                    TaskScope slotScope = slot.host.scope;
                    SlotLoadJob load = new SlotLoadJob(slot, postIndex, grid, url, autoAdvance, null);
                    // Any earlier load of this slot was cancelled above, so only the load for the
                    // new post runs.
                    slot.loadJob = CoroutineBuilders.launch(slotScope, null, load, 3);
                }
                RectF rect = cell.r;
                // The position is updated on every pass, but the layout params below change only
                // when the rounded size changes, avoiding a layout request each tick.
                slot.slotX = rect.left;
                slot.slotY = rect.top;
                int slotWidth = RoundUtils.roundToInt(rect.width());
                if (slotWidth < 1) {
                    slotWidth = 1;
                }
                int slotHeight = RoundUtils.roundToInt(rect.height());
                if (slotHeight < 1) {
                    slotHeight = 1;
                }
                if (slotWidth == slot.slotWidth && slotHeight == slot.slotHeight) {
                    continue;
                }
                slot.slotWidth = slotWidth;
                slot.slotHeight = slotHeight;
                ViewGroup.LayoutParams layoutParams = slotView.getLayoutParams();
                // The cast requires the slot view to be laid out as a child of this FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                params.width = slotWidth;
                params.height = slotHeight;
                params.gravity = Gravity.TOP | Gravity.START;
                slotView.setLayoutParams(params);
                slotView.setPivotX(slotWidth / 2.0F);
                slotView.setPivotY(slotHeight / 2.0F);
                slot.applyLayout();
            }
        }
        // During a slide transition the tick runs on every animation frame.
        if ((Phase) frame.phase != Phase.HOLD) {
            postOnAnimation(frameCallback);
            return;
        }
        // A scrolling grid also needs every frame so images are requested as the scroll moves.
        if (this.scrollExtent > 0.0F) {
            postOnAnimation(frameCallback);
            return;
        }
        if (pageCount() > 1) {
            // wake up at the start of the next cycle
            long elapsed = now - this.startTimeMillis;
            if (elapsed < 0L) {
                elapsed = 0L;
            }
            // For example, elapsed 15,500 ms waits 21,000 - 15,500 = 5,500 ms; a single page with
            // no scroll schedules nothing at all.
            long delay = (elapsed / CYCLE_MS + 1L) * CYCLE_MS - elapsed;
            postDelayed(frameCallback, delay < 16L ? 16L : delay);
        }
    }

    /**
     * Grid auto-scroll: a 2.5 s pause at the top, a scroll at 40 px/s to the bottom,
     * a 2.5 s pause there, then the loop starts again.
     */
    public final float scrollOffsetAt(long now) {
        if (state.grid) {
            float extent = this.scrollExtent;
            if (extent > 0.0F) {
                // At 40 px/s, a 1,655.6 px extent takes 41,390 ms, and the whole loop lasts 41,390
                // + 2 x 2,500 = 46,390 ms.
                float duration = extent / 40.0F * 1000.0F;
                if (duration <= 0.0F) {
                    return 0.0F;
                }
                float scrollEnd = duration + 2500.0F;
                long elapsed = now - startTimeMillis;
                // The elapsed time is taken modulo the loop length, so the scroll restarts from
                // the top after each bottom pause.
                float position = (elapsed < 0L ? 0L : elapsed) % (scrollEnd + 2500.0F);
                if (position <= 2500.0F) {
                    return 0.0F;
                }
                if (position >= scrollEnd) {
                    return extent;
                }
                // Linear between the pauses: 23,195 ms into the loop gives (23,195 - 2,500) x 0.04
                // = 827.8 px.
                return (position - 2500.0F) * extent / duration;
            }
        }
        return 0.0F;
    }

    public final void stopPlayback() {
        boolean wasStarted = this.started;
        ArrayList<PostSlot> slots = this.slots;
        // When not started and no slot holds a player, there is nothing to tear down and the
        // images are kept.
        if (!wasStarted) {
            if (slots.isEmpty()) {
                return;
            }
            boolean hasPlayer = false;
            for (PostSlot slot : slots) {
                if (slot.player != null) {
                    hasPlayer = true;
                    break;
                }
            }
            if (!hasPlayer) {
                return;
            }
        }
        // The slots stay in the list with postIndex -1, so they can be bound again on the next
        // start.
        this.started = false;
        removeCallbacks(frameCallback);
        for (PostSlot slot : slots) {
            JobHandle job = slot.loadJob;
            if (job != null) {
                job.cancel(null);
            }
            slot.loadJob = null;
            slot.postIndex = -1;
            slot.ready = false;
            slot.view.setAlpha(0.0F);
            VideoPlayer player = slot.player;
            if (player != null) {
                // The player is detached from its view before it is stopped and released.
                slot.playerView.setPlayer(null);
                player.stop();
                player.release();
            }
            slot.player = null;
            if (!slot.holdsDecoder) {
                continue;
            }
            // The flag is cleared before the release call, so the decoder budget is released at
            // most once per slot that held it.
            slot.holdsDecoder = false;
            DecoderBudget.INSTANCE.release();
        }
        clearImages();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the scope, so reattaching needs a fresh one before slot
        // jobs can launch.
        if (!Scopes.isActive(scope)) {
            scope = Scopes.create(AppSupport.plus(new SupervisorHandle(), UiDispatchers.MAIN.immediate));
        }
        // Playback restarts from page 0 only when there is data and the view is visible; otherwise
        // scheduleLayout returns early.
        if (!started && state.hasData && getVisibility() == View.VISIBLE) {
            resetPlayback();
            started = true;
            startTimeMillis = SystemClock.elapsedRealtime();
        }
        scheduleLayout();
    }

    @Override
    public final void onDetachedFromWindow() {
        stopPlayback();
        // Slots are stopped before the scope is cancelled, so their load jobs are cancelled
        // through their own handles first.
        Scopes.cancel(scope);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width > 0.0F && height > 0.0F) {
            // Black fills the whole view and shows as the 4 px border around the white stage drawn
            // next.
            canvas.drawColor(BLACK);
            if (width > 8.0F && height > 8.0F) {
                RectF clip = this.clipRect;
                clip.set(4.0F, 4.0F, width - 4.0F, height - 4.0F);
                canvas.drawRect(clip, backgroundPaint);
                GalleryState current = this.state;
                ArrayList<PostSlot> slots = this.slots;
                SlideTransform transform = this.slideTransform;
                if (current.hasData && !current.posts.isEmpty()) {
                    long now = SystemClock.elapsedRealtime();
                    // onDraw can run before scheduleLayout has set a start time, so it sets the
                    // clock itself in that case.
                    if (this.startTimeMillis == 0L) {
                        this.startTimeMillis = now;
                    }
                    FrameState frame = computeFrame(now);
                    transform.translationX = 0.0F;
                    transform.translationY = 0.0F;
                    transform.scale = 1.0F;
                    transform.alpha = 1.0F;
                    GalleryState drawState = this.state;
                    // Transitions apply only in slide mode; each animation name sets one offset or
                    // zoom, and unknown names leave only the fade.
                    if (!drawState.grid && (Phase) frame.phase != Phase.HOLD) {
                        String animation = drawState.animation;
                        float dx = "FromLeft".equals(animation) ? -30.0F : "FromRight".equals(animation) ? 30.0F : 0.0F;
                        String verticalAnimation = this.state.animation;
                        float dy = "FromTop".equals(verticalAnimation) ? -30.0F : "FromBottom".equals(verticalAnimation) ? 30.0F : 0.0F;
                        String zoomAnimation = this.state.animation;
                        float zoom = "ZoomIn".equals(zoomAnimation) ? 0.8F : "ZoomOut".equals(zoomAnimation) ? 1.2F : 1.0F;
                        float progress = RangeUtils.coerceIn(frame.progress, 0.0F, 1.0F);
                        float eased = EASING.interpolate(progress);
                        Phase phase = (Phase) frame.phase;
                        Phase exit = Phase.EXIT;
                        float away;
                        // For an eased value e, ENTER moves by 1 - e toward rest and fades in as e
                        // squared, while EXIT moves by e and fades as (1 - e) squared; with
                        // FromLeft, ZoomIn and e = 0.75 on ENTER this gives x = -7.5 px, scale
                        // 0.95 and alpha 0.5625.
                        if (phase == exit) {
                            away = eased;
                        } else {
                            away = 1.0F - eased;
                        }
                        if (phase == exit) {
                            eased = 1.0F - eased;
                        }
                        transform.translationX = dx * away;
                        transform.translationY = dy * away;
                        transform.scale = (zoom - 1.0F) * away + 1.0F;
                        transform.alpha = eased * eased;
                    }
                    float scroll = scrollOffsetAt(now);
                    int save = canvas.save();
                    canvas.clipRect(clip);
                    // The cells are offset by the 4 px border and moved up by the scroll, inside a
                    // clip to the stage.
                    canvas.translate(4.0F, 4.0F - scroll);
                    for (GridCell cell : cells) {
                        boolean isVideo = cell.isVideo;
                        int index = cell.index;
                        RectF rect = cell.r;
                        // a video cell whose slot is already showing the video is not drawn
                        if (isVideo && !slots.isEmpty()) {
                            boolean shownBySlot = false;
                            for (PostSlot slot : slots) {
                                if (slot.postIndex == index && slot.ready) {
                                    shownBySlot = true;
                                    break;
                                }
                            }
                            if (shownBySlot) {
                                continue;
                            }
                        }
                        Drawable drawable = this.drawableCache.get(index);
                        if (drawable != null) {
                            // When the faded alpha rounds to 0, the cell is not drawn at all.
                            int alpha = MathUtils.toClampedInt(transform.alpha, 255.0F, 0, 255);
                            if (alpha != 0 && rect.width() > 0.0F && rect.height() > 0.0F) {
                                int save1 = canvas.save();
                                canvas.translate(transform.translationX, transform.translationY);
                                float scale = transform.scale;
                                if (scale != 1.0F) {
                                    canvas.scale(scale, scale, rect.centerX(), rect.centerY());
                                }
                                drawable.setAlpha(alpha);
                                boolean stretch = this.state.stretch;
                                int intrinsicWidth = drawable.getIntrinsicWidth();
                                boolean portrait = true;
                                float imageW = Math.max(1, intrinsicWidth);
                                float imageH = Math.max(1, drawable.getIntrinsicHeight());
                                // Images with equal sides count as landscape.
                                if (!(imageH > imageW)) {
                                    portrait = false;
                                }
                                // A landscape image without stretch gets the whole cell rectangle
                                // as its bounds, whatever its aspect ratio.
                                if (!portrait && !stretch) {
                                    drawable.setBounds(RoundUtils.roundToInt(rect.left), RoundUtils.roundToInt(rect.top),
                                            RoundUtils.roundToInt(rect.right), RoundUtils.roundToInt(rect.bottom));
                                    drawable.draw(canvas);
                                } else {
                                    // portrait images are fitted, stretched landscape images fill and are cropped
                                    float factor;
                                    if (portrait) {
                                        // Portrait images fit inside the cell: 1080 x 1350 in a
                                        // 195.2 x 200 cell uses min(0.181, 0.148), so it is drawn
                                        // 160 x 200 and centred.
                                        factor = Math.min(rect.width() / imageW, rect.height() / imageH);
                                    } else {
                                        factor = Math.max(rect.width() / imageW, rect.height() / imageH);
                                    }
                                    float scaledW = imageW * factor;
                                    float scaledH = imageH * factor;
                                    int save2 = canvas.save();
                                    canvas.clipRect(rect);
                                    canvas.translate(rect.centerX() - scaledW / 2.0F, rect.centerY() - scaledH / 2.0F);
                                    canvas.scale(factor, factor);
                                    // The bounds stay at the intrinsic size and the canvas scale
                                    // does the resizing, centred by the translate above.
                                    drawable.setBounds(0, 0, (int) imageW, (int) imageH);
                                    drawable.draw(canvas);
                                    canvas.restoreToCount(save2);
                                }
                                // The alpha is reset because the drawable object stays in the
                                // cache and keeps its alpha between draws.
                                drawable.setAlpha(255);
                                canvas.restoreToCount(save1);
                            }
                        }
                    }
                    canvas.restoreToCount(save);
                    // The slots get the same transform and scroll so the video views move and fade
                    // with the images.
                    for (PostSlot slot : slots) {
                        slot.applyTransform(transform, scroll);
                    }
                    // The clock has reached a page the cells were not built for, so a tick is
                    // posted to rebuild them.
                    if (frame.index != this.currentPage) {
                        postOnAnimation(frameCallback);
                        return;
                    }
                } else {
                    // With no data the slots are returned to an untransformed, unscrolled
                    // position.
                    transform.translationX = 0.0F;
                    transform.translationY = 0.0F;
                    transform.scale = 1.0F;
                    transform.alpha = 1.0F;
                    for (PostSlot slot : slots) {
                        slot.applyTransform(transform, 0.0F);
                    }
                }
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resetting the page forces the next layout pass to rebuild the cells for the new size.
        currentPage = -1;
        removeCallbacks(frameCallback);
        post(frameCallback);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view stops playback and releases the players and images.
        if (visibility != View.VISIBLE) {
            stopPlayback();
            return;
        }
        if (!state.hasData) {
            return;
        }
        if (!Scopes.isActive(scope)) {
            scope = Scopes.create(AppSupport.plus(new SupervisorHandle(), UiDispatchers.MAIN.immediate));
        }
        // The clock restarts only if playback was stopped and the view is attached; an already
        // running playback keeps its timing.
        if (!started && isAttachedToWindow()) {
            resetPlayback();
            started = true;
            this.startTimeMillis = SystemClock.elapsedRealtime();
        }
        scheduleLayout();
    }
}
