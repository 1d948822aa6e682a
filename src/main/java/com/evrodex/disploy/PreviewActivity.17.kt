package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.PageScrollApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreviewActivity : FragmentActivity() {

    internal lateinit var binding: ActivityPreviewBinding

    private var currentUserId: Int = 0
    private var hasContentOnScreen: Boolean = false
    private var lastCompositionSignature: String? = null
    internal var lastRenderedSignature: String? = null
    private var parkedCanvaUrl: String? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var webViewInitialized: Boolean = false
    internal var webViewToken: Int = 0
    private var macId: String = ""

    private var canvaRecheckJob: Job? = null
    private var directAppJob: Job? = null
    private var webRevealJob: Job? = null

    private fun renderPageScrollApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val deviceId    = app.userId
        // Orientation is part of the signature: the same app in another orientation is a layout
        // change and must be re-rendered, not silently kept.
        val signature = "pagescroll:${mediaTypeId}_${mediaId}_$deviceId:$orientation"

        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Page scroll app unchanged — keeping it up")
            hideOverlays(); return
        }
        // Returns before PreviewHistory.record, so a repeated call while the app resolves neither
        // restarts it nor records it twice.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            // Same app still resolving — don't restart it.
            AppLogger.d("PreviewScreen", "Page scroll app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (page scroll) — ${app.appName} ────")
        // Missing ids become 0 and a missing device falls back to currentUserId, so the record and
        // resolve calls always get numbers.
        val mt = mediaTypeId ?: 0; val mid = mediaId ?: 0
        val did = deviceId ?: currentUserId
        // Recorded once per (re)load, like images/videos.
        PreviewHistory.record(macId, mt, mid, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE

        // A page scroll app has no composition on screen.
        lastCompositionSignature = null
        // Set before launching so an immediate repeat call matches the checks above.
        lastRenderedSignature = signature

        showLoadingOverlay("Loading app…")

        // Only the latest page scroll app resolves; an earlier one still running is cancelled.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            resolvePageScrollApp(signature, app, orientation, mt, mid, did)
        }
    }

    private fun recheckCanva(app: AppItem, orientation: String?) {
        // One re-check at a time: a call arriving while one is running is dropped, not queued.
        if (canvaRecheckJob?.isActive == true) return
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val did = app.userId ?: currentUserId
        canvaRecheckJob = lifecycleScope.launch {
            val fresh = try {
                withContext(Dispatchers.IO) { fetchCanvaConfig(mediaTypeId, mediaId, did) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "Canva re-check failed: ${e.message} — leaving the design up")
                return@launch
            }
            // The fetch suspended on IO, so the activity may have been destroyed meanwhile; an
            // empty result never replaces what is showing.
            if (isDestroyed || !fresh.hasData) { return@launch } // keep the design already on screen
            // No parked URL or a hidden WebView means the Canva design is no longer on screen, so
            // a changed config must not bring it back.
            if (parkedCanvaUrl == null || binding.webView.visibility != View.VISIBLE) return@launch
            if (fresh.url != parkedCanvaUrl) {
                // The re-fetch says the design changed: switch the live app to the new design.
                AppLogger.i("PreviewScreen", "Canva design changed → ${fresh.signature()} — reloading")
                showCanvaApp(fresh, orientation)
            } else {
                // Same design — it's already playing; just refresh its slide data.
                AppLogger.d("PreviewScreen", "Canva re-check → ${fresh.signature()}")
                binding.webView.evaluateJavascript(com.evrodex.disploy.utils.CanvaApp.slideJs(fresh), null)
            }
        }
    }

    /** Plays a Canva design in the WebView. */
    internal fun showCanvaApp(config: com.evrodex.disploy.utils.CanvaApp.Config, orientation: String?) {
        // Computed before the teardown below, so it reflects whether this design was already
        // parked and the WebView set up on entry.
        val resuming = parkedCanvaUrl == config.url && webViewInitialized
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // The same design is already loaded: resume it instead of reloading it, and re-apply this
        // layout's orientation to the live view.
        if (resuming) {
            AppLogger.i("PreviewScreen", "Canva app already loaded — resuming parked design")
            binding.webView.onResume()
            applyViewOrientation(binding.webView, orientation)
            binding.webView.visibility = View.VISIBLE
            // Re-apply the chrome script, then refresh the slide data.
            binding.webView.evaluateJavascript(CanvaApp.chromeJs(), null)
            binding.webView.evaluateJavascript(CanvaApp.slideJs(config), null)
            revealWebView()
            return
        }
        AppLogger.i("PreviewScreen", "Canva app → ${config.signature()}")
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)
        // Canva is desktop-targeted: load it with a desktop user agent.
        binding.webView.settings.userAgentString =
            PageScrollApp.desktopUa(binding.webView.settings.userAgentString)
        // Bumping the token invalidates every poller, reveal timer and client callback holding an
        // older token, so none of them act on this new load.
        val token = ++webViewToken
        val chromeJs = com.evrodex.disploy.utils.CanvaApp.chromeJs()
        val slideJs  = com.evrodex.disploy.utils.CanvaApp.slideJs(config)
        binding.webView.visibility = View.VISIBLE
        binding.webView.webViewClient = CanvaWebViewClient(token, this, chromeJs, slideJs)
        val openUrl = config.url
        binding.webView.loadUrl(openUrl)
        // Recorded only after the load starts; recheckCanva compares fresh configs against this
        // URL to decide between reloading and refreshing slide data.
        parkedCanvaUrl = openUrl
        // Token captured at load time: a later reload runs with a new token, so this poller
        // stops instead of re-applying scripts to a different load.
        lifecycleScope.launch {
            for (d in com.evrodex.disploy.utils.CanvaApp.ARM_DELAYS_MS) {
                delay(d)
                // Checked after each delay because the WebView may have been reloaded or the
                // activity destroyed while waiting.
                if (!isActive || isDestroyed || token != webViewToken) return@launch
                binding.webView.evaluateJavascript(chromeJs, null)
                binding.webView.evaluateJavascript(slideJs, null)
            }
        }
        // Drops the reveal timer from an earlier load before arming a new one.
        webRevealJob?.cancel()
        // Reveal the WebView anyway if the page hasn't finished within 6 s.
        webRevealJob = lifecycleScope.launch {
            delay(6_000)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen",
                    "Canva app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }
}
