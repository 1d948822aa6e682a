/*
 * Advances to the next item three seconds after a YouTube error, unless the scope is cancelled,
 * the controller is released or a newer play token has taken over.
 */
package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SectionController.advanceAfterYouTubeError(
    scope: CoroutineScope,
    token: Int
) {
    delay(3_000)
    if (scope.isActive && !released && token == playToken) {
        advance()
    }
}
