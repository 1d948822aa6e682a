package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the Canva config for the media item and shows it with
 * [PreviewActivity.showCanvaApp].
 *
 * Falls back to the embedded [app] if the config carries no design url or
 * cannot be resolved. Results for a stale signature or a destroyed activity
 * are dropped.
 */
suspend fun PreviewActivity.renderCanvaApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    try {
        // Only the lookup runs on the IO dispatcher; the checks and rendering below run back in
        // the caller's context.
        val config = withContext(Dispatchers.IO) {
            CanvaApp.configFor(mediaTypeId, mediaId, userId)
        }
        // Another item may have started rendering, or the activity gone, while the lookup ran; a
        // late result must not replace it.
        if (signature != lastRenderedSignature || isDestroyed) return
        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Canva app carries no design url — falling back to embedded")
            fallBackToEmbeddedApp(app)
            return
        }
        showCanvaApp(config, orientation)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of falling back.
        throw e
    } catch (e: Exception) {
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Canva resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
    }
}
