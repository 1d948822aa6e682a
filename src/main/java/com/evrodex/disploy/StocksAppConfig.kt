package com.evrodex.disploy

import com.evrodex.disploy.utils.StocksApp
import com.evrodex.disploy.utils.StocksAppView

/**
 * Resolves the stocks slide and converts it to the render config.
 */
internal suspend fun stocksAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): StocksAppView.Config =
    StocksApp.configOf(StocksApp.resolve(mediaTypeId, mediaId, userId))
