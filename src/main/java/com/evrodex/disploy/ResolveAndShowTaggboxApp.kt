package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the social-wall config off the main thread and renders it.
 *
 * [signature] gates UI application: if the signature has changed by the time the resolve
 * completes, or the activity is destroyed, the stale result is dropped before touching the UI.
 */
internal suspend fun PreviewActivity.resolveAndShowTaggboxApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        withContext(Dispatchers.IO) { resolveTaggboxConfig(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled launch ends quietly instead of being caught below as
        // a resolve failure and falling back.
        throw e
    } catch (e: Exception) {
        // Apply the embedded fallback only if this render is still the current one.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Social-wall resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        // Return even when the guard skipped the fallback, so a stale failure leaves the UI to the
        // newer render.
        return
    }
    // Same staleness guard as the exception path.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        // Empty wall: fall back to the embedded app.
        AppLogger.w("PreviewScreen", "Social wall carries no posts — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // Reached only while the signature is current, the activity is alive and the wall has posts.
    showTaggboxApp(config, orientation)
}
