package com.evrodex.disploy

import com.evrodex.disploy.utils.DigitalSignsAppView
import com.evrodex.disploy.utils.InspirationalQuotesApp

/**
 * Resolves an inspirational-quotes app for the given media and turns it into its config.
 */
internal class InspirationalQuotesConfigLoader(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val userId: Int,
) {
    suspend fun load(): DigitalSignsAppView.Config {
        // Returns the shared DigitalSignsAppView config type; a failure to resolve the app throws
        // to the caller.
        return InspirationalQuotesApp.configOf(
            InspirationalQuotesApp.resolve(mediaTypeId, mediaId, userId)
        )
    }
}
