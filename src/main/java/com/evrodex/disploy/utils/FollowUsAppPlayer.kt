package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Follow us app player — runs the whole play gate of [SectionController.playFollowUsApp].
 *
 * Resolves the app's config from its detail record, then binds it into the native
 * [FollowUsAppView]; a failed resolve or an empty account set falls back to the embedded app,
 * and stale-token guards fence every step.
 */
internal class FollowUsAppPlayer(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val controller: SectionController,
    private val token: Int,
    private val item: MediaItem
) {

    suspend fun play(scope: CoroutineScope) {
        val config: FollowUsAppView.Config
        try {
            // Fetch the app's config from its detail record.
            val details = FollowUsApp.resolve(mediaTypeId, mediaId, controller.userId)
            // A throw from configOf is treated like a failed fetch and also falls back.
            config = FollowUsApp.configOf(details)
        } catch (e: Exception) {
            // Cancellation arrives here too as CancellationException; only the still-current play
            // on a live controller may log and fall back.
            if (!scope.isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] follow us app resolve failed: ${e.message} — falling back to embedded app"
            )
            controller.hideFollowUsBox()
            controller.playEmbed(item, token)
            return
        }

        // Recheck after the suspension: a newer token or a release means another play owns the
        // views now.
        if (!scope.isActive || controller.released || token != controller.playToken) return
        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] follow us app carries no social accounts — falling back to embedded app"
            )
            controller.hideFollowUsBox()
            // The app carries nothing to present — the embedded app is the fallback.
            controller.playEmbed(item, token)
            return
        }

        // Configure and show immediately.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(controller.followUsBox, controller.boxW, controller.boxH, item.orientation)
        controller.followUsBox.bind(config)
        // A box left visible skips the fade and just has its alpha reset to 1.
        if (controller.followUsBox.visibility != View.VISIBLE) controller.fadeInContent(controller.followUsBox)
        else controller.followUsBox.alpha = 1f

        controller.hideLoader()
        // Only a playlist of two or more items schedules an advance for this token.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
    }
}
