package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException

/**
 * Resolve an air-quality app and render [showAqiApp]. On any resolve
 * failure — including an empty (no-data) result — falls back to the
 * embedded app.
 */
internal suspend fun PreviewActivity.renderAqiAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        loadAqiConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled render stops instead of falling back like a failed
        // resolve.
        throw e
    } catch (e: Exception) {
        // Only fall back if this task is still the current render and the activity is alive.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Air-quality resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    if (signature != lastRenderedSignature || isDestroyed) return

    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Air-quality app carries no reading — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showAqiApp(config, orientation)
}
