package com.evrodex.disploy.utils

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.network.MediaCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the running composition's background track — the first non-blank
 * `audioFilePath` among its schedules — on a loop.
 *
 * It is silent until the loader hands over to content ([setContentVisible]).
 */
object CompositionAudio {

    private const val TAG = "CompositionAudio"
    private const val RETRY_MS = 5_000L

    /** SupervisorJob so one failed retry doesn't cancel the next. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var player: ExoPlayer? = null
    private var currentUrl: String? = null
    private var retryJob: Job? = null

    // Two independent gates: the host's pause request, and whether content is on screen.
    private var hostPaused = false
    private var contentHidden = false

    /** The background track for this running composition, if its schedules carry one. */
    fun urlFor(positions: List<CompositionPosition>): String? =
        positions.asSequence()
            .mapNotNull { it.schedules }
            .flatten()
            .mapNotNull { it.audioFilePath?.trim() }
            .firstOrNull { it.isNotBlank() }

    /**
     * Start the background track for [url]; a blank or missing url stops it. The same
     * url that is already playing is left alone, unless [restart] asks for it to start
     * over from the beginning.
     */
    fun apply(context: Context, url: String?, restart: Boolean = false) {
        // Whitespace-only urls become null here, so "  " stops the track instead of trying to play
        // it.
        val wanted = url?.trim()?.takeIf { it.isNotBlank() }
        if (wanted == null) {
            // Log only when a track was playing.
            if (currentUrl != null) {
                AppLogger.i(TAG, "no audioFilePath on this composition — silent")
            }
            stop()
            return
        }
        // A matching url with no player falls through and builds a fresh one.
        if (wanted == currentUrl && player != null) {
            if (!restart) return // identical reload: leave the running track untouched
            val running = player!!
            // A player in error already has a retry pending; the rebuild below cancels that retry
            // through stop().
            if (running.playerError == null) {
                AppLogger.i(TAG, "restarting composition audio from the beginning")
                running.seekTo(0)
                // Seeking leaves the play state unchanged, so reapply the two gates here.
                running.playWhenReady = shouldPlay
                return
            }
            // A track in error is stopped — rebuild rather than recover the old one.
            AppLogger.w(TAG, "composition audio was in error — rebuilding for a clean restart")
        }
        // Clears currentUrl and any pending retry first, so an old retry can no longer match and
        // rebuild the previous url.
        stop()
        currentUrl = wanted
        // Only the application context is kept, because this object and its retries outlive any
        // Activity.
        start(context.applicationContext, wanted)
    }

    private fun start(context: Context, url: String) {
        AppLogger.i(TAG, "composition audio → $url (looping)")
        val p = ExoPlayer.Builder(context)
            .setMediaSourceFactory(MediaCache.mediaSourceFactory(context))
            .setWakeMode(C.WAKE_MODE_NETWORK)
            // Keep playing when the audio output becomes noisy.
            .setHandleAudioBecomingNoisy(false)
            .build()
        // With handleAudioFocus false the player neither requests nor reacts to audio focus, so
        // other apps' audio does not pause or duck it.
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            /* handleAudioFocus = */ false
        )
        // Loops the single media item without end.
        p.repeatMode = Player.REPEAT_MODE_ONE
        p.volume = 1f
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Retry recreates the player on the same url.
                AppLogger.e(TAG, "audio error: ${error.errorCodeName} — ${error.message}")
                scheduleRetry(context, url)
            }
        })
        p.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
        p.prepare()
        // Taken from the gates at build time, so a player created under the loader or while
        // host-paused stays silent.
        p.playWhenReady = shouldPlay
        player = p
    }

    private fun scheduleRetry(context: Context, url: String) {
        // Repeated errors leave at most one pending rebuild.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(RETRY_MS)
            // If apply() switched url or stop() ran during the delay, currentUrl no longer matches
            // and this retry does nothing.
            if (isActive && currentUrl == url) {
                // Rebuild rather than recover a player that may be mid-error.
                releasePlayer()
                start(context, url)
            }
        }
    }

    /** Host asked for the track to be paused. */
    fun pause() { hostPaused = true; applyPlayback() }

    /** Host allows the track to play again. */
    fun resume() { hostPaused = false; applyPlayback() }

    /** Driven by the loader: sound stays off under the loader, comes up with content. */
    fun setContentVisible(visible: Boolean) {
        // No-op when unchanged, so the log below fires only on real transitions.
        if (contentHidden == !visible) return
        contentHidden = !visible
        if (player != null) {
            AppLogger.i(
                TAG,
                if (contentHidden) "loader up — composition audio silenced"
                else "content on screen — composition audio audible"
            )
        }
        applyPlayback()
    }

    /**
     * Plays only when both gates are open.
     */
    private val shouldPlay get() = !hostPaused && !contentHidden

    private fun applyPlayback() {
        val p = player ?: return
        if (shouldPlay) {
            if (!p.isPlaying) p.play()
        } else {
            // pause() also runs while buffering, so the track cannot start once the gates close.
            p.pause()
        }
    }

    /** Stop the background track and forget its url. */
    fun stop() {
        retryJob?.cancel()
        retryJob = null
        currentUrl = null
        releasePlayer()
    }

    private fun releasePlayer() {
        // The field is nulled afterwards so the next apply() builds a new player.
        player?.run { stop(); release() }
        player = null
    }
}
