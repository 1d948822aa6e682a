/*
 * Loads a building-directory-style ask-a-question config off the main thread and shows it only if
 * this render's signature is still current and the activity is alive; a failed load tries the app
 * URL, else shows an error and schedules a retry.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException

/**
 * Resolve an ask-a-question app and render [showAskQuestionApp]. On
 * resolve failure falls back to the app's embedded URL when present,
 * else [showError] + retry.
 */
internal suspend fun PreviewActivity.renderAskQuestionAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        loadAskQuestionConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled render stops instead of counting as a failed
        // load.
        throw e
    } catch (e: Exception) {
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Ask-a-question app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            if (!fallbackUrl.isNullOrBlank()) {
                renderApp(fallbackUrl)
            } else {
                // Clearing the signature means no in-flight check will match this request anymore.
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            }
        }
        return
    }
    // Rechecked after the suspending load, since a newer render or destruction may have happened
    // meanwhile.
    if (signature != lastRenderedSignature || isDestroyed) return
    showAskQuestionApp(config, orientation)
}
