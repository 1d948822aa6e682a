/*
 * Resolves a News-App slot's details on the IO dispatcher and shows them unless this render is
 * stale or the activity is destroyed; on failure it renders the app's URL or, lacking one, shows
 * an error and schedules a retry.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * News-App renderer (resolve the slot's details on IO, then show them via [showNewsApp];
 * fall back to the embedded URL when the details can't be resolved).
 */
internal suspend fun PreviewActivity.resolveNewsApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val details = try {
        withContext(Dispatchers.IO) { newsAppDetails(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        // Rethrown before the general catch so cancellation never triggers the fallback.
        throw e
    } catch (e: Exception) {
        // A failure from a superseded render or a destroyed activity is dropped without any
        // fallback.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "News app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            if (fallbackUrl.isNullOrBlank()) {
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            } else {
                renderApp(fallbackUrl)
            }
        }
        return
    }
    // Checked again after the IO switch, since a newer render may have begun meanwhile.
    if (signature != lastRenderedSignature || isDestroyed) return
    // Stories log as 0 when absent; resolvedDurationSec takes precedence over durationInSec.
    AppLogger.i("PreviewScreen", "News app resolved — topic=${details.topic} theme=${details.theme} stories=${details.newsData?.items?.size ?: 0} every=${details.resolvedDurationSec ?: details.durationInSec}s icon=${details.iconUrl} logo=${details.logoUrl}")
    showNewsApp(details, orientation)
}
