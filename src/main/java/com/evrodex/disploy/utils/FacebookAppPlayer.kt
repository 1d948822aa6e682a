package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Facebook app player — runs the whole play gate of [SectionController.playFacebookApp].
 *
 * Resolves the app's config from its detail record, then binds it into the native
 * [FacebookAppView]; a failed resolve or a missing page URL falls back to the embedded app,
 * and stale-token guards fence every step.
 */
internal class FacebookAppPlayer(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val controller: SectionController,
    private val token: Int,
    private val item: MediaItem
) {

    /**
     * Every view change after the suspending resolve is gated on token still matching playToken.
     */
    suspend fun play(scope: CoroutineScope) {
        val config: FacebookAppView.Config
        try {
            // Fetch the app's config from its detail record.
            val details = FacebookApp.resolve(mediaTypeId, mediaId, controller.userId)
            config = FacebookApp.configOf(details)
        } catch (e: Exception) {
            // CancellationException is an Exception, so cancellation also lands here; a cancelled,
            // released or superseded play returns without logging or fallback.
            if (!scope.isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] facebook app resolve failed: ${e.message} — falling back to embedded app"
            )
            controller.hideFacebookBox()
            controller.playEmbed(item, token)
            return
        }

        // The section may have moved on while resolve suspended; a stale play must not touch the
        // views.
        if (!scope.isActive || controller.released || token != controller.playToken) return
        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] facebook app carries no page url — falling back to embedded app"
            )
            controller.hideFacebookBox()
            // The app carries nothing to present — the embedded app is the fallback.
            controller.playEmbed(item, token)
            return
        }

        // Configure and show immediately.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(controller.facebookBox, controller.boxW, controller.boxH, item.orientation)
        controller.facebookBox.bind(config)
        // An already visible box is not faded again, only forced fully opaque.
        if (controller.facebookBox.visibility != View.VISIBLE) controller.fadeInContent(controller.facebookBox)
        else controller.facebookBox.alpha = 1f

        controller.hideLoader()
        // A one-item playlist schedules no advance, so this app stays up.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
    }
}
