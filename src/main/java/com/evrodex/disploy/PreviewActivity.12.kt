package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.GoogleReviewsAppView
import com.evrodex.disploy.utils.GoogleSheetsAppView
import com.evrodex.disploy.utils.TaggboxAppView
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    lateinit var binding:              ActivityPreviewBinding

    // ── State ─────────────────────────────────────────────────────────────────
    private var macId:         String  = ""
    private var currentUserId: Int     = 0

    // True while the screen is showing something.
    private var hasContentOnScreen: Boolean = false

    // Current in-flight single-app resolve. Cancelled when another app is
    // rendered (google sheets / google reviews / social wall).
    private var directAppJob: Job? = null

    private var pendingWebScrollItem: MediaItem? = null

    // Signature of the composition currently being (or already) rendered.
    private var lastCompositionSignature: String? = null

    // Signature of the item currently being (or already) rendered.
    internal var lastRenderedSignature: String? = null

    // ══════════════════════════════════════════════════════════════════════════
    // ── App-type renderers ────────────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════════════════

    // ── Google Calendar app ───────────────────────────────────────────────────

    private fun hideGoogleCalendarApp() {
        // Does nothing when the box is already gone. Otherwise animations are stopped and alpha is
        // reset to 1 so the box is not hidden in a half-faded state.
        if (binding.googleCalendarBox.visibility == View.GONE) return
        binding.googleCalendarBox.stopAnimations()
        binding.googleCalendarBox.animate().cancel()
        binding.googleCalendarBox.alpha      = 1f
        binding.googleCalendarBox.visibility = View.GONE
    }

    // ── Google Sheets app ─────────────────────────────────────────────────────

    private fun renderGoogleSheetsApp(app: AppItem, orientation: String? = null) {
        // Cleared even when the app is unchanged and the method returns early.
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "googlesheetsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // The signature is built from the raw nullable fields, so a null id or orientation appears
        // as "null". The result can differ from the defaulted ids passed to the resolver.
        if (sig == lastRenderedSignature &&
            binding.googleSheetsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Google-sheets app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // Same app with a live job means a resolve is already on its way. If the job has finished
        // but the box is not visible, for example after a failure, the code falls through and
        // resolves again.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-sheets app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (google sheets) — ${app.appName} ────")

        // Null ids fall back to 0, and a null userId falls back to the activity's currentUserId.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        // History is recorded before the resolve, so an app that later fails to load is still
        // recorded. Re-renders skipped above are not recorded.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        // Clear any composition state so layers don't bleed.
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        // The signature is stored before the resolve starts. The duplicate check above and the
        // post-resolve guard inside the job both compare against it, so a later render that
        // replaces it makes this job's result get dropped.
        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        // One job is shared by sheets, reviews and social wall, so starting any of them cancels a
        // resolve still running for another.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val result = DirectCompositionResolver.resolveGoogleSheetsApp(
                context             = this@PreviewActivity,
                mediaTypeId         = mediaTypeId,
                mediaId             = mediaId,
                userId              = userId,
                currentLocalAppJson = app.localAppJson
            )

            val currentApp = when {
                // Cancellation is checked first, so a superseded job returns quietly instead of
                // throwing. Any result other than App throws AppResolveException. Error passes on
                // the resolver's message, and any other result uses a generic reason.
                !isActive                  -> return@launch
                result is DirectResult.App -> result.item
                result is DirectResult.Error ->
                    throw DirectCompositionResolver.AppResolveException(
                        feature = "Google Sheets", reason = result.message
                    )
                else -> throw DirectCompositionResolver.AppResolveException(
                    feature = "Google Sheets", reason = "Could not load app"
                )
            }
            // Guard against a slow resolve finishing after something else
            // was pushed in the meantime.
            if (lastRenderedSignature != sig) return@launch

            // Missing sheet settings become empty strings or an empty column list. The view is
            // still bound and shown.
            val config = GoogleSheetsAppView.Config(
                widgetKey       = currentApp.nexongGoogleApp?.widgetKey       ?: "",
                spreadsheetLink = currentApp.nexongGoogleApp?.spreadsheetLink ?: "",
                sheetName       = currentApp.nexongGoogleApp?.sheetName       ?: "",
                columns         = currentApp.nexongGoogleApp?.columns         ?: emptyList()
            )
            // An orientation passed by the caller overrides the app's own videoOrientation.
            showGoogleSheetsApp(config, orientation ?: currentApp.videoOrientation)
        }
    }

    /**
     * Shows the box directly without touching the signatures or history, so later renders do not
     * treat it as already showing.
     */
    fun showGoogleSheetsApp(config: GoogleSheetsAppView.Config, orientation: String?) {
        // Hide other media layers — only one player view at a time.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleSheetsBox, orientation)
        binding.googleSheetsBox.bind(config)

        // Fade in only when the box wasn't already visible.
        if (binding.googleSheetsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleSheetsBox)
        } else {
            binding.googleSheetsBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Does nothing when the box is already gone. Otherwise alpha is reset to 1 so the next show
     * does not start half-faded.
     */
    private fun hideGoogleSheetsApp() {
        if (binding.googleSheetsBox.visibility == View.GONE) return
        binding.googleSheetsBox.stopAnimations()
        binding.googleSheetsBox.animate().cancel()
        binding.googleSheetsBox.alpha      = 1f
        binding.googleSheetsBox.visibility = View.GONE
    }

    // ── Google Reviews app ────────────────────────────────────────────────────

    private fun renderGoogleReviewsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "googlereviewsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature &&
            binding.googleReviewsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Google-reviews app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-reviews app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (google reviews) — ${app.appName} ────")

        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val result = DirectCompositionResolver.resolveGoogleReviewsApp(
                context             = this@PreviewActivity,
                mediaTypeId         = mediaTypeId,
                mediaId             = mediaId,
                userId              = userId,
                currentLocalAppJson = app.localAppJson
            )

            val currentApp = when {
                !isActive                  -> return@launch
                result is DirectResult.App -> result.item
                result is DirectResult.Error ->
                    throw DirectCompositionResolver.AppResolveException(
                        feature = "Google Reviews", reason = result.message
                    )
                else -> throw DirectCompositionResolver.AppResolveException(
                    feature = "Google Reviews", reason = "Could not load app"
                )
            }
            // Drops the result if another item was rendered while this resolve was in flight.
            if (lastRenderedSignature != sig) return@launch

            val services = (currentApp.nexongGoogleApp?.enabledPlaces ?: emptyList())
                .map { GoogleReviewsAppView.EnabledPlace(it.placeId, it.displayName) }
            val config = GoogleReviewsAppView.Config(
                apiKey           = currentApp.nexongGoogleApp?.googleApiKey     ?: "",
                placeId          = currentApp.nexongGoogleApp?.googlePlaceId    ?: "",
                fullAddress      = currentApp.nexongGoogleApp?.fullAddress      ?: "",

                orientation      = currentApp.videoOrientation                  ?: "landscape",
                enabledPlaces    = services
            )
            showGoogleReviewsApp(config, orientation ?: currentApp.videoOrientation)
        }
    }

    fun showGoogleReviewsApp(config: GoogleReviewsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleReviewsBox, orientation)
        binding.googleReviewsBox.bind(config)

        if (binding.googleReviewsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleReviewsBox)
        } else {
            binding.googleReviewsBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Does nothing when the box is already gone. Otherwise alpha is reset to 1 so the next show
     * does not start half-faded.
     */
    private fun hideGoogleReviewsApp() {
        if (binding.googleReviewsBox.visibility == View.GONE) return
        binding.googleReviewsBox.stopAnimations()
        binding.googleReviewsBox.animate().cancel()
        binding.googleReviewsBox.alpha      = 1f
        binding.googleReviewsBox.visibility = View.GONE
    }

    // ── Social Wall (Taggbox) app ─────────────────────────────────────────────

    private fun renderTaggboxApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "taggboxapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature &&
            binding.taggboxBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Social-wall app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Social-wall app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (social wall) — ${app.appName} ────")

        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val result = DirectCompositionResolver.resolveTaggboxApp(
                context             = this@PreviewActivity,
                mediaTypeId         = mediaTypeId,
                mediaId             = mediaId,
                userId              = userId,
                currentLocalAppJson = app.localAppJson
            )

            val currentApp = when {
                !isActive                  -> return@launch
                result is DirectResult.App -> result.item
                result is DirectResult.Error ->
                    throw DirectCompositionResolver.AppResolveException(
                        feature = "Social Wall", reason = result.message
                    )
                else -> throw DirectCompositionResolver.AppResolveException(
                    feature = "Social Wall", reason = "Could not load app"
                )
            }
            // Drops the result if another item was rendered while this resolve was in flight.
            if (lastRenderedSignature != sig) return@launch

            // A missing subscription yields empty embed ids, and a missing social app yields
            // platformId 0.
            val sub =
                currentApp.nexongSocialApp?.taggBoxSubscription
            val config = TaggboxAppView.Config(
                embedId      = sub?.embedId      ?: "",
                embedSectionId      = sub?.embedSectionId      ?: "",
                platformId = currentApp.nexongSocialApp?.platformId ?: 0,
            )
            showTaggboxApp(config, orientation ?: currentApp.videoOrientation)
        }
    }

    fun showTaggboxApp(config: TaggboxAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.taggboxBox, orientation)
        binding.taggboxBox.bind(config)

        if (binding.taggboxBox.visibility != View.VISIBLE) {
            fadeInContent(binding.taggboxBox)
        } else {
            binding.taggboxBox.alpha = 1f
        }

        hideOverlays()
    }

}
