package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Plays a **digital-signs** app. One suspending call into
 * [DigitalSignsApp] resolves the details, which are turned into a view
 * config for [digitalSignsBox].
 *
 * If resolving or building the config fails, or the config carries no
 * data, we **fall back to [playEmbed]** so the slot doesn't go dark.
 *
 * On the successful path we arm at most one advance timer; on the
 * fallback path [playEmbed] takes over.
 */
internal suspend fun SectionController.playDigitalSignsAppCoroutine(
    mediaTypeId: Int,
    mediaId:     Int,
    token:       Int,
    item:        MediaItem
) {
    // Building the config is inside the try, so a configOf failure takes the same fallback as a
    // failed resolve.
    val config = try {
        val details = DigitalSignsApp.resolve(mediaTypeId, mediaId, userId)
        DigitalSignsApp.configOf(details)
    } catch (e: Exception) {
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] digital signs app resolve failed: ${e.message} — falling back to embedded app")
            hideDigitalSignsBox()
            playEmbed(item, token)
        }
        return
    }

    // This staleness check also covers the no-data fallback below, so a stale call can't start
    // playEmbed there either.
    if (!coroutineContext.isActive || released || token != playToken) return

    // No quotes — fall back to the embedded app so the slot still
    // shows something useful; logged as a warning.
    if (!config.hasData) {
        AppLogger.w("SectionController", "[$label] digital signs app carries no quotes — falling back to embedded app")
        // The box is hidden before playEmbed, the same order as in the catch path.
        hideDigitalSignsBox()
        playEmbed(item, token)
        return
    }

    hideWebView()
    hideTextView()
    // Quote card is a slot-filling overlay — hide any image view
    // from the previous item.
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(digitalSignsBox, boxW, boxH, item.orientation)
    digitalSignsBox.bind(config)
    // Fade only when hidden. A visible box gets alpha 1.
    if (digitalSignsBox.visibility != View.VISIBLE) fadeInContent(digitalSignsBox)
    else                                              digitalSignsBox.alpha = 1f
    hideLoader()
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
