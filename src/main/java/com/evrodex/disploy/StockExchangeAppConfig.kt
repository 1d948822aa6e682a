package com.evrodex.disploy

import com.evrodex.disploy.utils.StockExchangeApp
import com.evrodex.disploy.utils.StockExchangeAppView

/**
 * Resolves the stock-exchange slide and converts it to the render config.
 */
internal suspend fun stockExchangeAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): StockExchangeAppView.Config =
    StockExchangeApp.configOf(StockExchangeApp.resolve(mediaTypeId, mediaId, userId))
