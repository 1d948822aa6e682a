package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Plays a **currency** app. One suspending call into [CurrencyApp]
 * resolves the details, which are turned into a view config and pushed
 * into the in-view [currencyBox]. WebView and text view are hidden so
 * the card is the only content in the slot.
 *
 * Success arms a single advance timer via [scheduleAdvanceOnce] when
 * `playlist.size > 1`; single-item playlists hold the rendered snapshot.
 * Any failure while resolving or building the config falls back to
 * [playEmbed] so the slot still shows something instead of going blank.
 */
internal suspend fun SectionController.playCurrencyAppCoroutine(
    mediaTypeId: Int,
    mediaId:     Int,
    token:       Int,
    item:        MediaItem
) {
    // configOf runs inside the try as well, so a failure while building the config also falls back
    // to playEmbed, not only a failed resolve.
    val config = try {
        val details = CurrencyApp.resolve(mediaTypeId, mediaId, userId)
        CurrencyApp.configOf(details)
    } catch (e: Exception) {
        // A newer item, a release or a cancellation may have arrived during the suspend. Only the
        // call whose token still matches playToken may start the fallback, so a stale call can't
        // replace what is now showing.
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] currency app resolve failed: ${e.message} — falling back to embedded app")
            hideCurrencyBox()
            playEmbed(item, token)
        }
        return
    }

    // Re-checked after the suspend: if the token moved on or the controller was released, this
    // result is dropped and no view is touched.
    if (!coroutineContext.isActive || released || token != playToken) return

    hideWebView()
    hideTextView()
    // Currency card is the only thing on screen — hide any image
    // view that the previous item left visible so the card isn't
    // floating over a stale frame.
    imageView.visibility = View.GONE
    // The box is bound and shown only after every other content view is cleared.
    clearHoldFrame()

    // Apply per-view orientation if needed.
    OrientationFitEngine.applyViewOrientation(currencyBox, boxW, boxH, item.orientation)
    currencyBox.bind(config)
    // Fade in only when the box was hidden. When it is already visible, alpha is forced to 1 so it
    // ends fully opaque.
    if (currencyBox.visibility != View.VISIBLE) fadeInContent(currencyBox)
    else                                          currencyBox.alpha = 1f
    hideLoader()
    // Single-item playlists hold the rendered snapshot; multi-item
    // playlists advance normally so the loop keeps moving forward.
    if (playlist.size > 1) {
        // The timer gets this play's token, which ties it to this item.
        scheduleAdvanceOnce(item, token)
    }
}
