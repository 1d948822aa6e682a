package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a direct YouTube app to its stream URL on Dispatchers.IO, then hands it to
 * [PreviewActivity.showYouTube].
 *
 * The result is dropped if the activity has since rendered another signature or was destroyed.
 * A missing stream URL or a failed resolve falls back to the app's own URL; without one, an
 * error is shown and a retry is scheduled.
 **/
internal suspend fun PreviewActivity.renderDirectYouTubeApp(
    signature: String, app: AppItem,
    mediaTypeId: Int, mediaId: Int, userId: Int,
) {
    try {
        val details = withContext(Dispatchers.IO) {
            fetchDirectYouTubeDetails(mediaTypeId, mediaId, userId)
        }
        // The activity may have moved to another item or been destroyed while resolving, so a
        // stale result must not replace what is on screen.
        if (signature != lastRenderedSignature || isDestroyed) return
        // A blank URL counts as missing and takes the same fallback as null.
        val streamUrl = details.url?.takeIf { it.isNotBlank() }
        if (streamUrl == null) {
            AppLogger.e("PreviewScreen", "Direct YouTube app has no stream url — falling back to embedded")
            app.url?.takeIf { it.isNotBlank() }?.let { renderApp(it) } ?: run {
                // Clearing the signature also makes any still-pending result for this app fail the
                // staleness check and be dropped.
                lastRenderedSignature = null; showError("App load failed"); scheduleRetry()
            }
            return
        }
        val muted = details.isMute ?: false
        AppLogger.i("PreviewScreen", "Direct YouTube app resolved to $streamUrl (isMute=${details.isMute} → muted=$muted)")
        // A missing isMute means the video plays with sound.
        showYouTube(MediaItem(fileType = streamUrl, mediaType = "YouTube", isMute = muted))
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of being handled as a failed resolve
        // that triggers the fallback.
        throw e
    } catch (e: Exception) {
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Direct YouTube app resolve failed: ${e.message} — falling back to embedded")
        app.url?.takeIf { it.isNotBlank() }?.let { renderApp(it) } ?: run {
            lastRenderedSignature = null; showError("App load failed"); scheduleRetry()
        }
    }
}
