package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Resolves a YouTube media item to its preview-JSON stream and plays it,
 * through ExoPlayer when an HLS url is served, else through the WebView
 * YouTube player. The resolve takes two API hops:
 *  1. `GetAllAppDetails(mediaTypeId, mediaId, userId)`
 *  2. `GetAppPreview(data)` → `apps.url` (stream) + `apps.hlsUrl` + `apps.isMute`.
 * Any failure falls back to the embedded app.
 *
 * Muting is decided in a fixed order:
 *  1. [SectionController.forceMute] always mutes, else
 *  2. the `apps.isMute` field from the preview JSON, else
 *  3. the item's own mute setting ([item]`.isMute`).
 */
internal suspend fun SectionController.resolveAndPlayDirectYouTubeApp(
    launchScope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem
) {
    val apps = try {
        val allApp = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // The call returns `data` = the preview-JSON URL, not the stream itself —
        // fetch it to get the app details.
        val previewUrl = allApp.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        NetworkClient.apiService.getAppPreview(previewUrl).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    } catch (e: Exception) {
        // The catch also receives a coroutine cancellation, so this check stops a cancelled,
        // released or superseded play from starting the embedded fallback over a newer item.
        if (!launchScope.isActive || released || token != playToken) return
        AppLogger.e(
            "SectionController",
            "[$label] direct YouTube resolve failed: ${e.message} — falling back to embedded app"
        )
        playEmbed(item, token)
        return
    }
    // Both API hops suspend, so the section may have been released or handed to a newer play while
    // they ran.
    if (!launchScope.isActive || released || token != playToken) return

    // A blank or missing `url` falls back to the embedded app even when the preview does carry an
    // `hlsUrl`.
    val raw = apps.url?.takeIf { it.isNotBlank() } ?: run {
        AppLogger.e(
            "SectionController", "[$label] direct YouTube preview had no url — falling back to embedded app"
        )
        playEmbed(item, token)
        return
    }
    // `forceMute` hard-mutes on top of whatever `apps.isMute` says.
    val muteOverride = if (forceMute) true else apps.isMute
    // `apps.isMute` can be null, and only then does the item's own setting decide; e.g.
    // forceMute=false, apps.isMute=null, item.isMute=true gives muted.
    val isMute = muteOverride ?: item.isMute
    val hlsUrl = apps.hlsUrl?.takeIf { it.isNotBlank() }

    if (!launchScope.isActive || released || token != playToken) return

    // Prefer ExoPlayer for the HLS stream; without one, fall back to the WebView player.
    if (hlsUrl != null) {
        // The log shows the raw preview field beside the resolved mute, so a forced or inherited
        // mute can be told apart.
        AppLogger.i("SectionController", "[$label] direct YouTube via ExoPlayer HLS (isMute=${apps.isMute} → muted=$isMute)")
        // Only multi-item playlists keep the item's duration on the HLS copy.
        val hlsDuration = if (playlist.size > 1) item.durationInSecond else null
        val exoItem = item.copy(fileType = hlsUrl, mediaType = "YouTubeHls", isMute = isMute, durationInSecond = hlsDuration)
        playResolvedStream(exoItem, token)
    } else {
        AppLogger.i("SectionController", "[$label] HLS unavailable — WebView player (isMute=${apps.isMute} → muted=$isMute)")
        val ytItem = item.copy(fileType = raw, mediaType = "YouTube", isMute = isMute)
        playYouTube(ytItem, token)
    }
}
