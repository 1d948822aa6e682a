package com.evrodex.disploy.utils

/**
 * JS finished onReady (player created and ready to play).
 */
internal fun SectionController.handleYouTubeReady(token: Int) {
    if (token != playToken || released) {
        return
    }
    // Ready implies the API loaded, so complete that signal too.
    youTubeApiReady?.complete(Unit)
    // Also release any waiter on playback.
    youTubePlaying?.complete(Unit)
    // Report this controller as ready to the shared wait.
    SectionController.reportYouTubeReady(this)
}
