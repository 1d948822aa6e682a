package com.evrodex.disploy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.GlideNetwork
import com.evrodex.disploy.data.network.MediaCache
import com.evrodex.disploy.data.network.MediaPrefetcher
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ViewSectionBinding
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/** One app player: resolves its app for the item and shows it in this section. */
private typealias AppPlay = suspend SectionController.(
    scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem
) -> Unit

/**
 * Plays one section of the screen: a playlist of [MediaItem]s, item by item, inside [container].
 *
 * The section owns one [ViewSectionBinding] (image, video, text, the app boxes, a hold frame and a
 * loader) and, once web content is played, one WebView. Every item is played under a new
 * [playToken]; any async work started for an earlier item compares its token with the current one
 * and returns without touching the views when it no longer matches.
 *
 * Each item's [MediaKind] picks its player: images through Glide, videos and resolved streams
 * through one ExoPlayer, YouTube, documents and web pages in the WebView, text through
 * [TextAsset], and apps through their player (the `SectionController.play*` / `run*` functions).
 * An item advances after its duration (`durationInSecond`), a video at its end. The loader shows
 * until the first content is on screen.
 */
@SuppressLint("SetJavaScriptEnabled")
class SectionController(
    val context: Context,
    private val container: ViewGroup,
    sectionWidthPx: Float,
    sectionHeightPx: Float,
    sectionTag: String,
    currentUserId: Int,
    private val macId: String,
    private val screenType: String,
    private val positionId: Int = 0,
    silentMedia: Boolean = false,
) {
    /** Every item's kind of content, which picks its player. */
    enum class MediaKind { IMAGE, VIDEO, YOUTUBE, DOCUMENT, EMBED, TEXT }

    internal val label: String = sectionTag
    internal val userId: Int = currentUserId
    internal val boxW: Float = sectionWidthPx
    internal val boxH: Float = sectionHeightPx

    /** Composition audio (or several sections) mutes every item of this section. */
    internal val forceMute: Boolean = silentMedia

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val binding = ViewSectionBinding.inflate(LayoutInflater.from(context), container, true)

    internal val imageView = binding.sectionImage
    internal val holdFrame = binding.sectionHoldFrame
    internal val loader = binding.sectionLoader
    private val playerView = binding.sectionPlayer
    private val textBox = binding.sectionTextBox
    private val textContent = binding.sectionText
    private val textScroll = binding.sectionTextScroll

    internal val aqiBox = binding.sectionAqiBox
    internal val askQuestionBox = binding.sectionAskQuestionBox
    internal val buildingDirectoryBox = binding.sectionBuildingDirectoryBox
    internal val clockBox = binding.sectionClockBox
    internal val currenciesBox = binding.sectionCurrenciesBox
    internal val currencyBox = binding.sectionCurrencyBox
    internal val dateBox = binding.sectionDateBox
    internal val digitalSignsBox = binding.sectionDigitalSignsBox
    internal val facebookBox = binding.sectionFacebookBox
    internal val followUsBox = binding.sectionFollowUsBox
    internal val googleCalendarBox = binding.sectionGoogleCalendarBox
    internal val googleReviewsBox = binding.sectionGoogleReviewsBox
    internal val googleSheetsBox = binding.sectionGoogleSheetsBox
    internal val googleTrendsBox = binding.sectionGoogleTrendsBox
    internal val meetTheTeamBox = binding.sectionMeetTheTeamBox
    internal val menuBox = binding.sectionMenuBox
    internal val newsBox = binding.sectionNewsBox
    internal val noticeBoardBox = binding.sectionNoticeBoardBox
    internal val qrCodeBox = binding.sectionQrCodeBox
    internal val stockExchangeBox = binding.sectionStockExchangeBox
    internal val stocksBox = binding.sectionStocksBox
    internal val taggboxBox = binding.sectionTaggboxBox
    internal val timerBox = binding.sectionTimerBox
    internal val weatherBox = binding.sectionWeatherBox
    internal val worldClockBox = binding.sectionWorldClockBox

    /** Each app box with the function that hides it. */
    private val appBoxes: List<Pair<View, () -> Unit>> = listOf(
        aqiBox to ::hideAqiBox, askQuestionBox to ::hideAskQuestionBox,
        buildingDirectoryBox to ::hideBuildingDirectoryBox, clockBox to ::hideClockBox,
        currenciesBox to ::hideCurrenciesBox, currencyBox to ::hideCurrencyBox, dateBox to ::hideDateBox,
        digitalSignsBox to ::hideDigitalSignsBox, facebookBox to ::hideFacebookBox,
        followUsBox to ::hideFollowUsBox, googleCalendarBox to ::hideGoogleCalendarBox,
        googleReviewsBox to ::hideGoogleReviewsBox, googleSheetsBox to ::hideGoogleSheetsBox,
        googleTrendsBox to ::hideGoogleTrendsBox, meetTheTeamBox to ::hideMeetTheTeamBox,
        menuBox to ::hideMenuBox, newsBox to ::hideNewsBox, noticeBoardBox to ::hideNoticeBoardBox,
        qrCodeBox to ::hideQrCodeBox, stockExchangeBox to ::hideStockExchangeBox, stocksBox to ::hideStocksBox,
        taggboxBox to ::hideTaggboxBox, timerBox to ::hideTimerBox, weatherBox to ::hideWeatherBox,
        worldClockBox to ::hideWorldClockBox,
    )

    internal var playlist: List<MediaItem> = emptyList()
        private set
    private var index = 0

    /** Bumped for every item played; work for an older token leaves the views alone. */
    internal var playToken = 0
        private set
    internal var released = false
        private set
    private var paused = false
    /** An advance that fell due while paused; it runs on [resume]. */
    private var advancePending = false
    /** The token whose advance timer is armed, so it is armed once per item. */
    private var advanceArmedFor = -1
    /** The token whose web content has been revealed. */
    private var revealedFor = -1

    /** The advance timer of the current item. */
    internal var itemTimerJob: Job? = null
    /** The running app player of the current item. */
    private var itemJob: Job? = null
    /** The pending "reveal anyway" of web content. */
    internal var revealJob: Job? = null
    private var loaderJob: Job? = null
    private var loaderShownAt = SystemClock.uptimeMillis()

    internal var dotsHandle: DotsLoader.Handle? = null
    internal var onLoaderChanged: ((Boolean) -> Unit)? = null
    /** Something has been faded in since the section started, so it is never blank between items. */
    internal var hasShownContent = false
        private set

    internal var webView: WebView? = null
        private set
    private val webAutoScroll = WebAutoScroll(scope)
    /** The Canva design left loaded in the WebView (kept, paused, while other items play). */
    internal var parkedCanvaUrl: String? = null

    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    internal var currentVideoItem: MediaItem? = null
    /** This section holds one permit of [decoderGate]. */
    internal var heldDecoderPermit = false

    /** Play token of the YouTube page in the WebView; -1 when the WebView holds something else. */
    internal var youTubeToken = -1
    internal var youTubeApiReady: CompletableDeferred<Unit>? = null
    internal var youTubePlaying: CompletableDeferred<Unit>? = null
    internal var youTubeApiFailed = false

    /** True while the section loader covers the section. */
    val isShowingLoader: Boolean get() = loader.visibility == View.VISIBLE

    fun setOnLoaderChanged(listener: (Boolean) -> Unit) {
        onLoaderChanged = listener
    }

    fun setPlaylist(items: List<MediaItem>) {
        playlist = items.toList()
        index = 0
    }

    /** Shows the loader and plays the playlist from its first item. */
    fun start() {
        if (released || playlist.isEmpty()) return
        AppLogger.i(TAG, "[$label] start: ${playlist.size} item(s), box=${boxW.toInt()}x${boxH.toInt()}")
        if (dotsHandle == null) dotsHandle = DotsLoader.start(binding.secDot1, binding.secDot2, binding.secDot3)
        if (!hasShownContent) armLoader(true)
        index = 0
        playCurrent()
    }

    fun pause() {
        if (released) return
        paused = true
        player?.pause()
        webView?.onPause()
        webAutoScroll.stop()
        TextAsset.stopScroll(textScroll)
        dotsHandle?.pause()
    }

    fun resume() {
        if (released) return
        paused = false
        if (currentVideoItem != null) player?.play()
        val wv = webView
        if (wv != null && wv.visibility == View.VISIBLE) {
            wv.onResume()
            playlist.getOrNull(index)?.let { webAutoScroll.applyFor(it, wv, detectKind(it)) }
        }
        if (textBox.visibility == View.VISIBLE && textScroll.visibility == View.VISIBLE) TextAsset.resumeScroll(textScroll)
        if (isShowingLoader) dotsHandle?.resume()
        if (advancePending) {
            advancePending = false
            advance()
        }
    }

    /** Stops everything and frees the players, the decoder permit and the WebView. */
    fun release() {
        if (released) return
        released = true
        playToken++
        AppLogger.d(TAG, "[$label] release")
        heldYouTube.remove(this)
        youTubeHoldOpen = false
        scope.cancel()
        releaseVideo()
        releaseDecoderSlot()
        webAutoScroll.stop()
        appBoxes.forEach { (_, hide) -> hide() }
        hideTextView()
        webView?.let { wv ->
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.removeJavascriptInterface(YouTubeEmbed.JS_BRIDGE)
            binding.root.removeView(wv)
            wv.destroy()
        }
        webView = null
        parkedCanvaUrl = null
        runCatching { Glide.with(context).clear(imageView) }
        clearHoldFrame()
        dotsHandle?.cancel()
        dotsHandle = null
        container.removeView(binding.root)
    }

    /** Scrolls the section's web page when it is showing one; false when there is nothing to scroll. */
    fun scrollWeb(delta: Float): Boolean {
        val wv = webView ?: return false
        if (released) return false
        return WebViewScroll.scroll(wv, delta)
    }

    /** Re-checks the design of a Canva item that is on screen: a new design is reloaded. */
    fun refreshCanva() {
        val item = playlist.getOrNull(index) ?: return
        val wv = webView ?: return
        if (released || !item.isCanvaApp || parkedCanvaUrl == null) return
        val token = playToken
        scope.launch { refreshCanva(item.mediaTypeId ?: 0, item.mediaId ?: 0, this@SectionController, token, item, wv) }
    }

    // ── Playlist ──────────────────────────────────────────────────────────

    /** Plays the next item; while paused, the advance waits for [resume]. */
    internal fun advance() {
        if (released || playlist.isEmpty()) return
        if (paused) {
            advancePending = true
            return
        }
        index = (index + 1) % playlist.size
        playCurrent()
    }

    private fun playCurrent() {
        val item = playlist.getOrNull(index) ?: return
        val token = ++playToken
        itemTimerJob?.cancel()
        itemJob?.cancel()
        revealJob?.cancel()
        val kind = detectKind(item)
        AppLogger.i(TAG, "[$label] item ${index + 1}/${playlist.size} → $kind (${item.mediaType})")
        PreviewHistory.recordItem(macId, item, screenType, sectionId = positionId)
        prefetchUpcoming()
        when (kind) {
            MediaKind.IMAGE -> playImage(item, token)
            MediaKind.VIDEO -> playResolvedStream(item, token)
            MediaKind.YOUTUBE -> playYouTube(item, token)
            MediaKind.DOCUMENT -> playDocument(item, token)
            MediaKind.TEXT -> playText(item, token)
            MediaKind.EMBED -> playApp(item, token)
        }
    }

    /** Warms the media cache with the videos that come after the current item, nearest first. */
    private fun prefetchUpcoming() {
        val upcoming = (1 until playlist.size).map { playlist[(index + it) % playlist.size] }
        val urls = upcoming.filter { detectKind(it) == MediaKind.VIDEO }.mapNotNull { it.fileType }
        if (urls.isNotEmpty()) MediaPrefetcher.prefetch(context, urls)
    }

    /** Arms the advance after [item]'s duration, once for [token]. */
    internal fun scheduleAdvanceOnce(item: MediaItem, token: Int) {
        if (released || token != playToken || advanceArmedFor == token) return
        advanceArmedFor = token
        itemTimerJob?.cancel()
        itemTimerJob = scope.launch { runDurationFallback(this, durationMs(item), token) }
    }

    private fun durationMs(item: MediaItem): Long =
        item.durationInSecond?.takeIf { it > 0 }?.let { (it * 1000).toLong() } ?: DEFAULT_ITEM_DURATION_MS

    /** The item could not be shown: move on after a short pause, so a failing item cannot loop tightly. */
    private fun skipAfterError(token: Int) {
        itemTimerJob?.cancel()
        itemTimerJob = scope.launch { advanceAfterPlayerError(this@SectionController, token) }
    }

    internal fun mutedFor(item: MediaItem): Boolean = forceMute || item.isMute

    // ── Image ─────────────────────────────────────────────────────────────

    private fun playImage(item: MediaItem, token: Int) {
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e(TAG, "[$label] image item without a url — skipping")
            skipAfterError(token)
            return
        }
        // The outgoing picture stays up while the next one loads into the same view.
        if (imageView.visibility == View.VISIBLE) holdSnapshot()
        imageView.scaleType = OrientationFitEngine.imageScaleType(OrientationFitEngine.parseFit(item.resolutionName))
        OrientationFitEngine.applyViewOrientation(imageView, boxW, boxH, item.orientation)
        GlideNetwork.ensureRegistered(context)
        // A finished request for the same url would otherwise be restarted with its stale listener.
        Glide.with(context).clear(imageView)
        Glide.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    if (released || token != playToken) return true
                    AppLogger.e(TAG, "[$label] image load failed: ${e?.message}")
                    skipAfterError(token)
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // true keeps Glide from setting a stale picture.
                    if (released || token != playToken) return true
                    imageView.setImageDrawable(resource)
                    if (imageView.visibility != View.VISIBLE) fadeInContent(imageView) else showOnly(imageView)
                    clearHoldFrame()
                    hideLoader()
                    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
                    return true
                }
            })
            .into(imageView)
    }

    // ── Text ──────────────────────────────────────────────────────────────

    private fun playText(item: MediaItem, token: Int) {
        OrientationFitEngine.applyViewOrientation(textBox, boxW, boxH, item.orientation)
        TextAsset.bind(textBox, textContent, textScroll, item, boxH)
        if (textBox.visibility != View.VISIBLE) fadeInContent(textBox) else showOnly(textBox)
        clearHoldFrame()
        hideLoader()
        if (playlist.size > 1) scheduleAdvanceOnce(item, token)
    }

    internal fun hideTextView() {
        TextAsset.stopScroll(textScroll)
        if (textBox.visibility == View.GONE) return
        textBox.animate().cancel()
        textBox.alpha = 1f
        textBox.visibility = View.GONE
    }

    // ── Video and resolved streams ────────────────────────────────────────

    /** Plays [item]'s url (a video file or a stream resolved by an app) through the section's ExoPlayer. */
    internal fun playResolvedStream(item: MediaItem, token: Int) {
        currentVideoItem = item
        scope.launch { attemptDecoderAcquireOrWait(item, token, false) }
    }

    /**
     * Takes a hardware decoder permit (a permit this section already holds is kept), showing the
     * loader while it waits when nothing covers the section, then starts the player.
     */
    internal suspend fun attemptDecoderAcquireOrWait(item: MediaItem, token: Int, isRetry: Boolean) {
        if (released || token != playToken) return
        if (!heldDecoderPermit) {
            if (!decoderGate.tryAcquire()) {
                val covered = holdFrame.visibility == View.VISIBLE ||
                    imageView.visibility == View.VISIBLE || hasShownContent
                if (!covered) armLoader(true)
                AppLogger.d(TAG, "[$label] video queued for hardware decoder slot (avail=${decoderGate.availablePermits})")
                decoderWaiters.incrementAndGet()
                try {
                    decoderGate.acquire()
                } finally {
                    decoderWaiters.decrementAndGet()
                }
            }
            if (released || token != playToken) {
                decoderGate.release()
                return
            }
            heldDecoderPermit = true
        }
        startPlayer(item, token, isRetry)
    }

    private fun startPlayer(item: MediaItem, token: Int, isRetry: Boolean) {
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e(TAG, "[$label] video item without a url — skipping")
            skipAfterError(token)
            return
        }
        AppLogger.i(TAG, "[$label] ${if (isRetry) "retrying" else "playing"} video: $url (muted=${mutedFor(item)})")
        ScreenNotice.clearUnless(context, label, url)
        val exo = player ?: ExoPlayer.Builder(context)
            .setMediaSourceFactory(MediaCache.mediaSourceFactory(context))
            .build()
            .also {
                player = it
                playerView.player = it
            }
        playerListener?.let { exo.removeListener(it) }
        val listener = videoListener(item, token)
        playerListener = listener
        exo.addListener(listener)
        exo.volume = if (mutedFor(item)) 0f else 1f
        // A lone video loops; in a playlist the end of the video advances.
        exo.repeatMode = if (playlist.size > 1) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
        playerView.resizeMode = when (OrientationFitEngine.parseFit(item.resolutionName)) {
            OrientationFitEngine.ObjectFit.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            OrientationFitEngine.ObjectFit.CONTAIN -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            OrientationFitEngine.ObjectFit.COVER -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        OrientationFitEngine.applyViewOrientation(playerView, boxW, boxH, item.orientation)
        try {
            exo.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
            exo.prepare()
            exo.playWhenReady = !paused
        } catch (e: Exception) {
            AppLogger.e(TAG, "[$label] video could not be prepared: ${e.message}")
            skipAfterError(token)
            return
        }
        // A stream without an end (a resolved live stream) advances after the item's duration.
        val durSec = item.durationInSecond
        if (item.mediaType == "YouTubeHls" && durSec != null && durSec > 0 && playlist.size > 1) {
            itemTimerJob?.cancel()
            itemTimerJob = scope.launch { runDurationFallback(this, (durSec * 1000).toLong(), token) }
        }
    }

    private fun videoListener(item: MediaItem, token: Int) = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (released || token != playToken) return
            when (state) {
                Player.STATE_READY -> {
                    if (playerView.visibility != View.VISIBLE) fadeInContent(playerView) else showOnly(playerView)
                    clearHoldFrame()
                    hideLoader()
                }
                Player.STATE_ENDED -> scope.launch { advanceAfterPlaybackStateChange(this@SectionController, token) }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (released || token != playToken) return
            AppLogger.e(TAG, "[$label] ExoPlayer error: ${error.errorCodeName} — ${error.message}")
            if (isPermanentlyUnsupportedFormat(error)) {
                val stream = (error as? androidx.media3.exoplayer.ExoPlaybackException)?.rendererFormat
                val msg = DecoderCapability.explain(stream?.sampleMimeType, stream?.width ?: -1, stream?.height ?: -1)
                ScreenNotice.show(context, label, item.fileType.orEmpty(), msg)
                // Retrying cannot help: a playlist moves on, a lone item stays as it is.
                if (playlist.size > 1) skipAfterError(token)
                return
            }
            if (playlist.size > 1) {
                skipAfterError(token)
            } else {
                // A lone video gives its decoder back and tries again.
                releaseVideo()
                releaseDecoderSlot()
                itemTimerJob?.cancel()
                itemTimerJob = scope.launch { retryVideo(token, this@SectionController, item) }
            }
        }
    }

    private fun releaseVideo() {
        val exo = player ?: return
        player = null
        playerListener = null
        currentVideoItem = null
        playerView.player = null
        exo.stop()
        exo.release()
        playerView.animate().cancel()
        playerView.alpha = 1f
        playerView.visibility = View.GONE
    }

    /** Gives back the decoder permit this section holds, if any. */
    internal fun releaseDecoderSlot() {
        if (!heldDecoderPermit) return
        heldDecoderPermit = false
        // Undispatched, so the permit is returned at once, also from a cancelled scope.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { releaseDecoderSlot(label) }
    }

    // ── Web content ───────────────────────────────────────────────────────

    /** The section's WebView, created on first use below the hold frame and the loader. */
    internal fun ensureWebView(): WebView {
        webView?.let { wv ->
            // A parked Canva design is dropped by the next web load.
            if (parkedCanvaUrl != null) {
                parkedCanvaUrl = null
                wv.onResume()
            }
            wv.settings.userAgentString = null
            return wv
        }
        val wv = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = SignageWebChromeClient()
            setBackgroundColor(Color.BLACK)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            setOnTouchListener { _, _ -> true }
            addJavascriptInterface(YouTubeBridge(), YouTubeEmbed.JS_BRIDGE)
            visibility = View.GONE
        }
        WebViewCodec.forceH264(wv)
        WebViewCodec.forcePageVisible(wv)
        WebViewCodec.forceViewport(wv, boxW.toInt())
        binding.root.addView(
            wv, binding.root.indexOfChild(holdFrame),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        webView = wv
        return wv
    }

    /**
     * Before [wv] loads the next page: a page on screen is kept in the hold frame until the new
     * one is revealed; a hidden WebView is laid out transparent so it can load.
     */
    internal fun holdOutgoingWeb(wv: WebView) {
        if (wv.visibility == View.VISIBLE && wv.alpha > 0f) {
            holdSnapshot()
        } else {
            wv.animate().cancel()
            wv.alpha = 0f
            wv.visibility = View.VISIBLE
        }
    }

    /** Shows the web content loaded for [token], once, and arms the item's advance. */
    internal fun revealWeb(token: Int) {
        if (released || token != playToken) return
        val wv = webView ?: return
        if (revealedFor == token) return
        revealedFor = token
        fadeInContent(wv)
        clearHoldFrame()
        hideLoader()
        val item = playlist.getOrNull(index) ?: return
        webAutoScroll.applyFor(item, wv, detectKind(item))
        if (playlist.size > 1) scheduleAdvanceOnce(item, token)
    }

    internal fun hideWebView() {
        revealJob?.cancel()
        revealJob = null
        webAutoScroll.stop()
        val wv = webView ?: return
        // Already hidden (and blanked or parked).
        if (wv.visibility == View.GONE) return
        // Late callbacks of the page being dropped find no client.
        wv.webViewClient = SignageWebViewClient()
        wv.animate().cancel()
        wv.alpha = 1f
        if (parkedCanvaUrl != null) {
            // Keep the Canva design loaded for its next turn: pause its scripts and hide it.
            wv.evaluateJavascript(CanvaApp.pauseJs(), null)
            wv.visibility = View.GONE
            wv.onPause()
            return
        }
        wv.stopLoading()
        wv.loadUrl("about:blank")
        wv.visibility = View.GONE
    }

    /** Reveals the web content after a grace period when its page never reports finishing. */
    private fun armRevealFallback(token: Int, what: String) {
        revealJob?.cancel()
        revealJob = scope.launch {
            delay(WEB_REVEAL_FALLBACK_MS)
            if (isActive && !released && token == playToken) {
                AppLogger.w(TAG, "[$label] $what never finished in ${WEB_REVEAL_FALLBACK_MS}ms — revealing anyway")
                revealWeb(token)
            }
        }
    }

    /** Shows a web page or an embedded app: the item's `apps` url, else its embedded-app url. */
    internal fun playEmbed(item: MediaItem, token: Int) {
        if (released || token != playToken) return
        val url = item.apps?.takeIf { it.isNotBlank() } ?: EmbeddedApp.urlFor(item, userId)
        if (url == null) {
            AppLogger.e(TAG, "[$label] unusable ${item.mediaType} item: mediaID=${item.mediaId} userId=$userId — skipping")
            skipAfterError(token)
            return
        }
        AppLogger.i(TAG, "[$label] ${item.mediaType} via embedded app: $url")
        val wv = ensureWebView()
        youTubeToken = -1
        wv.webViewClient = PlayEmbedWebViewClient(token, this, mutedFor(item))
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)
        wv.loadUrl(EmbeddedApp.freshDocumentUrl(url))
        armRevealFallback(token, "embedded app")
    }

    private fun playDocument(item: MediaItem, token: Int) {
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e(TAG, "[$label] document item without a url — skipping")
            skipAfterError(token)
            return
        }
        val wv = ensureWebView()
        youTubeToken = -1
        wv.webViewClient = PlayDocumentWebViewClient(token, this)
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)
        // Documents are shown through the Google Docs viewer.
        wv.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}")
        armRevealFallback(token, "document")
    }

    /**
     * Plays a YouTube video in the WebView through the IFrame page (or, without a video id, the
     * embedded-app page). Sections that start together hold their video on its first frame until
     * all of them are ready.
     */
    internal fun playYouTube(item: MediaItem, token: Int) {
        if (released || token != playToken) return
        val videoId = YouTubeEmbed.videoId(item.fileType)
        val embedFallback = EmbeddedApp.urlFor(item, userId)
        if (videoId == null && embedFallback == null) {
            AppLogger.e(TAG, "[$label] unusable YouTube item: ${item.fileType} — skipping")
            skipAfterError(token)
            return
        }
        val mute = mutedFor(item)
        val wv = ensureWebView()
        youTubeToken = token
        youTubeApiFailed = false
        youTubeApiReady = CompletableDeferred()
        youTubePlaying = CompletableDeferred()
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)
        if (videoId != null) {
            val hold = youTubeHoldOpen
            AppLogger.i(TAG, "[$label] YouTube $videoId (mute=$mute, hold=$hold)")
            wv.webViewClient = SignageWebViewClient()
            wv.loadDataWithBaseURL(YouTubeEmbed.BASE_URL, YouTubeEmbed.html(videoId, mute, hold), "text/html", "utf-8", null)
            if (hold) scope.launch { awaitYouTubeReadyTimeout() }
        } else {
            AppLogger.i(TAG, "[$label] YouTube via embedded app: $embedFallback")
            wv.webViewClient = YouTubePageClient(token, this, mute)
            wv.loadUrl(EmbeddedApp.freshDocumentUrl(embedFallback!!))
        }
        revealJob?.cancel()
        revealJob = scope.launch { loadYouTubePage(this, videoId, token) }
        // The video plays for the item's duration, counted from its start.
        if (playlist.size > 1) scheduleAdvanceOnce(item, token)
    }

    /** Lets a video held on its first frame play. */
    private fun releaseYouTubeHold() {
        if (released) return
        webView?.evaluateJavascript("window.disployRelease && window.disployRelease();", null)
    }

    /** Receives the YouTube page's calls (on a WebView thread) and hands them to the main thread. */
    private inner class YouTubeBridge {
        @JavascriptInterface fun onApiReady(arg: String) {
            scope.launch { handleYouTubeApiReady(youTubeToken) }
        }

        @JavascriptInterface fun onApiFailed(reason: String) {
            scope.launch { handleYouTubeApiFailed(youTubeToken, reason) }
        }

        @JavascriptInterface fun onReady(arg: String) {
            scope.launch { handleYouTubeReady(youTubeToken) }
        }

        @JavascriptInterface fun onPlaying(arg: String) {
            scope.launch { handleYouTubePlaying(youTubeToken) }
        }

        @JavascriptInterface fun onError(code: String) {
            scope.launch { handleYouTubeError(youTubeToken, code) }
        }
    }

    // ── Apps ──────────────────────────────────────────────────────────────

    /** Hands an app item to its player; any other item is shown as an embedded page. */
    private fun playApp(item: MediaItem, token: Int) {
        val play = appPlayerFor(item)
        if (play == null) {
            playEmbed(item, token)
            return
        }
        val mediaTypeId = item.mediaTypeId ?: 0
        val mediaId = item.mediaId ?: 0
        itemJob = scope.launch { play(this@SectionController, this, mediaTypeId, mediaId, token, item) }
    }

    // ── Layers ────────────────────────────────────────────────────────────

    /** Fades [view] in over the section's other content, which it replaces. */
    internal fun fadeInContent(view: View) {
        showOnly(view)
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(FADE_MS).start()
        hasShownContent = true
    }

    /** Hides every content layer but [view]; content that needs no decoder gives back the permit. */
    private fun showOnly(view: View) {
        appBoxes.forEach { (box, hide) -> if (box !== view) hide() }
        if (view !== textBox) hideTextView()
        if (view !== imageView && imageView.visibility != View.GONE) {
            imageView.animate().cancel()
            imageView.alpha = 1f
            imageView.visibility = View.GONE
        }
        if (view !== playerView) releaseVideo()
        if (view !== webView) hideWebView()
        if (view !== playerView && view !== webView) releaseDecoderSlot()
        view.alpha = 1f
    }

    /** Keeps the picture now on screen in the hold frame. */
    private fun holdSnapshot() {
        val root = binding.root
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = try {
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        } catch (e: Throwable) {
            AppLogger.w(TAG, "[$label] could not hold the outgoing frame: ${e.message}")
            return
        }
        holdFrame.setImageBitmap(bitmap)
        holdFrame.visibility = View.VISIBLE
    }

    internal fun clearHoldFrame() {
        if (holdFrame.visibility == View.GONE) return
        holdFrame.visibility = View.GONE
        holdFrame.setImageDrawable(null)
    }

    /** Shows the loader ([show]) or hides it. */
    internal fun armLoader(show: Boolean) {
        if (!show) {
            hideLoader()
            return
        }
        loaderJob?.cancel()
        if (loader.visibility == View.VISIBLE) return
        loader.visibility = View.VISIBLE
        loaderShownAt = SystemClock.uptimeMillis()
        dotsHandle?.resume()
        onLoaderChanged?.invoke(true)
    }

    internal fun hideLoader() {
        if (loader.visibility != View.VISIBLE) return
        val shownFor = SystemClock.uptimeMillis() - loaderShownAt
        loaderJob?.cancel()
        loaderJob = scope.launch { hideLoaderAfter(this, shownFor) }
    }

    private fun hideBox(box: View, stop: () -> Unit = {}) {
        if (box.visibility == View.GONE) return
        stop()
        box.animate().cancel()
        box.alpha = 1f
        box.visibility = View.GONE
    }

    internal fun hideAqiBox() = hideBox(aqiBox) { aqiBox.stopAnimations() }
    internal fun hideAskQuestionBox() = hideBox(askQuestionBox) { askQuestionBox.stopAnimations() }
    internal fun hideBuildingDirectoryBox() = hideBox(buildingDirectoryBox) { buildingDirectoryBox.stopAnimations() }
    internal fun hideClockBox() = hideBox(clockBox) {
        clockBox.onResync = null
        clockBox.stopAnimations()
    }
    internal fun hideCurrenciesBox() = hideBox(currenciesBox) { currenciesBox.stopAnimations() }
    internal fun hideCurrencyBox() = hideBox(currencyBox)
    internal fun hideDateBox() = hideBox(dateBox)
    internal fun hideDigitalSignsBox() = hideBox(digitalSignsBox) { digitalSignsBox.stopAnimations() }
    internal fun hideFacebookBox() = hideBox(facebookBox) { facebookBox.stopAnimations() }
    internal fun hideFollowUsBox() = hideBox(followUsBox) { followUsBox.stopAnimations() }
    internal fun hideGoogleCalendarBox() = hideBox(googleCalendarBox) { googleCalendarBox.stopAnimations() }
    internal fun hideGoogleReviewsBox() = hideBox(googleReviewsBox) { googleReviewsBox.stopAnimations() }
    internal fun hideGoogleSheetsBox() = hideBox(googleSheetsBox) { googleSheetsBox.stopAnimations() }
    internal fun hideGoogleTrendsBox() = hideBox(googleTrendsBox) { googleTrendsBox.stopAnimations() }
    internal fun hideMeetTheTeamBox() = hideBox(meetTheTeamBox) { meetTheTeamBox.stopAnimations() }
    internal fun hideMenuBox() = hideBox(menuBox) { menuBox.stopAnimations() }
    internal fun hideNewsBox() = hideBox(newsBox) { newsBox.stopAnimations() }
    internal fun hideNoticeBoardBox() = hideBox(noticeBoardBox) { noticeBoardBox.stopAnimations() }
    internal fun hideQrCodeBox() = hideBox(qrCodeBox) { qrCodeBox.stopAnimations() }
    internal fun hideStockExchangeBox() = hideBox(stockExchangeBox) { stockExchangeBox.stopAnimations() }
    internal fun hideStocksBox() = hideBox(stocksBox) { stocksBox.stopAnimations() }
    internal fun hideTaggboxBox() = hideBox(taggboxBox) { taggboxBox.stopAnimations() }
    internal fun hideTimerBox() = hideBox(timerBox) { timerBox.stopAnimations() }
    internal fun hideWeatherBox() = hideBox(weatherBox)
    internal fun hideWorldClockBox() = hideBox(worldClockBox) {
        worldClockBox.onResync = null
        worldClockBox.stopAnimations()
    }

    companion object {
        private const val TAG = "SectionController"
        private const val FADE_MS = 300L
        private const val WEB_REVEAL_FALLBACK_MS = 6_000L
        /** How long an item without its own duration stays up in a playlist. */
        private const val DEFAULT_ITEM_DURATION_MS = 10_000L
        /** Hardware video decoders shared by all sections (and the YouTube layer). */
        private const val DECODER_SLOTS = 2

        internal val decoderGate = Semaphore(DECODER_SLOTS)
        internal val decoderWaiters = AtomicInteger(0)

        /** Sections that play YouTube in their own WebView and start together. */
        private var expectedWebYouTube = 0
        /** While open, YouTube pages hold their video on the first frame until all are ready. */
        private var youTubeHoldOpen = false
        private val heldYouTube = mutableListOf<SectionController>()

        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv", "3gp", "ts", "m3u8", "mpd", "avi")
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")
        private val DOCUMENT_EXTENSIONS = setOf("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "odt", "odp", "ods")

        /** The next [count] sections that play YouTube start their videos together. */
        fun expectWebYouTubeSections(count: Int) {
            expectedWebYouTube = count
            heldYouTube.clear()
            youTubeHoldOpen = count > 1
        }

        /** [controller]'s video is ready on its first frame; the last one to get ready releases all. */
        internal fun reportYouTubeReady(controller: SectionController) {
            if (!youTubeHoldOpen) {
                controller.releaseYouTubeHold()
                return
            }
            if (controller !in heldYouTube) heldYouTube.add(controller)
            AppLogger.d(TAG, "[${controller.label}] YouTube ready (${heldYouTube.size}/$expectedWebYouTube)")
            if (heldYouTube.size >= expectedWebYouTube) releaseHeldYouTube("all $expectedWebYouTube section(s) ready")
        }

        /** Lets every held YouTube video play and ends the hold. */
        internal fun releaseHeldYouTube(reason: String) {
            if (!youTubeHoldOpen && heldYouTube.isEmpty()) return
            youTubeHoldOpen = false
            AppLogger.i(TAG, "releasing ${heldYouTube.size} held YouTube video(s): $reason")
            heldYouTube.forEach { it.releaseYouTubeHold() }
            heldYouTube.clear()
        }

        /** Decides what kind of content [item] is. Apps and web pages are [MediaKind.EMBED]. */
        fun detectKind(item: MediaItem): MediaKind {
            val type = item.mediaType?.trim()?.lowercase(Locale.ROOT).orEmpty()
            val url = item.fileType?.trim().orEmpty()
            val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
                .substringAfterLast('.', "").lowercase(Locale.ROOT)
            return when {
                appPlayerFor(item) != null || !item.apps.isNullOrBlank() -> MediaKind.EMBED
                // Any other app is shown through its embedded-app page.
                type.filter { it.isLetterOrDigit() }.endsWith("app") -> MediaKind.EMBED
                type.contains("youtube") || YouTubeEmbed.isYouTube(url) -> MediaKind.YOUTUBE
                type.contains("video") || ext in VIDEO_EXTENSIONS -> MediaKind.VIDEO
                type.contains("image") || ext in IMAGE_EXTENSIONS -> MediaKind.IMAGE
                type.contains("doc") || type.contains("pdf") || ext in DOCUMENT_EXTENSIONS -> MediaKind.DOCUMENT
                type.contains("text") -> MediaKind.TEXT
                else -> MediaKind.EMBED
            }
        }

        /** A playback error that no retry can mend: the format or its size is beyond this device. */
        fun isPermanentlyUnsupportedFormat(error: PlaybackException): Boolean =
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED

        /** The player for an app item, in the order PreviewActivity dispatches apps; null for other items. */
        private fun appPlayerFor(item: MediaItem): AppPlay? = when {
            item.isEmbedApp -> { s, mt, mid, t, i -> resolveAndPlayEmbedApp(s, mt, mid, t, i) }
            item.isPosterMyWallApp -> { s, mt, mid, t, i -> s.playPosterMyWallApp(this, mt, mid, t, i) }
            item.isCanvaApp -> { s, mt, mid, t, i -> s.playCanvaApp(this, mt, mid, t, i) }
            item.isPageScrollApp -> { s, mt, mid, t, i -> s.playPageScrollApp(this, mt, mid, t, i) }
            item.isGoogleTrafficApp -> { s, mt, mid, t, i -> s.playGoogleTrafficAppJob(mt, mid, this, t, i) }
            item.isDateApp -> { _, mt, mid, t, i -> playDateAppCoroutine(mt, mid, t, i) }
            item.isClockApp -> { s, mt, mid, t, i -> s.playClockApp(this, mt, mid, t, i) }
            item.isTimerApp -> { s, mt, mid, t, i -> playTimerAppCoroutine(s, mt, mid, i.isCountDownApp, t, i) }
            item.isCurrenciesApp -> { s, mt, mid, t, i -> s.playCurrenciesApp(this, mt, mid, t, i) }
            item.isCurrencyApp -> { _, mt, mid, t, i -> playCurrencyAppCoroutine(mt, mid, t, i) }
            item.isFacebookApp -> { s, mt, mid, t, i -> FacebookAppPlayer(mt, mid, this, t, i).play(s) }
            item.isFollowUsApp -> { s, mt, mid, t, i -> FollowUsAppPlayer(mt, mid, this, t, i).play(s) }
            item.isDigitalSignsApp -> { _, mt, mid, t, i -> playDigitalSignsAppCoroutine(mt, mid, t, i) }
            item.isInspirationalQuotesApp -> { _, mt, mid, t, i -> playInspirationalQuotesApp(mt, mid, t, i) }
            item.isNoticeBoardApp -> { _, mt, mid, t, i -> playNoticeBoardApp(mt, mid, t, i) }
            item.isWorldClockApp -> { s, mt, mid, t, i -> playWorldClockAppCoroutine(s, mt, mid, t, i) }
            item.isGoogleCalendarApp -> { s, mt, mid, t, i -> GoogleCalendarAppPlayer(mt, mid, this, t, i).play(s) }
            item.isGoogleSheetsApp -> { s, mt, mid, t, i -> s.playGoogleSheetsAppJob(mt, mid, this, t, i) }
            item.isTaggboxApp -> { s, mt, mid, t, i -> runTaggboxApp(s, mt, mid, t, i) }
            item.isGoogleReviewsApp -> { s, mt, mid, t, i -> GoogleReviewsAppPlayer(mt, mid, this, t, i).play(s) }
            item.isGoogleTrendsApp -> { s, mt, mid, t, i -> s.playGoogleTrendsAppJob(mt, mid, this, t, i) }
            item.isQrCodeApp -> { s, mt, mid, t, i -> runQrCodeApp(s, mt, mid, t, i) }
            item.isMeetTheTeamApp -> { _, mt, mid, t, i -> playMeetTheTeamApp(mt, mid, t, i) }
            item.isStockExchangeApp -> { s, mt, mid, t, i -> runStockExchangeApp(s, mt, mid, t, i) }
            item.isStocksApp -> { s, mt, mid, t, i -> runStocksApp(s, mt, mid, t, i) }
            item.isAqiApp -> { s, mt, mid, t, i -> playAqiApp(s, mt, mid, t, i) }
            item.isBuildingDirectoryApp -> { s, mt, mid, t, i -> playBuildingDirectoryApp(s, mt, mid, t, i) }
            item.isAskQuestionApp -> { s, mt, mid, t, i -> playAskQuestionApp(s, mt, mid, t, i) }
            item.isVimeoApp -> { s, mt, mid, t, i -> playVimeoAppCoroutine(s, mt, mid, t, i) }
            item.isWeatherApp -> { s, mt, mid, t, i -> playWeatherAppCoroutine(s, mt, mid, t, i) }
            item.isDigitalMenuApp -> { _, mt, mid, t, i -> playDigitalMenuAppCoroutine(mt, mid, t, i) }
            item.isNewsApp -> { _, mt, mid, t, i -> playNewsApp(mt, mid, t, i) }
            item.isDirectYouTubeApp -> { s, mt, mid, t, i -> resolveAndPlayDirectYouTubeApp(s, mt, mid, t, i) }
            else -> null
        }
    }
}
