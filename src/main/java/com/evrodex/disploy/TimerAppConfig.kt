package com.evrodex.disploy

import com.evrodex.disploy.utils.TimerApp
import com.evrodex.disploy.utils.TimerAppView

/**
 * Resolves the timer app's data and builds its view config.
 */
internal suspend fun timerAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
    countDown: Boolean,
): TimerAppView.Config = TimerApp.configOf(TimerApp.resolve(mediaTypeId, mediaId, userId), countDown)
