package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.AppPreviewDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Fetches a fresh clock offset and re-times the clock if this playback is still current.
internal suspend fun CoroutineScope.resyncClock(details: AppPreviewDetails, controller: SectionController, token: Int) {
    // A failed fetch leaves the clock running on its previous offset.
    val offset = try {
        ClockApp.refreshOffset(details)
    } catch (e: Exception) {
        AppLogger.w("SectionController",
            "[${controller.label}] clock resync failed: ${e.message} — keeping the current reading")
        return
    }
    // The fetch suspends, so a newer playback or a release may have happened. A stale token must
    // not re-time the clock.
    if (!isActive || controller.released || token != controller.playToken) return
    controller.clockBox.retime(offset)
}
