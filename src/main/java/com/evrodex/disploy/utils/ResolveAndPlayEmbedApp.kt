package com.evrodex.disploy.utils

import android.view.View
import android.webkit.WebView
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Resolves an [EmbedApp] media row to its embed config (scale, zoom factor,
 * embed code) and plays the embed on the WebView. Apps that need a hardware
 * decoder queue for a slot of the shared decoder gate first; light embeds skip
 * the slot and play immediately. Any resolve failure, or an empty embed code,
 * falls back to the embedded app. */
internal suspend fun SectionController.resolveAndPlayEmbedApp(
    launchScope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem
) {
    val details = try {
        EmbedApp.configOf(EmbedApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // A cancellation is caught here too; this check keeps it from triggering a fallback play.
        if (!launchScope.isActive || released || token != playToken) return
        AppLogger.e(
            "SectionController",
            "[$label] embed app resolve failed: ${e.message} — falling back to embedded app"
        )
        playEmbed(item, token)
        return
    }
    if (!launchScope.isActive || released || token != playToken) return

    if (!details.hasData) {
        AppLogger.w(
            "SectionController",
            "[$label] embed app carries no embed code — falling back to embedded app"
        )
        playEmbed(item, token)
        return
    }

    // Decoder-heavy embeds queue for a hardware decoder slot before the page loads;
    // a slot this section already holds is kept without another gate hop.
    if (details.needsDecoder) {
        if (!heldDecoderPermit) {
            // When a permit is free at once, there is no loader, no waiter count and no log.
            if (!SectionController.decoderGate.tryAcquire()) {
                // Contending: show the loader while waiting, but only when nothing
                // is already covering the section.
                val freshFrame = holdFrame.visibility == View.VISIBLE ||
                    imageView.visibility == View.VISIBLE || hasShownContent
                if (!freshFrame) armLoader(true)
                AppLogger.d(
                    "SectionController",
                    "[$label] embed app queued for hardware decoder slot " +
                        "(avail=${SectionController.decoderGate.availablePermits})"
                )
                // The waiter count covers only the time spent queued.
                SectionController.decoderWaiters.incrementAndGet()
                // The finally keeps the waiter count right even when the wait is cancelled.
                try {
                    SectionController.decoderGate.acquire()
                } finally {
                    SectionController.decoderWaiters.decrementAndGet()
                }
            }
            // The section may have been released or moved on meanwhile; give the permit back then.
            if (released || token != playToken) {
                // The permit is not yet recorded in heldDecoderPermit, so it must be returned here
                // or it stays taken.
                SectionController.decoderGate.release()
                return
            }
            // Recording ownership lets a later releaseDecoderSlot return it and lets the next
            // decoder-heavy embed skip the gate.
            heldDecoderPermit = true
            AppLogger.d("SectionController", "[$label] embed app acquired hardware decoder slot")
        }
    } else {
        // Light embed: give up any decoder slot still held.
        releaseDecoderSlot()
    }

    val eff = mutedFor(item)
    AppLogger.i(
        "SectionController",
        "[$label] embed app → zoom='${details.zoomFactor}' scale=${details.scale} mute=$eff " +
            "src=${details.source.take(120)}"
    )
    val wv = ensureWebView()
    youTubeToken = -1
    wv.webViewClient = PlayEmbedWebViewClient(token, this, eff)
    OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
    holdOutgoingWeb(wv)
    // The same mute value goes into the page HTML and into the client's post-load script.
    wv.loadDataWithBaseURL("https://web.signage.example", EmbedApp.pageHtml(details, eff), "text/html", "utf-8", null)
    // Safety net: a page that never finishes must not stall the playlist —
    // reveal after a grace period anyway.
    revealJob?.cancel()
    // Any earlier timer is cancelled so one stays pending; the token and released checks make a
    // timer outliving its play do nothing.
    revealJob = scope.launch { delay(6_000); if (isActive && !released && token == playToken) {
        AppLogger.w("SectionController", "[$label] embed app never finished in 6000ms — revealing anyway")
        revealWeb(token)
    } }
}
