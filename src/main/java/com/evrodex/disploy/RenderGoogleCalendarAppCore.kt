package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger

import java.util.concurrent.CancellationException

/**
 * Load the embedded Google calendar config behind a stale-callback guard, and
 * fall back to the embedded slot if the config has nothing to show (no
 * content) or the load throws a non-cancellation error.
 */
internal suspend fun PreviewActivity.renderGoogleCalendarAppCore(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        // Cancellation is caught first and rethrown, since the generic Exception catch would
        // otherwise swallow it and trigger an embedded fallback.
        loadGoogleCalendarAppConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the still-active render on a live activity may fall back; a stale one just returns
        // without logging.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Google-calendar resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    // Stale-callback guard: the signature captured above must still be the
    // active one, else a newer render superseded this coroutine.
    if (signature != lastRenderedSignature || isDestroyed) return
    // No content → nothing to show; fall back to whatever is embedded.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Google calendar carries no content — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showGoogleCalendarApp(config, orientation)
}
