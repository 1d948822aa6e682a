package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger

import java.util.concurrent.CancellationException

/**
 * Load the embedded Google reviews config behind a stale-callback guard, and
 * fall back to the embedded slot if the config has nothing to show (no place)
 * or the load throws a non-cancellation error.
 */
internal suspend fun PreviewActivity.renderGoogleReviewsAppCore(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        // Rethrowing cancellation ahead of the Exception catch keeps a cancelled coroutine from
        // being treated as a failed load.
        loadGoogleReviewsAppConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Errors from a superseded render or a destroyed activity are dropped silently, so they
        // cannot overwrite the active render's slot.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Google-reviews resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    // Stale-callback guard: the signature captured above must still be the
    // active one, else a newer render superseded this coroutine.
    if (signature != lastRenderedSignature || isDestroyed) return
    // No place → nothing to show; fall back to whatever is embedded.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Google-reviews app carries no place — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showGoogleReviewsApp(config, orientation)
}
