package com.evrodex.disploy.utils

/** JS couldn't load the IFrame API — flag the failure and release any waiter. */
internal fun SectionController.handleYouTubeApiFailed(token: Int, reason: String) {
    if (token != playToken || released) {
        return
    }
    AppLogger.e("SectionController", "[$label] YouTube IFrame API never loaded — $reason")
    // Failure also completes the ready signal, so this flag marks that wait as failed.
    youTubeApiFailed = true
    youTubeApiReady?.complete(Unit)
}
