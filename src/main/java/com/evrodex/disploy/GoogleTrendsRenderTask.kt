package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.GoogleTrendsApp
import java.util.concurrent.CancellationException

/**
 * Renders a `google‑trends` app in [PreviewActivity]: loads its config via
 * [GoogleTrendsApp.load] and shows it if this render is still the current one.
 * A failed load or a config without embed code falls back to the embedded app.
 */
internal class GoogleTrendsRenderTask(
    private val mediaTypeId: Int,
    private val mediaId: Int,
    private val userId: Int,
    private val signature: String,
    private val activity: PreviewActivity,
    private val app: AppItem,
    private val orientation: String?
) {
    suspend fun render() {
        val config = try {
            // Runs on the caller's dispatcher, since no withContext switch is made here.
            GoogleTrendsApp.load(mediaTypeId, mediaId, userId)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the render rather than triggering a fallback.
            throw e
        } catch (e: Exception) {
            if (signature == activity.lastRenderedSignature && !activity.isDestroyed) {
                AppLogger.e("PreviewScreen", "Google-trends resolve failed: ${e.message} — falling back to embedded")
                activity.fallBackToEmbeddedApp(app)
            }
            return
        }
        // A newer render or a destroyed activity means this result is dropped.
        if (signature != activity.lastRenderedSignature || activity.isDestroyed) return

        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Google-trends app carries no embed code — falling back to embedded")
            activity.fallBackToEmbeddedApp(app)
            return
        }
        activity.showGoogleTrendsApp(config, orientation)
    }
}
