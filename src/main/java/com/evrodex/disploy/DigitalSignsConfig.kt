package com.evrodex.disploy

import com.evrodex.disploy.utils.DigitalSignsApp
import com.evrodex.disploy.utils.DigitalSignsAppView

/**
 * This screen's Digital-signs path: resolve the app, return its render config.
 * Both calls propagate their own failures for the caller to handle
 * (see [resolveDigitalSignsApp]).
 */
internal suspend fun digitalSignsConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): DigitalSignsAppView.Config {
    // No try here: a failed resolve or config build goes straight to the caller's fallback.
    val apps = DigitalSignsApp.resolve(mediaTypeId, mediaId, userId)
    return DigitalSignsApp.configOf(apps)
}
