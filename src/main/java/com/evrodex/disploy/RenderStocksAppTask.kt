package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.StocksAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the stocks slide on the IO dispatcher and renders it, falling back
 * to the embedded app when the resolve fails or no quotes are present.
 */
internal suspend fun PreviewActivity.renderStocksAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        withContext(Dispatchers.IO) { stocksAppConfig(mediaTypeId, mediaId, userId) }
    } catch (ce: CancellationException) {
        // Re-throw so the cancellation propagates — this is not an error to
        // log or recover from.
        throw ce
    } catch (e: Exception) {
        // Drop the failure if the slide changed or the activity was destroyed during the resolve,
        // since falling back would overwrite the newer content.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Stocks resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // Checked again after a successful resolve and before hasData, so stale results neither render
    // nor fall back.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Stocks app carries no quotes — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showStocksApp(config, orientation)
}
