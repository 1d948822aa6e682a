package com.evrodex.disploy

import com.evrodex.disploy.utils.FollowUsApp
import com.evrodex.disploy.utils.FollowUsAppView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve the view-ready [FollowUsAppView.Config] through FollowUsApp,
 * off the main thread on the IO dispatcher.
 */
internal suspend fun PreviewActivity.loadFollowUsAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): FollowUsAppView.Config = withContext(Dispatchers.IO) {
    // Both resolve and configOf run on the IO dispatcher; the caller resumes on its own context
    // with the result.
    FollowUsApp.configOf(FollowUsApp.resolve(mediaTypeId, mediaId, userId))
}
