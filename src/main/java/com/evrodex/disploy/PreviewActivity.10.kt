package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.AskQuestionAppView
import com.evrodex.disploy.utils.FacebookAppView
import com.evrodex.disploy.utils.FollowUsAppView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    companion object {
        private const val TAG = "PreviewScreen"
    }

    /** The CMS room chosen on this MAC. */
    private var macId: String = ""
    internal lateinit var binding: ActivityPreviewBinding

    /**
     * Signature of the currently rendered content, used to skip re-rendering
     * when the same item is requested again.
     */
    internal var lastRenderedSignature: String? = null
    private var lastCompositionSignature: String? = null
    private var pendingWebScrollItem: MediaItem? = null

    /** User id of this device's room, used when an app item carries none. */
    private var currentUserId: Int = 0

    /** True while content is currently shown on screen. */
    private var hasContentOnScreen = false

    /** Job resolving the currently requested direct app (ask a question, Facebook, follow us). */
    private var directAppJob: Job? = null

    /**
     * Animations are cancelled and alpha is restored before hiding, so a later reveal doesn't
     * start from a half-faded state.
     */
    private fun hideCurrencyApp() {
        if (binding.currencyBox.visibility == View.GONE) return
        binding.currencyBox.stopAnimations()
        binding.currencyBox.animate().cancel()
        binding.currencyBox.alpha = 1f
        binding.currencyBox.visibility = View.GONE
    }

    private fun renderAskQuestionApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The raw nullable ids go into the key, so a missing userId appears as "null", and
        // orientation is part of it. For example, type 3, media 42, no user and "portrait" give
        // "askquestionapp:3_42_null:portrait". A change of orientation alone therefore forces a
        // rebuild.
        val signature = "askquestionapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.askQuestionBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Ask-a-question app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Ask-a-question app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (ask a question) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        // Missing ids resolve as 0, and a missing user falls back to this room's user. The
        // signature keeps the unresolved values.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // This is recorded when requested, even if a newer request later supersedes it.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // The composition was just released, so its signature is cleared to keep a later
        // composition request from being skipped as unchanged.
        lastCompositionSignature = null
        // This is set before the job starts so the job's completion check can tell whether a newer
        // request has replaced it.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        // One job is shared by all three direct apps, so requesting any of them cancels another's
        // pending resolve.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val config = resolveAskQuestionConfig(app, mediaTypeId, mediaId, userId)
            // A result that arrives after the signature has changed is dropped rather than shown
            // over newer content.
            if (signature == lastRenderedSignature) showAskQuestionApp(config, orientation)
        }
    }

    /**
     * This runs after an asynchronous resolve, so it clears players, composition and web content
     * again instead of relying on the state left at request time.
     */
    internal fun showAskQuestionApp(config: AskQuestionAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.askQuestionBox, orientation)
        binding.askQuestionBox.bind(config)
        // The box fades in only when newly shown. An already visible box gets full alpha in case
        // an earlier fade was cut short.
        if (binding.askQuestionBox.visibility != View.VISIBLE) {
            fadeInContent(binding.askQuestionBox)
        } else {
            binding.askQuestionBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Animations are cancelled and alpha is restored before hiding, so a later reveal doesn't
     * start from a half-faded state. An already gone box is left alone.
     */
    private fun hideAskQuestionApp() {
        if (binding.askQuestionBox.visibility == View.GONE) return
        binding.askQuestionBox.stopAnimations()
        binding.askQuestionBox.animate().cancel()
        binding.askQuestionBox.alpha = 1f
        binding.askQuestionBox.visibility = View.GONE
    }

    private fun renderFacebookApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The key and the keep-or-wait checks follow the same rules as the ask-a-question app.
        val signature = "facebookapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.facebookBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Follow-us-on-Facebook app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Follow-us-on-Facebook app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (follow us on facebook) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val config = resolveFacebookConfig(app, mediaTypeId, mediaId, userId)
            // A stale result is dropped when the signature has moved on.
            if (signature == lastRenderedSignature) showFacebookApp(config, orientation)
        }
    }

    internal fun showFacebookApp(config: FacebookAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.facebookBox, orientation)
        binding.facebookBox.bind(config)
        if (binding.facebookBox.visibility != View.VISIBLE) {
            fadeInContent(binding.facebookBox)
        } else {
            binding.facebookBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun hideFacebookApp() {
        if (binding.facebookBox.visibility == View.GONE) return
        binding.facebookBox.stopAnimations()
        binding.facebookBox.animate().cancel()
        binding.facebookBox.alpha = 1f
        binding.facebookBox.visibility = View.GONE
    }

    private fun renderFollowUsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The key and the keep-or-wait checks follow the same rules as the ask-a-question app.
        val signature = "followusapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.followUsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Follow-us app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Follow-us app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (follow us) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        // This cancels any direct-app resolve still running, whichever app it was for.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            val config = resolveFollowUsConfig(app, mediaTypeId, mediaId, userId)
            // A stale result is dropped when the signature has moved on.
            if (signature == lastRenderedSignature) showFollowUsApp(config, orientation)
        }
    }

    internal fun showFollowUsApp(config: FollowUsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.followUsBox, orientation)
        binding.followUsBox.bind(config)
        if (binding.followUsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.followUsBox)
        } else {
            binding.followUsBox.alpha = 1f
        }
        hideOverlays()
    }
}
