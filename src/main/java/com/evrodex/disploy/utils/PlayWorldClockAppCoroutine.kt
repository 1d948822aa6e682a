package com.evrodex.disploy.utils

import android.view.View

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Resolves the world clock app's configuration and binds it to the native [worldClockBox],
 * wiring its resync callback to this resolve. If resolving fails or the configuration carries
 * no locations, the world clock box is hidden and the embedded app is played. Nothing is shown
 * once the scope is inactive, the controller is released or a newer play token has been issued.
 */
internal suspend fun SectionController.playWorldClockAppCoroutine(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    // Resolving suspends, so the token and release state may change before it returns.
    val resolved = try {
        WorldClockApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        // Clear the native box alongside the embed fallback so the two modes never overlap.
        if (scope.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] world clock app resolve failed: ${e.message} — falling back to embedded app")
            hideWorldClockBox()
            playEmbed(item, token)
        }
        return
    }
    // Check again after the suspend so a superseded play never shows its clock box.
    if (!scope.isActive || released || token != playToken) return

    val config = WorldClockApp.configOf(resolved)
    // A resolved app with no locations is handled like a failed resolve: the box is hidden and the
    // embedded app is played.
    if (!config.hasData) {
        AppLogger.w("SectionController", "[$label] world clock app carries no locations — falling back to embedded app")
        hideWorldClockBox()
        playEmbed(item, token)
        return
    }

    // Clear every other content view so only the world clock box occupies the section.
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(worldClockBox, boxW, boxH, item.orientation)
    // The resync callback carries this play's resolved details and token.
    worldClockBox.onResync = { this.scope.launch { resyncWorldClock(resolved, this@playWorldClockAppCoroutine, token) } }
    worldClockBox.bind(config)
    // An already visible box skips the fade; its alpha is simply forced to full.
    if (worldClockBox.visibility != View.VISIBLE) {
        fadeInContent(worldClockBox)
    } else {
        worldClockBox.alpha = 1f
    }
    hideLoader()

    // A world clock app has no intrinsic duration; advance on the dwell.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
