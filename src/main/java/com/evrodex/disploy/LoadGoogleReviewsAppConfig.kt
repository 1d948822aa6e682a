package com.evrodex.disploy

import com.evrodex.disploy.utils.GoogleReviewsApp
import com.evrodex.disploy.utils.GoogleReviewsAppView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve the view-ready [GoogleReviewsAppView.Config] through
 * GoogleReviewsApp, off the main thread on the IO dispatcher.
 */
internal suspend fun PreviewActivity.loadGoogleReviewsAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): GoogleReviewsAppView.Config = withContext(Dispatchers.IO) {
    // Resolving and building the config both run on the IO dispatcher; the caller gets back only
    // the finished config.
    GoogleReviewsApp.configOf(GoogleReviewsApp.resolve(mediaTypeId, mediaId, userId))
}
