package com.evrodex.disploy

import android.graphics.Color
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DateApp
import com.evrodex.disploy.utils.EmbeddedApp
import com.evrodex.disploy.utils.SignageWebChromeClient
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.WebViewCodec
import com.evrodex.disploy.utils.YouTubeEmbed
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One activity switches among the WebView, player, image and date box views. The fields below
 * track which item is shown and guard against stale async work.
 */
class PreviewActivity : FragmentActivity() {

    internal lateinit var binding: ActivityPreviewBinding

    private var macId = ""
    private var currentUserId = 0

    // URL of a Canva preview left loaded but paused in the WebView, or null.
    private var parkedCanvaUrl: String? = null

    internal var currentYouTubeItem: MediaItem? = null
    private var directAppJob: Job? = null
    private var hasContentOnScreen = false
    private var lastCompositionSignature: String? = null

    // Signature of the last item rendered; lets identical re-renders be skipped.
    internal var lastRenderedSignature: String? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var webRevealJob: Job? = null
    private var webViewInitialized = false

    // Bumped on every WebView load so stale callbacks can tell they are outdated.
    internal var webViewToken = 0
    internal var youTubeApiFailed = false
    internal var youTubeApiUp = false
    internal var youTubeRecoveryJob: Job? = null
    internal var youTubeHost = "https://www.youtube.com"
    /**
     * Starts at 60 s and doubles with each armed recovery, capped at 600 s.
     */
    internal var youTubeRetryDelayMs = 60_000L

    private fun ensureWebViewReady() {
        // A parked Canva preview leaves the WebView paused; resume it before reuse.
        if (parkedCanvaUrl != null) {
            parkedCanvaUrl = null
            binding.webView.onResume()
        }
        if (webViewInitialized) {
            binding.webView.settings.userAgentString = null  // restore default for YouTube
            return
        }
        webViewInitialized = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.webChromeClient = SignageWebChromeClient()
        binding.webView.setBackgroundColor(Color.BLACK)
        binding.webView.isHorizontalScrollBarEnabled = false
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isFocusable = false
        binding.webView.isFocusableInTouchMode = false
        binding.webView.setOnTouchListener { _, _ -> true }  // swallow touches
        binding.webView.addJavascriptInterface(YouTubeBridge(), "DisployYT")
        WebViewCodec.forceH264(binding.webView)
        WebViewCodec.forcePageVisible(binding.webView)
        WebViewCodec.forceViewport(binding.webView, screenBox().first.toInt())
    }

