package com.evrodex.disploy.utils

import android.view.View

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Resolves the weather app's configuration and binds it to the native [weatherBox]. If
 * resolving fails, the weather box is hidden and the embedded app is played. Nothing is shown
 * once the scope is inactive, the controller is released or a newer play token has been issued.
 */
internal suspend fun SectionController.playWeatherAppCoroutine(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    // Resolving suspends, so the token and release state may change before it returns.
    val details = try {
        WeatherApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        // Clear the native box alongside the embed fallback so the two modes never overlap.
        if (scope.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] weather app resolve failed: ${e.message} — falling back to embedded app")
            hideWeatherBox()
            playEmbed(item, token)
        }
        return
    }
    // Check again after the suspend so a superseded play never shows its weather box.
    if (!scope.isActive || released || token != playToken) return

    // A missing subtable is logged as 0 places.
    AppLogger.i("SectionController", "[$label] weather app → theme=${details.themeName} unit=${details.temperatureUnit} condition=${details.condition} places=${details.subtable?.size ?: 0}")

    // Clear every other content view so only the weather box occupies the section.
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(weatherBox, boxW, boxH, item.orientation)
    weatherBox.bind(WeatherApp.configOf(details))
    // An already visible box skips the fade; its alpha is simply forced to full.
    if (weatherBox.visibility != View.VISIBLE) {
        fadeInContent(weatherBox)
    } else {
        weatherBox.alpha = 1f
    }
    hideLoader()

    // A WeatherApp has no intrinsic duration; advance on the dwell.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
