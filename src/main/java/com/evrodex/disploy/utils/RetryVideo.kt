/*
 * Retries a video after a 3-second wait, only if the same playback is still current.
 */
package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.retryVideo(token: Int, controller: SectionController, item: MediaItem) {
    delay(3_000)
    // The token check drops the retry if another playback started during the wait.
    if (!isActive || token != controller.playToken || controller.released) return
    AppLogger.d("SectionController", "[${controller.label}] retrying video: ${item.fileType}")
    // Ensure the retry path uses the current item
    controller.currentVideoItem = item
    controller.attemptDecoderAcquireOrWait(item, token, true)
}
