package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.WeatherApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a weather app from the spec's IDs, then hands the details to
 * [showWeatherApp].
 *
 * A resolve failure falls back to the app's URL; without one it shows an
 * error, clears the signature so the retry re-resolves, and schedules that
 * retry.
 */
internal suspend fun PreviewActivity.renderWeatherApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val details = try {
        withContext(Dispatchers.IO) { WeatherApp.resolve(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        throw e // a cancelled render doesn't fall back
    } catch (e: Exception) {
        // Only the still-current render on a live activity may fall back; otherwise the failure is
        // dropped without a log.
        if (signature == lastRenderedSignature && !isDestroyed()) {
            AppLogger.e("PreviewScreen", "Weather app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            // A null or blank URL both count as missing and lead to the error path.
            if (!fallbackUrl.isNullOrBlank()) {
                renderApp(fallbackUrl)
            } else {
                lastRenderedSignature = null // let the retry re-resolve from scratch
                showError("App load failed")
                scheduleRetry()
            }
        }
        return
    }
    if (signature != lastRenderedSignature || isDestroyed()) return // superseded

    // A null subtable logs as zero places rather than failing.
    AppLogger.i(
        "PreviewScreen",
        "Weather app resolved — theme=${details.themeName} unit=${details.temperatureUnit} " +
            "condition=${details.condition} places=${details.subtable?.size ?: 0}"
    )
    showWeatherApp(details, orientation)
}
