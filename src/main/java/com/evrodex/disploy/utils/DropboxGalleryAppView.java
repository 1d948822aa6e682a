/*
 * Runs a full-screen slideshow of image and video slides over a solid or gradient background.
 * bind() installs a config, resolves its motion variant by name, rebuilds the background shader
 * and restarts at slide 0. showCurrentSlide() then launches image loads into the bitmaps map, or a
 * video load for a video slide, and for an image slide posts advanceTask after the remaining image
 * duration. onDraw paints the background, then draws the current slide through the transform that
 * MotionVariants.evaluate writes for the elapsed time. Video is not painted on the canvas;
 * drawSlide instead sets the alpha and transform of a child container holding a PlayerView. Attach
 * and visibility changes start playback, while stop(), reset() and detach cancel the launched
 * tasks and release the player, decoder slot and images.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.AppLog;
import unnamed.BackgroundSpec;
import unnamed.CancellableTask;
import unnamed.Clamp;
import unnamed.DecoderPools;
import unnamed.DecoderSlotPool;
import unnamed.DispatcherSet;
import unnamed.GalleryConfig;
import unnamed.GalleryListener;
import unnamed.GalleryRunnable;
import unnamed.GallerySlide;
import unnamed.ImageLoaderSetup;
import unnamed.ImageTarget;
import unnamed.LaunchedTask;
import unnamed.ListAccess;
import unnamed.ListHelper;
import unnamed.LoadedImage;
import unnamed.LogBuffer;
import unnamed.MainDispatcherHolder;
import unnamed.MathHelper;
import unnamed.MotionEngine;
import unnamed.MotionVariant;
import unnamed.MotionVariants;
import unnamed.OutlinedCalls;
import unnamed.RuntimeHelpers;
import unnamed.ShadowLayer;
import unnamed.SharedRunnable;
import unnamed.SlideImageLoad;
import unnamed.SlideTransform;
import unnamed.SlideVideoLoad;
import unnamed.SupervisorTask;
import unnamed.TaskDispatcher;
import unnamed.TaskLauncher;
import unnamed.TaskScope;
import unnamed.TaskScopes;
import unnamed.TextHelper;
import unnamed.VideoPlayer;
import unnamed.ViewCallback;

/**
 * Plays a gallery of image and video slides with motion-variant transitions over a solid or
 * gradient background.
 */
public final class DropboxGalleryAppView extends android.widget.FrameLayout {
    
    /**
     * Task for the current video slide's load; it is cancelled before a new one is launched and
     * whenever playback stops or resets.
     */
    public LaunchedTask videoJob;
    
    /**
     * Scope for every launched load, built on the main dispatcher's immediate variant with a
     * supervisor; detach cancels it and the next attach recreates it.
     */
    public TaskScope scope;
    
    public final android.graphics.Paint backgroundPaint;
    
    public final android.graphics.Paint slidePaint;
    
    public final android.graphics.Matrix slideMatrix;
    
    public final android.graphics.Matrix drawableMatrix;
    
    public final android.graphics.RectF slideRect;
    
    /**
     * Positions for the three shade colours of each side-shadow gradient in drawSlide, running
     * from the outer edge (transparent) to the slide edge (darkest).
     */
    public static final float[] GRADIENT_STOPS = {0.0F, 0.65F, 1.0F};

    /**
     * Two shadow layers, both black at alpha 26, drawn on each side of a slide that is narrower
     * than the view.
     */
    public static final List SHADOWS = ListHelper.of(new ShadowLayer[]{
            new ShadowLayer(10.0F, 15.0F, -3.0F, Color.argb(26, 0, 0, 0)),
            new ShadowLayer(4.0F, 6.0F, -4.0F, Color.argb(26, 0, 0, 0))});
    
    public GalleryConfig slideshow = new GalleryConfig();
    
    public MotionVariant animation = MotionVariants.none;
    
    /**
     * Gates showCurrentSlide; bind, attach and visibility set it, and stop() clears it so the next
     * attach or show can restart from a reset.
     */
    public boolean started;
    
    public int currentIndex;
    
    /**
     * Time base for the motion variant; onDraw evaluates the animation at now minus this value.
     */
    public long animStartMs;
    
    /**
     * Set only while zero and zeroed only by reset(); the image delay subtracts the time since
     * this mark, e.g. a 5000 ms image duration with 1200 ms already elapsed posts advanceTask
     * after 3800 ms.
     */
    public long slideStartMs;
    
