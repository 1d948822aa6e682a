package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a notice-board app's config off the main thread, then shows the
 * board. Only applies while [lastRenderedSignature] still matches; a blank
 * board or a failed resolve falls back to the embedded preview.
 */
internal suspend fun PreviewActivity.resolveNoticeBoardApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        withContext(Dispatchers.IO) {
            resolveNoticeBoardConfig(mediaTypeId, mediaId, userId)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being caught below as a failed resolve.
        throw e
    } catch (e: Exception) {
        // A stale or post-destroy failure is dropped, so it never overwrites a newer render.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Notice-board resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }

    // Rechecked after the IO hop, since a newer render or a destroy may have happened meanwhile.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Notice board carries no content — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showNoticeBoardApp(config, orientation)
}
