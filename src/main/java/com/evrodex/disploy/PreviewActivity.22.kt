package com.evrodex.disploy

import android.os.PowerManager
import android.view.View
import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CompositionAudio
import com.evrodex.disploy.utils.DecoderCapability
import com.evrodex.disploy.utils.DotsLoader
import com.evrodex.disploy.utils.ScreenNotice
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.YouTubeLayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PreviewActivity : FragmentActivity() {

    internal lateinit var binding: ActivityPreviewBinding

    // ── ExoPlayer ────────────────────────────────────────────────────────
    internal var player: ExoPlayer? = null

    private var retryJob: Job? = null
    private var retryCount = 0 // consecutive fetch failures; drives back-off + register cadence
    private var isFirstStart = true
    private var isReturningToPairing = false // when set, onDestroy leaves the socket to the pairing screen
    private var wakeLock: PowerManager.WakeLock? = null
    private var dotsHandle: DotsLoader.Handle? = null
    private var hasContentOnScreen = false // guards against blanking on a transient fetch error mid-playback
    private var keepAliveJob: Job? = null
    private var revalidateJob: Job? = null
    private var dayChangeJob: Job? = null
    private var contentScheduleJob: Job? = null
    private var eventScheduleJob: Job? = null
    private var operatingHoursJob: Job? = null
    private var webRevealJob: Job? = null
    private var webViewFlushJob: Job? = null

    // Web content: scroll preset awaiting a visible <webview>.
    private var pendingWebScrollItem: MediaItem? = null
    private var webViewInitialized = false

    // Bumped whenever the web view is reused; bridge callbacks from an older page are ignored.
    internal var webViewToken = 0
    private var youTubeLayer: YouTubeLayer? = null
    private var directAppJob: Job? = null

    // One controller per current composition section.
    private val sectionControllers = mutableListOf<SectionController>()

    // False while the app is off the air; no retries are scheduled then.
    internal var isOnAir = true

    // ── Error / retry ────────────────────────────────────────────────────
    // A failed poll is recoverable:
    //
    //   • Content already on the screen (and not rate-limited) → stay silent,
    //     keep showing it and wait for the socket.
    //   • Nothing on screen yet → a loading overlay, never an error card, and
    //     a retry with back-off capped at 2 min (or the server's Retry-After
    //     on a 429).

    /**
     * Recoverable failure — re-fetch after a back-off. Every 3rd attempt
     * fetches with `register=true`.
     */
    private fun scheduleRetry(error: Throwable) {
        // While off the air, failures schedule nothing; the retry count is left unchanged.
        if (!isOnAir) {
            AppLogger.d("PreviewScreen", "Off-air — not scheduling a retry")
            return
        }

        val http = error as? HttpException
        // A 429 skips the content-on-screen shortcut below, so rate limiting always schedules a
        // retry even while playback continues.
        val isRateLimited = http?.code() == 429

        // Content already on screen and not rate-limited: keep it and wait for the socket.
        if (hasContentOnScreen && !isRateLimited) {
            AppLogger.d("PreviewScreen", "Content is playing — no retry scheduled, waiting for the socket")
            return
        }

        // Counts before computing the schedule, so register=true lands on the 3rd, 6th, 9th…
        // consecutive failure.
        retryCount++
        val register = retryCount % 3 == 0
        // Only a 429 reads Retry-After, taken as whole seconds: "5" gives 5000 ms and "1" is
        // raised to the 3000 ms floor. A non-numeric value yields null and falls back to the
        // back-off.
        val retryAfterMs = http?.takeIf { it.code() == 429 }
            ?.response()?.headers()?.get("Retry-After")
            ?.trim()
            ?.toLongOrNull()
            ?.let { (it * 1_000L).coerceAtLeast(3_000L) }
        // With retryCount capped at 3 in the shift, waits run 10s, 20s, 40s, then 80s for every
        // later retry. A usable Retry-After replaces this entirely.
        val backoffMs = retryAfterMs ?: minOf(10_000L shl (retryCount - 1).coerceAtMost(3), 120_000L)

        // Replaces any pending retry so at most one delayed fetch is outstanding.
        retryJob?.cancel()
        retryJob = lifecycleScope.launch {
            AppLogger.d(
                "PreviewScreen",
                "Retry #$retryCount scheduled in ${backoffMs / 1000}s " +
                    "(register=$register, http=${http?.code()})"
            )
            delay(backoffMs)
            AppLogger.i("PreviewScreen", "Retrying fetch now (register=$register)…")
            requestFetch(register)
        }
    }

    /**
     * Blank screen + loader: pauses the legacy player and every section
     * controller, hides the visual layers and shows the loader.
     */
    private fun showLoadingOverlay(msg: String = "Loading…") {
        AppLogger.d("PreviewScreen", "UI → LOADING OVERLAY ($msg) — blanking screen")
        // Cleared first so a failure while the loader is up schedules a retry instead of waiting
        // for the socket.
        hasContentOnScreen = false
        player?.pause()
        sectionControllers.forEach { it.pause() }
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        blankWebView()
        binding.layoutLoading.visibility = View.VISIBLE
        binding.layoutError.visibility = View.GONE
        dotsHandle?.resume()
        updateCompositionAudioGate()
    }

    // ── Content tracking + fade transitions ─────────────────────────────

    /** Hide loading + error layers and mark content as live. */
    internal fun hideOverlays() {
        AppLogger.d("PreviewScreen", "UI → CONTENT (overlays hidden)")
        hasContentOnScreen = true
        // A successful display resets the back-off, so the next failure waits 10s again.
        retryCount = 0
        binding.layoutLoading.visibility = View.GONE
        binding.layoutError.visibility = View.GONE
        dotsHandle?.pause()
        updateCompositionAudioGate()
    }

    /** Fade a layer in from transparent over 300 ms. */
    internal fun fadeInContent(view: View) {
        // Cancelling first stops an earlier fade from overriding this one. Alpha is zeroed before
        // the view becomes visible so it never flashes at full opacity.
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(300).start()
    }

    /** Show the in-app capability notice for a permanent format-decode ceiling error. */
    private fun announceDecodeLimit(error: PlaybackException, owner: String) {
        // Only permanently unsupported formats get a notice; other playback errors return
        // silently.
        if (!SectionController.isPermanentlyUnsupportedFormat(error)) return
        val stream = (error as? ExoPlaybackException)?.rendererFormat
        // Missing renderer format or dimensions are passed as -1.
        val msg = DecoderCapability.explain(stream?.sampleMimeType, stream?.width ?: -1, stream?.height ?: -1)
        AppLogger.e("PreviewScreen", "$msg (panel ceiling: ${DecoderCapability.maxLabel()})")
        ScreenNotice.show(this, "main", owner, msg)
    }

    /**
     * Reports a recoverable problem: logs it and shows the loader instead of
     * an error card, matching [showLoadingOverlay]. The caller schedules the retry.
     */
    internal fun showError(msg: String) {
        AppLogger.w(
            "PreviewScreen",
            "Recoverable problem: $msg — showing loader instead of an error card; caller schedules the retry"
        )
        showLoadingOverlay("Loading media…")
    }

    // ── Stop / Resume for real-time + socket lifecycle ──────────────────

    override fun onStart() {
        super.onStart()
        isShowing = true
        ScreenNotice.restore(this)
        // The first onStart does no fetch; only later returns from the background trigger one.
        if (isFirstStart) {
            isFirstStart = false
        } else {
            // Returning from background — pull fresh data immediately.
            AppLogger.i("PreviewScreen", "Returned to foreground — re-fetching for real-time data")
            requestFetch()
        }
    }

    override fun onStop() {
        super.onStop()
        isShowing = false
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the acquire in onResume. The isHeld check avoids releasing a lock that is not
        // held.
        wakeLock?.let { if (it.isHeld) it.release() }
        player?.pause()
        sectionControllers.forEach { it.pause() }
        youTubeLayer?.pause()
        CompositionAudio.pause()
        webAutoScroll.stop()
        // The WebView is only paused or resumed once it has been initialised.
        if (webViewInitialized) binding.webView.onPause()
        AppLogger.d("PreviewScreen", "Paused")
    }

    override fun onResume() {
        super.onResume()
        wakeLock?.acquire()
        player?.play()
        sectionControllers.forEach { it.resume() }
        youTubeLayer?.resume()
        CompositionAudio.resume()
        if (webViewInitialized) binding.webView.onResume()
        pendingWebScrollItem?.let {
            // Resuming must never START a preset on an invisible <webview>.
            if (binding.webView.visibility == View.VISIBLE) {
                webAutoScroll.applyFor(it, binding.webView, SectionController.detectKind(it))
            }
        }
        AppLogger.d("PreviewScreen", "Resumed")
    }

    override fun onDestroy() {
        super.onDestroy()
        keepAliveJob?.cancel()
        revalidateJob?.cancel()
        webViewFlushJob?.cancel()
        dayChangeJob?.cancel()
        releaseMediaSession()
        contentScheduleJob?.cancel()
        eventScheduleJob?.cancel()
        operatingHoursJob?.cancel()
        webRevealJob?.cancel()
        directAppJob?.cancel()
        retryJob?.cancel()
        dotsHandle?.cancel()
        releaseComposition()
        releaseAllPlayers()
        // Loading is stopped before destroy so no page work continues on a destroyed view.
        binding.webView.stopLoading()
        binding.webView.destroy()

        if (isReturningToPairing) {
            // The pairing screen now owns the socket — leave it connected.
            AppLogger.i("PreviewScreen", "Destroyed — handing socket over to the pairing screen")
        } else {
            SocketManager.disconnect()
            AppLogger.i("PreviewScreen", "Destroyed — players released, socket disconnected")
        }
    }

    companion object {
        /**
         * Written on the main thread in onStart/onStop. Volatile lets other threads see the latest
         * value; it is true only between onStart and onStop.
         */
        @Volatile
        var isShowing = false
            private set
    }

    private inner class YouTubeBridge {
        @JavascriptInterface
        fun onApiReady(arg: String) {
            // The token is read on the JavaScript bridge thread at call time and compared on the
            // main thread after the launch. A page reload in between makes the callback a no-op.
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleApiReady()
            }
        }

        @JavascriptInterface
        fun onApiFailed(reason: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleApiFailed(reason)
            }
        }

        @JavascriptInterface
        fun onPlaying(arg: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handlePlaying()
            }
        }

        @JavascriptInterface
        fun onError(code: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleError(code)
            }
        }
    }

}
