/*
 * Shows a clock app in the native clock box, replacing whatever web, text or image layer was
 * showing. The clock details are resolved first, and that call can suspend. If resolving throws,
 * the clock box is hidden and the embedded app plays instead, but only while this play is still
 * current. On success, the details are bound to the box and fade it in, the loader is hidden, and
 * a playlist advance is scheduled.
 */
package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Clock app. Resolves the clock details and shows them in the native clock box, falling back to
 * the embedded app when they cannot be resolved. The clock box re-syncs through
 * [SectionController.resyncClock].
 */
internal suspend fun CoroutineScope.playClockApp(
    controller: SectionController,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem,
) {
    val details: AppPreviewDetails = try {
        ClockApp.resolve(mediaTypeId, mediaId, controller.userId)
    } catch (e: Exception) {
        if (isActive && !controller.released && token == controller.playToken) {
            AppLogger.e("SectionController", "[${controller.label}] clock app resolve failed: ${e.message} — falling back to embedded app")
            controller.hideClockBox()
            controller.playEmbed(item, token)
        }
        return
    }
    // Resolving may suspend, so a newer item (a changed playToken) or a release can arrive
    // meanwhile; this play then leaves the views alone.
    if (!isActive || controller.released || token != controller.playToken) return
    AppLogger.i("SectionController", "[${controller.label}] clock app → style=${details.clockStyle} 12h=${details.is12HourFormat} date=${details.isDisplayDate} seconds=${details.isDisplaySecond} location=${details.location}")
    controller.hideWebView()
    controller.hideTextView()
    controller.imageView.visibility = View.GONE
    controller.clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(
        controller.clockBox, controller.boxW, controller.boxH, item.orientation
    )
    // The resync hook captures this item's details and token, so a later resync is tied to this
    // play.
    controller.clockBox.onResync = { controller.scope.launch { resyncClock(details, controller, token) } }
    controller.clockBox.bind(ClockApp.configOf(details))
    // Only a hidden box fades in; an already visible box just has alpha forced to 1.
    if (controller.clockBox.visibility != View.VISIBLE) {
        controller.fadeInContent(controller.clockBox)
    } else {
        controller.clockBox.alpha = 1f
    }
    controller.hideLoader()
    // With one item or none, no advance is scheduled and the clock stays up.
    if (controller.playlist.size > 1) controller.scheduleAdvanceOnce(item, token)
}
