package com.evrodex.disploy.utils

import android.view.View

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Body of the coroutine launched by [SectionController.playGoogleSheetsApp]:
 * loads the Google Sheets app config and shows it in the controller's
 * sheets viewport, falling back to the embedded app when loading fails or
 * the config carries no data.
 *
 * [controller] is a [SectionController].
 */
internal suspend fun CoroutineScope.playGoogleSheetsAppJob(
    mediaTypeId: Int,
    mediaId: Int,
    controller: SectionController,
    token: Int,
    item: MediaItem,
) {
        val config = try {
            GoogleSheetsApp.load(mediaTypeId, mediaId, controller.userId)
        } catch (e: Exception) {
            // Catching Exception also catches CancellationException, and the isActive check turns
            // that into a quiet return. A released controller or a changed playToken means a newer
            // item owns the views, so nothing is touched.
            if (!isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] google sheets app resolve failed: ${e.message} — " +
                    "falling back to embedded app"
            )
            // The sheets viewport is hidden before falling back, so only the embedded app is left
            // showing.
            controller.hideGoogleSheetsBox()
            controller.playEmbed(
                item,
                token
            )
            return
        }
        // Loading suspends, so the same staleness checks run again before any view changes.
        if (!isActive || controller.released || token != controller.playToken) return

        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google sheets app carries no readable sheet — " +
                    "falling back to embedded app"
            )
            controller.hideGoogleSheetsBox()
            controller.playEmbed(
                item,
                token
            )
            return
        }

        // Show the rendered sheet — hide the web and text viewports and the
        // plain image viewport, and drop any hold-frame snapshot left by the
        // previous item. The viewport is turned to the item's orientation.
        controller.hideWebView()
        controller.hideTextView()
        controller.imageView.visibility = View.GONE
        controller.clearHoldFrame()
        OrientationFitEngine.applyViewOrientation(
            controller.googleSheetsBox,
            controller.boxW,
            controller.boxH,
            item.orientation
        )
        controller.googleSheetsBox.bind(config)
        if (controller.googleSheetsBox.visibility != View.VISIBLE) {
            // Fade in only when the viewport was hidden; see [fadeInContent].
            controller.fadeInContent(controller.googleSheetsBox)
        } else {
            // The viewport is already visible, so the fade is skipped and it is set fully opaque.
            controller.googleSheetsBox.alpha = 1f
        }

        controller.hideLoader()
        // With a single-item playlist nothing is scheduled, so this item stays on screen.
        if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
}
