package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Google calendar app player — runs the whole play gate of
 * [SectionController.playGoogleCalendarApp].
 *
 * Resolves the app's config from its detail record, then binds it into the native
 * [GoogleCalendarAppView]; a failed resolve or an empty content set falls back to the
 * embedded app, and stale-token guards fence every step.
 */
internal class GoogleCalendarAppPlayer(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val controller: SectionController,
    private val token: Int,
    private val item: MediaItem
) {

    /**
     * config is assigned only inside try; every catch path returns, so it is always set past that
     * block.
     */
    suspend fun play(scope: CoroutineScope) {
        val config: GoogleCalendarAppView.Config
        try {
            // Fetch the app's config from its detail record.
            val details = GoogleCalendarApp.resolve(mediaTypeId, mediaId, controller.userId)
            config = GoogleCalendarApp.configOf(details)
        } catch (e: Exception) {
            // Guards come first because cancelling the scope throws into this catch, and a
            // superseded play must not hide the box or start the embed.
            if (!scope.isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] google calendar app resolve failed: ${e.message} — falling back to embedded app"
            )
            controller.hideGoogleCalendarBox()
            controller.playEmbed(item, token)
            return
        }

        // Same stale-token fence as the failure path, now for the success path.
        if (!scope.isActive || controller.released || token != controller.playToken) return
        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google calendar app carries no content — falling back to embedded app"
            )
            controller.hideGoogleCalendarBox()
            // The app carries nothing to present — the embedded app is the fallback.
            controller.playEmbed(item, token)
            return
        }

        // Configure and show immediately.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(controller.googleCalendarBox, controller.boxW, controller.boxH, item.orientation)
        controller.googleCalendarBox.bind(config)
        // Fade in only from hidden; an already visible box is set fully opaque instead.
        if (controller.googleCalendarBox.visibility != View.VISIBLE) controller.fadeInContent(controller.googleCalendarBox)
        else controller.googleCalendarBox.alpha = 1f

        controller.hideLoader()
        // With one item nothing follows, so no advance is scheduled.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
    }
}
