package com.evrodex.disploy

import com.evrodex.disploy.utils.GoogleSheetsApp
import com.evrodex.disploy.utils.GoogleSheetsAppView

/**
 * Loads the config of a `google‑sheets` app for the given media.
 */
internal class GoogleSheetsConfigLoader(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val userId: Int,
) {
    /**
     * Suspends until the config is loaded; a failing load throws straight to the caller.
     */
    suspend fun load(): GoogleSheetsAppView.Config {
        return GoogleSheetsApp.load(mediaTypeId, mediaId, userId)
    }
}
