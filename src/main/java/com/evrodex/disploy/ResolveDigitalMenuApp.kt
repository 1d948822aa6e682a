package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve → render path for a digital-menu app: fetch the menu details on an IO thread,
 * then render on main. The render runs only while the signature is still playing and the
 * Activity isn't destroyed; a failed resolve falls back to the embedded URL (`app.url`),
 * or shows an error and schedules a retry when there is none.
 */
internal suspend fun PreviewActivity.resolveDigitalMenuApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    // Runs off the main thread; the signature checks below guard against the screen moving on
    // while it waits.
    val details = try {
        withContext(Dispatchers.IO) { resolveDigitalMenuDetails(mediaTypeId, mediaId, userId) }
    } catch (ce: CancellationException) {
        // Rethrow so a cancelled job stops here instead of taking the fallback path as a failed
        // fetch.
        throw ce
    } catch (e: Exception) {
        // Act only if this signature is still the one showing and the Activity is alive.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Digital menu app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            if (fallbackUrl.isNullOrBlank()) {
                // Cleared so any later result for this item fails the signature check and skips
                // rendering.
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            } else {
                renderApp(fallbackUrl)
            }
        }
        return
    }

    // Same check after success, since the item or Activity may have changed during the fetch.
    if (signature != lastRenderedSignature || isDestroyed) return
    AppLogger.i(
        "PreviewScreen",
        "Digital menu app resolved — menu=${details.menuName} " +
            "categories=${details.subtable?.firstOrNull()?.category?.size ?: 0} " +
            "theme=${details.subtable?.firstOrNull()?.customizeMaster?.themeUrl}"
    )
    showDigitalMenuApp(details, orientation)
}
