package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Fetches fresh offsets for every zone and re-times the world clock if this
// playback is still current.
internal suspend fun CoroutineScope.resyncWorldClock(resolved: WorldClockApp.Resolved, controller: SectionController, token: Int) {
    // Any failure leaves every zone on its existing offset.
    val offsets = try {
        WorldClockApp.refreshOffsets(resolved)
    } catch (e: Exception) {
        AppLogger.w("SectionController",
            "[${controller.label}] world clock resync failed: ${e.message} — keeping the current readings")
        return
    }
    // The fetch suspends, so only a still-current, unreleased playback may re-time the world
    // clock.
    if (!isActive || controller.released || token != controller.playToken) return
    controller.worldClockBox.retime(offsets)
}
