package com.evrodex.disploy.utils

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Hides the loader, pauses its dots animation and reports the change through [SectionController.onLoaderChanged].
 */
internal suspend fun SectionController.hideLoaderAfter(
    scope: CoroutineScope,
    shownFor: Long
) {
    delay(0L - shownFor)
    // Leave the loader alone if this job was cancelled while waiting.
    if (scope.isActive) {
        loader.visibility = View.GONE

        dotsHandle?.pause()
        onLoaderChanged?.invoke(false)
    }
}
