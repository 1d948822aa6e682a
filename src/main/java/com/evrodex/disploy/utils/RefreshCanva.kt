/*
 * Re-fetches the design config for the current playback, then reloads the page if its URL differs
 * from the parked one, or just re-runs the slide script.
 */
package com.evrodex.disploy.utils

import android.webkit.WebView
import com.evrodex.disploy.data.model.MediaItem

internal suspend fun refreshCanva(
    mediaTypeId: Int,
    mediaId: Int,
    controller: SectionController,
    token: Int,
    item: MediaItem,
    wv: WebView
) {
    // If the fetch fails, the design already shown stays up.
    val config = try {
        CanvaApp.configFor(mediaTypeId, mediaId, controller.userId)
    } catch (e: Exception) {
        AppLogger.w("SectionController",
            "[${controller.label}] canva re-check failed: ${e.message} — leaving the design up")
        return
    }
    // Checked after the suspending fetch, so a released controller or a newer playback drops the
    // result; configs without data stop here too.
    if (controller.released || token != controller.playToken || !config.hasData) return
    if (config.url != controller.parkedCanvaUrl) {
        AppLogger.i("SectionController",
            "[${controller.label}] canva design changed → ${config.signature()} — reloading")
        controller.scope.playCanvaApp(controller, mediaTypeId, mediaId, token, item)
    } else {
        AppLogger.d("SectionController", "[${controller.label}] canva re-check → ${config.signature()}")
        // Same design: only re-apply the slide script on the loaded page.
        wv.evaluateJavascript(CanvaApp.slideJs(config), null)
    }
}
