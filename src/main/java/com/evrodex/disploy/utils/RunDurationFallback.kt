package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fallback timer: advances to the next item after [durMs] unless the section was released or has moved on. Same
 * per-playToken guard as every other timer task.
 */
internal suspend fun SectionController.runDurationFallback(
    scope: CoroutineScope,
    durMs: Long,
    token: Int
) {
    delay(durMs)
    // isActive catches cancellation; the token check catches items started since the delay began.
    if (scope.isActive && !released && token == playToken) {
        advance()
    }
}
