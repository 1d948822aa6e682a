package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Render a "Building Directory" app natively: hide the web/text layers + the
 * still-image view, orient `buildingDirectoryBox` to the item's orientation, bind
 * the resolved config, reveal it, drop the loader, and arm the advance timer when
 * the playlist has more than one item.
 *
 * A resolve failure or a config without content falls back to the generic
 * embedded app rather than leaving the screen blank.
 */
internal suspend fun SectionController.playBuildingDirectoryApp(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        BuildingDirectoryApp.configOf(BuildingDirectoryApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // A stale or released section skips the fallback, so a newer item is not overwritten.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController", "[$label] building directory app resolve failed: ${e.message} — falling back to embedded app")
        hideBuildingDirectoryBox()
        playEmbed(item, token)
        return
    }
    // The resolve suspends, so the token and release state are checked again before any view
    // changes.
    if (!scope.isActive || released || token != playToken) return
    // An empty directory would leave a blank box, so the embedded app is shown instead.
    if (!config.hasData) {
        AppLogger.w("SectionController", "[$label] building directory app carries no content — falling back to embedded app")
        hideBuildingDirectoryBox()
        playEmbed(item, token)
        return
    }
    // The other layers are hidden first, so only the directory box is on screen when it appears.
    hideWebView(); hideTextView(); imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(buildingDirectoryBox, boxW, boxH, item.orientation)
    buildingDirectoryBox.bind(config)
    // A visible box gets its alpha reset instead of a repeated fade.
    if (buildingDirectoryBox.visibility != View.VISIBLE) fadeInContent(buildingDirectoryBox) else buildingDirectoryBox.alpha = 1f
    hideLoader()
    // A single-item playlist gets no advance timer.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
