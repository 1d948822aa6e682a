package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a `google‑sheets` app in [PreviewActivity]: loads its config on the IO dispatcher
 * via [GoogleSheetsConfigLoader] and shows it if this render is still the current one.
 * A failed load or a config without data falls back to the embedded app.
 */
internal class GoogleSheetsRenderTask(
    private val signature: String,
    private val activity: PreviewActivity,
    private val app: AppItem,
    private val orientation: String?,
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val userId: Int
) {
    suspend fun render() {
        val config = try {
            withContext(Dispatchers.IO) {
                GoogleSheetsConfigLoader(mediaTypeId, mediaId, userId).load()
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so a cancelled render stops instead of being handled as a
            // failed load and falling back.
            throw e
        } catch (e: Exception) {
            // Only the current render on a live activity may fall back; a stale render ends
            // silently.
            if (signature == activity.lastRenderedSignature && !activity.isDestroyed) {
                AppLogger.e("PreviewScreen", "Google-sheets resolve failed: ${e.message} — falling back to embedded")
                activity.fallBackToEmbeddedApp(app)
            }
            return
        }
        // Check again after the load, because a newer render may have started or the activity
        // closed while it ran.
        if (signature != activity.lastRenderedSignature || activity.isDestroyed) return

        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Google-sheets app carries no readable sheet — falling back to embedded")
            activity.fallBackToEmbeddedApp(app)
            return
        }
        activity.showGoogleSheetsApp(config, orientation)
    }
}
