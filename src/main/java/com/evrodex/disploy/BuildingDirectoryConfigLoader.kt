package com.evrodex.disploy

import com.evrodex.disploy.utils.BuildingDirectoryApp
import com.evrodex.disploy.utils.BuildingDirectoryAppView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the [BuildingDirectoryAppView.Config] for a [mediaTypeId] from
 * [BuildingDirectoryApp] on the IO dispatcher.
 */
internal suspend fun loadBuildingDirectoryConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): BuildingDirectoryAppView.Config = withContext(Dispatchers.IO) {
    // resolve and configOf both run on Dispatchers.IO, which keeps blocking work off the caller's
    // thread, and failures from either propagate.
    BuildingDirectoryApp.configOf(BuildingDirectoryApp.resolve(mediaTypeId, mediaId, userId))
}