    public android.graphics.Shader backgroundShader;
    
    /**
     * While true and pendingIndex is 0 or more, onDraw fades out the pendingIndex slide rather
     * than drawing the current one.
     */
    public boolean transitioning;
    
    public long transitionStartMs;
    
    /**
     * Index of the slide being faded out, or -1 for none; showCurrentSlide reads it to tell
     * whether a video is being left for an image.
     */
    public int pendingIndex = -1;
    
    /**
     * Written by MotionVariants.evaluate on every non-transition frame, so it always holds the
     * pose for the latest draw.
     */
    public final SlideTransform currentTransform = new SlideTransform();
    
    public final SlideTransform targetTransform = new SlideTransform();
    
    public final android.widget.FrameLayout videoContainer;
    
    public final PlayerView playerView;
    
    /**
     * Decoded images keyed by slide index; an entry means that index needs no further load.
     */
    public final java.util.LinkedHashMap bitmaps = new LinkedHashMap<>();
    
    public final java.util.HashMap glideTargets = new HashMap<>();
    
    /**
     * Slide indices that loadOrPlaySlide treats as already handled, so no load is launched for
     * them.
     */
    public final java.util.HashSet skippedSlides = new HashSet<>();
    
    /**
     * Slide index to running image-load task; an entry blocks duplicate launches, and reset() and
     * stop() cancel and clear them all.
     */
    public final java.util.HashMap pendingLoads = new HashMap<>();
    
    /**
     * Index of the slide the video player serves, -1 when none.
     */
    public int videoIndex;
    
    public boolean videoReady;
    
    public boolean videoVisible;
    
    /**
     * True while this view holds a slot from DecoderPools.videoDecoders; releaseDecoderSlot
     * returns it only once, so repeated release calls are harmless.
     */
    public boolean decoderHeld;
    
    public VideoPlayer player;
    
    /**
     * Video dimensions stay zero until known; applyVideoScale does nothing while either is zero.
     */
    public int videoWidth;
    
    public int videoHeight;
    
    /**
     * Horizontal span of the video surface, computed by applyVideoScale and consumed by
     * layoutVideo; it stays empty until a video size is known.
     */
    public final android.graphics.RectF viewRect;
    
    public final GalleryRunnable advanceTask;
    
    public final GalleryRunnable restartTask;
    
    public final SharedRunnable frameTask;
    
    public final ViewCallback attachTask;

    public final GalleryListener playerListener;

