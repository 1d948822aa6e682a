package com.evrodex.disploy.utils

import kotlinx.coroutines.delay

/**
 * Safety valve for the YouTube ready wait: once this window has passed, the held YouTube video is released anyway.
 */
internal suspend fun SectionController.awaitYouTubeReadyTimeout() {
    // Twelve seconds; the release runs even if no controller reported ready.
    delay(12_000)
    SectionController.releaseHeldYouTube("wait expired")
}
