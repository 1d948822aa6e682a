package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Plays a **date** app. One suspending call into [DateApp] resolves
 * the details, which are rendered into [dateBox] (full-slot child
 * inside the contentContainer).
 *
 * Multi-item playlists arm a single advance timer; single-item
 * playlists render once and stay.
 *
 * On resolve failure we fall back to [playEmbed] so the TV doesn't
 * go blank.
 */
internal suspend fun SectionController.playDateAppCoroutine(
    mediaTypeId: Int,
    mediaId:     Int,
    token:       Int,
    item:        MediaItem
) {
    // Only resolve is guarded here. The later configOf call runs outside this try.
    val details = try {
        DateApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        // The fallback runs only if this call is still current (same token, not released,
        // coroutine active), so a superseded call never takes the slot.
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] date app resolve failed: ${e.message} — falling back to embedded app")
            hideDateBox()
            playEmbed(item, token)
        }
        return
    }

    // Checked again after the suspending resolve. A token that changed meanwhile means another
    // item owns the slot.
    if (!coroutineContext.isActive || released || token != playToken) return

    AppLogger.i(
        "SectionController",
        "[$label] date app → startWeek=${details.startWeek} isTodayDate=${details.isTodayDate} " +
            "bg=${details.backgroundColor} text=${details.textColor}"
    )

    hideWebView()
    hideTextView()
    // Date card is the only thing on screen — hide any image
    // view that the previous item left visible so the card isn't
    // floating over a stale frame.
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(dateBox, boxW, boxH, item.orientation)
    dateBox.bind(DateApp.configOf(details))
    // Fade only from hidden. An already-visible box just gets alpha 1.
    if (dateBox.visibility != View.VISIBLE) fadeInContent(dateBox)
    else                                     dateBox.alpha = 1f
    hideLoader()
    // A single-item playlist arms no timer, so the date card stays until something else replaces
    // it.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
