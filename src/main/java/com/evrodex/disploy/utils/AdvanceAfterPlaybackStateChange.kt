package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Advances only if this playback is still the controller's current one.
internal suspend fun CoroutineScope.advanceAfterPlaybackStateChange(controller: SectionController, token: Int) {
    // Skips the advance if a newer playToken has taken over or the controller was released.
    delay(0)
    if (isActive && !controller.released && token == controller.playToken) controller.advance()
}