    public DropboxGalleryAppView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The Paint flag 1 is ANTI_ALIAS_FLAG. setWillNotDraw(false) is required because a
        // FrameLayout otherwise skips onDraw, and the background and image slides are painted
        // there.
        super(context, attributeSet, defStyleAttr);
        SupervisorTask supervisor = new SupervisorTask();
        TaskDispatcher defaultDispatcher = DispatcherSet.defaultDispatcher;
        scope = TaskScopes.create(RuntimeHelpers.combine(supervisor, MainDispatcherHolder.dispatcher.immediate));
        backgroundPaint = OutlinedCalls.createPaint(1, true);
        slidePaint = new Paint(1);
        slideMatrix = new Matrix();
        drawableMatrix = new Matrix();
        slideRect = new RectF();
        videoIndex = -1;
        viewRect = new RectF();
        advanceTask = new GalleryRunnable(this, 0);
        restartTask = new GalleryRunnable(this, 1);
        frameTask = new SharedRunnable(this, 16);
        attachTask = new ViewCallback(this, 1);
        setWillNotDraw(false);
        setClipChildren(true);
        setClipToPadding(true);
        FrameLayout layout = new FrameLayout(context);
        layout.setClipChildren(true);
        // The video container starts fully transparent; only drawSlide raises its alpha, and only
        // once videoVisible is true.
        layout.setAlpha(0.0F);
        videoContainer = layout;
        View view = LayoutInflater.from(context).inflate(R.layout.view_gallery_player, videoContainer, false);
        playerView = (PlayerView) view;
        // 3 = fill the container
        playerView.setResizeMode(3);
        playerView.setUseController(false);
        videoContainer.addView(playerView);
        // -1 is MATCH_PARENT, but layoutVideo later measures and positions the container by hand
        // to fit viewRect.
        addView(videoContainer, new FrameLayout.LayoutParams(-1, -1));
        playerListener = new GalleryListener(this, 0);
    }

    public DropboxGalleryAppView(Context context, AttributeSet attributeSet) {
        // Mask 4 leaves bit value 2 clear, so the attribute set is passed through.
        this(context, attributeSet, 4, 0);
    }

    // Default-argument bridge: bit 2 of the mask drops the attribute set.
    public DropboxGalleryAppView(Context context, AttributeSet attributeSet, int defaultsMask, int marker) {
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, 0);
    }

    public DropboxGalleryAppView(Context context) {
        // Mask 6 includes bit value 2, so the bridge passes a null attribute set.
        this(context, (AttributeSet)null, 6, 0);
    }

    /**
     * Stops an animated drawable and detaches its callback so it no longer invalidates this view
     * after release; the argument must not be null.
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

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!TaskScopes.isActive(scope)) {
            SupervisorTask supervisor = new SupervisorTask();
            TaskDispatcher defaultDispatcher = DispatcherSet.defaultDispatcher;
            scope = TaskScopes.create(RuntimeHelpers.combine(supervisor, MainDispatcherHolder.dispatcher.immediate));
        }
        if (!started && slideshow.enabled && getVisibility() == 0) {
            if (slideshow.slides.isEmpty()) {
                started = true;
                invalidate();
            } else {
                reset();
                started = true;
                showCurrentSlide();
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        stop();
        TaskScopes.cancel(scope);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != 0) {
            stop();
        } else if (slideshow.enabled && !started && isAttachedToWindow()) {
            if (slideshow.slides.isEmpty()) {
                started = true;
                invalidate();
            } else {
                reset();
                started = true;
                showCurrentSlide();
            }
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutVideo();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldwidth, int oldheight) {
        super.onSizeChanged(w, h, oldwidth, oldheight);
        updateBackgroundShader();
        applyVideoScale();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        android.graphics.Shader shader = backgroundShader;
        android.graphics.Paint paint = backgroundPaint;
        paint.setShader(shader);
        int bgc;
        if (shader == null) {
            Integer firstColor = (Integer)ListAccess.firstOrNull(slideshow.background.colors);
            bgc = firstColor != null ? firstColor.intValue() : 0;
            if (Color.alpha(bgc) != 0) {
                paint.setColor(bgc);
                canvas.drawRect(0.0F, 0.0F, (float)getWidth(), (float)getHeight(), paint);
                paint.setShader((android.graphics.Shader)null);
            }
        } else {
            paint.setColor(-16777216);
            canvas.drawRect(0.0F, 0.0F, (float)getWidth(), (float)getHeight(), paint);
            paint.setShader((android.graphics.Shader)null);
        }

        if (transitioning) {
            if (pendingIndex < 0) {
                return;
            }

            // The fade runs 300 ms: 150 ms into a transition gives t = 0.5, so the outgoing slide
            // draws at half its target alpha. With no pending slide only the background is drawn.
            float t = Clamp.clampFloat((float)(SystemClock.elapsedRealtime() - transitionStartMs) / 300.0F, 0.0F, 1.0F);
            float alpha = (1.0F - t) * targetTransform.alpha;
            drawSlide(canvas, pendingIndex, targetTransform, alpha);
        } else {
            MotionEngine engine = MotionVariants.engine;
            long animElapsed = SystemClock.elapsedRealtime() - animStartMs;
            MotionVariants.evaluate(animation, animElapsed, currentTransform);
            drawSlide(canvas, currentIndex, currentTransform, currentTransform.alpha);
        }
    }

    /**
     * Applies a config. When it equals the current one and playback has started, only the
     * animation is re-resolved and logged; otherwise state is reset and playback restarts at slide
     * 0. The field is assigned before reset() so that reset and the shader rebuild see the new
     * config.
     */
    public final void bind(GalleryConfig newSlideshow) {
        BackgroundSpec background = newSlideshow.background;
        List slides = newSlideshow.slides;
        String rawAnimationName = newSlideshow.animation;
        nd0Check:
        {
        }
        GalleryConfig prev = slideshow;
        boolean sameContent = newSlideshow.equals(prev) && started;
        slideshow = newSlideshow;
        MotionVariant resolved = MotionVariants.none;
        String key;
        // A null, empty or whitespace-only name means no animation. A name not found after
        // normalisation is logged as a warning and also falls back to none.
        if (rawAnimationName != null) {
            key = TextHelper.trim(rawAnimationName).toString();
        } else {
            key = null;
        }

        if (key == null) {
            key = "";
        }

        if (key.length() != 0) {
            MotionVariant match = (MotionVariant)MotionVariants.byName.get(MotionVariants.normalize(key));
            if (match != null) {
                resolved = match;
            } else {
                String warning = OutlinedCalls.join("unknown animation '", key, "' \u2014 the web falls back to no animation");
                Log.w("Disploy", "[MotionVariants] ".concat(warning));
                LogBuffer.INSTANCE.add("W", "MotionVariants", warning, null);
                RuntimeHelpers.record("W", "MotionVariants", warning);
            }
        }

        animation = resolved;
        int slideCount = slides.size();
        String motion = animation.name;
        boolean fullScreen = newSlideshow.fullScreen;
        long image = newSlideshow.imageDurationMs;
        long video = newSlideshow.videoDurationMs;
        String videoText = video > 0L ? video + "ms" : "clip length + 1s";
        // Fewer than two colours logs the single colour as eight-digit ARGB hex, or #00000000 when
        // the list is empty.
        String backgroundText = background.colors.size() < 2 ? String.format("#%08X", Arrays.copyOf(new Object[]{Integer.valueOf(background.colors.isEmpty() ? 0 : ((Number)ListAccess.first(background.colors)).intValue())}, 1)) : "gradient";
        String msg = "bind \u2192 slides=" + slideCount + " animation='" + rawAnimationName + "'\u2192" + motion + " fullScreen=" + fullScreen + " image=" + image + "ms video=" + videoText + " background=" + backgroundText;
        AppLog.info("DropboxGalleryView", msg);
        if (!sameContent) {
            reset();
            updateBackgroundShader();
            started = true;
            if (slides.isEmpty()) {
                AppLog.warn("DropboxGalleryView", "nothing playable in this instance \u2014 showing the background only");
                invalidate();
            } else {
                currentIndex = 0;
                showCurrentSlide();
            }
        }
    }

    /**
     * Leaves the shader null when the view has no size yet or fewer than two colours are given;
     * onDraw then uses the solid colour. The stops must match the colours in count, as both
     * gradient constructors require.
     */
    public final void updateBackgroundShader() {
        float w = (float)getWidth();
        float h = (float)getHeight();
        BackgroundSpec background = this.slideshow.background;
        this.backgroundShader = null;
        if (!(w <= 0.0F) && !(h <= 0.0F)) {
            android.graphics.Shader shader = null;
            if (background.colors.size() >= 2) {
                int[] colors = new int[background.colors.size()];
                int i = 0;

                for(Iterator colorIterator = ((Iterable)background.colors).iterator(); colorIterator.hasNext(); ++i) {
                    int color = ((Number)colorIterator.next()).intValue();
                    colors[i] = color;
                }

                float[] positions = new float[background.stops.size()];
                i = 0;

                for(Iterator stopIterator = ((Iterable)background.stops).iterator(); stopIterator.hasNext(); ++i) {
                    float position = ((Number)stopIterator.next()).floatValue();
                    positions[i] = position;
                }

                if (background.radial) {
                    // The radial gradient is centred in the view with a radius of half the larger
                    // side, so its last stop reaches the edge midpoints of the longer axis.
                    shader = new RadialGradient(w / 2.0F, h / 2.0F, Math.max(w, h) / 2.0F, colors, positions, Shader.TileMode.CLAMP);
                } else {
                    // The angle is in degrees, with 0 running bottom to top and 90 left to right.
                    // The extent is the box projected onto that direction. For a 200x100 view at
                    // 90 degrees: extent 200, dx 100, giving a gradient from (0,50) to (200,50).
                    double radians = Math.toRadians((double)background.angle);
                    float xx = (float)Math.sin(radians);
                    float yy = -((float)Math.cos(radians));
                    float extent = Math.abs(w * xx) + Math.abs(h * yy);
                    float dx = xx * extent / 2.0F;
                    float dy = yy * extent / 2.0F;
                    shader = new LinearGradient(w / 2.0F - dx, h / 2.0F - dy, w / 2.0F + dx, h / 2.0F + dy, colors, positions, Shader.TileMode.CLAMP);
                }
            }

            this.backgroundShader = shader;
        }
    }

    /**
     * Does nothing unless started with at least one slide. It clears any transition, drops a
     * queued advance, and clamps the index only for looking up the incoming slide.
     */
    public final void showCurrentSlide() {
        if (started && !slideshow.slides.isEmpty()) {
            transitioning = false;
            removeCallbacks((Runnable)advanceTask);
            int idx = Clamp.clampInt(currentIndex, 0, slideshow.slides.size() - 1);
            GallerySlide incoming = (GallerySlide)slideshow.slides.get(idx);
            // Leaving a video slide for an image one stops and empties the player, hides the video
            // and frees the decoder slot; the player object itself is kept.
            boolean crossfadeVideo = pendingIndex >= 0 && ((GallerySlide)slideshow.slides.get(Clamp.clampInt(pendingIndex, 0, slideshow.slides.size() - 1))).isVideo && !incoming.isVideo;
            if (crossfadeVideo) {
                VideoPlayer activePlayer = player;
                if (activePlayer != null) {
                    activePlayer.setPlaying(false);
                    activePlayer.stop();
                    activePlayer.clearItems();
                }

                videoIndex = -1;
                videoVisible = false;
                videoContainer.setAlpha(0.0F);
                releaseDecoderSlot();
            }

            pendingIndex = -1;
            animStartMs = SystemClock.elapsedRealtime();
            if (slideStartMs == 0L) {
                slideStartMs = animStartMs;
            }

            MotionEngine engine = MotionVariants.engine;
            // Evaluating at 0 ms makes the first frame start from the motion's initial pose.
            MotionVariants.evaluate(animation, 0L, currentTransform);
            videoContainer.setAlpha(0.0F);
            int slideIndex = currentIndex;
            // A video slide resets all video state and replaces any earlier video job; no advance
            // is posted here, so its timing is left to the launched load.
            if (incoming.isVideo) {
                videoIndex = slideIndex;
                videoVisible = false;
                videoReady = false;
                videoWidth = 0;
                videoHeight = 0;
                CancellableTask previousJob = videoJob;
                if (previousJob != null) {
                    previousJob.cancel(null);
                }

                videoJob = TaskLauncher.launch(scope, null, new SlideVideoLoad(this, slideIndex, incoming, null, 0), 3);
            } else {
                loadOrPlaySlide(slideIndex);
                long dwell = SystemClock.elapsedRealtime() - slideStartMs;
                postDelayed((Runnable)advanceTask, Math.max(0L, slideshow.imageDurationMs - dwell));
            }

            // Preloads the next image with wrap-around: with 3 slides, current 2 gives next 0. A
            // single slide gives next == current and is skipped.
            int next = (currentIndex + 1) % slideshow.slides.size();
            if (next != currentIndex) {
                GallerySlide nextSlide = (GallerySlide)ListAccess.getOrNull(next, slideshow.slides);
                if (nextSlide != null && !nextSlide.isVideo) {
                    loadOrPlaySlide(next);
                }
            }

            // The frame task is removed before it is reposted, so only one copy is ever queued.
            removeCallbacks((Runnable)frameTask);
            postOnAnimation((Runnable)frameTask);
            invalidate();
        }
    }

    /**
     * Measures the container exactly (1073741824 is MeasureSpec.EXACTLY) to viewRect and places it
     * at the top. The centre pivot makes drawSlide's scale and rotation act about its middle.
     */
    public final void layoutVideo() {
        android.graphics.RectF rect = viewRect;
        if (!(rect.width() <= 0.0F) && !(rect.height() <= 0.0F)) {
            int w = MathHelper.roundToInt(rect.width());
            int h = MathHelper.roundToInt(rect.height());
            int spec = MeasureSpec.makeMeasureSpec(w, 1073741824);
            int heightSpec = MeasureSpec.makeMeasureSpec(h, 1073741824);
            this.videoContainer.measure(spec, heightSpec);
            int left = MathHelper.roundToInt(rect.left);
            int top = 0;
            this.videoContainer.layout(left, top, left + w, top + h);
            this.videoContainer.setPivotX((float)w / 2.0F);
            this.videoContainer.setPivotY((float)h / 2.0F);
        }
    }

    /**
     * Fits the video like an image slide: full screen uses the view width, otherwise the width
     * follows the video aspect at full height. The texture matrix then rescales the stretched
     * content to cover the surface. For a 1920x1080 view and a 1080x1920 video, the
     * non-full-screen surface is 607.5 wide, and scale = 0.5625 gives matrix (1,1). Full screen
     * gives scale 1.78 and matrix (1, 3.16), a centre crop.
     */
    public final void applyVideoScale() {
        float w = (float)this.getWidth();
        float h = (float)this.getHeight();
        if (!(w <= 0.0F) && !(h <= 0.0F) && this.videoWidth > 0 && this.videoHeight > 0) {
            float fit = (float)this.videoWidth;
            float fit2 = (float)this.videoHeight;
            float surface;
            if (this.slideshow.fullScreen) {
                surface = w;
            } else {
                surface = fit * h / fit2;
            }

            float left = (w - surface) / 2.0F;
            float rightx = (w + surface) / 2.0F;
            this.viewRect.set(left, 0.0F, rightx, h);
            this.layoutVideo();
            float scaledWidth = (float)this.videoWidth;
            float scaledHeight = (float)this.videoHeight;
            float scale = Math.max(surface / scaledWidth, h / scaledHeight);
            float ox = surface / 2.0F;
            float oy = h / 2.0F;
            android.view.View surfaceView = this.playerView.getVideoSurfaceView();
            // The transform is applied only when PlayerView renders to a TextureView; other
            // surfaces keep their default scaling.
            android.view.TextureView textureView = surfaceView instanceof android.view.TextureView ? (android.view.TextureView)surfaceView : null;
            if (textureView != null) {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.setScale((float)this.videoWidth * scale / surface, (float)this.videoHeight * scale / h, ox, oy);
                textureView.setTransform(matrix);
                textureView.invalidate();
            }

        }
    }

    public final void releaseVideo() {
        videoIndex = -1;
        videoVisible = false;
        videoContainer.setAlpha(0.0F);
        VideoPlayer activePlayer = player;
        if (activePlayer != null) {
            // Unbinds the player from the view before stopping and releasing it, so the view never
            // holds a released player.
            playerView.setPlayer(null);
            activePlayer.stop();
            activePlayer.release();
        }

        player = null;
        releaseDecoderSlot();
    }

    /**
     * Returns the slot to the shared video decoder pool and logs how many slots are left.
     */
    public final void releaseDecoderSlot() {
        if (decoderHeld) {
            decoderHeld = false;
            DecoderSlotPool pool = DecoderPools.videoDecoders;
            pool.release();
            String msg = OutlinedCalls.wrap(pool.available(), "decoder slot released (avail now ", ")");
            Log.d("Disploy", "[DropboxGalleryView] ".concat(msg));
            LogBuffer.INSTANCE.add("D", "DropboxGalleryView", msg, null);
            RuntimeHelpers.record("D", "DropboxGalleryView", msg);
        }
    }

    /**
     * A slide that is already cached, skipped or loading gets no new load; the only effect is
     * restarting an animated drawable if the cached image has one. Otherwise an image slide starts
     * a SlideImageLoad, recorded in pendingLoads. Video slides and out-of-range indices are
     * ignored.
     */
    public final void loadOrPlaySlide(int index) {
        Integer key = index;
        boolean cached = this.bitmaps.containsKey(key);

        if (cached || this.skippedSlides.contains(index) || this.pendingLoads.containsKey(index)) {
            LoadedImage image = (LoadedImage)this.bitmaps.get(index);
            android.graphics.drawable.Drawable drawable;
            if (image != null) {
                drawable = image.drawable;
            } else {
                drawable = null;
            }

            android.graphics.drawable.Animatable animatable;
            if (drawable instanceof android.graphics.drawable.Animatable) {
                animatable = (android.graphics.drawable.Animatable)drawable;
            } else {
                animatable = null;
            }

            if (animatable != null) {
                animatable.start();
            }

        } else {
            GallerySlide slide = (GallerySlide)ListAccess.getOrNull(index, this.slideshow.slides);
            if (slide != null) {
                if (slide.isVideo) {
                    return;
                }

                // The image loader setup runs before each launch, since the load task depends on
                // it.
                ImageLoaderSetup.INSTANCE.ensureInitialized(this.getContext());
                this.pendingLoads.put(index, TaskLauncher.launch(this.scope, null, new SlideImageLoad(this, slide, index, null), 3));
            }

        }
    }

    /**
     * Draws nothing for a negative index or an alpha of zero or less. A video slide is never
     * painted here; its container's properties are set instead, and it stays transparent until
     * videoVisible.
     */
    public final void drawSlide(Canvas canvas, int index, SlideTransform t, float alpha) {
        if (index >= 0 && !(alpha <= 0.0F)) {
            GallerySlide slide = (GallerySlide)ListAccess.getOrNull(index, this.slideshow.slides);
            if (slide != null) {
                if (slide.isVideo) {
                    if (!this.videoVisible) {
                        alpha = 0.0F;
                    } else {
                        alpha = Clamp.clampFloat(alpha, 0.0F, 1.0F);
                    }

                    android.view.View container = this.videoContainer;
                    container.setAlpha(alpha);
                    container.setTranslationX(t.translationX);
                    container.setTranslationY(t.translationY);
                    container.setScaleX(t.scaleX);
                    container.setScaleY(t.scaleY);
                    container.setRotation(t.rotation);
                } else {
                    LoadedImage cached = (LoadedImage)this.bitmaps.get(index);
                    if (cached != null) {
                        float w = (float)this.getWidth();
                        float h = (float)this.getHeight();
                        if (!(w <= 0.0F) && !(h <= 0.0F)) {
                            float iw = cached.width;
                            float ih = cached.height;
                            if (!(iw <= 0.0F) && !(ih <= 0.0F)) {
                                float width;
                                // Non-full-screen keeps the image aspect at full height. For
                                // example, a 1920x1080 view and an 800x600 image give width 1440
                                // and a frame running from 240 to 1680.
                                if (this.slideshow.fullScreen) {
                                    width = w;
                                } else {
                                    width = h * iw / ih;
                                }

                                float left = (w - width) / 2.0F;
                                float right = (w + width) / 2.0F;
                                android.graphics.RectF frame = this.slideRect;
                                frame.set(left, 0.0F, right, h);
                                // Moves the frame centre to the origin, rotates, scales, then
                                // moves it back plus the motion translation, so motion acts about
                                // the slide centre.
                                android.graphics.Matrix matrix = this.slideMatrix;
                                matrix.reset();
                                matrix.postTranslate(-frame.centerX(), -frame.centerY());
                                matrix.postRotate(t.rotation);
                                matrix.postScale(t.scaleX, t.scaleY);
                                matrix.postTranslate(frame.centerX() + t.translationX, frame.centerY() + t.translationY);
                                // The alpha is converted to 0..255; 0.5 gives 128. Only partial
                                // alpha pays for an offscreen layer.
                                int alphaInt = MathHelper.roundToInt(Clamp.clampFloat(alpha, 0.0F, 1.0F) * 255.0F);
                                int saveCount = alphaInt < 255 ? canvas.saveLayerAlpha(0.0F, 0.0F, w, h, alphaInt) : canvas.save();
                                canvas.concat(matrix);
                                // A frame covering the full width is just clipped. A narrower one
                                // first gets a soft shadow strip outside each edge; these are
                                // drawn after the matrix so they move with the slide.
                                if (frame.left <= 0.0F && frame.right >= (float)this.getWidth()) {
                                    canvas.clipRect(frame);
                                } else {
                                    // Side shadows when the slide does not cover the full width
                                    android.graphics.Paint p = this.slidePaint;
                                    Iterator shadowIterator = SHADOWS.iterator();

                                    while (shadowIterator.hasNext()) {
                                        ShadowLayer shadow = (ShadowLayer)shadowIterator.next();
                                        float blur = shadow.blur;
                                        float spread = shadow.spread;
                                        int color = shadow.color;
                                        float offsetY = shadow.offsetY;
                                        float innerLeft = frame.left - spread;
                                        float innerRight = frame.right + spread;
                                        if (!(innerRight - innerLeft <= 0.0F)) {
                                            float top = frame.top + offsetY;
                                            float bottom = frame.bottom + offsetY;
                                            int base = color;
                                            int[] shades = new int[]{0, Color.argb(OutlinedCalls.scaleAlpha(Color.alpha(base), 0.2F, 0, 255), Color.red(base), Color.green(base), Color.blue(base)), Color.argb(OutlinedCalls.scaleAlpha(Color.alpha(base), 0.5F, 0, 255), Color.red(base), Color.green(base), Color.blue(base))};
                                            float outerLeft = innerLeft - blur;
                                            // Each gradient runs from the outer blur edge inward,
                                            // from transparent to the darkest shade at the slide
                                            // edge.
                                            p.setShader((android.graphics.Shader)(new LinearGradient(outerLeft, 0.0F, innerLeft, 0.0F, shades, GRADIENT_STOPS, Shader.TileMode.CLAMP)));
                                            canvas.drawRect(outerLeft, top, innerLeft, bottom, p);
                                            float outerRight = innerRight + blur;
                                            p.setShader((android.graphics.Shader)(new LinearGradient(outerRight, 0.0F, innerRight, 0.0F, shades, GRADIENT_STOPS, Shader.TileMode.CLAMP)));
                                            canvas.drawRect(innerRight, top, outerRight, bottom, p);
                                        }
                                    }

                                    p.setShader((android.graphics.Shader)null);
                                    canvas.clipRect(frame);
                                }

                                // Cover scaling: for an 800x600 image in a 1440x1080 frame, fill =
                                // 1.8. In full screen (1920 wide), fill = max(2.4, 1.8) = 2.4, so
                                // the image becomes 1920x1440 and is clipped top and bottom.
                                float fill = Math.max(width / iw, h / ih);
                                android.graphics.drawable.Drawable d = cached.drawable;
                                // The drawable's intrinsic size can differ from the recorded image
                                // size; it is clamped to at least 1 so the scale never divides by
                                // zero.
                                float dw = (float)Math.max(1, d.getIntrinsicWidth());
                                float dh = (float)Math.max(1, d.getIntrinsicHeight());
                                android.graphics.Matrix imageMatrix = this.drawableMatrix;
                                imageMatrix.reset();
                                imageMatrix.setScale(iw * fill / dw, ih * fill / dh);
                                imageMatrix.postTranslate(frame.centerX() - iw * fill / 2.0F, frame.centerY() - ih * fill / 2.0F);
                                canvas.concat(imageMatrix);
                                d.setBounds(0, 0, (int)dw, (int)dh);
                                d.draw(canvas);
                                // Undoes the layer, clip and both matrix concatenations in one
                                // call.
                                canvas.restoreToCount(saveCount);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Each cached drawable is released before the map is cleared, and each Glide target is cleared
     * through the application context.
     */
    public final void releaseImages() {
        java.util.LinkedHashMap images = this.bitmaps;

        for (LoadedImage image : (Iterable<LoadedImage>) images.values()) {
            releaseDrawable(image.drawable);
        }

        images.clear();
        java.util.HashMap targets = this.glideTargets;

        for (ImageTarget target : (Iterable<ImageTarget>) targets.values()) {
            Glide.with(this.getContext().getApplicationContext()).clear(target);
        }

        targets.clear();
    }

    /**
     * Unlike stop(), this runs unconditionally and also forgets skipped slides, the indices and
     * the dwell mark; it does not change started.
     */
    public final void reset() {
        this.removeCallbacks((Runnable)this.frameTask);
        this.removeCallbacks((Runnable)this.advanceTask);
        this.removeCallbacks((Runnable)this.restartTask);
        java.util.HashMap loads = this.pendingLoads;

        for (CancellableTask load : (Iterable<CancellableTask>) loads.values()) {
            load.cancel(null);
        }

        loads.clear();
        CancellableTask job = this.videoJob;
        if (job != null) {
            job.cancel(null);
        }

        this.videoJob = null;
        this.releaseVideo();
        this.releaseImages();
        this.skippedSlides.clear();
        this.transitioning = false;
        this.pendingIndex = -1;
        this.currentIndex = 0;
        this.slideStartMs = 0L;
    }

    /**
     * Runs only when playback has started or a player still exists. It clears started so attach or
     * visibility can restart, but it keeps currentIndex and skippedSlides; those restart paths
     * call reset() first anyway.
     */
    public final void stop() {
        if (started || player != null) {
            started = false;
            this.removeCallbacks((Runnable)this.frameTask);
            this.removeCallbacks((Runnable)this.advanceTask);
            this.removeCallbacks((Runnable)this.restartTask);
            java.util.HashMap loads = this.pendingLoads;

            for (CancellableTask load : (Iterable<CancellableTask>) loads.values()) {
                load.cancel(null);
            }

            loads.clear();
            CancellableTask job = this.videoJob;
            if (job != null) {
                job.cancel(null);
            }

            this.videoJob = null;
            this.releaseVideo();
            this.releaseImages();
        }
    }
}
