/*
 * Plays a live video stream inside a letterboxed child frame, placed from the view size and the
 * stream's or player's aspect ratio. bind stores a LiveConfig. When the view is attached and
 * enabled and the config changed, bind either calls requestLoad or starts loadStream on a
 * coroutine scope backed by the IO dispatcher. Attach, detach and visibility callbacks move the
 * view between active and inactive. Becoming inactive cancels loadJob and retryJob and frees the
 * player and its decoder-pool slot, while becoming active resets state and loads again; the scope
 * is cancelled on detach and recreated on the next attach.
 */
package com.evrodex.disploy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.evrodex.disploy.R;

import unnamed.AnalyticsLogger;
import unnamed.CallbackRunnable;
import unnamed.CollectionUtils;
import unnamed.CoroutineBuilders;
import unnamed.CoroutineContext;
import unnamed.CoroutineDispatchers;
import unnamed.CoroutineScope;
import unnamed.Coroutines;
import unnamed.DecoderPool;
import unnamed.Dispatchers;
import unnamed.Job;
import unnamed.JobHolder;
import unnamed.LaunchedJob;
import unnamed.LiveConfig;
import unnamed.LiveStream;
import unnamed.LoadStreamCoroutine;
import unnamed.Logger;
import unnamed.MediaPlayer;
import unnamed.MediaPool;
import unnamed.PlayerListener;
import unnamed.RoundUtils;
import unnamed.StreamCoroutine;
import unnamed.UnplayableCallback;

public final class FacebookLiveAppView extends FrameLayout {
    public LiveStream stream;

    /**
     * True while the view is meant to be playing; bind and the attach and visibility paths set it,
     * and only deactivate clears it.
     */
    public boolean active;
    /**
     * loadJob holds the StreamCoroutine launched by loadStream, and retryJob holds the
     * LoadStreamCoroutine launched by requestLoad; each is cancelled before it is replaced, so at
     * most one of each is tracked.
     */
    public LaunchedJob loadJob;
    public LaunchedJob retryJob;
    /**
     * Count of load tries, reported by giveUpDirectStream and zeroed by resetState.
     */
    public int attempts;
    public MediaPlayer player;
    /**
     * Video dimensions; when both are positive they override the stream's aspect ratio in
     * updateVideoBounds, and zero means not known yet.
     */
    public int videoWidth;
    public int videoHeight;
    public UnplayableCallback onUnplayable;
    public CoroutineScope scope;
    public final Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Letterboxed rectangle, in this view's coordinates, that layoutPlayer places the container
     * into.
     */
    public final RectF bounds= new RectF();
    public LiveConfig config= new LiveConfig(false, "", true, 1080, null);
    public final FrameLayout container;
    public final PlayerView playerView;
    /**
     * Set while a slot from MediaPool.decoderPool belongs to this view; releaseDecoder clears it
     * when it returns the slot.
     */
    public boolean decoderSlotHeld;
    public final PlayerListener playerListener;

    public FacebookLiveAppView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        JobHolder jobHolder= new JobHolder();
        CoroutineContext defaultContext= CoroutineDispatchers.defaultDispatcher;
        scope= Coroutines.create(Logger.context(jobHolder, Dispatchers.instance.io));
        paint.setColor(-394501);

        // FrameLayout skips onDraw by default; without this the fill in onDraw would never be
        // painted.
        setWillNotDraw(false);
        setClipChildren(true);
        setClipToPadding(true);

        FrameLayout frameLayout= new FrameLayout(context);
        frameLayout.setClipChildren(true);
        frameLayout.setBackgroundColor(Color.BLACK);
        // The container starts fully transparent, so only the onDraw fill shows until its alpha is
        // raised; releasePlayer and releaseDecoder set it back to 0.
        frameLayout.setAlpha(0f);
        container= frameLayout;

        View inflated= LayoutInflater.from(context).inflate(
                R.layout.view_gallery_player , container, false);
        playerView= (PlayerView) inflated;

        // Fill mode stretches the video over the whole PlayerView, whose size already follows the
        // letterboxed bounds.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        playerView.setUseController (false);

