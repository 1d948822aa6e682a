package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Google reviews app player — runs the whole play gate of
 * [SectionController.playGoogleReviewsApp].
 *
 * Resolves the app's config from its detail record, then binds it into the native
 * [GoogleReviewsAppView]; a failed resolve or a missing place falls back to the embedded
 * app, and stale-token guards fence every step.
 */
internal class GoogleReviewsAppPlayer(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val controller: SectionController,
    private val token: Int,
    private val item: MediaItem
) {

    /**
     * Gated throughout on token: once playToken changes or the controller is released, this play
     * leaves the views alone.
     */
    suspend fun play(scope: CoroutineScope) {
        val config: GoogleReviewsAppView.Config
        try {
            // Fetch the app's config from its detail record.
            val details = GoogleReviewsApp.resolve(mediaTypeId, mediaId, controller.userId)
            config = GoogleReviewsApp.configOf(details)
        } catch (e: Exception) {
            // Cancelling the scope also surfaces here as a CancellationException; checking
            // isActive first keeps that from being logged as a resolve failure.
            if (!scope.isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] google reviews app resolve failed: ${e.message} — falling back to embedded app"
            )
            controller.hideGoogleReviewsBox()
            controller.playEmbed(item, token)
            return
        }

        // resolve may have suspended across a newer play, so recheck before any view is touched.
        if (!scope.isActive || controller.released || token != controller.playToken) return
        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google reviews app carries no place — falling back to embedded app"
            )
            controller.hideGoogleReviewsBox()
            // The app carries nothing to present — the embedded app is the fallback.
            controller.playEmbed(item, token)
            return
        }

        // Configure and show immediately.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(controller.googleReviewsBox, controller.boxW, controller.boxH, item.orientation)
        controller.googleReviewsBox.bind(config)
        if (controller.googleReviewsBox.visibility != View.VISIBLE) controller.fadeInContent(controller.googleReviewsBox)
        else controller.googleReviewsBox.alpha = 1f

        // The loader hides only after the box is bound and shown.
        controller.hideLoader()
        // Single-item playlists never advance.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
    }
}
