package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Plays a Vimeo app. The app details are resolved to a Vimeo reference; when a direct stream
 * is available it is played through ExoPlayer, otherwise Vimeo's own player URL is shown in the
 * section WebView. An unresolvable app or an unusable Vimeo url falls back to the embedded app.
 * Both playback paths honour the mute setting.
 */
internal suspend fun SectionController.playVimeoAppCoroutine(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val details = try {
        VimeoApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        if (scope.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] vimeo resolve failed: ${e.message} — falling back to embedded app")
            playEmbed(item, token)
        }
        return
    }
    // Resolve suspended, so drop this play if it has been superseded or the controller released.
    if (!scope.isActive || released || token != playToken) return

    val ref = VimeoApp.reference(details.vimeoUrl)
    if (ref == null) {
        // No usable Vimeo id in the carried url: fall back to the embedded app.
        AppLogger.e("SectionController", "[$label] unusable vimeo url '${details.vimeoUrl}' — falling back to embedded app")
        playEmbed(item, token)
        return
    }

    // Audio is off when muting is forced, or when the app (else the item) says so.
    val audioOff = forceMute || (details.isMute ?: item.isMute)

    // Cap the requested resolution at the best height the device's decoder supports.
    val maxHeight = DecoderCapability.best()?.height ?: 1080
    // Unlike the resolve, a failure here does not end the play; it only rules out ExoPlayer.
    val stream = try {
        VimeoApp.stream(ref, maxHeight)
    } catch (e: Exception) {
        AppLogger.w("SectionController", "[$label] vimeo config failed: ${e.message}")
        null // degrade to the WebView player below.
    }
    // Fetching the stream suspends too, so check the token again before choosing a playback path.
    if (!scope.isActive || released || token != playToken) return

    if (stream != null) {
        AppLogger.i("SectionController", "[$label] vimeo ${ref.id} via ExoPlayer (${stream.label}, muted=$audioOff)")
        // HLS streams are tagged YouTubeHls so they take the resolved-stream path;
        // progressive files stay Video.
        playResolvedStream(
            item.copy(fileType = stream.url, mediaType = if (stream.hls) "YouTubeHls" else "Video", isMute = audioOff),
            token,
        )
    } else {
        // No direct file: show Vimeo's own player URL in the WebView.
        AppLogger.i("SectionController", "[$label] vimeo ${ref.id} has no direct file — WebView player (muted=$audioOff)")
        // The player URL is built with the same mute flag, so muting applies on this path as on
        // ExoPlayer.
        playEmbed(item.copy(apps = VimeoApp.playerUrl(ref, audioOff)), token)
    }
}
