/*
 * Plays a PosterMyWall app item. It resolves a config and falls back to the embedded-app player on
 * failure or when the config has no data. Video posters go to the stream player as a rewritten
 * copy of the item, and the rest render as generated HTML in the WebView. Before loading, posters
 * that need a hardware decoder take a permit from the shared decoderGate and wait when none is
 * free. A controller that already holds a permit reuses it. Token, release and cancellation checks
 * guard each step after a suspension, and a 6-second job forces the reveal.
 */
package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.playPosterMyWallApp(
    controller: SectionController,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        val data = PosterMyWallApp.resolve(mediaTypeId, mediaId, controller.userId)
        PosterMyWallApp.configOf(data)
    } catch (e: Exception) {
        // A late failure for a superseded or released play is dropped without any fallback.
        if (!isActive || controller.released || token != controller.playToken) return
        AppLogger.e("SectionController", "[${controller.label}] poster my wall resolve failed: ${e.message} — falling back to embedded app")
        controller.playEmbed(item, token)
        return
    }
    // The suspension in resolve may have outlived this play, so the checks are repeated here.
    if (!isActive || controller.released || token != controller.playToken) return
    if (!config.hasData) {
        AppLogger.w("SectionController", "[${controller.label}] poster my wall carries no poster url — falling back to embedded app")
        controller.playEmbed(item, token)
        return
    }

    // Video posters play through ExoPlayer instead of the web layer.
    if (config.kind == PosterMyWallApp.Kind.VIDEO) {
        AppLogger.i("SectionController", "[${controller.label}] poster my wall → ${config.signature()} via ExoPlayer")
        // The poster's video url replaces the item's own url, with muting decided by the
        // controller.
        val absorbed = item.copy(
            fileType = config.videoUrl,
            mediaType = "Video",
            isMute = controller.mutedFor(item)
        )
        // The video path returns here, so none of the decoder or WebView setup below runs.
        controller.playResolvedStream(absorbed, token)
        return
    }

    val incomingDecoder = config.needsDecoder
    if (incomingDecoder && !controller.heldDecoderPermit) {
        val gate = SectionController.decoderGate
        // tryAcquire comes first, so the loader and the waiter count are touched only when this
        // section really has to wait.
        if (!gate.tryAcquire()) {
            // The loader is armed only when nothing covers the box yet: the hold frame and the
            // image are both hidden and no content has been shown.
            val covered = controller.holdFrame.visibility == View.VISIBLE ||
                controller.imageView.visibility == View.VISIBLE ||
                controller.hasShownContent
            if (!covered) controller.armLoader(true)
            AppLogger.d("SectionController", "[${controller.label}] poster my wall queued for hardware decoder slot (avail=${gate.availablePermits})")
            // The finally keeps decoderWaiters balanced even if acquire throws.
            SectionController.decoderWaiters.incrementAndGet()
            try {
                gate.acquire()
            } finally {
                SectionController.decoderWaiters.decrementAndGet()
            }
        }
        // The permit may have been granted after this play was superseded, so it is handed back
        // instead of being kept for a stale token.
        if (controller.released || token != controller.playToken) {
            gate.release()
            return
        }
        controller.heldDecoderPermit = true
        AppLogger.d("SectionController", "[${controller.label}] poster my wall acquired hardware decoder slot")
    } else if (!incomingDecoder) {
        // When this poster needs no decoder, the controller's decoder slot is given up.
        controller.releaseDecoderSlot()
    }
    AppLogger.i("SectionController", "[${controller.label}] poster my wall → ${config.signature()}")

    val wv = controller.ensureWebView()
    controller.youTubeToken = -1

    wv.webViewClient = PosterMyWallWebViewClient(token, controller)
    OrientationFitEngine.applyViewOrientation(wv, controller.boxW, controller.boxH, item.orientation)

    controller.holdOutgoingWeb(wv)
    // The generated HTML uses the postermywall.com base URL, so relative references in the page
    // resolve against that site.
    wv.loadDataWithBaseURL("https://www.postermywall.com/", PosterMyWallApp.pageHtml(config), "text/html", "utf-8", null)

    // Reveal anyway if the page never finishes loading.
    controller.revealJob?.cancel()
    // The earlier reveal timer is replaced. This one reveals after 6000 ms only if the token still
    // matches and the controller is not released.
    controller.revealJob = controller.scope.launch {
        delay(6000L)
        if (isActive && !controller.released && token == controller.playToken) {
            AppLogger.w("SectionController", "[${controller.label}] poster my wall never finished in 6000ms — revealing anyway")
            controller.revealWeb(token)
        }
    }
}
