package com.evrodex.disploy

import com.evrodex.disploy.utils.GoogleCalendarApp
import com.evrodex.disploy.utils.GoogleCalendarAppView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve the view-ready [GoogleCalendarAppView.Config] through
 * GoogleCalendarApp, off the main thread on the IO dispatcher.
 */
internal suspend fun PreviewActivity.loadGoogleCalendarAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): GoogleCalendarAppView.Config = withContext(Dispatchers.IO) {
    // Resolving and building the config both happen on the IO dispatcher; only the finished config
    // returns to the caller's context.
    GoogleCalendarApp.configOf(GoogleCalendarApp.resolve(mediaTypeId, mediaId, userId))
}
