package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.ClockApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the clock fields for the media item and renders the native clock app
 * ([PreviewActivity.showClockApp]).
 *
 * If field resolution fails, renders the [app]'s own url instead, or shows an
 * error and schedules a retry when it has none. Results for a stale signature
 * or a destroyed activity are dropped.
 */
suspend fun PreviewActivity.renderClockApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    try {
        val details = withContext(Dispatchers.IO) {
            ClockApp.resolve(mediaTypeId, mediaId, userId)
        }
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.i(
            "PreviewScreen",
            "Clock app resolved — style=${details.clockStyle} 12h=${details.is12HourFormat} " +
                "date=${details.isDisplayDate} seconds=${details.isDisplaySecond} " +
                "location=${details.location} bg=${details.bgColor}",
        )
        showClockApp(details, orientation)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not handled as a resolve failure.
        throw e
    } catch (e: Exception) {
        // Same stale check as on success: a failure for an outdated item must not trigger a
        // fallback.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Clock app resolve failed: ${e.message} — falling back to embedded")
        // A blank url counts as no url.
        app.url?.takeIf { it.isNotBlank() }
            ?.let { renderApp(it) }
            ?: run {
                // Cleared so any result still pending for this signature fails the stale check and
                // is dropped.
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            }
    }
}
