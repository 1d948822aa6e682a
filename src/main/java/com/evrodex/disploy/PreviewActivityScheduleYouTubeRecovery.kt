package com.evrodex.disploy

import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.utils.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows the same YouTube item again after [delayMs], unless the scope was
 * cancelled, the activity was destroyed or the WebView token changed meanwhile.
 */
private fun CoroutineScope.scheduleYouTubeRecovery(
    activity: PreviewActivity,
    item: MediaItem,
    token: Int,
    delayMs: Long
) {
    launch {
        delay(delayMs)
        // A token that no longer matches means this retry belongs to an earlier WebView load, so
        // it is dropped.
        if (!isActive || activity.isDestroyed || token != activity.webViewToken) return@launch
        AppLogger.w("PreviewScreen", "Retrying YouTube after ${delayMs / 1000L}s")
        // Cleared before showing the item again, since this job is now finishing and is no longer
        // pending.
        activity.youTubeRecoveryJob = null
        activity.showYouTube(item)
    }
}