    // Plays a YouTube item in the WebView.
    internal fun showYouTube(item: MediaItem, host: String = "https://www.youtube.com") {
        pendingWebScrollItem = item
        currentYouTubeItem = item
        youTubeHost = host
        // Each new item starts with a clean player state.
        youTubeApiUp = false
        youTubeApiFailed = false
        // When the recovery job itself calls this, it cancels its own job. This function does not
        // suspend, so the rest of it still runs.
        youTubeRecoveryJob?.cancel()
        // Recognised video links load a direct embed; anything else falls back to the
        // embedded web app.
        val directVideoId = YouTubeEmbed.videoId(item.fileType)
        val embedFallback = EmbeddedApp.urlFor(item, currentUserId)

        // Clearing the signature keeps the retried render from being skipped as unchanged.
        if (directVideoId == null && embedFallback == null) {
            AppLogger.e("PreviewScreen", "Unusable YouTube item: ${item.fileType}")
            lastRenderedSignature = null
            showError("Invalid YouTube link")
            scheduleRetry()
            return
        }

        ensureWebViewReady()
        showLoadingOverlay("Loading video…")
        applyViewOrientation(binding.webView, item.orientation)
        // The token is captured by the error client and the reveal job, so later loads make both
        // of them stale.
        webViewToken++
        val token = webViewToken

        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE
        binding.webView.visibility    = View.VISIBLE

        if (directVideoId != null) {
            AppLogger.i("PreviewScreen",
                "Loading YouTube direct video view $directVideoId via $host (mute=${item.isMute})")
            binding.webView.webViewClient = SignageWebViewClient()
            binding.webView.loadDataWithBaseURL(
                "https://web.signage.example",
                YouTubeEmbed.html(directVideoId, item.isMute, host = host),
                "text/html", "utf-8", null
            )
        } else {
            AppLogger.i("PreviewScreen", "Loading YouTube via embedded app fallback: $embedFallback")
            binding.webView.webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame errors from the current load start recovery. Failed
                    // sub-resources and callbacks from an older load, whose token no longer
                    // matches, are ignored.
                    if (token != webViewToken || request?.isForMainFrame != true) return
                    AppLogger.e("PreviewScreen",
                        "YouTube fallback failed for ${item.fileType}: ${error?.description}")
                    scheduleYouTubeRecovery(token)
                }
            }
            // embedFallback is non-null here, because the earlier check returned when both it and
            // directVideoId were null.
            binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(embedFallback!!))
        }

        // Cancelling here stops a reveal for the previous load from acting on this one.
        webRevealJob?.cancel()
        webRevealJob = lifecycleScope.launch {
            revealYouTubeWeb(directVideoId, token)
        }
    }

    // Arms one delayed reload of the current YouTube item; the wait doubles on each
    // call, up to ten minutes.
    internal fun scheduleYouTubeRecovery(token: Int) {
        val item = currentYouTubeItem ?: return
        // Further errors during the wait are absorbed, so one armed job gives exactly one reload.
        if (youTubeRecoveryJob?.isActive == true) return   // already armed
        val wait = youTubeRetryDelayMs
        // The wait in use is taken before doubling, so successive recoveries wait 60 s, 120 s, 240
        // s, 480 s, then 600 s every time after.
        youTubeRetryDelayMs = (youTubeRetryDelayMs * 2).coerceAtMost(600_000L)
        youTubeRecoveryJob = lifecycleScope.launch {
            delay(wait)
            // If any other load started during the wait, it replaced this item, so the reload is
            // dropped.
            if (token != webViewToken) return@launch
            // The reconnect overlay appears only if the player API never reported ready.
            if (!youTubeApiUp) showLoadingOverlay("Reconnecting…")
            showYouTube(item, youTubeHost)
        }
    }

    // Renders a YouTube app item; its details are fetched before the embed loads.
    private fun renderDirectYouTubeApp(app: AppItem) {
        // Built from the ids and the app name. An identical signature while the WebView is showing
        // content skips the reload.
        val signature = "ytapp:" +
            "${app.mediaTypeId}_${app.mediaId}_${app.userId}" +
            ":${app.appName}"
        if (signature == lastRenderedSignature &&
            binding.webView.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Direct YouTube app unchanged — keeping it up")
            hideOverlays()
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (direct YouTube) — ${app.appName} ────")
        // Missing ids become 0, and a missing user id falls back to the current user.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // Recorded first with the placeholder name "App", then again with the real name once
        // details arrive.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // Set before the fetch and cleared on any failure, so a later retry is not mistaken for an
        // unchanged render.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        // Cancelling the earlier fetch stops a slower, older response from overwriting this one.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            try {
                val details = api.getAppPreview(mediaTypeId, mediaId, userId)
                val embedUrl = EmbeddedApp.urlFor(details, app.youtubeInstance, currentUserId)

                if (embedUrl == null) {
                    AppLogger.e(
                        "PreviewScreen",
                        "Direct YouTube app unusable — appName=${details.appName}"
                    )
                    lastRenderedSignature = null
                    showError("Unsupported app")
                    scheduleRetry()
                    return@launch
                }

                PreviewHistory.record(
                    macId, mediaTypeId, mediaId, false, details.appName ?: "App", 0, 0
                )

                ensureWebViewReady()
                binding.playerView.visibility = View.GONE
                binding.imageView.visibility  = View.GONE
                binding.webView.visibility    = View.VISIBLE

                AppLogger.i("PreviewScreen", "Loading direct YouTube embed: $embedUrl")
                binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(embedUrl))
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "getAppPreview failed — ${e.message}")
                lastRenderedSignature = null
                showError("Failed to load app")
                scheduleRetry(e)
            }
        }
    }

    private fun renderDateApp(app: AppItem, orientation: String? = null) {
        // A date app is not a web item, so no scroll should be applied on a later web reveal.
        pendingWebScrollItem = null
        val signature = "dateapp:" +
            "${app.mediaTypeId}_${app.mediaId}_${app.userId}" +
            ":$orientation"
        if (signature == lastRenderedSignature &&
            binding.dateBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Date app unchanged — keeping it up")
            hideOverlays()
            return
        }

        // The same app is still being fetched, so restarting would only cancel and repeat the same
        // request.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Date app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (date) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            try {
                val details = api.getAppPreview(mediaTypeId, mediaId, userId)

                PreviewHistory.record(
                    macId, mediaTypeId, mediaId, false, details.appName ?: "App", 0, 0
                )
                showDateApp(details, orientation)
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "getAppPreview failed — ${e.message}")
                // The overlay and any old date box are removed before the error is shown, so
                // neither stays behind it.
                hideOverlays()
                hideDateApp()
                lastRenderedSignature = null
                showError("Failed to load app")
                scheduleRetry(e)
            }
        }
    }

    internal fun showDateApp(details: AppPreviewDetails, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        // The WebView is blanked so earlier web content does not keep running behind the date box.
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE
        applyViewOrientation(binding.dateBox, orientation)
        binding.dateBox.bind(DateApp.configOf(details))
        // Fade in only when the box was hidden; otherwise just make sure it is opaque.
        if (binding.dateBox.visibility != View.VISIBLE) {
            fadeInContent(binding.dateBox)
        } else {
            binding.dateBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun hideDateApp() {
        // Already hidden, so there is nothing to cancel or reset.
        if (binding.dateBox.visibility == View.GONE) return
        // A running fade is cancelled so it cannot change alpha after the box is hidden. Alpha is
        // reset so the box is not left partly transparent.
        binding.dateBox.animate().cancel()
        binding.dateBox.alpha = 1f
        binding.dateBox.visibility = View.GONE
    }

}
