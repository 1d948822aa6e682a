/*
 * Completes the YouTube API ready wait, ignoring calls with a stale play token or from a released
 * controller.
 */
package com.evrodex.disploy.utils

internal fun SectionController.handleYouTubeApiReady(token: Int) {
    if (token != playToken || released) {
        return
    }
    AppLogger.d("SectionController", "[$label] YouTube API up")
    youTubeApiReady?.complete(Unit)
}
