/*
 * Shows a timed slideshow of images from a shared ImageCache, sliding horizontally to the next
 * slide over 300 ms with an ease-out curve and fading newly loaded images in over 320 ms. The
 * slide clock lives in slideIndex, nextIndex, transitioning and lastAdvanceTime. advance moves
 * that clock forward to a given time and is called both from scheduleNext, which posts
 * advanceRunnable, and from onDraw. Whenever the resting slide changes, prefetchSlides queues
 * loads for the current slide, the one after it and slide 0, and joins loads already in flight.
 * Nothing is fetched until onSizeChanged sets a positive imageWidth, and without data a
 * placeholder message is drawn.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.CachedImage;
import unnamed.ClampUtils;
import unnamed.CollectionUtils;
import unnamed.EntryMap;
import unnamed.ErrorCallback;
import unnamed.FrameRunnable2;
import unnamed.ImageCache;
import unnamed.ImageLoadTask;
import unnamed.ListFactory;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.SizePair;
import unnamed.Slide;
import unnamed.SlideshowData;
import unnamed.StringUtils;
import unnamed.SuccessCallback;

public final class GoogleSlidesAppView extends View {
    /**
     * Used as the background whenever slideshow.background is 0.
     */
    public static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
    public static final int TEXT_COLOR = Color.parseColor("#5F6368");
    public final TextPaint textPaint;
    public final FrameRunnable2 advanceRunnable;
    public final Paint fillPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    public final HashMap<Integer, Shader> gradientCache= new HashMap<>();
    /**
     * Size the cached gradients were built for; any other size empties gradientCache.
     */
    public float gradientWidth;
    public float gradientHeight;
    /**
     * Width used in image cache keys and load requests; it stays 0 until the first non-zero
     * onSizeChanged, and prefetchSlides does nothing while it is not positive.
     */
    public int imageWidth;
    public SlideshowData slideshow= new SlideshowData();
    /**
     * slideIndex is the slide shown at rest and nextIndex the target of the running slide;
     * transitioning is true during the 300 ms move, and lastAdvanceTime is the clock time of the
     * last phase change, with 0 meaning not started.
     */
    public int slideIndex;
    public int nextIndex;
    public boolean transitioning;
    public long lastAdvanceTime;
    /**
     * prefetchSlides skips any cache key in this set; bind empties it.
     */
    public final HashSet<String> pendingKeys= new HashSet<>();
    /**
     * Slide index that prefetching last ran for; -1 forces the next advance to prefetch again.
     */
    public int displayedIndex= -1;
    /**
     * Fade-in start time per cache key, compared with SystemClock.elapsedRealtime in scheduleNext
     * and onDraw; a missing entry means no fade.
     */
    public final HashMap<String, Long> loadTimes= new HashMap<>();

    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    public GoogleSlidesAppView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // Filtering and dithering smooth the bitmaps that onDraw scales to fit the view.
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        textPaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
        advanceRunnable= new FrameRunnable2(this, 22);
    }

    public GoogleSlidesAppView(Context context, AttributeSet attrs){
        this(context, attrs, 4, 0);
    }
    // Bit 2 of defaultsMask drops the attribute set.
    public GoogleSlidesAppView(Context context, AttributeSet attrs, int defaultsMask, int marker){
        this(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
    }
    public GoogleSlidesAppView(Context context){
        this(context, null, 6, 0);
    }

    /**
     * Applies CollectionUtils.scale with the factor and the range 0 to 255 to each channel, then
     * rebuilds the color with Color.rgb, so the result is opaque whatever the input alpha.
     */
    public static int dimColor(int color, float factor) {
        return Color.rgb(CollectionUtils.scale(Color.red(color), factor, 0, 255),
                CollectionUtils.scale(Color.green(color), factor, 0, 255),
                CollectionUtils.scale(Color.blue(color), factor, 0, 255));
    }

    /**
     * Resets the slide clock, fade times and pending keys for the new data, then prefetches,
     * restarts the timer and redraws.
     */
    public final void bind(SlideshowData slideshow){
        this.slideshow= slideshow;
        this.slideIndex= 0;
        this.nextIndex= 0;
        this.transitioning= false;
        this.lastAdvanceTime= 0L;
        this.displayedIndex= -1;
        this.loadTimes.clear();
        this.pendingKeys.clear();
        String msg= "bind \u2192 slides=" + slideshow.slides.size() + " every=" + slideshow.intervalMs + "ms hasData=" + slideshow.hasData;
        Log.i("Disploy", "[GoogleSlidesAppView] " + msg);
        AnalyticsLogger.instance.log("I", "GoogleSlidesAppView", msg, null);
        Logger.log("I", "GoogleSlidesAppView", msg);
        prefetchSlides();
        scheduleNext();
        invalidate();
    }


    public final void advance(final long time) {
        int size= this.slideshow.slides.size();

        // With one slide or none there are no transitions; the view stays on slide 0 and the clock
        // follows time.
        if (size < 2) {
            this.slideIndex= 0;
            this.nextIndex= 0;
            this.transitioning= false;
            this.lastAdvanceTime= time;
            if (this.displayedIndex != 0) {
                this.displayedIndex= 0;
                prefetchSlides();
            }
            return;
        }
        // The first call only starts the clock, so the first interval counts from this moment.
        if (this.lastAdvanceTime == 0) {
            this.lastAdvanceTime= time;
        }
        // Bounded catch-up loop; after too many steps the clock is resynced
        int iterations= 0;
        int iterCount;
        while (true) {
            iterCount= iterations + 1;
            if (iterations >= 512) {

                break;
            }
            // Each step consumes one phase: intervalMs of rest, then 300 ms of movement. Example
            // with intervalMs 5000, lastAdvanceTime 1000 and time 6400: rest ends at 6000 and a
            // move to nextIndex begins; the move ends at 6300 and slideIndex advances; the
            // remaining 100 ms is under 5000, so the loop stops.
            long duration= this.transitioning ? 300L : this.slideshow.intervalMs;
            // A non-positive interval would never use up time, so the loop stops instead of
            // spinning.
            if (duration <= 0) {

                break;
            }
            if (time - this.lastAdvanceTime < duration) {

                break;
            }
            this.lastAdvanceTime += duration;
            if (this.transitioning) {
                this.slideIndex= this.nextIndex;
                this.transitioning= false;
            } else {
                int current= this.slideIndex;
                // After the last slide the target wraps to 0.
                this.nextIndex= current < size - 1 ? current + 1 : 0;
                this.transitioning= true;
            }
            iterations= iterCount;
        }
        // When the loop stops at or near its 512-step cap, the clock jumps to time and the backlog
        // is dropped instead of being replayed later.
        if (iterCount >= 512) {
            this.lastAdvanceTime= time;
        }
        int current2= this.slideIndex;
        // Prefetching runs only when the resting slide changes.
        if (current2 != this.displayedIndex) {
            this.displayedIndex= current2;
            prefetchSlides();
        }
    }
    public final void prefetchSlides() {
        List<Slide> slides= this.slideshow.slides;
        if (slides.isEmpty() || this.imageWidth <= 0) {
            return;
        }
        // Insertion-ordered and without duplicates: the displayed slide, the one after it, then
        // slide 0. With five slides and displayedIndex 4 this gives {4, 0}; with one slide it is
        // just {0}.
        LinkedHashSet<Integer> indicesToLoad= new LinkedHashSet<>();
        int currentIndex= this.displayedIndex;
        // Before any slide is displayed (-1), prefetching starts from slide 0.
        if (currentIndex < 0) {
            currentIndex= 0;
        }

        int i= 0;
        while (i < 2) {
            int index= (currentIndex + i) % slides.size();
            indicesToLoad.add(index);
            i++;
        }
        indicesToLoad.add(0);

        for(Iterator<Integer> iterator = indicesToLoad.iterator(); iterator.hasNext();){
            Integer idx= iterator.next();
            int slideIndex= idx.intValue();
            Slide slide= slides.get(slideIndex);
            // Slides without a url, keys in pendingKeys and images already cached are skipped.
            if (slide.url.length() == 0) {
                continue;
            } else {
                EntryMap cache= ImageCache.cache;
                String cacheKey= ImageCache.key(this.imageWidth, slide.url);
                if (this.pendingKeys.contains(cacheKey)) {
                    continue;
                } else if (ImageCache.lookup(this.imageWidth, slide.url) != null) {
                    continue;
                } else {
                    String url= slide.url;
                    String label= slide.label;
                    int width= this.imageWidth;
                    SuccessCallback onSuccess= new SuccessCallback(this, 0, cacheKey);
                    ErrorCallback onError= new ErrorCallback(this, cacheKey, slide);
                    String trimmedUrl= StringUtils.trim(url).toString();
                    if (trimmedUrl == null) {
                        trimmedUrl= "";
                    }
                    if (trimmedUrl.length() == 0) {
                        continue;
                    }
                    String loadKey= ImageCache.key(width, trimmedUrl);
                    if (ImageCache.cache.get(loadKey) != null) {
                        continue;
                    }
                    HashMap pendingLoads= ImageCache.pendingLoads;
                    // A load already in flight for this key only collects the callbacks
                    synchronized (pendingLoads) {
                        List waiting= (List) pendingLoads.get(loadKey);
                        if (waiting != null) {
                            waiting.add(new SizePair(onSuccess, onError));
                            continue;
                        }
                        pendingLoads.put(loadKey, ListFactory.mutableListOf(new SizePair[]{new SizePair(onSuccess, onError)}));
                    }
                    // Requested width is rounded up to a multiple of 320 within 640..1920
                    if (width < 640) {
                        width= 640;
                    }
                    width += 319;
                    // Examples: width 1000 becomes 1319, and 4 * 320 = 1280; width 300 is raised
                    // to 640, becomes 959 and gives 640; width 2500 gives 2560, clamped to 1920.
                    int requestWidth= ClampUtils.clamp(width / 320 * 320, 640, 1920);
                    ImageCache.executor.execute(new ImageLoadTask(trimmedUrl, label, requestWidth, loadKey, 1));
                }
            }

        }

    }

    /**
     * Removes any queued advanceRunnable first so at most one is pending, then stops if there is
     * no data, the list is empty, the view is not VISIBLE or it is detached.
     */
    public final void scheduleNext() {
        FrameRunnable2 frameRunnable= this.advanceRunnable;
        removeCallbacks(frameRunnable);
        SlideshowData data= this.slideshow;
        if (!data.hasData) {
            return;
        }
        if (this.slideshow.slides.isEmpty()) {
            return;
        }
        if (getVisibility() != 0) {
            return;
        }
        if (!isAttachedToWindow()) {
            return;
        }
        long now= SystemClock.elapsedRealtime();
        // Brings the clock up to now before deciding how soon to run again.
        advance(now);

        // During a move the runnable is posted every animation frame until the 300 ms transition
        // ends.
        if (this.transitioning) {
            postOnAnimation(frameRunnable);
            return;
        }
        Slide slide= (Slide) ListUtils.getOrNull(this.slideIndex, this.slideshow.slides);
        if (slide != null) {
            EntryMap cache= ImageCache.cache;
            String cacheKey= ImageCache.key(this.imageWidth, slide.url);
            Long startTime= (Long) this.loadTimes.get(cacheKey);
            // Keep animating while a freshly loaded slide fades in
            if (startTime != null && (now - startTime.longValue()) < 320.0f) {
                postOnAnimation(frameRunnable);
                return;
            }
        }
        List<Slide> slides= this.slideshow.slides;
        // With fewer than two slides nothing advances, so no timer is posted.
        if (slides.size() < 2) {
            return;
        }
        long interval= this.slideshow.intervalMs;
        // Remaining rest time; with intervalMs 5000, lastAdvanceTime 6300 and now 7000 the delay
        // is 4300 ms, and an overdue phase is clamped to run at once.
        long delay= interval - (now - this.lastAdvanceTime);
        if (delay < 0) {

            delay= 0;
        }
        postDelayed(frameRunnable, delay);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the timer, which scheduleNext skips while the view is detached.
        scheduleNext();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops the pending runnable so nothing runs on a detached view.
        removeCallbacks(this.advanceRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != 0) {
            removeCallbacks(this.advanceRunnable);
        } else {
            scheduleNext();
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero width keeps the previous imageWidth. A real change alters every cache key, so
        // displayedIndex is reset and the images for the new width are prefetched.
        int targetWidth= width > 0 ? width : this.imageWidth;
        if (targetWidth != this.imageWidth) {
            this.imageWidth= targetWidth;
            this.displayedIndex= -1;
            prefetchSlides();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float viewWidth= getWidth();
        float viewHeight= getHeight();
        if (viewWidth <= 0.0f) {
            return;
        }
        if (viewHeight <= 0.0f) {
            return;
        }
        SlideshowData currentSlideshow= this.slideshow;
        if (currentSlideshow.hasData && !currentSlideshow.slides.isEmpty()) {
            long now= SystemClock.elapsedRealtime();
            // Advancing here keeps the drawn position in step with the clock between timer runs.
            advance(now);

            float position;
            if (this.transitioning) {
                long elapsed= now - this.lastAdvanceTime;
                long clampedElapsed= ClampUtils.clamp(elapsed, 0L, 300L);
                int from= this.slideIndex;
                // delta is the forward distance in slides, counted around the end of the list.
                float delta= this.nextIndex >= from ? this.nextIndex - from
                        : this.nextIndex + this.slideshow.slides.size() - from;
                // Example with three slides moving from 2 to 0 and 150 ms elapsed: delta is 0 + 3
                // - 2 = 1, rawProgress 0.5, invProgress 0.5, progress 1 - 0.125 = 0.875, so
                // position is 2.875.
                float rawProgress = clampedElapsed / 300.0f;
                float invProgress = 1.0f - ClampUtils.clamp(rawProgress, 0.0f, 1.0f);
                // Ease-out cubic between the current and the next slide
                float progress= 1.0f - (invProgress * invProgress * invProgress);
                // When wrapping from the last slide to 0, delta stays positive and the position
                // moves one step past the last slide, which is drawn as slide 0.
                position= progress * delta + from;
            } else {
                position= this.slideIndex;
            }

            // Only slides startIndex and startIndex + 1 can overlap the view; in the example these
            // are slide 2 at x offset -0.875 * width and index 3, drawn as slide 3 % 3 = 0, at
            // 0.125 * width.
            int startIndex= (int) Math.floor(position);
            int backgroundColor= this.slideshow.background;
            // The slideshow background, or white when it is 0, is painted fully opaque beneath all
            // slides.
            drawBackground(canvas, viewWidth, viewHeight, backgroundColor != 0 ? backgroundColor : WHITE_COLOR, 255);
            canvas.save();
            canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight);
            int endIndex= startIndex + 1;
            if (startIndex <= endIndex) {
                int index= startIndex;
                while(true){
                    // index may equal slides.size() so that the wrapped position past the last
                    // slide is drawn; offsets a full width or more away are off screen and
                    // skipped.
                    if (index >= 0 && index <= this.slideshow.slides.size()) {
                        float xOffset= (index - position) * viewWidth;
                        if (!(xOffset <= -viewWidth) && !(xOffset >= viewWidth)) {
                            Slide slide= (Slide) ListUtils.getOrNull(index % this.slideshow.slides.size(), this.slideshow.slides);
                            if (slide != null) {

                                String url= slide.url;
                                canvas.save();
                                canvas.translate(xOffset, 0.0f);
                                // Clipping after the translate keeps each image inside its own
                                // frame.
                                canvas.clipRect(0.0f, 0.0f, viewWidth, viewHeight);

                                EntryMap cache= ImageCache.cache;
                                CachedImage cached= ImageCache.lookup(this.imageWidth, url);
                                if (cached != null) {
                                    Bitmap bitmap= cached.bitmap;
                                    // A slide whose image is not cached or is recycled shows only
                                    // the background.
                                    if (!bitmap.isRecycled()) {
                                        String key= ImageCache.key(this.imageWidth, url);
                                        Long startTime= (Long) this.loadTimes.get(key);
                                        long startTimeVal= startTime != null ? startTime.longValue() : 0L;
                                        // Freshly loaded slides fade in over 320 ms
                                        int overlayAlpha= CollectionUtils.scale(startTimeVal == 0L ? 1.0f
                                                : ClampUtils.clamp((now - startTimeVal) / 320.0f, 0.0f, 1.0f), 255.0f,
                                                0, 255);

                                        // With no slideshow background, the image's cached color
                                        // is drawn as a gradient behind it and fades in with the
                                        // image.
                                        if (this.slideshow.background == 0) {
                                            drawBackground(canvas, viewWidth, viewHeight, cached.color, overlayAlpha);
                                        }

                                        float scaleX= viewWidth / bitmap.getWidth();
                                        float scaleY= viewHeight / bitmap.getHeight();
                                        // Fits the whole bitmap inside the view and centers it.
                                        // Example: a 1600x1200 bitmap in a 1920x1080 view scales
                                        // by min(1.2, 0.9) = 0.9 to 1440x1080 and starts at x =
                                        // 240.
                                        float scale= Math.min(scaleX, scaleY);
                                        float scaledW= bitmap.getWidth() * scale;
                                        float scaledH= bitmap.getHeight() * scale;

                                        int bmpW= bitmap.getWidth();
                                        int bmpH= bitmap.getHeight();
                                        this.srcRect.set(0, 0, bmpW, bmpH);

                                        this.dstRect.set(
                                                (viewWidth - scaledW) / 2f,
                                                (viewHeight - scaledH) / 2f,
                                                (scaledW + viewWidth) / 2f,
                                                (scaledH + viewHeight) / 2f
                                        );

                                        bitmapPaint.setAlpha(overlayAlpha);
                                        canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
                                        // bitmapPaint is shared, so its alpha goes back to opaque
                                        // for the next draw.
                                        bitmapPaint.setAlpha(255);
                                    }
                                }
                                canvas.restore();
                            }
                        }
                    }
                    if (index == endIndex) {
                        break;
                    }
                    index++;
                }
            }
            canvas.restore();
            return;
        }

        // Placeholder shown when there is no data or the slide list is empty.
        int background= this.slideshow.background;
        drawBackground(canvas, viewWidth, viewHeight, background == 0 ? WHITE_COLOR : background, 255);
        // Text size scales against a 1920x1080 reference: 40 px at that size and 20 px in a
        // 960x540 view.
        float s= Math.min(viewWidth / 1920.0f, viewHeight / 1080.0f);
        float textSize= s * 40.0f;
        Typeface typeface= Typeface.SANS_SERIF;
        Paint paint= this.textPaint;
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics= paint.getFontMetrics();
        float baseline= CollectionUtils.lerp(fontMetrics.ascent, fontMetrics.descent, 2.0f, viewHeight / 2.0f);
        canvas.drawText("No slides available", viewWidth / 2.0f, baseline, paint);
        // textPaint is shared, so its alignment is put back to LEFT after drawing.
        paint.setTextAlign(Paint.Align.LEFT);
    }
    public final void drawBackground(Canvas canvas, float width, float height, int bgColor, int alpha) {
        // Nothing is drawn at alpha 0 or below.
        if (alpha <= 0) {
            return;
        }
        HashMap<Integer, Shader> gradientCache = this.gradientCache;
        // LinearGradient endpoints are in pixels, so shaders built for another size are discarded.
        if ((width != this.gradientWidth) || (height != this.gradientHeight)) {
            this.gradientWidth = width;
            this.gradientHeight = height;
            gradientCache.clear();
        }

        Integer cacheKey = bgColor;
        Shader gradient = gradientCache.get(cacheKey);

        if (gradient == null) {
            // Runs diagonally from the color at the top left to the same color dimmed by 0.94 at
            // the bottom right; one shader is cached per color.
            LinearGradient linearGradient = new LinearGradient(
                    0.0f, 0.0f, width, height,
                    dimColor(bgColor, 1.0f),
                    dimColor(bgColor, 0.94f),
                    Shader.TileMode.CLAMP
            );
            gradientCache.put(cacheKey, linearGradient);
            gradient = linearGradient;
        }

        Paint paint = fillPaint;
        paint.setShader(gradient);
        paint.setAlpha(alpha);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        // fillPaint is reused, so its shader and alpha are cleared after each fill.
        paint.setShader(null);
        paint.setAlpha(255);
    }
}
