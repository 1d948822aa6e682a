package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Plays a **digital-menu** app. One suspending call into
 * [DigitalMenuApp] resolves the menu details; the resulting config is
 * pushed into the in-view [menuBox], with the item's orientation
 * applied through [OrientationFitEngine.applyViewOrientation].
 *
 * Success arms a single advance timer via [scheduleAdvanceOnce] when
 * `playlist.size > 1`; single-item playlists hold the rendered menu.
 * Failure falls back to [playEmbed] so the slot still shows something
 * instead of going blank.
 */
internal suspend fun SectionController.playDigitalMenuAppCoroutine(
    mediaTypeId: Int,
    mediaId:     Int,
    token:       Int,
    item:        MediaItem
) {
    val details = try {
        DigitalMenuApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        // The same staleness guard as the success path. A superseded or released call must not
        // start playEmbed.
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] digital menu app resolve failed: ${e.message} — falling back to embedded app")
            hideMenuBox()
            playEmbed(item, token)
        }
        return
    }

    // The resolve suspended, so the token and the release state are re-validated before any view
    // changes.
    if (!coroutineContext.isActive || released || token != playToken) return

    // The safe calls let a missing subtable log categories=0 and theme=null rather than throw.
    AppLogger.i(
        "SectionController",
        "[$label] digital menu app → menu=${details.menuName} " +
            "categories=${details.subtable?.firstOrNull()?.category?.size ?: 0} " +
            "theme=${details.subtable?.firstOrNull()?.customizeMaster?.themeUrl}"
    )

    hideWebView()
    hideTextView()
    // Menu card is a slot-filling overlay — hide any image view
    // from the previous item.
    imageView.visibility = View.GONE
    clearHoldFrame()

    OrientationFitEngine.applyViewOrientation(menuBox, boxW, boxH, item.orientation)
    menuBox.bind(DigitalMenuApp.configOf(details))
    // Fade in only when hidden. Otherwise alpha is pinned to 1.
    if (menuBox.visibility != View.VISIBLE) fadeInContent(menuBox)
    else                                     menuBox.alpha = 1f
    hideLoader()

    // Multi-item playlists advance so the loop keeps rotating;
    // single-item playlists hold the rendered menu.
    if (playlist.size > 1) {
        scheduleAdvanceOnce(item, token)
    }
}
