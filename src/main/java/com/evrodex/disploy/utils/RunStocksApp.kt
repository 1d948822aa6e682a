package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Runs the Stocks app for one item.
 *
 * The config comes from StocksApp.configOf() on the resolved details.
 *
 * Fallbacks:
 *  - resolve failing or carrying no data falls back to the embedded app;
 *  - nothing is shown once the scope is cancelled, the controller is
 *    released or a newer item has started playing;
 *  - orientation is applied with applyViewOrientation before the box is
 *    bound.
 */
internal suspend fun SectionController.runStocksApp(
    scope: CoroutineScope,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        StocksApp.configOf(StocksApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // Stale runs return without logging or falling back, so the current item's views are left
        // alone.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController",
            "[$label] stocks app resolve failed: ${e.message} — falling back to embedded app")
        hideStocksBox()
        playEmbed(item, token)
        return
    }
    // The resolve suspended; cancel, release or a newer play may have happened since.
    if (!scope.isActive || released || token != playToken) return

    // No quotes to show, so the embedded app is played instead of an empty box.
    if (!config.hasData) {
        AppLogger.w("SectionController",
            "[$label] stocks app carries no quotes — falling back to embedded app")
        hideStocksBox()
        playEmbed(item, token)
        return
    }
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    // Fit the box to the section for the item's orientation.
    OrientationFitEngine.applyViewOrientation(stocksBox, boxW, boxH, item.orientation)

    stocksBox.bind(config)

    if (stocksBox.visibility != View.VISIBLE) fadeInContent(stocksBox)
    else stocksBox.alpha = 1f
    hideLoader()
    // Advance only matters with another item to move to.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
