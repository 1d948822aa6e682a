package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.WorldClockApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a world-clock app from the spec's IDs, then hands it with its
 * view config to [showWorldClockApp].
 *
 * A resolve failure, or a config without locations, falls back to the
 * app's embedded URL.
 */
internal suspend fun PreviewActivity.renderWorldClockApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val resolved = try {
        withContext(Dispatchers.IO) { WorldClockApp.resolve(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        throw e // a cancelled render doesn't fall back
    } catch (e: Exception) {
        // Fall back only when this render is still current and the activity is alive; otherwise
        // drop the failure.
        if (signature == lastRenderedSignature && !isDestroyed()) {
            AppLogger.e("PreviewScreen", "World-clock resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    if (signature != lastRenderedSignature || isDestroyed()) return // superseded

    val config = WorldClockApp.configOf(resolved)
    // A successful resolve can still carry no locations; that case falls back the same way as a
    // failure.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "World clock carries no locations — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showWorldClockApp(resolved, config, orientation)
}
