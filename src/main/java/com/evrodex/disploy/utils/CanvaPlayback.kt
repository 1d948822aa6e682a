package com.evrodex.disploy.utils

import android.view.View
import android.webkit.WebView
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Canva app. Resolves the design config and falls back to the embedded app when it cannot be
 * resolved or carries no design URL. A WebView that already holds the same design URL is resumed
 * and re-injected instead of reloaded (a reused WebView never re-fires onPageFinished). Otherwise
 * the design is loaded fresh, the slideshow chrome and slide scripts are re-injected on the
 * [CanvaApp.ARM_DELAYS_MS] schedule (see `runCanvaSlides`), and the web layer is revealed after a
 * timeout if the page never finishes (see `revealCanvaAfterTimeout`).
 */
internal suspend fun CoroutineScope.playCanvaApp(
    controller: SectionController,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem,
) {
    val config: CanvaApp.Config = try {
        CanvaApp.configFor(mediaTypeId, mediaId, controller.userId)
    } catch (e: Exception) {
        // Resolving suspends, so the item may have been replaced meanwhile. The fallback runs only
        // when it is still current, otherwise it returns silently.
        if (isActive && !controller.released && token == controller.playToken) {
            AppLogger.e("SectionController", "[${controller.label}] canva resolve failed: ${e.message} — falling back to embedded app")
            controller.playEmbed(item, token)
        }
        return
    }
    // Re-checked after the suspending resolve, before anything touches the views.
    if (!isActive || controller.released || token != controller.playToken) return
    if (!config.hasData) {
        // Canva carried no design URL — fall back to the embedded app.
        AppLogger.w("SectionController", "[${controller.label}] canva carries no design url — falling back to embedded app")
        controller.playEmbed(item, token)
        return
    }
    AppLogger.i("SectionController", "[${controller.label}] canva → ${config.signature()}")
    // Park-and-revisit: only skip the reload when a WebView exists and already holds this design URL.
    val existing = controller.webView
    // Only the URL is compared, so both scripts are still re-injected below for the current
    // config.
    if (existing != null && controller.parkedCanvaUrl == config.url) {
        AppLogger.i("SectionController", "[${controller.label}] canva already loaded — resuming parked design")
        controller.youTubeToken = -1
        existing.onResume()
        OrientationFitEngine.applyViewOrientation(existing, controller.boxW, controller.boxH, item.orientation)
        // Cancels any fade still running, so the alpha set next is not overwritten.
        existing.animate().cancel()
        existing.alpha = 1f
        existing.visibility = View.VISIBLE
        existing.evaluateJavascript(CanvaApp.chromeJs(), null)
        existing.evaluateJavascript(CanvaApp.slideJs(config), null)
        controller.revealWeb(token)
        return
    }
    // Fresh load of the design.
    val wv = controller.ensureWebView()
    wv.settings.userAgentString = PageScrollApp.desktopUa(wv.settings.userAgentString)
    val chromeJs = CanvaApp.chromeJs()
    val slideJs = CanvaApp.slideJs(config)
    controller.youTubeToken = -1
    // The client is built with this token and both script strings, and is replaced on every fresh
    // load.
    wv.webViewClient = CanvaWebViewClient(token, controller, chromeJs, slideJs)
    OrientationFitEngine.applyViewOrientation(wv, controller.boxW, controller.boxH, item.orientation)
    controller.holdOutgoingWeb(wv)
    wv.loadUrl(config.url)
    // Track parked design for the revisit skip.
    controller.parkedCanvaUrl = config.url
    // This job is not kept. It ends itself through the released and token checks in
    // `runCanvaSlides`.
    controller.scope.launch {
        runCanvaSlides(
            controller = controller,
            token = token,
            wv = wv,
            chrome = chromeJs,
            slides = slideJs,
        )
    }
    // Only one reveal timeout may be pending. The previous one is cancelled before a new one is
    // stored.
    controller.revealJob?.cancel()
    controller.revealJob = controller.scope.launch {
        revealCanvaAfterTimeout(controller, token)
    }
}
