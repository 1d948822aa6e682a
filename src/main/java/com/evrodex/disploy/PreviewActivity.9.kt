package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CurrenciesAppView
import com.evrodex.disploy.utils.CurrencyAppView
import com.evrodex.disploy.utils.TimerAppView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows previews of apps. Each app render cancels any previous app job, hides compositions and
 * players, then resolves the app's media either from the raw preview data or through the backend.
 */
class PreviewActivity : FragmentActivity() {

    companion object {
        private const val TAG = "PreviewScreen"
    }

    private lateinit var binding : ActivityPreviewBinding

    /**
     * This is the user id sent when an app carries none.
     */
    private var currentUserId: Int = 0


    /**
     * Slot for an in-flight direct app resolution job. A render that arrives
     * while its signature is already in flight lets the running job finish
     * rather than cancelling and re-firing it.
     */
    private var directAppJob: Job? = null

    private var lastCompositionSignature: String? = null
    /**
     * Holds the signature of the last app render started, not only the ones that finished. Each
     * renderer sets it before its job launches.
     */
    var lastRenderedSignature: String? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var worldClockResyncJob: Job? = null


    // UI state
    private var macId         = ""
    /**
     * This is the third condition of each renderer's unchanged check. A matching signature and
     * visible box are not enough without it.
     */
    private var hasContentOnScreen = false


    /**
     * Hide the world clock and tear down everything that was animating it:
     * cancel the resync job, clear its resync callback and stop its animations.
     */
    private fun hideWorldClockApp() {
        // A box that is already gone returns early without touching its callbacks or animations.
        if (binding.worldClockBox.visibility == View.GONE) return
        worldClockResyncJob?.cancel()
        // Clearing onResync stops the box from calling back into the activity after it is hidden.
        binding.worldClockBox.onResync = null
        binding.worldClockBox.stopAnimations()
        // Cancel any in-flight alpha fade.
        binding.worldClockBox.animate().cancel()
        // Reset to opaque so a later show does not inherit a partial alpha from the cancelled
        // fade.
        binding.worldClockBox.alpha = 1f
        binding.worldClockBox.visibility = View.GONE
    }

