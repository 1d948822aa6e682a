package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.BuildingDirectoryAppView
import com.evrodex.disploy.utils.GoogleCalendarAppView
import com.evrodex.disploy.utils.NoticeBoardAppView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    lateinit var binding: ActivityPreviewBinding
    private var currentUserId = 0
    private var directAppJob: Job? = null
    private var hasContentOnScreen = false
    private var lastCompositionSignature: String? = null
    var lastRenderedSignature: String? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var macId = ""

    // ── Follow-Us app ─────────────────────────────────────────────────────────

    private fun hideFollowUsApp() {
        // A box that is already gone returns at once, without touching animations or alpha.
        if (binding.followUsBox.visibility == View.GONE) return
        binding.followUsBox.stopAnimations()
        binding.followUsBox.animate().cancel()
        // Alpha goes back to 1 so a box hidden during a cancelled fade is not left at a partial
        // value.
        binding.followUsBox.alpha      = 1f
        binding.followUsBox.visibility = View.GONE
    }

    // ── Notice Board app ──────────────────────────────────────────────────────

    private fun renderNoticeBoardApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        // The signature uses the raw nullable fields, so a null id reads "null" and differs from
        // the 0 defaults below. Orientation is part of it, so a rotation forces a rebuild.
        // Example: type 3, media 12, user null, "portrait" gives
        // "noticeboardapp:3_12_null:portrait".
        val signature   = "noticeboardapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature
            && binding.noticeBoardBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Notice-board app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolve for this exact app is already in flight. Let it finish
        // instead of starting a second concurrent fetch.
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Notice-board app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (notice board) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        // Only userId falls back to the activity's user. The two ids fall back to 0.
        val userId      = app.userId      ?: currentUserId

        // History is recorded only after both duplicate checks, so re-sends of an app already
        // shown or loading are not logged again.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // Cleared together with the released composition, so a later composition render is not
        // matched against the signature of what was just torn down.
        lastCompositionSignature = null

        // Set before the launch so that a repeat call during loading meets the in-flight check
        // instead of starting a second resolve.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        // Cancelling first means at most one app resolve runs, even when the previous job was for
        // a different app.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            renderNoticeBoardAppResolution(signature, app, mediaTypeId, mediaId, userId, orientation)
        }
    }

    fun showNoticeBoardApp(config: NoticeBoardAppView.Config, orientation: String?) {
        // Other content is released and hidden before binding, so only this box is shown once the
        // overlays go.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.noticeBoardBox, orientation)

        binding.noticeBoardBox.bind(config)
        // A box that is not yet visible fades in. An already-visible box is rebound in place and
        // only forced to full alpha, with no second fade.
        if (binding.noticeBoardBox.visibility != View.VISIBLE) {
            fadeInContent(binding.noticeBoardBox)
        } else {
            binding.noticeBoardBox.alpha = 1f
        }

        hideOverlays()
    }

    private fun hideNoticeBoardApp() {
        if (binding.noticeBoardBox.visibility == View.GONE) return
        binding.noticeBoardBox.stopAnimations()
        binding.noticeBoardBox.animate().cancel()
        binding.noticeBoardBox.alpha      = 1f
        binding.noticeBoardBox.visibility = View.GONE
    }

    // ── Building Directory app ────────────────────────────────────────────────

    private fun renderBuildingDirectoryApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        val signature   = "buildingdirectoryapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature
            && binding.buildingDirectoryBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Building-directory app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolve for this exact app is already in flight. Let it finish
        // instead of starting a second concurrent fetch.
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Building-directory app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (building directory) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            renderBuildingDirectoryAppResolution(signature, app, mediaTypeId, mediaId, userId, orientation)
        }
    }

    fun showBuildingDirectoryApp(
        config: BuildingDirectoryAppView.Config,
        orientation: String?
    ) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.buildingDirectoryBox, orientation)

        binding.buildingDirectoryBox.bind(config)
        if (binding.buildingDirectoryBox.visibility != View.VISIBLE) {
            fadeInContent(binding.buildingDirectoryBox)
        } else {
            binding.buildingDirectoryBox.alpha = 1f
        }

        hideOverlays()
    }

    private fun hideBuildingDirectoryApp() {
        if (binding.buildingDirectoryBox.visibility == View.GONE) return
        binding.buildingDirectoryBox.stopAnimations()
        binding.buildingDirectoryBox.animate().cancel()
        binding.buildingDirectoryBox.alpha      = 1f
        binding.buildingDirectoryBox.visibility = View.GONE
    }

    // ── Google Calendar app ───────────────────────────────────────────────────

    private fun renderGoogleCalendarApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        val signature   = "googlecalendarapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature && binding.googleCalendarBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Google-calendar app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The same signature with a live job means a resolve for this app is already in flight, so
        // return and leave the overlays as they are.
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Google-calendar app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (google calendar) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            renderGoogleCalendarAppResolution(signature, app, mediaTypeId, mediaId, userId, orientation)
        }
    }

    fun showGoogleCalendarApp(config: GoogleCalendarAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleCalendarBox, orientation)

        binding.googleCalendarBox.bind(config)
        if (binding.googleCalendarBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleCalendarBox)
        } else {
            binding.googleCalendarBox.alpha = 1f
        }

        hideOverlays()
    }

}
