package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DecoderCapability
import com.evrodex.disploy.utils.VimeoApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a vimeo app from the spec's IDs, then pulls a playable stream
 * capped at the decoder ceiling.
 *
 * A progressive stream plays through ExoPlayer; an HLS stream, or none at
 * all, keeps the vimeo player page in the WebView. An unusable vimeo URL or
 * a failed resolve falls back to the app's embedded URL.
 */
internal suspend fun PreviewActivity.renderVimeoApp(
    signature: String,
    app: AppItem,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val details = try {
        withContext(Dispatchers.IO) { resolveVimeoDetails(mediaTypeId, mediaId, userId) }
    } catch (e: CancellationException) {
        throw e // a cancelled render doesn't fall back
    } catch (e: Exception) {
        // The catch repeats the staleness check, so a superseded render or a destroyed activity
        // never gets this fallback.
        if (signature == lastRenderedSignature && !isDestroyed()) {
            AppLogger.e("PreviewScreen", "Vimeo resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    if (signature != lastRenderedSignature || isDestroyed()) return // superseded

    // Parsed only after the staleness check, so a superseded render never logs or falls back here.
    val ref = VimeoApp.reference(details.vimeoUrl)
    if (ref == null) {
        AppLogger.e("PreviewScreen", "Unusable vimeo url '${details.vimeoUrl}' — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // A null isMute counts as unmuted; only an explicit true mutes.
    val mute = if (details.isMute == true) 1 else 0
    // Best decoder height, 1080 when the capability is unknown.
    val capHeight = DecoderCapability.best()?.height ?: 1080

    val stream = try {
        withContext(Dispatchers.IO) { VimeoApp.stream(ref, capHeight) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.w("PreviewScreen", "Vimeo config failed: ${e.message}")
        null
    }
    if (signature != lastRenderedSignature || isDestroyed()) return // superseded

    // A null stream, from a failure or no stream found, takes the WebView branch like HLS.
    if (stream != null && !stream.hls) {
        AppLogger.i("PreviewScreen", "Vimeo ${ref.id} via ExoPlayer (${stream.label}, muted=${mute == 1})")
        blankWebView()
        playVideo(
            MediaItem(fileType = stream.url, mediaType = "Video", isMute = mute == 1)
        )
    } else {
        AppLogger.i("PreviewScreen", "Vimeo ${ref.id} → WebView player (muted=${mute == 1})")
        renderApp(VimeoApp.playerUrl(ref, mute == 1))
    }
}
