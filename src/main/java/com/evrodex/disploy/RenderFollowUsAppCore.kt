package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger

import java.util.concurrent.CancellationException

/**
 * Load the embedded FollowUs config behind a stale-callback guard, and fall
 * back to the embedded slot if the config has nothing to show (no social
 * accounts) or the load throws a non-cancellation error.
 */
internal suspend fun PreviewActivity.renderFollowUsAppCore(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    // Cancellation is rethrown before the generic catch because it is itself an Exception;
    // otherwise a cancelled render would still fall back to embedded.
    val config = try {
        loadFollowUsAppConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures pass the same stale guard, so a superseded or destroyed render never replaces
        // the current slot; it returns either way.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Follow-us resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    // Stale-callback guard: the signature captured above must still be the
    // active one, else a newer render superseded this coroutine.
    if (signature != lastRenderedSignature || isDestroyed) return
    // No usable social accounts → there's nothing to show; fall back to
    // whatever is embedded.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Follow-us carries no social accounts — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showFollowUsApp(config, orientation)
}