    private fun renderTimerApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The signature uses the raw nullable fields plus orientation, so a rotation re-renders.
        // For example, type 5, id 12, no user and no orientation give "timerapp:5_12_null:null".
        val sig = "timerapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Skip only when all three hold: same signature, timer box showing, and something on
        // screen. If any is false, the app is rendered again from scratch.
        if (sig == lastRenderedSignature && binding.timerBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Timer app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolution for this exact app is already in flight — let it run
        // to its natural result instead of cancelling and re-firing it.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Timer app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (timer) — ${app.appName} ────")

        // Missing ids are sent as 0, and a missing user falls back to currentUserId.
        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId
        val isCountDown     = app.isCountDownApp

        // Recorded before any fetch, so the history entry exists even when loading fails or is
        // superseded.
        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, isTemplate = false, type = "App", 0, 0)
        // Compositions and players are released before the loading overlay appears, so no earlier
        // media keeps playing behind it.
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // Cleared so that the next composition render cannot match a signature from before this
        // app replaced it.
        lastCompositionSignature = null
        // Set before the job starts so that a repeat call made while loading matches the in-flight
        // check above. It stays set when resolution fails, but the unchanged check also requires
        // the box to be visible, so a failed app is still re-rendered next time.
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        // directAppJob is shared by the timer, currencies and currency renderers, so starting any
        // app here cancels whichever of the three was still resolving.
        directAppJob?.cancel()
        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed, so view calls inside the job need no thread switch.
        directAppJob = lifecycleScope.launch {
        // ── Temporary preview: fill from the app's raw media — no backend call ──
        if (app.isTemporaryPreview) {
            val raw = app.rawMedia?.optJSONObject(0)
            if (raw == null) {
                showError(app.appName, "No template media found.", "timer")
                return@launch
            }
            try {
                applyDynamicMediaValues(raw, parsePreviewMedia(raw), stringMediaList = app.stringMediaList)
                // A MediaTypeID of 18 goes to the count-down path. The lookup defaults to 1 here
                // and to 0 on the resolved path, so a missing key never selects it.
                if (raw.optInt("MediaTypeID", 1) == 18) {
                    val ok = resolveCountDownAppTemporaryPreview(raw, sendMediaTypeId, sendMediaId, macId, signature = sig)
                    if (ok) { lastRenderedSignature = sig; recordAppActivity(sendMediaTypeId, sendMediaId) }
                    return@launch
                }
                val cfg = parseTimerApp(raw)
                if (cfg == null) { showError(app.appName, "Timer config unavailable", "timer"); return@launch }
                configureTimerMedia(raw, cfg)
                showTimerApp(cfg, orientation)
                recordAppActivity(sendMediaTypeId, sendMediaId)
            } catch (_: CancellationException) { } catch (e: Exception) {
                showError(app.appName, e.toUserMessage(), "timer")
            }
            return@launch
        }
        // ──────────────────────────────────────────────────────────────────────
        try {
            // The direct app path serves only the plain timer; count-down apps
            // always go through the app preview endpoint.
            val resolved: MediaItem
            val fromDirect: Boolean
            // Only a plain timer tries the direct fetch. On a FallbackToAppPreview result, both
            // branches end at fetchAppPreviewMedia with fromDirect = false.
            if (!isCountDown) {
                // Progress messages are posted with runOnUiThread so the overlay is updated on the
                // main thread, whichever thread calls back.
                when (val r = fetchTimerForDirectApp(
                    appName        = app.appName,
                    starIntervalFs = app.starIntervalFs,
                    mediaTypeId    = sendMediaTypeId,
                    mediaId        = sendMediaId,
                    userId         = sendUserId,
                    resourceMediaId = app.resourceMediaId,
                ) { msg ->
                    runOnUiThread { showLoadingOverlay(msg) }
                }) {
                    is TimerFetchResult.Success -> {
                        resolved = r.item
                        fromDirect = true
                    }
                    is TimerFetchResult.Error -> {
                        showError(app.appName, r.message, "timer")
                        return@launch
                    }
                    // Direct app unavailable — fall back to app preview.
                    TimerFetchResult.FallbackToAppPreview -> {
                        val fallback = fetchAppPreviewMedia(
                            cloudinaryName = app.starIntervalFs,
                            mediaTypeId    = sendMediaTypeId,
                            mediaId        = sendMediaId,
                            macId          = macId,
                        )
                        resolved = when (fallback) {
                            is ApiResult.Error       -> { showError(app.appName, fallback.message, "timer"); return@launch }
                            is ApiResult.AppExpired  -> { showAppExpired(app.appName); return@launch }
                            is ApiResult.Success     -> fallback.data
                        }
                        fromDirect = false
                    }
                }
            } else {
                val fallback = fetchAppPreviewMedia(
                    cloudinaryName = app.starIntervalFs,
                    mediaTypeId    = sendMediaTypeId,
                    mediaId        = sendMediaId,
                    macId          = macId,
                )
                resolved = when (fallback) {
                    is ApiResult.Error       -> { showError(app.appName, fallback.message, "timer"); return@launch }
                    is ApiResult.AppExpired  -> { showAppExpired(app.appName); return@launch }
                    is ApiResult.Success     -> fallback.data
                }
                fromDirect = false
            }

            val resolvedRaw = resolved.rawMedia
            if (resolvedRaw == null) { showError(app.appName, "No app content found.", "timer"); return@launch }

            // A resolved item of type 18 is rendered by resolveCountDownAppPreview, not from this
            // item. fromDirect tells it which endpoint produced the result.
            if (resolvedRaw.optInt("MediaTypeID", 0) == 18) {
                val ok = resolveCountDownAppPreview(entry = null, mediaTypeId = sendMediaTypeId, mediaId = sendMediaId, macId = macId, fromDirectApp = fromDirect, signature = sig)
                if (ok) { lastRenderedSignature = sig; recordAppActivity(sendMediaTypeId, sendMediaId) }
                return@launch
            }

            // Dynamic values are merged into the raw JSON before parsing, so the parsed config
            // reflects them.
            applyDynamicMediaValues(resolvedRaw, resolved.dynamicValues, stringMediaList = app.stringMediaList)
            val cfg = parseTimerApp(resolvedRaw)
            if (cfg == null) { showError(app.appName, "Timer config unavailable", "timer"); return@launch }
            configureTimerMedia(resolvedRaw, cfg)
            showTimerApp(cfg, orientation)
            recordAppActivity(sendMediaTypeId, sendMediaId)

        } catch (ce: CancellationException) {
            // Superseded by a newer app/preview — the replacement render owns
            // the loading state now. Do not swallow cancellation.
            throw ce
        } catch (e: Exception) {
            AppLogger.e(TAG, "Timer error: ${e.message}", e)
            showError(app.appName, e.toUserMessage(), "timer")
        }
        }   // ── directAppJob ── one timer job in flight; a re-render of the
    }      // same signature lets it finish instead of stacking a new one.

    /**
     * Tears down every other content surface before binding, so only the timer box stays visible.
     */
    fun showTimerApp(config: TimerAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        // Orient the box before binding the config.
        applyViewOrientation(binding.timerBox, orientation)

        binding.timerBox.bind(config)
        // Fade in only when the box was hidden. Re-binding a box that is already visible just
        // forces alpha to 1, so it does not flicker.
        if (binding.timerBox.visibility != View.VISIBLE) fadeInContent(binding.timerBox)
        else binding.timerBox.alpha = 1f
        hideOverlays()
    }

    private fun hideTimerApp() {
        if (binding.timerBox.visibility == View.GONE) return
        // Animations are stopped and any fade is cancelled before hiding, so nothing keeps
        // animating on a hidden box.
        binding.timerBox.stopAnimations()
        binding.timerBox.animate().cancel()
        binding.timerBox.alpha = 1f
        binding.timerBox.visibility = View.GONE
    }


    // ════════════════════════════════════════════════════════════════
    // Currencies rates widget — renderer (mirrors the timer-app flow)
    // ════════════════════════════════════════════════════════════════

    private fun renderCurrenciesApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The prefix keeps the signature distinct from the timer and currency signatures for the
        // same ids.
        val sig = "currenciesapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature && binding.currenciesBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Currencies app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The signature was stored when the running job started, so a repeat call while loading
        // returns here.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Currencies app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (currencies) — ${app.appName} ────")

        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, isTemplate = false, type = "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
        // ── Temporary preview: fill (rates + style) from raw media — no backend ──
        if (app.isTemporaryPreview) {
            val raw = app.rawMedia?.optJSONObject(0)
            if (raw == null) {
                showError(app.appName, "No template media found.", "currencies")
                return@launch
            }
            // Failure to apply dynamic values is ignored here, and the raw media is parsed as it
            // stands.
            try { applyDynamicMediaValues(raw, parsePreviewMedia(raw)) } catch (_: Exception) {}
            val cfg = parseCurrenciesApp(raw)
            if (cfg == null) {
                showError(app.appName, "Currencies config unavailable", "currencies")
                return@launch
            }
            showCurrenciesApp(cfg, orientation)
            recordAppActivity(sendMediaTypeId, sendMediaId)
            return@launch
        }
        // ──────────────────────────────────────────────────────────────────────
        try {
            // Mirrors renderTimerApp: try the direct app first and fall back
            // to app preview when it asks for it.
            val result: ApiResult<MediaItem> = when (val r = fetchCurrenciesForDirectApp(
                appName         = app.appName,
                starIntervalFs  = app.starIntervalFs,
                mediaTypeId     = sendMediaTypeId,
                mediaId         = sendMediaId,
                userId          = sendUserId,
                resourceMediaId = app.resourceMediaId,
            ) { msg ->
                runOnUiThread { showLoadingOverlay(msg) }
            }) {
                is CurrenciesFetchResult.Success -> ApiResult.Success(r.item)
                is CurrenciesFetchResult.Error   -> ApiResult.Error(r.message)
                CurrenciesFetchResult.FallbackToAppPreview -> fetchAppPreviewMedia(
                    cloudinaryName = app.starIntervalFs,
                    mediaTypeId    = sendMediaTypeId,
                    mediaId        = sendMediaId,
                    macId          = macId,
                )
            }
            // Unlike the timer, the currencies app has no count-down branch, and every successful
            // item is parsed as currencies.
            when (result) {
                is ApiResult.Error      -> { showError(app.appName, result.message, "currencies"); return@launch }
                is ApiResult.AppExpired -> { showAppExpired(app.appName); return@launch }
                is ApiResult.Success    -> {
                    val resolved = result.data
                    val resolvedRaw = resolved.rawMedia
                    if (resolvedRaw == null) {
                        showError(app.appName, "No app content found.", "currencies")
                        return@launch
                    }
                    applyDynamicMediaValues(resolvedRaw, resolved.dynamicValues)
                    val cfg = parseCurrenciesApp(resolvedRaw)
                    if (cfg == null) {
                        showError(app.appName, "Currencies config unavailable", "currencies")
                        return@launch
                    }
                    showCurrenciesApp(cfg, orientation)
                    recordAppActivity(sendMediaTypeId, sendMediaId)
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.e(TAG, "Currencies error: ${e.message}", e)
            showError(app.appName, e.toUserMessage(), "currencies")
        }
        }   // ── directAppJob ──
    }

    fun showCurrenciesApp(config: CurrenciesAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        // Orientation is applied before binding, as in showTimerApp.
        applyViewOrientation(binding.currenciesBox, orientation)
        binding.currenciesBox.bind(config)
        if (binding.currenciesBox.visibility != View.VISIBLE) fadeInContent(binding.currenciesBox)
        else binding.currenciesBox.alpha = 1f
        hideOverlays()
    }

    private fun hideCurrenciesApp() {
        if (binding.currenciesBox.visibility == View.GONE) return
        binding.currenciesBox.stopAnimations()
        binding.currenciesBox.animate().cancel()
        binding.currenciesBox.alpha = 1f
        binding.currenciesBox.visibility = View.GONE
    }


    // ════════════════════════════════════════════════════════════════
    // Currency rate widget (single) — renderer (mirrors the timer-app flow)
    // ════════════════════════════════════════════════════════════════

    private fun renderCurrencyApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // The prefix keeps the signature distinct from the timer and currencies signatures for the
        // same ids.
        val sig = "currencyapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature && binding.currencyBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Currency app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The signature was stored when the running job started, so a repeat call while loading
        // returns here.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Currency app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (currency) — ${app.appName} ────")

        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, isTemplate = false, type = "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
        // ── Temporary preview: fill (rate + style) from raw media — no backend ──
        if (app.isTemporaryPreview) {
            val raw = app.rawMedia?.optJSONObject(0)
            if (raw == null) {
                showError(app.appName, "No template media found.", "currency")
                return@launch
            }
            // Failure to apply dynamic values is ignored here, and the raw media is parsed as it
            // stands.
            try { applyDynamicMediaValues(raw, parsePreviewMedia(raw)) } catch (_: Exception) {}
            val cfg = parseCurrencyApp(raw)
            if (cfg == null) {
                showError(app.appName, "Currency config unavailable", "currency")
                return@launch
            }
            showCurrencyApp(cfg, orientation)
            recordAppActivity(sendMediaTypeId, sendMediaId)
            return@launch
        }
        // ──────────────────────────────────────────────────────────────────────
        try {
            // Mirrors renderTimerApp: try the direct app first and fall back
            // to app preview when it asks for it.
            val result: ApiResult<MediaItem> = when (val r = fetchCurrencyForDirectApp(
                appName         = app.appName,
                starIntervalFs  = app.starIntervalFs,
                mediaTypeId     = sendMediaTypeId,
                mediaId         = sendMediaId,
                userId          = sendUserId,
                resourceMediaId = app.resourceMediaId,
            ) { msg ->
                runOnUiThread { showLoadingOverlay(msg) }
            }) {
                is CurrencyFetchResult.Success -> ApiResult.Success(r.item)
                is CurrencyFetchResult.Error   -> ApiResult.Error(r.message)
                CurrencyFetchResult.FallbackToAppPreview -> fetchAppPreviewMedia(
                    cloudinaryName = app.starIntervalFs,
                    mediaTypeId    = sendMediaTypeId,
                    mediaId        = sendMediaId,
                    macId          = macId,
                )
            }
            when (result) {
                is ApiResult.Error      -> { showError(app.appName, result.message, "currency"); return@launch }
                is ApiResult.AppExpired -> { showAppExpired(app.appName); return@launch }
                is ApiResult.Success    -> {
                    val resolved = result.data
                    val resolvedRaw = resolved.rawMedia
                    if (resolvedRaw == null) {
                        showError(app.appName, "No app content found.", "currency")
                        return@launch
                    }
                    applyDynamicMediaValues(resolvedRaw, resolved.dynamicValues)
                    val cfg = parseCurrencyApp(resolvedRaw)
                    if (cfg == null) {
                        showError(app.appName, "Currency config unavailable", "currency")
                        return@launch
                    }
                    showCurrencyApp(cfg, orientation)
                    recordAppActivity(sendMediaTypeId, sendMediaId)
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.e(TAG, "Currency error: ${e.message}", e)
            showError(app.appName, e.toUserMessage(), "currency")
        }
        }   // ── directAppJob ──
    }

    fun showCurrencyApp(config: CurrencyAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        // Orientation is applied before binding, as in showTimerApp.
        applyViewOrientation(binding.currencyBox, orientation)
        binding.currencyBox.bind(config)
        if (binding.currencyBox.visibility != View.VISIBLE) fadeInContent(binding.currencyBox)
        else binding.currencyBox.alpha = 1f
        hideOverlays()
    }


}
