/*
 * Resolves the date app's details on the IO dispatcher, logs the resolved settings and shows them
 * with the requested orientation. If resolving fails, it falls back to the app's URL, or else
 * shows an error and schedules a retry. A result is dropped if a newer render has started or the
 * activity was destroyed while it was resolving.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException

internal suspend fun PreviewActivity.renderDateApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val details = try {
        resolveDateDetails(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not handled as a resolve failure.
        throw e
    } catch (e: Exception) {
        // If the date details can't be resolved, fall back to the embedded
        // renderer so the screen still shows the calendar.
        if (signature == this.lastRenderedSignature && !this.isDestroyed) {
            AppLogger.e("PreviewScreen", "Date app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            if (!fallbackUrl.isNullOrBlank()) {
                this.renderApp(fallbackUrl)
            } else {
                this.lastRenderedSignature = null
                this.showError("App load failed")
                this.scheduleRetry()
            }
        }
        return
    }
    // A newer render or destruction during the suspend makes this result stale, so it is
    // discarded.
    if (signature != this.lastRenderedSignature || this.isDestroyed) return
    AppLogger.i(
        "PreviewScreen",
        "Date app resolved — startWeek=${details.startWeek} isTodayDate=${details.isTodayDate} bg=${details.backgroundColor} text=${details.textColor}"
    )
    this.showDateApp(details, orientation)
}
