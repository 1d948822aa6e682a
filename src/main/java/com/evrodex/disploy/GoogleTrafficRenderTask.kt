package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a `google‑traffic` app in [PreviewActivity]: loads its config on the IO dispatcher
 * via [GoogleTrafficConfigLoader] and shows it if this render is still the current one.
 * A failed load or a config without coordinates falls back to the embedded app.
 */
internal class GoogleTrafficRenderTask(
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
                GoogleTrafficConfigLoader(mediaTypeId, mediaId, userId).load()
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise turn it into a
            // fallback.
            throw e
        } catch (e: Exception) {
            if (signature == activity.lastRenderedSignature && !activity.isDestroyed) {
                AppLogger.e("PreviewScreen", "Google Traffic resolve failed: ${e.message} — falling back to embedded")
                activity.fallBackToEmbeddedApp(app)
            }
            return
        }
        // The load may outlast this render, so re-check that it is still current before touching
        // the activity.
        if (signature != activity.lastRenderedSignature || activity.isDestroyed) return

        // A config with no coordinates cannot be shown, so the embedded app is used instead.
        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Google Traffic app carries no coordinates — falling back to embedded")
            activity.fallBackToEmbeddedApp(app)
            return
        }
        activity.showGoogleTrafficApp(config, orientation)
    }
}
