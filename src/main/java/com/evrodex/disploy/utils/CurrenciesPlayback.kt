/*
 * Shows a currencies app in the native currencies box, in the same way the clock app is shown.
 * Resolving the details and turning them into a box config happen in one try. If either step
 * fails, the box is hidden and the embedded app plays instead, but only while this play token is
 * still current.
 */
package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Currencies app. Resolves the currencies details into the currencies box config and shows it,
 * falling back to the embedded app when resolving fails.
 */
internal suspend fun CoroutineScope.playCurrenciesApp(
    controller: SectionController,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem,
) {
    val config: CurrenciesAppView.Config = try {
        CurrenciesApp.configOf(CurrenciesApp.resolve(mediaTypeId, mediaId, controller.userId))
    } catch (e: Exception) {
        if (isActive && !controller.released && token == controller.playToken) {
            AppLogger.e("SectionController", "[${controller.label}] currencies app resolve failed: ${e.message} — falling back to embedded app")
            controller.hideCurrenciesBox()
            controller.playEmbed(item, token)
        }
        return
    }
    // Resolving can suspend, so the token and release are checked again before any view changes.
    if (!isActive || controller.released || token != controller.playToken) return
    controller.hideWebView()
    controller.hideTextView()
    controller.imageView.visibility = View.GONE
    controller.clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(
        controller.currenciesBox, controller.boxW, controller.boxH, item.orientation
    )
    controller.currenciesBox.bind(config)
    // A box that is already visible skips the fade and is set to full alpha.
    if (controller.currenciesBox.visibility != View.VISIBLE) {
        controller.fadeInContent(controller.currenciesBox)
    } else {
        controller.currenciesBox.alpha = 1f
    }
    controller.hideLoader()
    // A single-item playlist never advances, so the currencies box stays on screen.
    if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
}
