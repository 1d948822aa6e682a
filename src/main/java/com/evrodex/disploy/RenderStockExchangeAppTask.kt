package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.StockExchangeAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the stock-exchange slide on the IO dispatcher and renders it, falling
 * back to the embedded app when the resolve fails or no quotes are present.
 */
internal suspend fun PreviewActivity.renderStockExchangeAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        withContext(Dispatchers.IO) { stockExchangeAppConfig(mediaTypeId, mediaId, userId) }
    } catch (ce: CancellationException) {
        // Re-throw so the cancellation propagates — this is not an error to
        // log or recover from.
        throw ce
    } catch (e: Exception) {
        // While the IO work ran, a newer slide may have been rendered or the activity destroyed.
        // Only the still-current slide may fall back.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Stock-exchange resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // Repeat the check on success, ahead of hasData, so neither a stale render nor a stale
    // fallback reaches the screen.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Stock-exchange app carries no quotes — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showStockExchangeApp(config, orientation)
}
