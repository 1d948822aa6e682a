package com.evrodex.disploy

import com.evrodex.disploy.utils.GoogleTrafficApp

/**
 * Resolves a `google‑traffic` app for the given media and turns it into its config.
 */
internal class GoogleTrafficConfigLoader(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val userId: Int,
) {
    suspend fun load(): GoogleTrafficApp.Config {
        // The app is resolved before it is mapped to a config; a failure in either step throws to
        // the caller.
        return GoogleTrafficApp.configOf(GoogleTrafficApp.resolve(mediaTypeId, mediaId, userId))
    }
}
