package com.evrodex.disploy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays one or many YouTube videos as a full-screen layer at the bottom of the
 * parent view stack.
 *
 * The whole YouTube set is rendered by a single WebView running
 * {@link YouTubeEmbed#multiHtml}, which drives the IFrame API and positions
 * each player itself.
 */
@SuppressLint("SetJavaScriptEnabled")
class YouTubeLayer(
    private val context: Context,
    private val parent: FrameLayout,
    private val screenW: Float,
    private val screenH: Float
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var webView: WebView? = null
    /**
     * Counts decoderGate permits actually acquired, so release() returns exactly that many and
     * never more.
     */
    private var heldPermits: Int = 0
    private var released = false

    /**
     * Adds the WebView at the bottom of the parent, reserves up to two decoder
     * slots, then loads the multi-player page.
     */
    fun start(players: List<YouTubeEmbed.LayerPlayer>) {
        // A released layer can't be restarted. An empty list adds no WebView and reserves no
        // decoder slots.
        if (released || players.isEmpty()) return
        val wv = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = false
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            // play() from injected JS needs this or autoplay is blocked.
            settings.mediaPlaybackRequiresUserGesture = false

            webChromeClient = WebChromeClient()
            webViewClient = SignageWebViewClient()

            setBackgroundColor(Color.BLACK)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            // Consuming every touch stops viewers from interacting with the players.
            setOnTouchListener { _, _ -> true }

            // The page script calls Bridge through the name "DisployYT". Its methods run on a
            // WebView background thread, not the main thread.
            addJavascriptInterface(Bridge(), "DisployYT")

            // Prefer H.264 and make the page report itself as visible.
            WebViewCodec.forceH264(this)
            WebViewCodec.forcePageVisible(this)
        }
        // Bottom of the parent stack.
        parent.addView(wv, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        webView = wv

        // Reserve up to 2 decoder slots for the videos (but stand down if the
        // layer is release()d while we're waiting).
        val want = players.size.coerceAtMost(2)
        // acquire() may suspend. If release() cancels the scope meanwhile, the loop stops, and any
        // permits already counted are returned by release().
        scope.launch {
            repeat(want) {
                SectionController.decoderGate.acquire()
                heldPermits++
            }
            // Skips loading into a WebView that release() has already destroyed.
            if (released) return@launch
            AppLogger.i(TAG, "layer: ${players.size} player(s), reserved $heldPermits decoder slot(s)")
            wv.loadDataWithBaseURL(
                "https://web.signage.example",
                YouTubeEmbed.multiHtml(players, screenW, screenH),
                "text/html", "utf-8", null
            )
        }
    }

    fun pause() {
        webView?.onPause()
    }

    fun resume() {
        webView?.onResume()
    }

    fun release() {
        if (released) return
        released = true
        scope.cancel()
        // The scope is cancelled first, so no pending acquire can raise heldPermits after it is
        // zeroed here.
        repeat(heldPermits) { SectionController.decoderGate.release() }
        heldPermits = 0
        // The view is detached and blanked before destroy() so playback stops first.
        webView?.let { wv ->
            parent.removeView(wv)
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.destroy()
        }
        webView = null
    }

    private inner class Bridge {
        @JavascriptInterface fun onApiReady(arg: String) {
            AppLogger.d(TAG, "layer API up")
        }

        @JavascriptInterface fun onApiFailed(reason: String) {
            AppLogger.e(TAG, "layer IFrame API never loaded — $reason")
            // The IFrame API script failed to load; say so on the TV itself.
            ScreenNotice.show(
                context, TAG, "youtube-layer",
                YOUTUBE_UNREACHABLE_NOTICE
            )
        }

        @JavascriptInterface fun onPlaying(arg: String) {
            AppLogger.i(TAG, "layer player $arg playing")
            // A player reaching playing state clears any unreachable-YouTube notice shown earlier.
            ScreenNotice.clear(context, TAG)
        }

        @JavascriptInterface fun onError(code: String) {
            AppLogger.e(TAG, "layer error $code")
        }
    }

    companion object {
        private const val TAG = "YouTubeLayer"
        private const val YOUTUBE_UNREACHABLE_NOTICE =
            "Can't reach YouTube from this network — check the TV's internet or firewall"
    }
}
