package com.evrodex.disploy.utils

/**
 * JS reports playback actually started.
 */
internal fun SectionController.handleYouTubePlaying(token: Int) {
    if (token != playToken) {
        return
    }
    AppLogger.i("SectionController", "[$label] YouTube playing")
    // Playing clears an earlier API failure and its on-screen notice.
    youTubeApiFailed = false
    ScreenNotice.clear(context, label)
    // Playing proves the API is up.
    youTubeApiReady?.complete(Unit)
    youTubePlaying?.complete(Unit)
    // Replace any pending reveal with an immediate one.
    revealJob?.cancel()
    revealWeb(token)
}
