package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.PageScrollApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a Page Scroller app's config off the main thread, then shows it.
 * Keyed to [lastRenderedSignature] so a stale resolve is dropped; a missing
 * url or a failed resolve falls back to the embedded preview.
 */
internal suspend fun PreviewActivity.resolvePageScrollApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        withContext(Dispatchers.IO) {
            PageScrollApp.configOf(PageScrollApp.resolve(mediaTypeId, mediaId, userId))
        }
    } catch (e: CancellationException) {
        // Must come before the generic catch, or cancelling a superseded resolve would trigger the
        // fallback.
        throw e
    } catch (e: Exception) {
        // The fallback applies only to the still-current render; stale failures are just
        // swallowed.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Page scroll resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }

    // Same guard again, because the signature or activity state can change while on
    // Dispatchers.IO.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Page scroll app carries no url — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showPageScrollApp(config, orientation)
}
