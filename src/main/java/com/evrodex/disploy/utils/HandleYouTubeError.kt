package com.evrodex.disploy.utils

import kotlinx.coroutines.launch

internal fun SectionController.handleYouTubeError(token: Int, code: String) {
    if (token != playToken || released) {
        return
    }
    // Release anyone waiting on playback, then skip to the next item after a
    // short pause.
    youTubePlaying?.complete(Unit)
    AppLogger.e("SectionController", "[$label] YouTube error $code — skipping to next")
    // Replacing itemTimerJob stops the old timer from also advancing; later cancels stop this
    // skip.
    itemTimerJob?.cancel()

    itemTimerJob = scope.launch {
        advanceAfterYouTubeError(this, token)
    }
}
