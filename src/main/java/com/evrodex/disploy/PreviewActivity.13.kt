package com.evrodex.disploy

import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.AqiAppView
import com.evrodex.disploy.utils.GoogleTrendsAppView
import com.evrodex.disploy.utils.MeetTheTeamAppView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    // ── Lifecycle and UI binding ────────────────────────────────────

    lateinit var binding: ActivityPreviewBinding

    // ── Device identity ──────────────────────────────

    private var macId = ""
    private var currentUserId = 0

    // ── Content loading and cycling ─────────────────────────────────

    var lastRenderedSignature: String? = null
    /**
     * Cleared whenever an app panel takes over, so the next composition render is never mistaken
     * for the one already on screen.
     */
    private var lastCompositionSignature: String? = null
    private var hasContentOnScreen = false
    /**
     * One job serves all three app kinds, so starting any app load cancels whichever app load came
     * before it, even one of another kind.
     */
    private var directAppJob: Job? = null
    private var pendingWebScrollItem: MediaItem? = null

    // ── App-panel render + show ───────────────────────

    private fun hideTaggboxApp() {
        if (binding.taggboxBox.visibility == View.GONE) return
        binding.taggboxBox.stopAnimations()
        binding.taggboxBox.animate().cancel(); binding.taggboxBox.alpha = 1f
        binding.taggboxBox.visibility = View.GONE
    }

    // Skips the reload when the same app is already on screen or still resolving.
    private fun renderAqiApp(app: AppItem, orientation: String? = null) {
        // Sketch of the signature below: mediaTypeId 3, mediaId 12, userId null and orientation
        // "portrait" give "aqiapp:3_12_null:portrait". A null id stays "null" and does not match
        // 0, and a change of orientation alone forces a reload.
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        val signature = "aqiapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        // The panel must be visible and content must be on screen as well. A matching signature
        // alone could belong to a load that failed or was hidden.
        if (signature == lastRenderedSignature &&
            binding.aqiBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Air-quality app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A second request for the same app while its config is still loading is ignored, so the
        // fetch is not restarted.
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Air-quality app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (air quality) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        // The missing ids are used only for the history record and the fetch. The signature above
        // keeps the raw, possibly null, values.
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // Set before the coroutine starts, so any later render overwrites it and this load's
        // result can tell it was superseded.
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        // Cancellation also lands in onFailure, because runCatching catches it too. The signature
        // check there keeps a replaced load from writing the failure overlay over newer content.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            AppLogger.d("PreviewScreen", "═══ AIR QUALITY APP ═══")
            runCatching {
                val cfg = AqiAppConfigMapper.fetch(effectiveMediaId, effectiveUserId).getOrThrow()
                // A newer render replaced this one while the config was loading.
                if (signature != lastRenderedSignature) {
                    AppLogger.d("PreviewScreen", "Air-quality app superseded — dropping")
                    return@runCatching
                }
                showAqiApp(cfg, orientation)
            }.onFailure { e ->
                if (signature != lastRenderedSignature) return@onFailure
                // Reached only while this render is still current, so the error overlay always
                // describes what the screen should be showing.
                AppLogger.e("PreviewScreen", "Air-quality app failed: ${e.message}")
                binding.progressBar.visibility = View.GONE
                binding.overlayTitle.text = "Air quality failed"
                binding.overlaySub.text   = e.message ?: "Loading failed"
                binding.overlay.visibility = View.VISIBLE
            }
        }
    }

    fun showAqiApp(config: AqiAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.aqiBox, orientation)
        binding.aqiBox.bind(config)
        // An already visible panel only has its alpha reset, so rebinding it does not fade it in a
        // second time.
        if (!binding.aqiBox.isVisible) fadeInContent(binding.aqiBox) else binding.aqiBox.alpha = 1f
        hideOverlays()
    }

    private fun hideAqiApp() {
        if (binding.aqiBox.visibility == View.GONE) return
        binding.aqiBox.stopAnimations()
        // The running animation is cancelled before alpha is reset. Otherwise a fade still in
        // progress could keep changing alpha after the panel is hidden, and the next show would
        // start from a partial value.
        binding.aqiBox.animate().cancel(); binding.aqiBox.alpha = 1f
        binding.aqiBox.visibility = View.GONE
    }

    /**
     * Render a Google-trends app: resolve its config, then show it in the
     * Google-trends panel if this render is still the current one.
     */
    private fun renderGoogleTrendsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        val signature = "googletrendsapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        if (signature == lastRenderedSignature &&
            binding.googleTrendsBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Google-trends app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-trends app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (google trends) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            AppLogger.d("PreviewScreen", "═══ GOOGLE TRENDS APP ═══")
            runCatching {
                val cfg = GoogleTrendsAppConfigMapper.fetch(effectiveMediaTypeId, effectiveMediaId, effectiveUserId).getOrThrow()
                // Checked after the suspending fetch, because another render may have replaced
                // this one while it waited.
                if (signature != lastRenderedSignature) return@runCatching
                showGoogleTrendsApp(cfg, orientation)
            }.onFailure { e ->
                if (signature != lastRenderedSignature) return@onFailure
                AppLogger.e("PreviewScreen", "Google-trends app failed: ${e.message}")
                binding.progressBar.visibility = View.GONE
                binding.overlayTitle.text = "Google trends failed"
                binding.overlaySub.text   = e.message ?: "Loading failed"
                binding.overlay.visibility = View.VISIBLE
            }
        }
    }

    fun showGoogleTrendsApp(config: GoogleTrendsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.googleTrendsBox, orientation)
        binding.googleTrendsBox.bind(config)
        if (!binding.googleTrendsBox.isVisible) fadeInContent(binding.googleTrendsBox) else binding.googleTrendsBox.alpha = 1f
        hideOverlays()
    }

    private fun hideGoogleTrendsApp() {
        if (binding.googleTrendsBox.visibility == View.GONE) return
        binding.googleTrendsBox.stopAnimations()
        binding.googleTrendsBox.animate().cancel(); binding.googleTrendsBox.alpha = 1f
        binding.googleTrendsBox.visibility = View.GONE
    }

    /**
     * Render a Meet-the-team app: resolve its config, then show it in the
     * Meet-the-team panel if this render is still the current one.
     */
    private fun renderMeetTheTeamApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        val signature = "meettheteamapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        if (signature == lastRenderedSignature &&
            binding.meetTheTeamBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Meet-the-team app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Meet-the-team app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (meet the team) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            AppLogger.d("PreviewScreen", "═══ MEET THE TEAM APP ═══")
            runCatching {
                // Blank or missing htmlText becomes null instead of being decoded.
                val bodyHtml = app.htmlText
                    ?.takeIf { it.isNotBlank() }
                    ?.let { HtmlTextParser.decode(it) }
                val res = MeetTheTeamConfigMapper.fetch(
                    mediaId     = effectiveMediaId,
                    bodyHtml    = bodyHtml,
                    orientation = orientation
                ).getOrThrow()
                // This load has two suspending steps, and the render is re-checked after each one.
                // That way a superseded load neither starts the second step nor shows its result.
                if (signature != lastRenderedSignature) return@runCatching
                val cfg = MeetTheTeamAppLoader.load(res, orientation)
                if (signature != lastRenderedSignature) return@runCatching
                showMeetTheTeamApp(cfg, orientation)
            }.onFailure { e ->
                if (signature != lastRenderedSignature) return@onFailure
                AppLogger.e("PreviewScreen", "Meet-the-team app failed: ${e.message}")
                binding.progressBar.visibility = View.GONE
                binding.overlayTitle.text = "Meet the team failed"
                binding.overlaySub.text   = e.message ?: "Loading failed"
                binding.overlay.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Releases the composition and players and blanks the web view, because any of them may still
     * be showing when the config arrives.
     */
    fun showMeetTheTeamApp(config: MeetTheTeamAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.meetTheTeamBox, orientation)
        binding.meetTheTeamBox.bind(config)
        if (!binding.meetTheTeamBox.isVisible) fadeInContent(binding.meetTheTeamBox) else binding.meetTheTeamBox.alpha = 1f
        hideOverlays()
    }
}
