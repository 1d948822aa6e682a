/*
 * A full-screen slideshow that slides between image and video slides horizontally, drawing them
 * itself and placing a video overlay on top. bind() stores the SlideData and resets state, and
 * updatePlayback() does the scheduling: it brings the timeline (slideIndex, nextIndex,
 * transitioning, transitionStartTime) up to date through advanceTimeline(). It also prefetches
 * nearby images through Glide and launches a coroutine task for a video slide. onDraw() turns the
 * same timeline into an eased fractional position and paints at most two neighbouring slides,
 * using the image drawable, or else a captured video thumbnail. Attach, detach, visibility and
 * size callbacks rebind, release or re-decode, and the state must be reset before bound is set to
 * true again.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.evrodex.disploy.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.MediaPool;
import unnamed.ResetRunnable;
import unnamed.MainDispatcherHolder;
import unnamed.RoundUtils;
import unnamed.ImageRequestManager;
import unnamed.SlideData;
import unnamed.ImageListener;
import unnamed.Slide;
import unnamed.RequestTarget;
import unnamed.LoadJob;
import unnamed.CoroutineBuilders;
import unnamed.ListUtils;
import unnamed.LayoutRunnable;
import unnamed.SizePair;
import unnamed.Logger;
import unnamed.JobHolder;
import unnamed.LoadRunnable;
import unnamed.Coroutines;
import unnamed.TaskScope;
import unnamed.SlideLoadTask;
import unnamed.VideoPlayer;
import unnamed.FrameRunnable2;
import unnamed.ImageRequest;
import unnamed.AnalyticsLogger;
import unnamed.GlideWarmer;
import unnamed.ClampUtils;

public final class MicrosoftOneDriveAppView extends FrameLayout {

    /**
     * Painted under every frame, so it shows wherever a slot has neither a drawable nor a
     * thumbnail to draw.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("#FFFFFF");

    /**
     * Paint, matrices and rects are reused on every onDraw and updateVideoTransform call, so those
     * paths allocate none of their own.
     */
    public final Paint paint;
    public final Matrix drawMatrix;
    public final Matrix textureMatrix;
    public final Rect srcRect;
    public final RectF dstRect;

    /**
     * advanceRunnable is posted by updatePlayback, on each animation frame during a transition or
     * after the remaining dwell time otherwise, and is removed before every reschedule.
     */
    public final FrameRunnable2 advanceRunnable;
    public final ResetRunnable resetRunnable;
    public final LayoutRunnable overlayRunnable;

    /**
     * videoContainer stays at alpha 0 until onDraw sees frameReady for the loaded video, and then
     * it is shifted along with the slide it belongs to.
     */
    public final PlayerView playerView;
    public final FrameLayout videoContainer;

    public VideoPlayer player;
    /**
     * When true, MediaPool.INSTANCE.release() is owed exactly once; stopVideo and release both
     * clear the flag before calling it.
     */
    public boolean holdingPlayerLock;

    /**
     * Coroutine loading the current video slide; it is cancelled before a new one is launched, and
     * in stopVideo, reset and release.
     */
    public LoadJob loadJob;
    public TaskScope scope;

    public SlideData slideData = new SlideData();

    /**
     * Timeline: slideIndex is the settled slide, nextIndex the incoming one while transitioning,
     * and transitionStartTime the start of the current dwell or 300 ms slide phase, with 0 meaning
     * not yet started.
     */
    public int slideIndex = 0;
    public int nextIndex = 0;
    public boolean transitioning = false;
    public long transitionStartTime = 0L;

    /**
     * Index of the slide whose video is loaded, or -1 when none is; videoWidth and videoHeight
     * stay 0 until known, which makes updateVideoTransform do nothing.
     */
    public int currentIndex = -1;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean frameReady = false;

    /**
     * Each map is keyed by slide index: decoded image drawables, their pending Glide targets,
     * captured video thumbnails, and the requests tied to those thumbnails. Indices in
     * failedIndices are skipped by prefetchSlides until reset or a size change clears the set.
     */
    public final LinkedHashMap drawableCache = new LinkedHashMap();
    public final LinkedHashMap pendingRequests = new LinkedHashMap();
    public final LinkedHashMap bitmapCache = new LinkedHashMap();
    public final LinkedHashMap bitmapRequests = new LinkedHashMap();
    public final HashSet failedIndices = new HashSet();

    /**
     * Decode size computed in onSizeChanged; while either value is 0, prefetchSlides loads
     * nothing.
     */
    public int targetWidth = 0;
    public int targetHeight = 0;
    public boolean bound = false;

    public MicrosoftOneDriveAppView(Context context) {
        // Mask 6 has bit 2 set, so the four-argument constructor drops attrs (already null here).
        this(context, null, 6, 0);
    }

    public MicrosoftOneDriveAppView(Context context, AttributeSet attrs) {
        // Mask 4 has bit 2 clear, so attrs is passed through unchanged.
        this(context, attrs, 4, 0);
    }

    public MicrosoftOneDriveAppView(Context context, AttributeSet attrs, int defaultsMask, int marker) {
        // Bit 2 of defaultsMask replaces attrs with null; marker is ignored, and defStyleAttr is 0
        // for every path through here.
        this(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
    }

    public MicrosoftOneDriveAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The coroutine scope runs on the main immediate dispatcher; onDetachedFromWindow cancels
        // it, and the attach and visibility callbacks create a new one if it is no longer active.
        super(context, attrs, defStyleAttr);

        // Initialize coroutine scope
        this.scope = Coroutines.createScope(
                Logger.combine(new JobHolder(), MainDispatcherHolder.dispatcher.immediate));

        // Initialize Paint
        Paint paint = new Paint(1);
        // Filtering smooths the cover-scaled thumbnails drawn with this paint, and flag 1 is
        // Paint.ANTI_ALIAS_FLAG.
        paint.setFilterBitmap(true);
        paint.setDither(true);
        this.paint = paint;

        // Initialize matrices and rects
        this.drawMatrix = new Matrix();
        this.textureMatrix = new Matrix();
        this.srcRect = new Rect();
        this.dstRect = new RectF();

        // Initialize Runnables
        this.advanceRunnable = new FrameRunnable2(this, 28);
        this.resetRunnable = new ResetRunnable(this, 24);
        this.overlayRunnable = new LayoutRunnable(this, 3);

        // Set up the view
        this.setWillNotDraw(false);
        this.setClipChildren(true);
        this.setClipToPadding(true);

        // Create container for the player view
        FrameLayout container = new FrameLayout(context);
        container.setClipChildren(true);
        // Starts hidden so no video surface shows until a frame is ready.
        container.setAlpha(0f);
        this.videoContainer = container;

        // Inflate the PlayerView
        View inflated = LayoutInflater.from(context)
                .inflate(R.layout.view_gallery_player,
                        this.videoContainer,
                        false);
        this.playerView = (PlayerView) inflated;

        // Configure PlayerView
        this.playerView.setResizeMode(3);
        this.playerView.setUseController(false);
        this.videoContainer.addView(this.playerView);

        // Add container to this FrameLayout
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(-1, -1);
        this.addView(this.videoContainer, layoutParams);

        // Initialize load runnable
        this.loadRunnable = new LoadRunnable(this, 2);
    }

    /**
     * Starts a 300 ms slide to the following slide, wrapping the last slide to 0 (count 3,
     * slideIndex 2 gives nextIndex 0). It does nothing while unbound, mid-transition or with fewer
     * than two slides, and timing the phase from now lets advanceTimeline finish it.
     */
    public final void showNextSlide() {
        if (bound && !transitioning) {
            int count = slideData.slides.size();
            if (count >= 2) {
                int current = slideIndex;
                nextIndex = current < count - 1 ? current + 1 : 0;
                transitioning = true;
                transitionStartTime = SystemClock.elapsedRealtime();
                invalidate();
                updatePlayback();
            }
        }
    }

    public final void bind(SlideData data) {
        List list = data.slides;
        // Equality is checked before slideData is overwritten, so re-binding equal data to a bound
        // view only logs and keeps the running timeline and caches.
        boolean shouldSkip = data.equals(slideData) && bound;
        slideData = data;

        int videoCount = 0;
        for (Object item : list) {
            Slide slide = (Slide) item;
            if (slide.video) {
                videoCount++;
            }
        }

        String message = "bind \u2192 slides=" + list.size() + " (video=" + videoCount + ") delay=" + data.delayMs + "ms hasData=" + data.hasData;
        Log.i("Disploy", "[MicrosoftOneDriveView] ".concat(message));
        AnalyticsLogger.INSTANCE.log("I", "MicrosoftOneDriveView", message, null);
        Logger.log("I", "MicrosoftOneDriveView", message);
        if (shouldSkip) {
            return;
        }

        // reset clears caches and the timeline before bound is set; an empty list then only
        // invalidates, which draws the background.
        reset();
        bound = true;
        if (!list.isEmpty()) {
            prefetchSlides();
            updatePlayback();
            invalidate();
        } else {
            invalidate();
        }
    }

    /**
     * Single scheduling point: the pending advance is removed first, so at most one is queued
     * after each call.
     */
    public final void updatePlayback() {
        removeCallbacks(advanceRunnable);

        if (!bound || !slideData.hasData || slideData.slides.isEmpty()) return;
        if (getVisibility() != VISIBLE || !isAttachedToWindow()) return;

        long now = SystemClock.elapsedRealtime();
        // The timeline is brought up to date first, so the slide chosen below reflects elapsed
        // time.
        advanceTimeline(now);

        List slides = slideData.slides;
        prefetchSlides();

        // During a transition the incoming slide is targeted, so its video starts loading while it
        // slides in.
        int targetIndex = transitioning ? nextIndex : slideIndex;
        Slide targetSlide = (Slide) ListUtils.getOrNull(targetIndex, slides);

        if ((targetSlide != null) && targetSlide.video) {
            // Nothing is reloaded while the same video stays targeted. On a switch, the outgoing
            // video's frame is captured first, so onDraw can show it as a still while it slides
            // away.
            if (currentIndex != targetIndex) {
                if (currentIndex >= 0) {
                    captureFrame(currentIndex);
                }

                currentIndex = targetIndex;
                frameReady = false;
                videoWidth = 0;
                videoHeight = 0;

                videoContainer.setAlpha(0f);

                removeCallbacks(resetRunnable);
                // resetRunnable runs 30 seconds after this load starts, replacing any earlier
                // scheduling.
                postDelayed(resetRunnable, 30000L);

                if (loadJob != null) {
                    loadJob.cancel(null);
                }

                loadJob = CoroutineBuilders.launch(
                        scope,
                        null,
                        new SlideLoadTask(this, targetIndex, targetSlide, null, 1),
                        3);
            }
        } else {
            // A non-video target stops any loaded video, which also captures its last frame.
            if (currentIndex >= 0) {
                stopVideo();
            }
        }
        // While a video slide is current and settled, no timer is posted. Otherwise the delay is
        // the dwell left, for example delayMs 5000 with 1200 ms elapsed gives 3800, clamped to 0
        // when overdue.
        if (transitioning) {
            postOnAnimation(advanceRunnable);
        } else if (slideData.slides.size() >= 2) {
            Slide currentSlide = (Slide) ListUtils.getOrNull(slideIndex, slideData.slides);
            if ((currentSlide == null) || !currentSlide.video) {
                long delay = slideData.delayMs;
                long elapsed = now - transitionStartTime;
                long remaining = delay - elapsed;
                if (remaining < 0L) remaining = 0L;

                postDelayed(advanceRunnable, remaining);
            }
        }
    }

    /**
     * Alternates dwell phases (delayMs, or effectively unbounded for a video slide) with 300 ms
     * slide phases. Each completed phase moves transitionStartTime forward by its own length, so a
     * late call replays missed phases. Example: delayMs 5000, start 0, now 5400 runs a dwell to
     * 5000, then a slide to 5300 that lands on nextIndex, then stops, since 100 ms of the new
     * dwell is under 5000.
     */
    public final void advanceTimeline(long now) {
        List slides = slideData.slides;
        int count = slides.size();
        // With fewer than two slides there is nothing to advance, so the timeline pins to slide 0
        // and starts from now.
        if (count < 2) {
            slideIndex = 0;
            nextIndex = 0;
            transitioning = false;
            transitionStartTime = now;
            return;
        }

        // 0 is the value set by reset, so the first call after a reset starts the dwell at now.
        if (transitionStartTime == 0L) {
            transitionStartTime = now;
        }

        // Catch up on elapsed steps, bounded to 512 iterations
        int iterations = 0;
        int nextIteration;
        while (true) {
            nextIteration = iterations + 1;
            if (iterations >= 512) {
                break;
            }
            long requiredDuration;
            if (transitioning) {
                requiredDuration = 300L;
            } else {
                Slide currentSlide = (Slide) ListUtils.getOrNull(slideIndex, slides);
                if ((currentSlide != null) && currentSlide.video) {
                    // Video slides advance on their own, never by timer
                    requiredDuration = 2305843009213693951L;
                } else {
                    requiredDuration = slideData.delayMs;
                }
            }
            // A zero or negative delay stops catching up, so it cannot loop without time passing.
            if (requiredDuration <= 0L) {
                break;
            }
            long start = transitionStartTime;
            if (now - start < requiredDuration) {
                break;
            }
            transitionStartTime = start + requiredDuration;
            if (transitioning) {
                slideIndex = nextIndex;
                transitioning = false;
            } else {
                int current = slideIndex;
                nextIndex = current < count - 1 ? current + 1 : 0;
                transitioning = true;
            }
            iterations = nextIteration;
        }
        // Once 511 or more steps have been replayed, the clock snaps to now instead of keeping a
        // start far in the past.
        if (nextIteration >= 512) {
            transitionStartTime = now;
        }
    }

    /**
     * Only a ready frame on an available TextureView is copied. The thumbnail is 320 wide with the
     * view's aspect, so a 1920×1080 view gives 320×180, and a failed copy leaves no thumbnail for
     * that index.
     */
    public final void captureFrame(int index) {
        if (frameReady) {
            View surface = playerView.getVideoSurfaceView();
            TextureView textureView = surface instanceof TextureView ? (TextureView) surface : null;
            if ((textureView != null) && textureView.isAvailable()) {
                int w = getWidth();
                int h = getHeight();
                if ((w > 0) && (h > 0)) {
                    int thumbW = 320;
                    int thumbH = Math.max(1, h * 320 / w);
                    Bitmap bitmap = null;
                    try {
                        bitmap = textureView.getBitmap(thumbW, thumbH);
                    } catch (Exception ignored) {
                    }
                    if (bitmap != null) {
                        // A LinkedHashMap keeps the original insertion position when a key is put
                        // again, so re-captured indices do not count as newer for trimBitmaps.
                        bitmapCache.put(index, bitmap);
                        trimBitmaps();
                    }
                }
            }
        }
    }

    /**
     * Cover scaling for the stretched TextureView. Example: a 1000×500 view with 1920×1080 video
     * gives scale 0.5208, sx 1.0 and sy 1.125 about the centre, so the video keeps its aspect
     * ratio and the top and bottom are cropped.
     */
    public final void updateVideoTransform() {
        float w = getWidth();
        float h = getHeight();
        if ((w <= 0.0F) || (h <= 0.0F)) return;
        if ((videoWidth <= 0) || (videoHeight <= 0)) return;

        float scale = Math.max(w / videoWidth, h / videoHeight);
        View surfaceView = playerView.getVideoSurfaceView();
        TextureView textureView = surfaceView instanceof TextureView ? (TextureView) surfaceView : null;
        if (textureView == null) return;

        Matrix matrix = textureMatrix;
        matrix.reset();
        float sx = (videoWidth * scale) / w;
        float sy = (videoHeight * scale) / h;
        matrix.setScale(sx, sy, w / 2f, h / 2f);

        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    /**
     * Requests images for the current slide, the incoming one during a transition, and the one
     * after the current slide. The LinkedHashSet removes duplicates, so 4 slides at index 3 need
     * {3, 0}, and a single slide needs only {0}.
     */
    public final void prefetchSlides() {
        int count = slideData.slides.size();
        if (count == 0) return;
        if ((targetWidth <= 0) || (targetHeight <= 0)) return;

        LinkedHashSet<Integer> neededIndices = new LinkedHashSet<>();
        neededIndices.add(slideIndex);
        if (transitioning) {
            neededIndices.add(nextIndex);
        }
        neededIndices.add((slideIndex + 1) % count);

        for (int idx : neededIndices) {
            Slide slide = (Slide) ListUtils.getOrNull(idx, slideData.slides);
            if (slide == null) continue;
            String url = slide.url;
            // Video slides, empty URLs and failed indices get no image request.
            if (slide.video || (url.length() == 0) || failedIndices.contains(idx)) continue;

            // An index already requested is not requested again; only its cached drawable's
            // animation is restarted, if it has one.
            if (pendingRequests.containsKey(idx)) {
                Object drawable = drawableCache.get(idx);
                Animatable animatable = drawable instanceof Animatable ? (Animatable) drawable : null;
                if (animatable != null) {
                    animatable.start();
                }
                continue;
            }

            GlideWarmer warmer = GlideWarmer.INSTANCE;
            Context ctx = getContext();
            warmer.warm(ctx);

            int targetW = targetWidth;
            int targetH = targetHeight;
            ImageListener listener = new ImageListener(this, idx, slide, targetW, targetH, 1);
            // The listener is registered before the request starts, so the trimming loop below
            // counts it and can clear it.
            pendingRequests.put(idx, listener);

            ImageRequest request = (ImageRequest) Glide.with(
                            getContext().getApplicationContext()
                    )
                    .load(url)
                    .override(targetW, targetH);

            request.into(
                    listener,
                    null,
                    request,
                    Logger.mainExecutor
            );
        }

        // Keep at most three requests, dropping ones that are no longer needed
        while (pendingRequests.size() > 3) {
            Object key = null;

            for (Object element : pendingRequests.keySet()) {
                if (!neededIndices.contains((Integer) element)) {
                    key = element;
                    break;
                }
            }

            Integer discardIdx = (Integer) key;
            if (discardIdx == null) return;

            Drawable drawable = (Drawable) drawableCache.remove(discardIdx);
            if (drawable != null) {
                releaseDrawable(drawable);
            }

            RequestTarget rt = (RequestTarget) pendingRequests.remove(discardIdx);
            if (rt != null) {
                Glide.with(getContext().getApplicationContext()).clear(rt);
            }
        }
    }

    /**
     * Caps thumbnails at 48 by removing the oldest inserted index other than slideIndex and
     * nextIndex, and stops early if only those remain.
     */
    public final void trimBitmaps() {
        while (bitmapCache.size() > 48) {
            Integer toRemove = null;

            for (Object element : bitmapCache.keySet()) {
                Integer idx = (Integer) element;
                if ((idx != null) && ((idx == slideIndex) || (idx == nextIndex))) continue;
                toRemove = idx;
                break;
            }

            if (toRemove == null) break;

            bitmapCache.remove(toRemove);
            RequestTarget request = (RequestTarget) bitmapRequests.remove(toRemove);
            if (request != null) {
                Glide.with(getContext().getApplicationContext()).clear(request);
            }
        }
    }

    /**
     * The frame is captured before frameReady is cleared, because captureFrame needs it. Unlike
     * release, the player is only stopped and detached from its surface, not released or set to
     * null.
     */
    public final void stopVideo() {
        if (currentIndex >= 0) {
            captureFrame(currentIndex);
        }

        removeCallbacks(resetRunnable);
        if (loadJob != null) {
            loadJob.cancel(null);
        }
        loadJob = null;
        currentIndex = -1;
        frameReady = false;
        videoWidth = 0;
        videoHeight = 0;

        videoContainer.setAlpha(0f);

        VideoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            currentPlayer.setPlayWhenReady(false);
            currentPlayer.stop();
            currentPlayer.clearVideoSurface();
        }
        if (holdingPlayerLock) {
            holdingPlayerLock = false;
            MediaPool.INSTANCE.release();
        }
    }

    /**
     * Stops animations and detaches callbacks before dropping drawables, then clears their Glide
     * targets so the pending map is empty afterwards.
     */
    public final void clearDrawables() {
        // Release all cached drawables
        for (Object drawable : drawableCache.values()) {
            Drawable d = (Drawable) drawable;
            releaseDrawable(d);
        }
        drawableCache.clear();

        // Clear pending Glide requests
        ImageRequestManager requestManager = Glide.with(getContext().getApplicationContext());
        for (Object target : pendingRequests.values()) {
            RequestTarget rt = (RequestTarget) target;
            requestManager.clear(rt);
        }
        pendingRequests.clear();
    }

    /**
     * Clears images plus captured video thumbnails and their requests.
     */
    public final void clearCaches() {
        // Clear drawables
        clearDrawables();

        // Clear bitmap requests
        ImageRequestManager requestManager = Glide.with(getContext().getApplicationContext());
        for (Object target : bitmapRequests.values()) {
            RequestTarget rt = (RequestTarget) target;
            requestManager.clear(rt);
        }
        bitmapRequests.clear();
        bitmapCache.clear();
    }

    /**
     * stopVideo captures a thumbnail just before clearCaches wipes it, so a reset leaves no
     * thumbnails. The clock returns to 0 so the next advanceTimeline starts a fresh dwell, and
     * bound is left for the caller to set.
     */
    public final void reset() {
        removeCallbacks(advanceRunnable);

        // Cancel any active load job
        if (loadJob != null) {
            loadJob.cancel(null);
        }
        loadJob = null;

        // Stop video playback
        stopVideo();

        // Clear all caches
        clearCaches();

        // Reset state
        failedIndices.clear();
        slideIndex = 0;
        nextIndex = 0;
        transitioning = false;
        transitionStartTime = 0L;
    }

    /**
     * Does nothing when already unbound with no player. It keeps slideData, so a later attach or
     * visibility change can rebind through reset. Unlike stopVideo, it releases the player and
     * captures no frame.
     */
    public final void release() {
        if (!bound && (player == null)) return;

        bound = false;
        removeCallbacks(advanceRunnable);

        if (loadJob != null) {
            loadJob.cancel(null);
        }
        loadJob = null;

        removeCallbacks(resetRunnable);
        currentIndex = -1;
        frameReady = false;

        videoContainer.setAlpha(0f);

        VideoPlayer currentPlayer = player;
        if (currentPlayer != null) {
            playerView.setPlayer(null);
            currentPlayer.stop();
            currentPlayer.release();
        }
        player = null;

        if (holdingPlayerLock) {
            holdingPlayerLock = false;
            MediaPool.INSTANCE.release();
        }

        clearCaches();
    }

    /**
     * Detaching the callback stops the drawable from invalidating this view after it has left the
     * caches.
     */
    public static void releaseDrawable(Drawable drawable) {
        Animatable animatable = drawable instanceof Animatable ? (Animatable) drawable : null;
        if (animatable != null) {
            animatable.stop();
        }
        drawable.setCallback(null);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!Coroutines.isActive(scope)) {
            scope = Coroutines.createScope(
                    Logger.combine(new JobHolder(), MainDispatcherHolder.dispatcher.immediate));
        }

        // Rebinds only when unbound, with data, and visible; updatePlayback then returns early if
        // any of its own conditions fail.
        if (!bound && slideData.hasData && getVisibility() == VISIBLE) {
            reset();
            bound = true;
            prefetchSlides();
        }

        updatePlayback();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Release runs while the scope is still active, and the scope is cancelled afterwards.
        release();
        Coroutines.cancel(scope);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);

        // Any non-visible state releases the player and caches, and becoming visible again with
        // data rebinds.
        if (visibility != VISIBLE) {
            this.release();
            return;
        }
        if (!this.slideData.hasData) {
            return;
        }

        if (!Coroutines.isActive(this.scope)) {
            this.scope = Coroutines.createScope(
                    Logger.combine(new JobHolder(), MainDispatcherHolder.dispatcher.immediate));
        }
        if (!this.bound && this.isAttachedToWindow()) {
            this.reset();
            this.bound = true;
            this.prefetchSlides();
        }
        this.updatePlayback();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        SizePair pair;
        // Limits the decode size to 1920 per side and 2,073,600 pixels (1920×1080) while keeping
        // the aspect ratio, and never scales up. Example: 3840×2160 gives factors 0.5, 0.889 and
        // 0.5, so 1920×1080; 1080×1920 has a minimum factor of 1 and stays unchanged.
        if ((w > 0) && (h > 0)) {
            float maxDim = 1920f;
            float maxPixels = 2073600f;
            float scaledW = w;
            float scaledH = h;
            float scaleX = maxDim / scaledW;
            float scaleY = maxDim / scaledH;
            float scale = (float) Math.sqrt(maxPixels / (scaledW * scaledH));
            float minScale = Math.min(Math.min(scaleX, scaleY), scale);
            if (minScale < 1f) {
                scaledW *= minScale;
                scaledH *= minScale;
            }
            int newW = Math.max(1, RoundUtils.round(scaledW));
            int newH = Math.max(1, RoundUtils.round(scaledH));
            pair = new SizePair(newW, newH);
        } else {
            pair = new SizePair(0, 0);
        }

        int targetW = ((Number) pair.width).intValue();
        int targetH = ((Number) pair.height).intValue();
        // A new size drops decoded images and failure marks so images re-decode at that size;
        // thumbnails are kept.
        if ((targetW != targetWidth) || (targetH != targetHeight)) {
            targetWidth = ((Number) pair.width).intValue();
            targetHeight = ((Number) pair.height).intValue();
            clearDrawables();
            failedIndices.clear();
            if (bound) {
                prefetchSlides();
            }
        }

        updateVideoTransform();
        updatePlayback();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = (float) getWidth();
        float height = (float) getHeight();
        // Nothing is drawn before layout gives the view a size.
        if ((width <= 0.0F) || (height <= 0.0F)) return;

        canvas.drawColor(BACKGROUND_COLOR);

        if (!slideData.hasData || slideData.slides.isEmpty()) {
            videoContainer.setAlpha(0f);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        advanceTimeline(now);

        float visualIndex;
        if (!transitioning) {
            visualIndex = (float) slideIndex;
        } else {
            // Elapsed time in the 300 ms slide is clamped, so a late frame never overshoots the
            // target.
            long elapsed = ClampUtils.clampLong(now - transitionStartTime, 0L, 300L);
            float progress = elapsed / 300f;
            float t = ClampUtils.clampFloat(progress, 0f, 1f);
            // Ease with cubic-bezier(0.25, 0.1, 0.25, 1.0): solve x(guess) = t by Newton's method, then take y(guess)
            if ((t > 0f) && (t < 1f)) {
                float guess = t;
                int step = 0;
                while (true) {
                    if (step >= 6) {
                        t = cubicBezier(guess, 0.1f, 1.0f);
                        break;
                    }
                    // Error of the x curve, whose control x values are both 0.25; the slope below
                    // is its derivative, where the middle term is zero because those two values
                    // are equal.
                    float error = cubicBezier(guess, 0.25f, 0.25f) - t;
                    if (Math.abs(error) < 1e-05f) {
                        t = cubicBezier(guess, 0.1f, 1.0f);
                        break;
                    }
                    float oneMinusGuess = 1f - guess;
                    float slope = guess * 3f * guess * 0.75f
                            + (oneMinusGuess * 6f * guess * 0f + oneMinusGuess * 3f * oneMinusGuess * 0.25f);
                    if (Math.abs(slope) < 1e-05f) {
                        t = cubicBezier(guess, 0.1f, 1.0f);
                        break;
                    }
                    guess = ClampUtils.clampFloat(guess - error / slope, 0f, 1f);
                    step++;
                }
            }
            // Fractional index. Example: slideIndex 2, nextIndex 3 and eased t 0.4 give 2.4.
            // A wrap to slide 0 keeps moving forward, with slide 0 drawn at position count.
            visualIndex = slideIndex + (nextIndex < slideIndex
                    ? nextIndex + slideData.slides.size() - slideIndex
                    : nextIndex - slideIndex) * t;
        }

        // Only the two slots around the fractional position are drawn, at offset (slot − position)
        // × width: position 2.4 with width 1000 puts slot 2 at −400 and slot 3 at +600.
        int leftIndex = (int) Math.floor(visualIndex);
        int rightIndex = leftIndex + 1;

        canvas.save();
        canvas.clipRect(0f, 0f, width, height);

        if (leftIndex <= rightIndex) {
            int searchIndex = leftIndex;
            while (true) {
                if (searchIndex >= 0) {
                    float dx = (searchIndex - visualIndex) * width;
                    // A slot exactly one width away is skipped, so a settled position draws just
                    // one slide.
                    if ((dx > -width) && (dx < width)) {
                        canvas.save();
                        canvas.translate(dx, 0f);
                        canvas.clipRect(0f, 0f, width, height);

                        // The modulo maps the wrapped slot at position count back to slide 0.
                        Drawable drawable = (Drawable) drawableCache.get(searchIndex % slideData.slides.size());
                        if (drawable != null) {
                            // Intrinsic sizes below 1 (−1 means none) are raised to 1. Cover
                            // scaling, for example an 800×600 image in a 1000×500 view, uses
                            // factor 1.25, giving 1000×750 shifted up by 125.
                            float drawableW = Math.max(1, drawable.getIntrinsicWidth());
                            float drawableH = Math.max(1, drawable.getIntrinsicHeight());
                            float scaleX = width / drawableW;
                            float scaleY = height / drawableH;
                            float scaleFactor = Math.max(scaleX, scaleY);
                            float offsetX = (width - drawableW * scaleFactor) / 2f;
                            float offsetY = (height - scaleFactor * drawableH) / 2f;

                            Matrix drawMatrix = this.drawMatrix;
                            drawMatrix.reset();
                            drawMatrix.setScale(scaleFactor, scaleFactor);
                            drawMatrix.postTranslate(offsetX, offsetY);

                            int saveCount = canvas.save();
                            canvas.concat(drawMatrix);
                            drawable.setBounds(0, 0, (int) drawableW, (int) drawableH);
                            drawable.draw(canvas);
                            canvas.restoreToCount(saveCount);
                        } else {
                            // With no decoded image, a captured video thumbnail is cover-scaled
                            // into the same slot.
                            Bitmap bitmap = (Bitmap) bitmapCache.get(searchIndex % slideData.slides.size());
                            if ((bitmap != null) && !bitmap.isRecycled()) {
                                float bitmapW = bitmap.getWidth();
                                float bitmapH = bitmap.getHeight();
                                if ((bitmapW > 0.0F) && (bitmapH > 0.0F)) {
                                    float scaleFactor = Math.max(width / bitmapW, height / bitmapH);
                                    float scaledW = bitmapW * scaleFactor;
                                    float scaledH = bitmapH * scaleFactor;
                                    float left = (width - scaledW) / 2f;
                                    float top = (height - scaledH) / 2f;
                                    float right = (scaledW + width) / 2f;
                                    float bottom = (scaledH + height) / 2f;

                                    Rect srcRect = this.srcRect;
                                    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                    RectF dstRect = this.dstRect;
                                    dstRect.set(left, top, right, bottom);
                                    canvas.drawBitmap(bitmap, srcRect, dstRect, this.paint);
                                }
                            }
                        }

                        canvas.restore();
                    }
                }
                if (searchIndex == rightIndex) break;
                searchIndex++;
            }
        }

        canvas.restore();

        // The video overlay follows its slide's slot, with indices below leftIndex shifted by
        // count to match the wrap. Example: 3 slides at position 2.5 with video slide 0 give dx =
        // 0.5 × width.
        boolean shouldShowOverlay = (currentIndex >= 0) && frameReady;
        if (shouldShowOverlay) {

            float dx = ((currentIndex < leftIndex ? currentIndex + slideData.slides.size() : currentIndex)
                    - visualIndex) * width;
            if ((dx > -width) && (dx < width)) {
                videoContainer.setTranslationX(dx);
                videoContainer.setAlpha(1f);
            } else {
                videoContainer.setAlpha(0f);
            }
        } else {
            videoContainer.setAlpha(0f);
        }
    }

    /**
     * One coordinate of a cubic Bézier from 0 to 1 with control values p1 and p2; t = 0 gives 0
     * and t = 1 gives 1.
     */
    public static float cubicBezier(float t, float p1, float p2) {
        float oneMinusT = 1f - t;
        float term1 = 3f * oneMinusT * oneMinusT * t * p1;
        float term2 = 3f * oneMinusT * t * t * p2;
        float term3 = t * t * t;
        return term1 + term2 + term3;
    }


    /**
     * Assigned as the last constructor step, with this view as its argument.
     */
    public final LoadRunnable loadRunnable;

}
