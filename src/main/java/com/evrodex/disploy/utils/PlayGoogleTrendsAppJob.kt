package com.evrodex.disploy.utils

import android.view.View

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Body of the coroutine launched by [SectionController.playGoogleTrendsApp]:
 * loads the Google Trends app config and shows it in the controller's trends
 * viewport, falling back to the embedded app when loading fails or the config
 * carries no embed code.
 *
 * [controller] is a [SectionController].
 */
internal suspend fun CoroutineScope.playGoogleTrendsAppJob(
    mediaTypeId: Int,
    mediaId: Int,
    controller: SectionController,
    token: Int,
    item: MediaItem,
) {
        val config = try {
            GoogleTrendsApp.load(mediaTypeId, mediaId, controller.userId)
        } catch (e: Exception) {
            // CancellationException is caught here too, and !isActive makes it a quiet return. A
            // released controller or a new playToken means a newer item owns the views.
            if (!isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] google trends app resolve failed: ${e.message} — " +
                    "falling back to embedded app"
            )
            // The trends viewport is hidden before falling back, so only the embedded app is left
            // showing.
            controller.hideGoogleTrendsBox()
            controller.playEmbed(
                item,
                token
            )
            return
        }
        // Loading suspends, so staleness is rechecked before any view changes.
        if (!isActive || controller.released || token != controller.playToken) return

        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google trends app carries no embed code — " +
                    "falling back to embedded app"
            )
            controller.hideGoogleTrendsBox()
            controller.playEmbed(
                item,
                token
            )
            return
        }

        // Show the native viewport, hide the others and drop any leftover
        // hold-frame.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(
            controller.googleTrendsBox,
            controller.boxW,
            controller.boxH,
            item.orientation
        )
        controller.googleTrendsBox.bind(config)
        if (controller.googleTrendsBox.visibility != View.VISIBLE) {
            controller.fadeInContent(controller.googleTrendsBox)
        } else {
            // The viewport is already visible, so the fade is skipped and it is set fully opaque.
            controller.googleTrendsBox.alpha = 1f
        }

        controller.hideLoader()
        // A single-item playlist schedules no advance, so this item stays on screen.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
}
