/*
 * Serves quote content through the digital-signs pipeline. resolve delegates loading and logs what
 * came back, and configOf makes sure the Config carries a non-empty category. When the base Config
 * has none, it takes the first quote with a non-blank category, or else the fixed default.
 */
package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.DigitalSignsDetails

object InspirationalQuotesApp {

    private const val TAG = "InspirationalQuotesApp"

    private const val DEFAULT_CATEGORY = "Inspirational"

    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): DigitalSignsDetails {
        val details = DigitalSignsApp.resolve(mediaTypeId, mediaId, userId)
        AppLogger.i(
            TAG, "resolved '${details.appName}' instance='${details.instanceName}' " +
                    "quotes=${details.subtable?.size ?: 0} duration=${details.durationInSec}"
        )
        return details
    }

    fun configOf(details: DigitalSignsDetails?): DigitalSignsAppView.Config {
        val base = DigitalSignsApp.configOf(details)
        // A category already set by the base Config is kept as is.
        if (base.category.isNotEmpty()) return base
        val fromQuotes = details?.subtable
            ?.firstNotNullOfOrNull { it.category?.trim()?.ifEmpty { null } }
        return base.copy(category = fromQuotes ?: DEFAULT_CATEGORY)
    }
}
