package com.evrodex.disploy

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.GoogleTrafficApp
import com.evrodex.disploy.utils.PosterMyWallApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file holds one section of the PreviewActivity class: the code that renders the Google Traffic,
// Poster My Wall and Canva web apps, and the fallback timer that reveals their web views.
// Members used here but declared elsewhere in the class:
//   fun releaseComposition(...)
//   private fun ensureWebViewReady()
//   private fun recheckCanva(app: AppItem, orientation: String?)
//   internal fun revealWebView()
//   fun blankWebView(...)
//   private fun applyViewOrientation(view: View, orientationRaw: String?)
//   private fun releaseAllPlayers()
//   private fun showLoadingOverlay(msg: String)
//   internal fun hideOverlays()
class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding

    private var macId = ""
    private var currentUserId = 0

    private var player: ExoPlayer? = null

    // ── Content signature: what is currently on screen ────────────────
    private var lastRenderedSignature: String? = null
    private var hasContentOnScreen = false

    // ── Web-view session token + reveal timers ─────────────────────────
    private var webViewToken = 0
    private var webRevealJob: Job? = null

    // ── Composition state ──────────────────────────────────────────────
    private var lastCompositionSignature: String? = null

    // ── Direct app resolve job ────────────────────────────────────────
    private var directAppJob: Job? = null

    // A scroll target for the web view; cleared whenever a different app starts rendering.
    private var pendingWebScrollItem: MediaItem? = null

    // Renders a Google Traffic app, resolving it in the background unless it is already up.
    private fun renderGoogleTrafficApp(app: AppItem, orientation: String?) {
        // A different app never inherits the last one's scroll position.
        pendingWebScrollItem = null
        val signature = "googletraffic:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Unchanged only if the web view is showing and content is marked on screen. A matching
        // signature alone still rebuilds.
        if (signature == lastRenderedSignature && binding.webView.isVisible && hasContentOnScreen) {
            AppLogger.d(LOG_TAG, "Google Traffic app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The same app requested again mid-resolve keeps the running job rather than cancelling
        // and restarting it.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Google Traffic app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (google traffic) — ${app.appName} ────")
        // A missing media type or id is recorded and resolved as 0. A missing user falls back to
        // currentUserId. The signature above uses the raw values, so it contains "null" instead.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(
            macid = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isplayall = false,
            type = "App",
            idx = 0,
            total = 0
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.isVisible = false
        // Forgetting the composition signature makes a later composition render again instead of
        // matching the old one.
        lastCompositionSignature = null
        // Set before the job launches, so the stale-result check and the already-resolving check
        // both see this app.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        // Only one resolve runs at a time, and starting a new app cancels the previous one.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val config = GoogleTrafficApp.resolve(
                context = this@PreviewActivity,
                userId = userId,
                mediaTypeId = mediaTypeId,
                mediaId = mediaId,
                appName = app.appName
            )
            // Another render may have started while resolve was suspended. A changed signature
            // means this result is stale and is dropped.
            if (signature != lastRenderedSignature) return@launch
            if (config != null) {
                showGoogleTrafficApp(config, orientation)
            } else {
                AppLogger.w(LOG_TAG, "Google Traffic app could not be resolved")
                // Clearing the signature lets the next call for the same app start a fresh
                // resolve. Otherwise it would be taken as already showing or already resolving.
                lastRenderedSignature = null
                hideOverlays()
            }
        }
    }

    internal fun showGoogleTrafficApp(config: GoogleTrafficApp.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        // Clears the previous page before the new one loads, so old content is not shown during
        // the load.
        blankWebView()
        binding.compositionRoot.isVisible = false
        binding.playerView.isVisible = false
        binding.imageView.isVisible = false

        AppLogger.i(LOG_TAG, "Google Traffic app → ${config.signature()}")
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        // Each load takes a new token. Callbacks and timers from earlier loads compare against it
        // and do nothing once a newer load has started.
        val token = ++webViewToken
        val html = GoogleTrafficApp.pageHtml(config)
        binding.webView.isVisible = true
        // Serves the generated page for this token's URL and reveals once it has loaded.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Only this token's page URL is answered with the generated HTML. Every other
                // request, including an older token's URL, goes through normal loading.
                if (request.url.toString() == GoogleTrafficApp.pageUrl(token)) {
                    return WebResourceResponse("text/html", "utf-8", html.byteInputStream())
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished can still fire after a newer load has replaced this client. It
                // also fires after the activity is destroyed, so both are checked before
                // revealing.
                if (token == webViewToken && !isDestroyed) revealWebView()
            }
        }
        binding.webView.loadUrl(GoogleTrafficApp.pageUrl(token))

        // Only the newest load keeps a pending reveal timer.
        webRevealJob?.cancel()
        // Reveal anyway if the page never reports that it finished.
        webRevealJob = lifecycleScope.launch {
            // Fallback so the web view is not left hidden forever if onPageFinished never arrives.
            delay(6000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w(LOG_TAG, "Google Traffic app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // Renders a Poster My Wall app, resolving it in the background unless it is already up.
    private fun renderPosterMyWallApp(app: AppItem, orientation: String? = null, mute: Boolean = false) {
        // A different app never inherits the last one's scroll position.
        pendingWebScrollItem = null
        val signature = "postermywall:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation:$mute"
        // A live player also counts as on screen here, so a matching signature with the player up
        // is kept.
        if (signature == lastRenderedSignature && hasContentOnScreen &&
            (binding.webView.isVisible || player != null)
        ) {
            AppLogger.d(LOG_TAG, "Poster My Wall app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Poster My Wall app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (poster my wall) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(
            macid = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isplayall = false,
            type = "App",
            idx = 0,
            total = 0
        )

        // Players are not released here; showPosterMyWallApp releases them once the config has
        // resolved.
        releaseComposition()
        binding.compositionRoot.isVisible = false
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val config = PosterMyWallApp.resolve(
                context = this@PreviewActivity,
                userId = userId,
                mediaTypeId = mediaTypeId,
                mediaId = mediaId,
                appName = app.appName,
                mute = mute
            )
            if (signature != lastRenderedSignature) return@launch
            if (config != null) {
                showPosterMyWallApp(config, orientation)
            } else {
                AppLogger.w(LOG_TAG, "Poster My Wall app could not be resolved")
                lastRenderedSignature = null
                hideOverlays()
            }
        }
    }

    internal fun showPosterMyWallApp(config: PosterMyWallApp.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.isVisible = false
        binding.playerView.isVisible = false
        binding.imageView.isVisible = false

        AppLogger.i(LOG_TAG, "Poster My Wall app → ${config.signature()}")
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        val token = ++webViewToken
        binding.webView.isVisible = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (token == webViewToken && !isDestroyed) revealWebView()
            }
        }
        // Relative URLs in the generated page resolve against this base URL.
        binding.webView.loadDataWithBaseURL(
            "https://www.postermywall.com/",
            PosterMyWallApp.pageHtml(config),
            "text/html",
            "utf-8",
            null
        )

        webRevealJob?.cancel()
        // Reveal anyway if the page never reports that it finished.
        webRevealJob = lifecycleScope.launch {
            delay(6000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w(LOG_TAG, "Poster My Wall app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // Renders a Canva app, resolving it in the background unless it is already up.
    private fun renderCanvaApp(app: AppItem, orientation: String? = null) {
        // A different app never inherits the last one's scroll position.
        pendingWebScrollItem = null
        val signature = "canva:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (signature == lastRenderedSignature && binding.webView.isVisible && hasContentOnScreen) {
            AppLogger.d(LOG_TAG, "Canva app unchanged — keeping it up")
            hideOverlays()
            // Even when nothing is rebuilt, the Canva app is checked again via recheckCanva.
            recheckCanva(app, orientation)
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Canva app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (canva) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(
            macid = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isplayall = false,
            type = "App",
            idx = 0,
            total = 0
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.isVisible = false
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            CanvaApp.resolve(
                context = this@PreviewActivity,
                userId = userId,
                mediaTypeId = mediaTypeId,
                mediaId = mediaId,
                scope = lifecycleScope,
                appName = "Canva App"
            ) { result ->
                if (signature != lastRenderedSignature) return@resolve
                when (result) {
                    is CanvaApp.Result.Config -> showCanvaApp(result.config, orientation)
                    is CanvaApp.Result.Unserveable -> {
                        AppLogger.w(LOG_TAG, "Canva app skipped: ${result.reason}")
                        hideOverlays()
                        binding.imageView.isVisible = false
                        binding.playerView.isVisible = false
                        blankWebView(true)
                        // Marks the blanked result as the current content for this signature, so
                        // it is not treated as still loading.
                        lastRenderedSignature = signature
                        hasContentOnScreen = true
                    }
                    is CanvaApp.Result.Failed -> {
                        AppLogger.w(LOG_TAG, "Canva app could not be resolved: ${result.reason}")
                        // Cleared only if no other render has taken over the signature, so a newer
                        // render's state is left alone.
                        if (lastRenderedSignature == signature) lastRenderedSignature = null
                        onBackupContentReady(
                            "No App Rendered",
                            "Could not open this Canva design",
                            true
                        )
                    }
                }
            }
        }
    }

    private companion object {
        const val LOG_TAG = "PreviewScreen"
    }
}
