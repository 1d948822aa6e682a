package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Runs the Stock Exchange app for one item.
 *
 * The config comes from StockExchangeApp.configOf() on the resolved details.
 *
 * Fallbacks:
 *  - resolve failing or carrying no data falls back to the embedded app;
 *  - nothing is shown once the scope is cancelled, the controller is
 *    released or a newer item has started playing;
 *  - orientation is applied with applyViewOrientation before the box is
 *    bound.
 */
internal suspend fun SectionController.runStockExchangeApp(
    scope: CoroutineScope,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        StockExchangeApp.configOf(
            StockExchangeApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // Cancellation surfacing as an exception returns here silently; a superseded run must not
        // hide the box or start an embed for the newer item.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController",
            "[$label] stock exchange app resolve failed: ${e.message} — falling back to embedded app")
        hideStockExchangeBox()
        playEmbed(item, token)
        return
    }
    // Re-checked after the suspending resolve, before any view is touched.
    if (!scope.isActive || released || token != playToken) return

    if (!config.hasData) {
        AppLogger.w("SectionController",
            "[$label] stock exchange app carries no quotes — falling back to embedded app")
        hideStockExchangeBox()
        playEmbed(item, token)
        return
    }
    // Other content views are cleared so only the box shows in the section.
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    // Fit the box to the section for the item's orientation.
    OrientationFitEngine.applyViewOrientation(stockExchangeBox, boxW, boxH, item.orientation)

    stockExchangeBox.bind(config)

    // Already visible means an earlier item left it up; just restore full opacity.
    if (stockExchangeBox.visibility != View.VISIBLE) fadeInContent(stockExchangeBox)
    else stockExchangeBox.alpha = 1f
    hideLoader()
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
