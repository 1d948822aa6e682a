package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.PosterMyWallApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a Poster My Wall app's config off the main thread, then renders
 * it: a video poster plays through [playVideo] (honoring mute), anything
 * else goes to [showPosterMyWallApp]. Keyed to [lastRenderedSignature] so a
 * stale resolve is dropped; any failure or missing media falls back to the
 * embedded preview.
 */
internal suspend fun PreviewActivity.resolvePosterMyWallApp(
    signature: String,
    app: AppItem,
    mute: Boolean,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        withContext(Dispatchers.IO) {
            PosterMyWallApp.configOf(PosterMyWallApp.resolve(mediaTypeId, mediaId, userId))
        }
    } catch (e: CancellationException) {
        // Rethrown first so cancellation is not mistaken for a resolve error and turned into a
        // fallback.
        throw e
    } catch (e: Exception) {
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Poster My Wall resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }

    // Dropped if a newer render began or the activity was destroyed during the IO work.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Poster My Wall app carries no poster url — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // Video posters bypass showPosterMyWallApp and play through the media player instead.
    if (config.kind == PosterMyWallApp.Kind.VIDEO) {
        AppLogger.i("PreviewScreen", "Poster My Wall → ${config.signature()} via ExoPlayer (mute=$mute)")
        // Blanked first so the web view's earlier content is not left behind the video.
        blankWebView()
        playVideo(
            MediaItem(
                fileType = config.videoUrl,
                mediaType = "Video",
                isMute = mute,
                resolutionName = "NONE",
                orientation = orientation
            )
        )
        return
    }
    showPosterMyWallApp(config, orientation)
}
