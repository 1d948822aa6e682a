/*
 * Plays a page-scroll app item in the section's WebView. It resolves a config from the item ids
 * and the controller's user, and falls back to the embedded-app player if resolving throws or
 * yields no url. Otherwise it loads the url through a client that carries the chrome and scroll
 * scripts. A 6-second job reveals the web layer even if loading never finishes.
 */
package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.playPageScrollApp(
    controller: SectionController,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        val data = PageScrollApp.resolve(mediaTypeId, mediaId, controller.userId)
        PageScrollApp.configOf(data)
    } catch (e: Exception) {
        // A failure that arrives after the play was superseded or the controller was released is
        // dropped, with no log and no fallback.
        if (!isActive || controller.released || token != controller.playToken) return
        AppLogger.e("SectionController", "[${controller.label}] page scroll resolve failed: ${e.message} — falling back to embedded app")
        controller.playEmbed(item, token)
        return
    }
    // Checked again after a successful resolve, because the suspension may have outlived this
    // play.
    if (!isActive || controller.released || token != controller.playToken) return
    if (!config.hasData) {
        AppLogger.w("SectionController", "[${controller.label}] page scroll carries no url — falling back to embedded app")
        controller.playEmbed(item, token)
        return
    }
    AppLogger.i("SectionController", "[${controller.label}] page scroll → ${config.signature()}")

    val wv = controller.ensureWebView()
    // The new user agent is built from the WebView's current one.
    wv.settings.userAgentString = PageScrollApp.desktopUa(wv.settings.userAgentString)
    val chrome = PageScrollApp.chromeJs()
    val scroll = PageScrollApp.scrollJs(config)
    controller.youTubeToken = -1
    wv.webViewClient = PageScrollAppWebViewClient(token, controller, chrome, scroll)
    OrientationFitEngine.applyViewOrientation(wv, controller.boxW, controller.boxH, item.orientation)
    controller.holdOutgoingWeb(wv)
    wv.loadUrl(config.url)

    // Reveal anyway if the page never finishes loading.
    controller.revealJob?.cancel()
    // Any earlier reveal timer is cancelled, so only one is pending. This one reveals after 6000
    // ms only if the same token is still playing.
    controller.revealJob = controller.scope.launch {
        delay(6000L)
        if (isActive && !controller.released && token == controller.playToken) {
            AppLogger.w("SectionController", "[${controller.label}] page scroll never finished in 6000ms — revealing anyway")
            controller.revealWeb(token)
        }
    }
}