        container.addView(playerView);
        addView(container, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT ));

        playerListener= new PlayerListener(this, 1);
    }
    public FacebookLiveAppView(Context context, AttributeSet attrs){
        // 4 & 2 is 0, so attrs is passed on with defStyleAttr 0.
        this(context, attrs, 4, 0);
    }
    // Bit 2 of defaultsMask drops the attribute set.
    public FacebookLiveAppView(Context context, AttributeSet attrs, int defaultsMask, int marker){
        this(context, (defaultsMask & 2) != 0 ? null : attrs, 0);
    }
    public FacebookLiveAppView(Context context){
        // 6 & 2 is nonzero, so the attribute set becomes null.
        this(context, null, 6, 0);
    }

    /**
     * Leaves bounds unchanged while the view has no size or no positive aspect ratio is known.
     * Example: a 1920x1200 view with a 16:9 video gives fittedWidth min(1920, 2133.3) = 1920 and
     * fittedHeight 1080, so bounds become (0, 60, 1920, 1140), with 60-pixel bars above and below.
     */
    public final void updateVideoBounds() {
        float width= getWidth();
        float height= getHeight();
        float desiredAspect;
        float fittedWidth;
        if (width <= 0) {
            return;
        }
        if (height <= 0) {
            return;
        }
        desiredAspect= 0.0f;
        if (this.stream != null) {
            desiredAspect= (float) this.stream.aspectRatio;
        }
        // Known video dimensions take priority over the stream's declared aspect ratio.
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            desiredAspect= ((float) this.videoWidth) / ((float) this.videoHeight);
        } else if (desiredAspect <= 0.0f) {
            return;
        }

        fittedWidth = Math.min(width, height * desiredAspect);
        float fittedHeight = fittedWidth / desiredAspect;
        this.bounds.set((width - fittedWidth) / 2.0f, (height - fittedHeight) / 2.0f, (width + fittedWidth) / 2.0f, (height + fittedHeight) / 2.0f);
        layoutPlayer();
    }

    /**
     * Measures the container to exactly the bounds size and places it at the rounded bounds
     * origin; while the bounds are empty the container keeps its previous layout.
     */
    public final void layoutPlayer() {
        if (this.bounds.width() <= 0.0f) {
            return;
        }
        if (this.bounds.height() <= 0.0f) {
            return;
        }
        int width= RoundUtils.roundToInt(this.bounds.width());
        int height= RoundUtils.roundToInt(this.bounds.height());
        View view= this.container;
        int widthSpec= MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec= MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        int x= RoundUtils.roundToInt(this.bounds.left);
        int y= RoundUtils.roundToInt(this.bounds.top);
        view.layout(x, y, width + x, height + y);
    }

    public final void bind(LiveConfig next) {
        LiveConfig prev= this.config;
        LiveStream newStream= next.stream;
        // Compares the whole config, not only the stream; an equal config while active restarts
        // nothing, but it is still stored and logged.
        boolean streamUnchanged= next.equals(prev) && this.active;
        this.config= next;
        String msg= "bind -> url=" + next.url + " mute=" + next.muted + " stream=" + (newStream != null ? newStream.label : "none");
        Log.i("Disploy", "[FacebookLiveAppView] " + msg);
        AnalyticsLogger.instance.log("I", "FacebookLiveAppView", msg, null);
        Logger.log("I", "FacebookLiveAppView", msg);
        if (streamUnchanged) {

            return;
        }

        // Any other change first cancels both jobs, frees the decoder and zeroes attempts and
        // video size.
        resetState();
        // A detached view only remembers the stream; onAttachedToWindow starts playback later if
        // the config is enabled and the view is visible.
        if (!isAttachedToWindow()) {
            this.stream= newStream;
            return;
        }
        this.active= true;
        this.stream= newStream;

        // A disabled config leaves the view active but idle, showing just the onDraw fill.
        if (!next.enabled) {
            invalidate();
            return;
        }

        // Without a stream in the config, loading goes through requestLoad instead of loadStream.
        if (newStream == null) {
            requestLoad(true);
            return;
        }

        loadStream();
    }

    public final void requestLoad(boolean notify) {
        // Does nothing while inactive or when the config url is empty.
        if (this.active && this.config.url.length() != 0) {
            Job job= this.retryJob;
            if (job != null) {
                job.cancel(null);
            }
            this.retryJob= CoroutineBuilders.launch(this.scope, null, new LoadStreamCoroutine(notify, this, null), 3);
        }
    }

    public final void loadStream() {
        LiveStream stream1= this.stream;
        if (stream1 == null) {
            return;
        }
        // Zeroing the video size makes updateVideoBounds use the stream's aspect ratio until new
        // dimensions are stored.
        this.videoWidth= 0;
        this.videoHeight= 0;
        updateVideoBounds();
        Job job= this.loadJob;
        if (job != null) {
            job.cancel(null);
        }
        this.loadJob= CoroutineBuilders.launch(this.scope, null, new StreamCoroutine(this, stream1, null, 3), 3);
    }


    /**
     * Stops and releases the current player but keeps the reference and any decoder slot;
     * releaseDecoder is the path that frees those too.
     */
    public final void releasePlayer() {
        MediaPlayer mediaPlayer= this.player;
        if (mediaPlayer != null) {
            mediaPlayer.setPlayWhenReady(false);
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        this.container.setAlpha(0f);
    }

    public final void releaseDecoder() {
        this.container.setAlpha(0f);
        MediaPlayer mediaPlayer= this.player;
        if (mediaPlayer != null) {
            // The PlayerView is detached first so it no longer points at a player that is about to
            // be destroyed.
            this.playerView.setPlayer(null);
            mediaPlayer.stop();
            mediaPlayer.destroy();
        }
        this.player= null;
        // The slot is returned only while this view holds one, and the flag is cleared before the
        // release, so repeated calls give back at most one slot.
        if (!this.decoderSlotHeld) {
            return;
        }
        this.decoderSlotHeld= false;
        DecoderPool decoderPool= MediaPool.decoderPool;
        decoderPool.releaseSlot();
        String msg= CollectionUtils.join(decoderPool.availableSlots(), "decoder slot released (avail now ", ")");
        Log.d("Disploy", "[FacebookLiveAppView] " + msg);
        AnalyticsLogger.instance.log("D", "FacebookLiveAppView", msg, null);
        Logger.log("D", "FacebookLiveAppView", msg);
    }

    public final void deactivate() {
        // Already inactive with no player: there is nothing to cancel or free.
        if (!this.active && this.player == null) {
            return;
        } else {
            // Unlike resetState, this clears active and keeps attempts and the video size.
            this.active= false;
            Job job= this.loadJob;
            if (job != null) {
                job.cancel(null);
            }
            this.loadJob= null;
            Job job2= this.retryJob;
            if (job2 != null) {
                job2.cancel(null);
            }
            this.retryJob= null;
            releaseDecoder();
            return;
        }
    }

    public final void resetState() {
        Job job= this.loadJob;
        if (job != null) {
            job.cancel(null);
        }
        this.loadJob= null;
        Job job2= this.retryJob;
        if (job2 != null) {
            job2.cancel(null);
        }
        this.retryJob= null;
        releaseDecoder();
        this.attempts= 0;
        this.videoWidth= 0;
        this.videoHeight= 0;
    }

    public final UnplayableCallback getOnUnplayable() {
        return this.onUnplayable;
    }

    public final void setOnUnplayable(UnplayableCallback unplayableCallback) {
        this.onUnplayable= unplayableCallback;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow cancels the scope, so a re-attached view needs a fresh one before
        // it launches jobs.
        if (!Coroutines.isActive(this.scope)) {
            JobHolder jobHolder= new JobHolder();
            CoroutineContext defaultContext= CoroutineDispatchers.defaultDispatcher;
            this.scope= Coroutines.create(Logger.context(jobHolder, Dispatchers.instance.io));
        }
        if (this.active) {
            return;
        }
        // Playback starts here only if the view is not already active, the config is enabled and
        // the visibility is VISIBLE (0).
        if (!this.config.enabled) {
            return;
        }
        if (getVisibility() != 0) {
            return;
        }
        resetState();
        this.active= true;

        if (!this.config.enabled) {
            invalidate();
            return;
        }

        if (this.stream == null) {
            requestLoad(true);
            return;
        }

        loadStream();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Jobs are cancelled and the decoder freed before the scope itself is cancelled.
        deactivate();
        Coroutines.cancel(this.scope);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than VISIBLE stops playback and frees the decoder.
        if (visibility != 0) {
            deactivate();
            return;
        }
        if (!this.config.enabled) {
            return;
        }
        if (this.active) {
            return;
        }
        // A restart on becoming visible needs an enabled config, an inactive view and a window.
        if (!isAttachedToWindow()) {
            return;
        }
        resetState();
        this.active= true;

        if (!this.config.enabled) {
            invalidate();
            return;
        }

        if (this.stream == null) {
            requestLoad(true);
            return;
        }

        loadStream();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateVideoBounds();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Moves the container back into the letterboxed bounds after the FrameLayout pass has laid
        // it out full size.
        layoutPlayer();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints the whole view, including the bars around the video, before the children are
        // drawn over it.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), this.paint);
    }

    public final void giveUpDirectStream() {
        String msg= CollectionUtils.join(this.attempts, "giving up on the direct stream after ", " tries");
        Log.w("Disploy", "[FacebookLiveAppView] " + msg);
        AnalyticsLogger.instance.log("W", "FacebookLiveAppView", msg, null);
        Logger.log("W", "FacebookLiveAppView", msg);
        // The callback is read before deactivate and posted to the message queue, so it runs after
        // this method returns and after the player is freed.
        UnplayableCallback unplayableCallback= this.onUnplayable;
        deactivate();
        if (unplayableCallback != null) {
            post(new CallbackRunnable(unplayableCallback, 16));
        }
    }

}
