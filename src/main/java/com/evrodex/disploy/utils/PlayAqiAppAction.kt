package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Render an air quality app natively: hide the web/text layers + the still-image
 * view, orient `aqiBox` to the item's orientation, bind the resolved config,
 * reveal it, drop the loader, and arm the advance timer when the playlist has
 * more than one item.
 *
 * A resolve failure or a config without a reading falls back to the generic
 * embedded app rather than leaving the screen on the loader.
 */
internal suspend fun SectionController.playAqiApp(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        AqiApp.configOf(AqiApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // If the section moved on or was released during the resolve, nothing is drawn, so the
        // fallback cannot cover a newer item.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController", "[$label] air quality app resolve failed: ${e.message} — falling back to embedded app")
        hideAqiBox()
        playEmbed(item, token)
        return
    }
    // The resolve suspends, so the token and release state are checked again before any view
    // changes.
    if (!scope.isActive || released || token != playToken) return
    // A config without a reading would show an empty box, so the embedded app is used instead.
    if (!config.hasData) {
        AppLogger.w("SectionController", "[$label] air quality app carries no reading — falling back to embedded app")
        hideAqiBox()
        playEmbed(item, token)
        return
    }
    hideWebView(); hideTextView(); imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(aqiBox, boxW, boxH, item.orientation)
    aqiBox.bind(config)
    // A box that is already visible has its alpha restored instead of fading in again.
    if (aqiBox.visibility != View.VISIBLE) fadeInContent(aqiBox) else aqiBox.alpha = 1f
    hideLoader()
    // A single-item playlist never advances, so the box stays until another play replaces it.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
