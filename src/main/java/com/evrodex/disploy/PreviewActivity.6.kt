package com.evrodex.disploy

import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.MediaCache
import com.evrodex.disploy.data.network.MediaPrefetcher
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CompositionAudio
import com.evrodex.disploy.utils.OrientationFitEngine
import com.evrodex.disploy.utils.ScreenNotice
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.YouTubeLayer
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    lateinit var binding: ActivityPreviewBinding

    var player: ExoPlayer? = null

    /** Signature ("url|mute") of the video the current player was built for. */
    var currentVideoSignature: String? = null
    private var mediaSessionPlayer: androidx.media3.common.Player? = null

    /** Signature of the last item passed to the render pipeline. */
    var lastRenderedSignature: String? = null

    // ── Composition rendering ─────────────────────────────────────────────
    /** One controller per layout section in the active composition. */
    private val sectionControllers = mutableListOf<SectionController>()

    var pendingPlayer: ExoPlayer? = null

    /** Composition-level YouTube layer; released together with the composition. */
    private var youTubeLayer: YouTubeLayer? = null

    private fun updateCompositionAudioGate() {
        val globalLoaderUp = binding.layoutLoading.visibility == View.VISIBLE

        // Audio is only audible while neither the global loader nor a loader
        // in every section is covering the content.
        val sectionBlanked = sectionControllers.isNotEmpty() &&
                sectionControllers.all { it.isShowingLoader }
        CompositionAudio.setContentVisible(!globalLoaderUp && !sectionBlanked)
    }

    /**
     * Builds a fingerprint of the full composition: orientation of the first
     * section's first schedule, the layout id, per-section geometry and the
     * playlist signatures of each section's schedules.
     */
    private fun compositionSignature(
        comp: Composition,
        positions: List<CompositionPosition>
    ): String {
        // With no positions or no schedules, "null" is appended, so such compositions still
        // compare equal to each other.
        val orientation = positions.firstOrNull()?.schedules?.firstOrNull()?.orientation
        return buildString {
            append("o=").append(orientation).append(';')
            append("layout=").append(comp.layoutId).append(';')
            positions.forEach { p ->
                append('[').append(p.leftPercent).append(',').append(p.topPercent)
                    .append(',').append(p.widthPercent).append(',').append(p.heightPercent)
                    .append(':')
                p.schedules?.forEach { append(it.playlistSignature()).append('|') }
                append(']')
            }
        }
    }

    /** Releases the YouTube layer and all section controllers, and clears the composition canvas. */
    private fun releaseComposition(stopAudio: Boolean = true) {
        if (stopAudio) CompositionAudio.stop()
        youTubeLayer?.release()
        youTubeLayer = null
        // Audio and the YouTube layer are released even with no sections. Prefetch cancelling and
        // view removal happen only when controllers exist.
        if (sectionControllers.isEmpty()) return
        AppLogger.d("PreviewScreen", "Releasing ${sectionControllers.size} section controller(s)")
        // Pending prefetches are cancelled before their controllers are released.
        MediaPrefetcher.cancelAll()
        sectionControllers.forEach { it.release() }
        sectionControllers.clear()
        binding.compositionRoot.removeAllViews()
    }

    // ── Video Helper ──────────────────────────────────────────────────────
    private fun playVideo(item: MediaItem, restart: Boolean = false) {
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Video URL is null/blank")
            lastRenderedSignature = null   // allow retry to re-render this item
            showError("No video URL in response")
            scheduleRetry()

            return
        }
        // Drop any main-surface notice that isn't about this url.
        ScreenNotice.clearUnless(this, "main", url)

        val signature = "$url|${item.isMute}"
        // The mute flag is part of the signature because volume is set only when a player is
        // built. Changing isMute for the same url therefore builds a new player instead of
        // resuming.
        if (signature == currentVideoSignature && player != null) {
            // Same video — just resume, no rebuild or reload
            AppLogger.d("PreviewScreen", "Video unchanged — resuming existing player without recreating it")
            // FILL stretches the video to the view bounds, ignoring its aspect ratio;
            // applyVideoTransform then orients it.
            binding.playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
            applyVideoTransform(item.orientation, item.resolutionName)
            binding.playerView.visibility = View.VISIBLE
            binding.imageView.visibility = View.GONE
            // Rewind only when asked to; otherwise resume from the current position.
            if (restart) player?.seekTo(0)
            player?.play()
            hideOverlays()
            return
        }
        AppLogger.d("PreviewScreen", "Preparing video in background: $url")
        showLoadingOverlay("Buffering video…")

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                3_000,   // minBufferMs - min to buffer before starting
                10_000,  // maxBufferMs - max to prebuffer
                1_000,   // playbackMs  - min buffer to start playback
                2_000    // rebufferMs  - buffer after stall
            )
            .build()

        val newPlayer = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(MediaCache.mediaSourceFactory(this))
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(false)
            .build()
            .also { exo ->
                exo.repeatMode = Player.REPEAT_MODE_ONE
                exo.volume = if (item.isMute) 0f else 1f  // mute from API flag
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Only the player still held in pendingPlayer may swap in. A player that
                        // was replaced by a newer playVideo call, or released on error, reaches
                        // READY without touching the view.
                        if (state == Player.STATE_READY && pendingPlayer == exo) {
                            AppLogger.i("PreviewScreen", "New player ready — releasing old player, swapping in new one shortly")
                            // Detach the old player from the view before releasing it;
                            // the new player is attached afterwards in the coroutine.
                            binding.playerView.player = null
                            val old = player
                            player = null

                            // The media session is dropped before the old player it wraps is
                            // released, so the session never points at a released player.
                            if (mediaSessionPlayer == old) releaseMediaSession()
                            old?.stop()
                            old?.release()
                            lifecycleScope.launch {
                                swapInNewPlayer(exo, signature, item)
                            }
                        }
                    }

                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        // Size changes from a player that is still pending are ignored. The
                        // transform is applied only to the player that is currently on screen.
                        if (player == exo) {
                            applyVideoTransform(item.orientation, item.resolutionName)
                        }
                    }

                    // The main notice is cleared only once a frame is actually shown, not when
                    // buffering finishes.
                    override fun onRenderedFirstFrame() { ScreenNotice.clear(this@PreviewActivity, "main") }

                    override fun onPlayerError(error: PlaybackException) {
                        AppLogger.e("PreviewScreen", "ExoPlayer error: ${error.errorCodeName} — ${error.message}")
                        announceDecodeLimit(error, url)
                        // Only a pending player is released here. An error on the player already
                        // on screen leaves it in place, and the fallback below replaces what is
                        // shown.
                        if (pendingPlayer == exo) {
                            pendingPlayer = null
                            exo.release()
                        }

                        val thumb = item.thumbImage
                        if (!thumb.isNullOrBlank()) {
                            AppLogger.w("PreviewScreen", "Video playback failed — falling back to thumbnail: $thumb")
                            // Same item, shown as an image from the thumbnail url
                            val fallback = item.copy(thumb, "Image")
                            showImage(fallback)
                        } else {
                            // Clearing the signature lets the scheduled retry render this same
                            // item again.
                            lastRenderedSignature = null
                            showError("Playback error: ${error.errorCodeName}")
                            scheduleRetry()
                        }
                    }
                })
                exo.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
                exo.prepare()
                // Playback starts as soon as enough is buffered, while the old player stays on
                // screen until the swap.
                exo.playWhenReady = true
            }
        // This is assigned right after build. Listener callbacks come later on the main looper, so
        // the READY check above already sees this player as pending.
        pendingPlayer = newPlayer
    }

    // ── Image Helper ──────────────────────────────────────────────────────
    private fun showImage(item: MediaItem) {
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Image URL is null/blank")
            lastRenderedSignature = null   // allow retry to re-render this item
            showError("No image URL in response")
            scheduleRetry()

            return
        }
        AppLogger.d("PreviewScreen", "Loading image: $url")
        ScreenNotice.clearUnless(this, "main", url)
        showLoadingOverlay("Loading image…")

        // Map the API's resolution mode to a scale type, then orient the view.
        binding.imageView.scaleType =
            OrientationFitEngine.imageScaleType(OrientationFitEngine.parseFit(item.resolutionName))
        applyViewOrientation(binding.imageView, item.orientation)

        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.VISIBLE

        Glide.with(this)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    AppLogger.e("PreviewScreen", "Glide load failed: ${e?.message}")
                    // Clearing the signature lets the scheduled retry load this same image again.
                    lastRenderedSignature = null
                    showError("Image load failed")
                    scheduleRetry()

                    // Returning false lets Glide go on and notify the target of the failure.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    AppLogger.i("PreviewScreen", "Image loaded — swapping in")
                    // Players are released only once the image is ready. If the image fails to
                    // load, the previous player stays alive for a retry.
                    releaseAllPlayers()           // old video resets behind the image
                    binding.playerView.visibility = View.GONE
                    fadeInContent(binding.imageView)
                    hideOverlays()
                    return false   // false = Glide finishes setting the drawable itself
                }
            })
            .into(binding.imageView)
    }

}
