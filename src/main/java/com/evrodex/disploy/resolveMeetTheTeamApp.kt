package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.MeetTheTeamAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Meet-The-Team-App renderer (resolve the slot's config on IO, then show it via
 * [showMeetTheTeamApp]; fall back to the embedded page when the resolve fails or the sheet has no rows).
 */
internal suspend fun PreviewActivity.resolveMeetTheTeamApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config: MeetTheTeamAppView.Config = try {
        withContext(Dispatchers.IO) { meetTheTeamConfig(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being treated as a resolve
        // failure.
        throw e
    } catch (e: Exception) {
        // Fallback happens only while this slot is still current and the activity is alive, so a
        // stale failure cannot replace newer content.
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Meet-the-team resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    // Same staleness check on the success path before anything is shown.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        // Sheet empty → the embedded page is shown instead.
        AppLogger.w("PreviewScreen", "Meet-the-team app carries no sheet rows — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showMeetTheTeamApp(config, orientation)
}
