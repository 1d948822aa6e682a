package com.evrodex.disploy

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.QrCodeAppView
import com.evrodex.disploy.utils.StockExchangeAppView
import com.evrodex.disploy.utils.StocksAppView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding

    // Fallback user id when an app item carries none.
    private var currentUserId: Int = 0

    /**
     * This holds the single coroutine resolving an app render, or null before the first one.
     */
    private var directAppJob: Job? = null
    private var hasContentOnScreen: Boolean = false
    /**
     * This is the signature of what was last put on screen or is still loading, such as
     * "stocksapp:<typeId>_<mediaId>_<userId>:<orientation>".
     */
    private var lastCompositionSignature: String? = null
    private var lastRenderedSignature: String? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var macId: String = ""

    private fun hideMeetTheTeamApp() {
        // Hiding an already-gone box is a no-op; otherwise animations stop and alpha returns to 1
        // so the box is not left mid-fade.
        if (binding.meetTheTeamBox.visibility == View.GONE) return
        binding.meetTheTeamBox.stopAnimations()
        binding.meetTheTeamBox.animate().cancel()
        binding.meetTheTeamBox.alpha = 1f
        binding.meetTheTeamBox.visibility = View.GONE
    }

    private fun renderQrCodeApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // The signature identifies the app and orientation; an identical one that is
        // already on screen or still loading is left alone.
        val sig = "qrcodeapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // An identical signature already visible with content on screen is kept as is; only the
        // overlays are cleared.
        if (sig == lastRenderedSignature) {
            if (binding.qrCodeBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "QR-code app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        // The same signature with a job still running means that job will show it, so no second
        // load starts.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "QR-code app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (qr code) — ${app.appName} ────")
        // Null ids are recorded as 0 in the preview history.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // History is written before the load, so it is recorded even when the job is later skipped
        // or fails.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        // The composition was just released, so its signature is cleared along with it.
        lastCompositionSignature = null
        // This is set before the launch so the check inside the coroutine compares against the
        // newest request.
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        // At most one app render job runs at a time; any earlier one is cancelled here.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {

            // When the app has no userId and currentUserId is still 0, nothing is drawn and the
            // loading overlay is removed.
            if (userId <= 0) {
                AppLogger.i("PreviewScreen", "App: no user context — skipping"); hideOverlays(); return@launch
            }
            try {

                // Build the config from the fields carried on the app item.
                val cfg = QrCodeAppView.Config(
                    text = (app.qrCodeText ?: "").ifBlank { "https://" }
                )
                // A later render call may have replaced lastRenderedSignature before this
                // coroutine ran; a stale job must not take over the screen.
                if (sig != lastRenderedSignature) return@launch
                showQrCodeApp(cfg, orientation)
                AppLogger.d("PreviewScreen", "Render app=qr-code text=\"${app.qrCodeText?.take(48)}\"")
            } catch (e: CancellationException) {
                hideOverlays()
                throw e
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "Render app (qr code) FAILED: ${e.message}", e)
                hideOverlays()
            }
        }
    }

    /**
     * This also hides the other surfaces and players, so it does not depend on what the caller
     * cleared.
     */
    private fun showQrCodeApp(cfg: QrCodeAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.qrCodeBox, orientation)
        binding.qrCodeBox.bind(cfg)
        // The fade runs only when the box was hidden; a box already up gets full alpha without
        // replaying it.
        if (binding.qrCodeBox.visibility != View.VISIBLE) {
            fadeInContent(binding.qrCodeBox)
        } else {
            binding.qrCodeBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun hideQrCodeApp() {
        if (binding.qrCodeBox.visibility == View.GONE) return
        binding.qrCodeBox.stopAnimations()
        binding.qrCodeBox.animate().cancel()
        binding.qrCodeBox.alpha = 1f
        binding.qrCodeBox.visibility = View.GONE
    }

    private fun renderStockExchangeApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val sig = "stockexchangeapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature) {
            if (binding.stockExchangeBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "Stock-exchange app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Stock-exchange app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (stock exchange) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {

            if (userId <= 0) {
                AppLogger.i("PreviewScreen", "App: no user context — skipping"); hideOverlays(); return@launch
            }
            try {

                // Use the config carried on the app item itself.
                val mode = app.stockMode ?: "Stock"
                // Mode defaults to "Stock"; a missing symbol or base becomes an empty string.
                val cfg  = StockExchangeAppView.Config(
                    symbol = app.stockSymbol ?: "",
                    base   = app.stockBase   ?: "",
                    mode   = mode,
                    imageUrl = if (mode.equals("Currency", true)) {
                        // The image is used only in "Currency" mode, matched case-insensitively,
                        // and a blank URL counts as none.
                        app.stockImage?.takeIf { it.isNotBlank() }
                    } else null
                )
                if (sig != lastRenderedSignature) return@launch
                showStockExchangeApp(cfg, orientation)
                AppLogger.d("PreviewScreen", "Render app=stock-exchange [${app.stockSymbol}/${app.stockBase}] mode=$mode")
            } catch (e: CancellationException) {
                hideOverlays()
                throw e
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "Render app (stock exchange) FAILED: ${e.message}", e)
                hideOverlays()
            }
        }
    }

    private fun showStockExchangeApp(cfg: StockExchangeAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.stockExchangeBox, orientation)
        binding.stockExchangeBox.bind(cfg)
        if (binding.stockExchangeBox.visibility != View.VISIBLE) {
            fadeInContent(binding.stockExchangeBox)
        } else {
            binding.stockExchangeBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun hideStockExchangeApp() {
        if (binding.stockExchangeBox.visibility == View.GONE) return
        binding.stockExchangeBox.stopAnimations()
        binding.stockExchangeBox.animate().cancel()
        binding.stockExchangeBox.alpha = 1f
        binding.stockExchangeBox.visibility = View.GONE
    }

    private fun renderStocksApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val sig = "stocksapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature) {
            if (binding.stocksBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "Stocks app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Stocks app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (stocks) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {

            if (userId <= 0) {
                AppLogger.i("PreviewScreen", "App: no user context — skipping"); hideOverlays(); return@launch
            }
            try {

                // Null rows become an empty list, so the box still binds and the logged count is
                // 0.
                val cfg = StocksAppView.Config(rows = app.stocksRows ?: emptyList())
                if (sig != lastRenderedSignature) return@launch
                showStocksApp(cfg, orientation)
                AppLogger.d("PreviewScreen", "Render app=stocks symbols=${cfg.rows.size}")
            } catch (e: CancellationException) {
                hideOverlays()
                throw e
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "Render app (stocks) FAILED: ${e.message}", e)
                hideOverlays()
            }
        }
    }

    private fun showStocksApp(cfg: StocksAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.stocksBox, orientation)
        binding.stocksBox.bind(cfg)
        if (binding.stocksBox.visibility != View.VISIBLE) {
            fadeInContent(binding.stocksBox)
        } else {
            binding.stocksBox.alpha = 1f
        }
        hideOverlays()
    }

}
