package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.ClockApp
import com.evrodex.disploy.utils.WorldClockApp
import com.evrodex.disploy.utils.WorldClockAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreviewActivity : FragmentActivity() {

    internal lateinit var binding: ActivityPreviewBinding
    private var macId = ""
    private var countryCode: String? = null
    /** In-flight app resolve; cancelled when a newer app is rendered. */
    private var directAppJob: Job? = null
    /** Clock-app resync in flight. Cancelled by a newer resync and when the clock is hidden. */
    private var clockResyncJob: Job? = null
    /** World-clock resync in flight — same lifecycle as [clockResyncJob]. */
    private var worldClockResyncJob: Job? = null

    /** Web item awaiting its scroll; cleared whenever an app takes the screen. */
    private var pendingWebScrollItem: MediaItem? = null

    /** Signatures of what's currently on screen, compared on each render so re-selecting
     *  the SAME content keeps what's up instead of re-rendering it. */
    internal var lastRenderedSignature: String? = null
    private var lastCompositionSignature: String? = null

    /** True once something has been put on screen; gates the unchanged-signature keep path. */
    private var hasContentOnScreen = false

    /** Fallback user id for app items that carry none. */
    private var currentUserId = 0

    private fun renderClockApp(app: AppItem, orientation: String?) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId = app.mediaId
        val userId = app.userId
        // Example: mediaTypeId 5, mediaId 12, userId 3 and orientation "portrait" give
        // "clockapp:5_12_3:portrait". A null part is written as the text "null", so it still
        // compares equal to an earlier null.
        val signature = "clockapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$userId" + ":" + "$orientation"
        // The keep path needs all three checks. A matching signature alone is not enough, because
        // the clock may have been hidden or nothing may be on screen yet.
        if (signature == lastRenderedSignature && binding.clockBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Clock app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The signature is stored before the fetch finishes, so selecting the same app again while
        // it loads ends here instead of restarting the fetch.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Clock app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (clock) — ${app.appName} ────")
        // Missing ids fall back to 0, and a missing user id falls back to currentUserId.
        val mediaKey = mediaTypeId ?: 0
        val itemId = mediaId ?: 0
        val userData = userId ?: currentUserId
        // The preview is recorded before the fetch, so it is logged whether or not the load
        // succeeds.
        PreviewHistory.record(macId, mediaKey, itemId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // Clearing this forces the next composition to render fully, since the composition was
        // just released.
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        // Only one app resolve runs at a time. An older resolve is cancelled so it cannot mount
        // stale content over this one.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // If the token cannot be read, the fetch still runs with a null token.
            val aid = try { PairingStore.getAccessToken(this@PreviewActivity) } catch (_: Exception) { null }
            // If the load fails, the loading overlay stays up and is raised above any content.
            runCatching {
                ClockApp.fetchDetails(mediaKey, itemId, userData, aid)
            }.fold(
                onSuccess = { details -> showClockApp(details, orientation) },
                onFailure = { e ->
                    AppLogger.e("PreviewScreen", "Clock app load failed", e)
                    fadeInContent(binding.loadingOverlay)
                    binding.loadingOverlay.bringToFront()
                }
            )
        }
    }

    /** Mount the clock as the visible content, fading it in if it was hidden. */
    internal fun showClockApp(details: AppPreviewDetails, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE

        applyViewOrientation(binding.clockBox, orientation)
        binding.clockBox.setOnResync { resyncClockApp(details) }
        binding.clockBox.bind(ClockApp.configOf(details))
        // A hidden clock fades in. An already visible one is forced to full alpha so a fade left
        // partway does not leave it dim.
        if (binding.clockBox.visibility != View.VISIBLE) {
            fadeInContent(binding.clockBox)
        } else {
            binding.clockBox.alpha = 1f
        }
        hideOverlays()
    }

    /** Refetch the offset and retime the clock if it lands; a failed fetch keeps the
     *  running clock. */
    private fun resyncClockApp(details: AppPreviewDetails) {
        clockResyncJob?.cancel()
        clockResyncJob = lifecycleScope.launch {
            val offsetMs = try {
                // The offset fetch runs on the IO dispatcher, off the main thread. The retime
                // below runs back on the main thread.
                withContext(Dispatchers.IO) { ClockApp.resyncOffset(details) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded or hidden-clock resync stops quietly
                // and is not logged as a failure.
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "Clock resync failed: ${e.message} — keeping the current reading")
                return@launch
            }
            // If the activity was destroyed during the fetch, the binding is not touched.
            if (isDestroyed) return@launch
            binding.clockBox.retime(offsetMs)
        }
    }

    /** Stop the clock and hide it: cancels any resync, stops its animations, cancels a
     *  mid-flight fade and restores full alpha. No-op when already hidden. */
    private fun hideClockApp() {
        if (binding.clockBox.visibility == View.GONE) return
        clockResyncJob?.cancel()
        // Null the resync first so a late callback cannot restart it during teardown.
        binding.clockBox.setOnResync(null)
        binding.clockBox.stopAnimations()
        // Any running fade is cancelled and alpha is restored, so the next show does not start
        // from a partial alpha.
        binding.clockBox.animate().cancel()
        binding.clockBox.alpha = 1f
        binding.clockBox.visibility = View.GONE
    }

    // ── World clock app preview ───────────────────────────────────────────────────────

    private fun renderWorldClockApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId = app.mediaId
        val userId = app.userId
        // The "worldclockapp:" prefix keeps this signature from ever matching a clock app with the
        // same ids.
        val signature = "worldclockapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$userId" + ":" + "$orientation"
        if (signature == lastRenderedSignature && binding.worldClockBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "World-clock app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "World-clock app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (world clock) — ${app.appName} ────")
        val mediaKey = mediaTypeId ?: 0
        val itemId = mediaId ?: 0
        val userData = userId ?: currentUserId
        PreviewHistory.record(macId, mediaKey, itemId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val aid = try { PairingStore.getAccessToken(this@PreviewActivity) } catch (_: Exception) { null }
            runCatching {
                // countryCode may be null and is passed through as it is.
                WorldClockApp.fetch(mediaKey, itemId, userData, aid, countryCode)
            }.fold(
                onSuccess = { resolved ->
                    showWorldClockApp(resolved, WorldClockAppView.Config.from(resolved), orientation)
                },
                onFailure = { e ->
                    AppLogger.e("PreviewScreen", "World-clock app fetch failed", e)
                    fadeInContent(binding.loadingOverlay)
                    binding.loadingOverlay.bringToFront()
                }
            )
        }
    }

    /** Mount the world clock as the visible content, fading it in if it was hidden. */
    internal fun showWorldClockApp(resolved: WorldClockApp.Resolved, config: WorldClockAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE

        applyViewOrientation(binding.worldClockBox, orientation)
        binding.worldClockBox.setOnResync { resyncWorldClockApp(resolved) }
        binding.worldClockBox.bind(config)
        if (binding.worldClockBox.visibility != View.VISIBLE) {
            fadeInContent(binding.worldClockBox)
        } else {
            // The alpha is forced to 1 for the same reason as for the clock, so a visible view
            // left mid-fade does not stay dim.
            binding.worldClockBox.alpha = 1f
        }
        hideOverlays()
    }

    /** Refetch the per-city offsets and retime the world clock if they land; a failed
     *  fetch leaves the current readings alone. */
    private fun resyncWorldClockApp(resolved: WorldClockApp.Resolved) {
        worldClockResyncJob?.cancel()
        worldClockResyncJob = lifecycleScope.launch {
            val offsets = try {
                withContext(Dispatchers.IO) { WorldClockApp.resyncOffsets(resolved) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a resync cancelled by a newer one, or by hiding,
                // ends without logging.
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "World-clock resync failed: ${e.message} — keeping the current readings")
                return@launch
            }
            // If the activity was destroyed during the fetch, the binding is not touched.
            if (isDestroyed) return@launch
            binding.worldClockBox.retime(offsets)
        }
    }
}
