package com.evrodex.disploy

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DigitalSignsAppView
import com.evrodex.disploy.utils.EmbedApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    lateinit var binding: ActivityPreviewBinding

    private var macId = ""
    private var currentUserId = 0

    private var lastCompositionSignature: String? = null
    private var hasContentOnScreen = false
    var lastRenderedSignature: String? = null

    private var webRevealJob: Job? = null
    private var directAppJob: Job? = null  // App resolve job — cancelled when a newer render supersedes it

    // Incremented for each web view render session; stale callbacks compare against it.
    var webViewToken = 0

    private var pendingWebScrollItem: MediaItem? = null

    // ── Stocks app: hide the stocks box and stop its animations ──────────────────

    private fun hideStocksApp() {
        // Returns early when already hidden, so repeated calls do no extra work.
        if (binding.stocksBox.visibility == View.GONE) return
        binding.stocksBox.stopAnimations()
        binding.stocksBox.animate().cancel()
        binding.stocksBox.alpha      = 1f
        binding.stocksBox.visibility = View.GONE
    }

    // ── Digital-signs app ────────────────────────────────────────────────────────

    private fun renderDigitalSignsApp(app: AppItem, orientation: String? = null) {
        // Drops any scroll waiting for a web item so it is not applied to this app.
        pendingWebScrollItem = null

        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val layoutId    = app.userId

        // Nullable ids are interpolated raw, so mediaTypeId=3, mediaId=42, userId=null,
        // orientation=null gives "digitalsignsapp:3_42_null:null". That differs from the
        // 0/currentUserId fallbacks used below for the actual request.
        val signature = "digitalsignsapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation"

        // Skips only when the box is actually visible with content. A hidden or empty box is
        // rendered again even if the signature matches.
        if (signature == lastRenderedSignature && binding.digitalSignsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Digital-signs app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The same signature with its resolve still running returns without cancelling, so
        // repeated calls don't restart an in-flight load.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Digital-signs app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (digital signs) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        // A missing userId falls back to the current user. Missing media ids fall back to 0.
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // Cleared so that a later composition with the same signature is rendered again instead of
        // being treated as unchanged.
        lastCompositionSignature = null
        // Set before the job launches so that a repeat call during the resolve hits the "already
        // resolving" check above.
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        // A newer app render supersedes any resolve still running, so its late result cannot
        // overwrite this one.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolveDigitalSignsApp(signature, this@PreviewActivity, app, orientation, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    private fun hideDigitalSignsApp() {
        if (binding.digitalSignsBox.visibility == View.GONE) return
        binding.digitalSignsBox.stopAnimations()
        binding.digitalSignsBox.animate().cancel()
        binding.digitalSignsBox.alpha      = 1f
        binding.digitalSignsBox.visibility = View.GONE
    }

    fun showDigitalSignsApp(config: DigitalSignsAppView.Config, orientation: String) {
        // No WebView/player needed for this app — release whatever was up first.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility        = View.GONE

        applyViewOrientation(binding.digitalSignsBox, orientation)
        binding.digitalSignsBox.bind(config)

        // Fades in only from hidden, so rebinding a box that is already showing doesn't flicker.
        if (binding.digitalSignsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.digitalSignsBox)
        } else {
            // Already visible — just make sure it's fully opaque.
            binding.digitalSignsBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun renderInspirationalQuotesApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val layoutId    = app.userId

        val signature = "inspirationalquotesapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation"

        if (signature == lastRenderedSignature && binding.digitalSignsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Inspirational-quotes app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Inspirational-quotes app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (inspirational quotes) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolveInspirationalQuotesApp(signature, this@PreviewActivity, app, orientation, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    // ── Embed app — plain HTML page in the WebView, no player/image/composition up ──

    private fun renderEmbedApp(app: AppItem, orientation: String? = null, mute: Boolean = false) {
        pendingWebScrollItem = null

        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val layoutId    = app.userId

        // Mute is part of the signature, so toggling it alone forces a re-render.
        val signature = "embedapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation:$mute"

        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Embed app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Embed app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (embed) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolveEmbedApp(signature, this@PreviewActivity, app, orientation, mute, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    fun fallBackToEmbeddedApp(app: AppItem) {
        val embeddedUrl = app.url
        // A blank URL is treated like a missing one and goes to the error-and-retry path.
        if (!embeddedUrl.isNullOrBlank()) {
            renderApp(embeddedUrl)
        } else {
            // Cleared so that the scheduled retry is not skipped as an unchanged render.
            lastRenderedSignature = null
            showError("App load failed")
            scheduleRetry()
        }
    }

    fun showEmbedApp(config: EmbedApp.Config, orientation: String, mute: Boolean) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility        = View.GONE

        // The source is cut to 120 characters to keep the log line short.
        AppLogger.i("PreviewScreen", "Embed app → zoom='${config.zoomFactor}' scale=${config.scale} mute=$mute src=${config.source.take(120)}")

        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        // Each load gets a fresh token. The page-finished callback and the timeout both compare
        // their captured copy against it, so only the latest load reveals the view.
        webViewToken++
        val token = webViewToken
        binding.webView.visibility      = View.VISIBLE
        // Reveals the web view once the page has loaded, unless a newer render took over.
        binding.webView.webViewClient   = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Callbacks can arrive after the activity is destroyed or after a newer load has
                // replaced this one. Both cases are ignored.
                if (isDestroyed || token != webViewToken) return
                revealWebView()
            }
        }
        binding.webView.loadDataWithBaseURL("https://web.player-host.example", EmbedApp.pageHtml(config, mute), "text/html", "utf-8", null)

        webRevealJob?.cancel()
        // Fallback reveal after 6 seconds in case onPageFinished never fires. The previous timeout
        // is cancelled first so an old one cannot reveal this page early.
        webRevealJob = lifecycleScope.launch {
            delay(6_000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen", "Embed app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

}
