package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// After a player error, waits briefly and advances only if this playback
// is still the controller's current one.
internal suspend fun CoroutineScope.advanceAfterPlayerError(controller: SectionController, token: Int) {
    // The 3-second pause keeps a failing item from advancing in a tight loop.
    delay(3_000)
    // Checked after the pause, since a release or a new playback may happen during it.
    if (isActive && !controller.released && token == controller.playToken) controller.advance()
}
