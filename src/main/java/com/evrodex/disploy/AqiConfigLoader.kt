package com.evrodex.disploy

import com.evrodex.disploy.utils.AqiApp
import com.evrodex.disploy.utils.AqiAppView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the [AqiAppView.Config] for a [mediaTypeId] from [AqiApp] on the
 * IO dispatcher.
 */
internal suspend fun loadAqiConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): AqiAppView.Config = withContext(Dispatchers.IO) {
    // Resolving and building the config both run on the IO dispatcher, and exceptions from either
    // reach the caller.
    AqiApp.configOf(AqiApp.resolve(mediaTypeId, mediaId, userId))
}
