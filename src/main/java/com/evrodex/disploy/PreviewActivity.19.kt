package com.evrodex.disploy

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.NewsAppDetails
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.EmbeddedApp
import com.evrodex.disploy.utils.NewsApp
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.VimeoApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    internal lateinit var binding: ActivityPreviewBinding

    private var macId: String = ""
    private var currentUserId = 0
    internal var player: ExoPlayer? = null

    /** Identifies the composition currently on screen. */
    private var lastCompositionSignature: String? = null

    /** Identifies the standalone section on screen. Same-app refreshes must not rebuild WebView. */
    internal var lastRenderedSignature: String? = null

    /** Job resolving the current direct app (news / Vimeo). */
    private var directAppJob: Job? = null

    /** Pending WebView reveal; cancelled when the WebView is revealed or blanked. */
    private var webRevealJob: Job? = null

    /** Whether content is currently showing on screen. */
    private var hasContentOnScreen = false

    /** URL of a Canva page kept loaded (paused) in the WebView, if any. */
    private var parkedCanvaUrl: String? = null

    /** Web item to auto-scroll once the WebView is revealed. */
    private var pendingWebScrollItem: MediaItem? = null

    private var webViewInitialized = false

    /**
     * Bumped whenever the WebView is blanked or starts a new load. Each [WebViewClient] captures
     * the value active when it was created and ignores `onPageFinished` if the token has advanced
     * since — i.e. if a newer section has already started loading.
     */
    internal var webViewToken = 0

    private fun renderNewsApp(app: AppItem, orientation: String) {
        pendingWebScrollItem = null
        // Orientation is part of the signature, so the same app in a new orientation is rebuilt.
        val signature = "newsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // The news app is kept only if it is both the last rendered section and actually visible.
        // A matching signature with a hidden box falls through and renders again.
        if (signature == lastRenderedSignature && binding.newsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "News app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A repeat request for a news app that is still being resolved returns here, so the
        // in-flight job is not cancelled and restarted.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "News app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (news) — ${app.appName} ────")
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
            NewsApp.resolveAndRender(this@PreviewActivity, app, orientation, mediaTypeId, mediaId, userId, signature)
        }
    }

    /** Shows the news card for the resolved details. */
    internal fun showNewsApp(details: NewsAppDetails, orientation: String) {
        releaseComposition()
        releaseAllPlayers()
        // Called with the default park=true, so a parked Canva page stays loaded behind the news
        // card.
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.newsBox, orientation)

        binding.newsBox.bind(NewsApp.configOf(details))
        // A box that is already visible is refreshed in place, with alpha set to 1 so an
        // interrupted fade can't leave it translucent.
        if (binding.newsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.newsBox)
        } else {
            binding.newsBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun hideNewsApp() {
        // Returning early for an already hidden box makes this safe to call on every blank.
        if (binding.newsBox.visibility == View.GONE) return
        binding.newsBox.stopAnimations()
        // The running fade is cancelled before alpha is reset, so the animation can't overwrite
        // the reset value. The next show then starts from full opacity.
        binding.newsBox.animate().cancel()
        binding.newsBox.alpha = 1f
        binding.newsBox.visibility = View.GONE
    }

    private fun renderVimeoApp(app: AppItem) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // Built from the raw nullable fields, so a missing id appears as "null" here rather than
        // the 0 passed to the resolver.
        val signature = "vimeoapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}"
        // Keeping the app requires a live player as well as a matching signature.
        if (signature == lastRenderedSignature && hasContentOnScreen && player != null) {
            AppLogger.d("PreviewScreen", "Vimeo app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A repeat request while the Vimeo job is still running returns here, so that job is not
        // cancelled and restarted.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Vimeo app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (vimeo) — ${app.appName} ────")
        releaseComposition()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        lastRenderedSignature = signature
        // Only one direct-app job runs at a time. The previous job is cancelled before its
        // replacement starts.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            VimeoApp.resolveAndRender(this@PreviewActivity, app, mediaTypeId, mediaId, userId, signature)
        }
    }

    internal fun fallbackToEmbeddedApp(app: AppItem) {
        val url = app.url
        if (!url.isNullOrBlank()) {
            renderApp(url)
        } else {
            // Cleared so that the retry does not match the failed section's signature and skip
            // rendering.
            lastRenderedSignature = null
            showError("App load failed")
            scheduleRetry()
        }
    }

    private fun hideWeatherApp() {
        if (binding.weatherBox.visibility == View.GONE) return
        binding.weatherBox.animate().cancel()
        binding.weatherBox.alpha = 1f
        binding.weatherBox.visibility = View.GONE
    }

    /** Loads an embedded app URL in the full-screen WebView. */
    internal fun renderApp(url: String) {
        pendingWebScrollItem = null
        val signature = "app:$url"
        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "App unchanged — keeping it up")
            hideOverlays()
            return
        }
        AppLogger.i("PreviewScreen", "──── APP — $url ────")
        val (appMediaTypeId, appMediaId) = EmbeddedApp.idsFrom(url)
        PreviewHistory.record(macId, appMediaTypeId, appMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        ensureWebViewReady()
        showLoadingOverlay("Loading app…")
        // Each load gets a new token, and the client below captures it. A later load or blank
        // advances the token and mutes this client's onPageFinished.
        webViewToken++
        val token = webViewToken
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A newer load or blank has taken over since this client was set.
                if (token != webViewToken) return
                revealWebView()
            }
        }
        binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(url))
    }

    /** Shows the WebView and starts auto-scroll for a pending web item, if any. */
    internal fun revealWebView() {
        // The reveal is happening now, so a pending delayed reveal would be redundant.
        webRevealJob?.cancel()
        releaseAllPlayers()
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        fadeInContent(binding.webView)
        hideOverlays()
        // Without a pending web item, any auto-scroll left from a previous page is stopped.
        pendingWebScrollItem?.let { webItem ->
            getWebAutoScroll().applyFor(webItem, binding.webView, SectionController.detectKind(webItem))
        } ?: getWebAutoScroll().stop()
    }

    /** Hides every app view and clears the WebView so its last frame can't bleed through.
     *
     *  @param park whether to keep a parked Canva page loaded (paused and hidden) in the WebView.
     *  With `park=false` the parked page is dropped and the WebView is unloaded to `about:blank`. */
    private fun blankWebView(park: Boolean = true) {
        // A non-parking caller drops the parked Canva page; resume the WebView so it can be torn down below.
        if (!park && parkedCanvaUrl != null) {
            // The parked page was paused with onPause. It is resumed here so the stopLoading and
            // about:blank steps below act on a running WebView.
            parkedCanvaUrl = null
            binding.webView.onResume()
        }
        hideTextAsset()
        hideDateApp()
        hideClockApp()
        hideWorldClockApp()
        hideTimerApp()
        hideCurrenciesApp()
        hideCurrencyApp()
        hideAskQuestionApp()
        hideNoticeBoardApp()
        hideBuildingDirectoryApp()
        hideAqiApp()
        hideStockExchangeApp()
        hideStocksApp()
        hideMeetTheTeamApp()
        hideQrCodeApp()
        hideGoogleTrendsApp()
        hideTaggboxApp()
        hideGoogleReviewsApp()
        hideGoogleCalendarApp()
        hideGoogleSheetsApp()
        hideFacebookApp()
        hideFollowUsApp()
        hideDigitalSignsApp()
        hideWeatherApp()
        hideDigitalMenuApp()
        hideNewsApp()
        getWebAutoScroll().stop()
        webRevealJob?.cancel()
        webRevealJob = null
        webViewToken++  // invalidate in-flight onPageFinished callbacks
        if (!webViewInitialized) {
            binding.webView.visibility = View.GONE
            return
        }
        // This replaces any client installed by renderApp, so a late onPageFinished from the
        // dropped load cannot reveal the WebView.
        binding.webView.webViewClient = SignageWebViewClient()
        if (parkedCanvaUrl != null) {
            // Keep the parked Canva page loaded: pause its scripts and hide it.
            binding.webView.evaluateJavascript(CanvaApp.pauseJs(), null)
            binding.webView.visibility = View.GONE
            // Suspends the WebView's JS timers while another section drives the screen.
            binding.webView.onPause()
            return
        }
        // No parked page: unload the WebView.
        binding.webView.stopLoading()
        binding.webView.loadUrl("about:blank")
        binding.webView.visibility = View.GONE
    }


}
