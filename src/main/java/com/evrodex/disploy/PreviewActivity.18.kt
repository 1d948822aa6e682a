package com.evrodex.disploy

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.DigitalMenuDetails
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DigitalMenuApp
import com.evrodex.disploy.utils.PageScrollApp
import com.evrodex.disploy.utils.WeatherApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding

    // MAC address and user id of this device
    private var macId    = ""
    private var currentUserId = 0

    private var pendingWebScrollItem: MediaItem? = null

    // Check if a media composition is currently displayed on screen.
    private var hasContentOnScreen = false

    private var directAppJob: Job? = null
    private var lastCompositionSignature: String? = null
    private var lastRenderedSignature: String? = null
    private var webRevealJob: Job? = null

    // Bumped for every page load; stale callbacks compare against it and bail out.
    private var webViewToken = 0

    // =========================================================================
    // PAGE-SCROLL APP
    // =========================================================================

    fun showPageScrollApp(config: PageScrollApp.Config, orientation: String) {

        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        AppLogger.i("PreviewScreen", "Page scroll app → ${config.signature()}")

        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)
        binding.webView.settings.userAgentString =
            PageScrollApp.desktopUa(binding.webView.settings.userAgentString)

        // Each load takes a fresh token. The onPageFinished callback and the reveal job below both
        // capture it and do nothing once a newer load has bumped the counter.
        webViewToken++
        val token = webViewToken
        val fixJs   = PageScrollApp.chromeJs()
        val scrollJs = PageScrollApp.scrollJs(config)
        binding.webView.visibility = View.VISIBLE
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // A finish event from an earlier page, or one arriving after destroy, must not run
                // scripts or reveal this page's WebView.
                if (token != webViewToken || isDestroyed) return
                view.evaluateJavascript(fixJs, null)
                view.evaluateJavascript(scrollJs, null)
                revealWebView()
            }
        }
        binding.webView.loadUrl(config.url)

        // Safety net: a page that hasn't settled in 6s reveals anyway —
        // a fade-in beats an indefinitely blank screen.
        webRevealJob?.cancel()
        webRevealJob = lifecycleScope.launch {
            delay(6000L)
            // Only the load that armed this timer may be force-revealed. A newer load has its own
            // timer.
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen", "Page scroll app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // =========================================================================
    // WEATHER APP
    // =========================================================================

    /**
     * Resolve [app] inline and show the weather widget in its place.
     * Skips the work when the same app is already shown or still resolving.
     */
    private fun renderWeatherApp(app: AppItem, orientation: String? = null) {
        // An app now owns the frame, so any queued web-scroll item is dropped.
        pendingWebScrollItem = null

        // Null ids fall back to 0, and a null user falls back to this device's user.
        val actualTypeId = app.mediaTypeId ?: 0
        val actualMediaId = app.mediaId ?: 0
        val effectiveUserId = app.userId ?: currentUserId

        // Built from the raw nullable ids, not the defaulted ones above, so a missing id shows as
        // "null". For example, type 3, media 12, no user and "landscape" give
        // "weatherapp:3_12_null:landscape". Orientation is part of the key, so rotating forces a
        // re-render.
        val signature = "weatherapp:${app.mediaTypeId}" +
                "_${app.mediaId}" +
                "_${app.userId}:$orientation"

        // Same app already up: keep it and clear any overlay, with no reload and no history entry.
        if (signature == lastRenderedSignature && binding.weatherBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Weather app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // Same app still resolving: a second request would only cancel and restart the same work.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Weather app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (weather) — ${app.appName} ────")
        // Recorded only after both guards, so an unchanged or in-flight app is not logged again.
        PreviewHistory.record(macId, actualTypeId, actualMediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // The composition was released above, so its signature no longer describes the screen.
        lastCompositionSignature = null
        // Set before the job starts, so repeat calls during resolution hit the guard above.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        // Only the newest resolve may run. A previous one for a different app is cancelled first.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolveWeatherApp(signature, app, orientation, actualTypeId, actualMediaId, effectiveUserId)
        }
    }

    /**
     * Show [details] filling the full frame. Resets any composition
     * underneath so a stale WebView/slot can't show through.
     */
    fun showWeatherApp(details: AppPreviewDetails, orientation: String) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE

        applyViewOrientation(binding.weatherBox, orientation)
        binding.weatherBox.bind(WeatherApp.configOf(details))
        // Fade in only from hidden. If the widget is already showing, it is rebound in place with
        // opacity forced to full, undoing any half-finished fade.
        if (binding.weatherBox.visibility != View.VISIBLE) {
            fadeInContent(binding.weatherBox)
        } else {
            binding.weatherBox.alpha = 1f
        }
        hideOverlays()
    }

    // =========================================================================
    // DIGITAL MENU APP
    // =========================================================================

    /**
     * Resolve [app] inline and show the menu widget in its place.
     * Mirrors [renderWeatherApp]'s signature/coalesce guard.
     */
    private fun renderDigitalMenuApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        val actualTypeId = app.mediaTypeId ?: 0
        val actualMediaId = app.mediaId ?: 0
        val effectiveUserId = app.userId ?: currentUserId

        val signature = "digitalmenuapp:${app.mediaTypeId}" +
                "_${app.mediaId}" +
                "_${app.userId}:$orientation"

        if (signature == lastRenderedSignature && binding.menuBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Digital menu app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Digital menu app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (digital menu) — ${app.appName} ────")
        PreviewHistory.record(macId, actualTypeId, actualMediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolveDigitalMenuApp(signature, app, orientation, actualTypeId, actualMediaId, effectiveUserId)
        }
    }

    /**
     * Show [details] filling the full frame. Resets any composition
     * underneath so a stale WebView/slot can't show through.
     */
    fun showDigitalMenuApp(details: DigitalMenuDetails, orientation: String) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE

        applyViewOrientation(binding.menuBox, orientation)
        binding.menuBox.bind(DigitalMenuApp.configOf(details))
        if (binding.menuBox.visibility != View.VISIBLE) {
            fadeInContent(binding.menuBox)
        } else {
            binding.menuBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Hide a visible digital menu widget, stopping its animations first.
     */
    private fun hideDigitalMenuApp() {
        // Already gone: nothing to stop.
        if (binding.menuBox.visibility == View.GONE) return
        binding.menuBox.stopAnimations()
        // Cancel the in-flight fade before resetting alpha so the animator can't overwrite it. A
        // later show then starts from full opacity.
        binding.menuBox.animate().cancel()
        binding.menuBox.alpha = 1f
        binding.menuBox.visibility = View.GONE
    }

}
