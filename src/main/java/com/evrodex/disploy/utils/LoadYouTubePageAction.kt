package com.evrodex.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Decide when a YouTube section's page is revealed, after a 6s grace window.
 *
 *  - **No video id**: reveal the page once the grace window is over.
 *  - **API errored** (`youTubeApiFailed`): the page produced no player — keep
 *    the loader instead of revealing a blank page.
 *  - **Player ready** (`youTubeApiReady` completed): reveal.
 *  - **Neither within 30s**: leave the loader up.
 */
internal suspend fun SectionController.loadYouTubePage(
    scope: CoroutineScope,
    videoId: String?,
    token: Int,
) {
    // The grace window runs in full on every path, so the page is never revealed sooner than 6s
    // after the call.
    delay(6000)
    if (videoId == null) {
        // A newer play bumps playToken, so a stale call returns here instead of revealing over the
        // newer item.
        if (scope.isActive && !released && token == playToken) {
            AppLogger.w("SectionController", "[$label] no YouTube playing signal in 6000ms — revealing anyway")
            revealWeb(token)
        }
        return
    }

    // Starts at 6000 because the grace window has already passed. Polling each second ends at
    // 30000, so at most 25 checks.
    var waited = 6000L
    while (scope.isActive && !released && token == playToken) {
        // Failure is checked before readiness, so a failed API keeps the loader even if the ready
        // signal also completed.
        if (youTubeApiFailed) {
            AppLogger.w("SectionController", "[$label] YouTube page produced no player — keeping the loader up instead of revealing a blank page")
            return
        }
        if (youTubeApiReady?.isCompleted == true) {
            AppLogger.w("SectionController", "[$label] no YouTube playing signal in ${waited}ms but the player is up — revealing anyway")
            revealWeb(token)
            return
        }
        if (waited >= 30000L) {
            AppLogger.w("SectionController", "[$label] YouTube player never came up in ${waited}ms — keeping the loader up")
            return
        }
        delay(1000)
        waited += 1000
    }
}
