package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the countdown / count-up timer config on [kotlinx.coroutines.Dispatchers.IO] and renders it.
 *
 * The result is gated on the launch signature, so a stale result never renders over a newer app.
 */
internal suspend fun PreviewActivity.resolveAndShowTimerApp(
    signature: String?,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
    countDown: Boolean,
) {
    val config = try {
        withContext(Dispatchers.IO) { timerAppConfig(mediaTypeId, mediaId, userId, countDown) }
    } catch (e: CancellationException) {
        // Rethrow cancellation so it is not caught below and handled as a failed resolve.
        throw e
    } catch (e: Exception) {
        // Apply only while this resolve is still current: fall back to the embedded `app.url` if
        // there is one, else show an error and schedule a retry.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Timer app resolve failed: ${e.message} — falling back to embedded")
            val fallback = app.url
            if (!fallback.isNullOrBlank()) {
                renderApp(fallback)
            } else {
                // Clearing the signature makes any other pending result for this launch fail the
                // staleness check.
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            }
        }
        return
    }
    // A null signature passes this check only while lastRenderedSignature is also null.
    if (signature != lastRenderedSignature || isDestroyed) return
    showTimerApp(config, orientation)
}
