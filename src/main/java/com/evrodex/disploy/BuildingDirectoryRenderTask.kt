/*
 * Loads a building-directory config off the main thread, then shows it only if this render's
 * signature is still current and the activity is alive. A failed load or a config without data
 * falls back to the embedded app instead.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException

/**
 * Resolve a building-directory app and render [showBuildingDirectoryApp]. On
 * any resolve failure — including an empty (no-content) result — falls back
 * to the embedded app.
 */
internal suspend fun PreviewActivity.renderBuildingDirectoryAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        loadBuildingDirectoryConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A stale or destroyed render skips the fallback too, so it cannot replace a newer screen.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Building-directory resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    if (signature != lastRenderedSignature || isDestroyed) return

    // An empty config loads without error but is still treated like a failure.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Building directory carries no content — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showBuildingDirectoryApp(config, orientation)
}
