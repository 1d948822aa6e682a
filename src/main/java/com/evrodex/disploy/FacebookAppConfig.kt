package com.evrodex.disploy

import com.evrodex.disploy.utils.FacebookApp
import com.evrodex.disploy.utils.FacebookAppView

/**
 * Resolves the Facebook app's data through [FacebookApp.resolve] and turns it into its page
 * config. Called from Dispatchers.IO by [renderFacebookApp].
 */
internal suspend fun PreviewActivity.resolveFacebookAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): FacebookAppView.Config = FacebookApp.configOf(FacebookApp.resolve(mediaTypeId, mediaId, userId))
