package com.evrodex.disploy.utils

import android.view.View

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Resolves the timer app's configuration and binds it to the native [timerBox], counting up or
 * down as requested. If resolving fails, the timer box is hidden and the embedded app is played.
 * Nothing is shown once the scope is inactive, the controller is released or a newer play token
 * has been issued.
 */
internal suspend fun SectionController.playTimerAppCoroutine(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, countDown: Boolean, token: Int, item: MediaItem) {
    // Resolving suspends, so a newer play can be issued or the controller released before it
    // returns.
    val config = try {
        val details = TimerApp.resolve(mediaTypeId, mediaId, userId)
        TimerApp.configOf(details, countDown)
    } catch (e: Exception) {
        // Clear the native box alongside the embed fallback so the two modes never overlap.
        if (scope.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] timer app resolve failed: ${e.message} — falling back to embedded app")
            hideTimerBox()
            playEmbed(item, token)
        }
        return
    }
    // Check again after the suspend so a stale play never replaces what a newer token has shown.
    if (!scope.isActive || released || token != playToken) return

    // Clear every other content view so only the timer box occupies the section.
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(timerBox, boxW, boxH, item.orientation)
    timerBox.bind(config)
    // An already visible box skips the fade; its alpha is simply forced to full.
    if (timerBox.visibility != View.VISIBLE) {
        fadeInContent(timerBox)
    } else {
        timerBox.alpha = 1f
    }
    hideLoader()

    // A TimerApp has no intrinsic duration; advance on the dwell.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
