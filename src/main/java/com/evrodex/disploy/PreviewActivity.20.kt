package com.evrodex.disploy

import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.EmbeddedApp
import com.evrodex.disploy.utils.OrientationFitEngine
import com.evrodex.disploy.utils.TextAsset

class PreviewActivity : FragmentActivity() {

    lateinit var binding: ActivityPreviewBinding

    private var currentUserId = 0
    private var lastCompositionSignature: String? = null
    var lastRenderedSignature: String? = null
    var webViewToken = 0
    private var pendingWebScrollItem: MediaItem? = null

    // Show freshly built text-only payload (single or multi-text)
    private fun showText(item: MediaItem) = AppLogger.run {
        i("PreviewScreen", "──── TEXT — ${item.fileType?.take(40)} ────")
        // Tear down every other kind of content first, so the text box is the only content left on
        // screen.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // Cleared because the composition was released above, so none is on screen.
        lastCompositionSignature = null

        applyViewOrientation(binding.textBox, item.orientation)
        TextAsset.bind(
            binding.textBox,
            binding.textContent,
            binding.textScroll,
            item,
            screenBox().second
        )
        // A box that is already visible is only made fully opaque, not faded in again, so
        // refreshed text does not restart the fade.
        if (binding.textBox.visibility != View.VISIBLE) fadeInContent(binding.textBox)
        else binding.textBox.alpha = 1f

        hideOverlays()
    }

    private fun hideTextAsset() {
        // The scroll is stopped even when the box is already hidden.
        binding.textScroll.stop()
        if (binding.textBox.visibility != View.GONE) {
            // Cancel the running animation first, or a fade in progress would keep writing alpha
            // after it is reset below.
            binding.textBox.animate().cancel()
            binding.textBox.alpha = 1f
            binding.textBox.visibility = View.GONE
        }
    }

    // ── 🌐 Embed / Website ──────────────────────────────────────
    private fun showEmbed(item: MediaItem) {
        // The first matching flag wins, and every branch returns, so only items that match none of
        // these flags reach the generic URL load below. Vimeo and direct YouTube take no
        // orientation, and only the embed and PosterMyWall apps receive the mute flag.
        when {
            item.isEmbedApp -> {
                renderEmbedApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation, item.isMute)
                return
            }
            item.isPosterMyWallApp -> { renderPosterMyWallApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation, item.isMute); return }
            item.isCanvaApp -> { renderCanvaApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isPageScrollApp -> { renderPageScrollApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleTrafficApp -> { renderGoogleTrafficApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDateApp -> { renderDateApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isClockApp -> { renderClockApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isTimerApp -> { renderTimerApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isCurrenciesApp -> { renderCurrenciesApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isCurrencyApp -> { renderCurrencyApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isFacebookApp -> { renderFacebookApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isFollowUsApp -> { renderFollowUsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDigitalSignsApp -> { renderDigitalSignsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isInspirationalQuotesApp -> { renderInspirationalQuotesApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isNoticeBoardApp -> { renderNoticeBoardApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isWorldClockApp -> { renderWorldClockApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleCalendarApp -> { renderGoogleCalendarApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleSheetsApp -> { renderGoogleSheetsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isTaggboxApp -> { renderTaggboxApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleReviewsApp -> { renderGoogleReviewsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleTrendsApp -> { renderGoogleTrendsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isQrCodeApp -> { renderQrCodeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isMeetTheTeamApp -> { renderMeetTheTeamApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isStockExchangeApp -> { renderStockExchangeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isStocksApp -> { renderStocksApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isAqiApp -> { renderAqiApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isBuildingDirectoryApp -> { renderBuildingDirectoryApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isAskQuestionApp -> { renderAskQuestionApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isVimeoApp -> { renderVimeoApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId)); return }
            item.isWeatherApp -> { renderWeatherApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDigitalMenuApp -> { renderDigitalMenuApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isNewsApp -> { renderNewsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDirectYouTubeApp -> { renderDirectYouTubeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId)); return }
        }
        // This is set before the URL check, so it stays set even when the item turns out unusable.
        pendingWebScrollItem = item

        // Fall back to the embedded-app URL when `apps` is missing or blank.
        val url = item.apps?.takeIf { it.isNotBlank() }
            ?: EmbeddedApp.urlFor(item, currentUserId)
        if (url == null) {
            // No URL could be resolved — nothing to render.
            AppLogger.e("PreviewScreen", "Unusable ${item.mediaType} item: mediaID=${item.mediaId} userId=$currentUserId")
            // Cleared so no item is on record as rendered after this failure.
            lastRenderedSignature = null
            showError("Invalid app asset")
            scheduleRetry()
            return
        }
        AppLogger.i("PreviewScreen", "${item.mediaType} via embedded app: $url")

        ensureWebViewReady()
        showLoadingOverlay("Loading app…")
        applyViewOrientation(binding.webView, item.orientation)
        // The token is bumped before the new client is attached, so a client built for any earlier
        // load holds a smaller value than webViewToken.
        val token = ++webViewToken
        // Other surfaces are hidden before the WebView is shown, so they never overlap it.
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.webViewClient = EmbedWebViewClient(token, this)
        binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(url))
    }

    // ── 📄 Document / URL ────────────────────────
    private fun showDocument(item: MediaItem) {
        // This is set before validation, so it stays set even when the URL is missing.
        pendingWebScrollItem = item
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Document URL is null/blank")
            // Cleared so no item is on record as rendered after this failure.
            lastRenderedSignature = null
            showError("No document URL in response")
            scheduleRetry()
            return
        }
        AppLogger.d("PreviewScreen", "Loading document: $url")

        ensureWebViewReady()
        showLoadingOverlay("Loading document…")
        applyViewOrientation(binding.webView, item.orientation)
        val token = ++webViewToken
        // Other surfaces are hidden before the WebView is shown, so they never overlap it.
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE

        binding.webView.webViewClient = DocumentWebViewClient(token, this)

        // Documents are shown through the Google Docs viewer
        val viewerUrl = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
        binding.webView.loadUrl(viewerUrl)
    }

    /**
     * Apply an `orientation` value to the view, fitted to the screen box.
     */
    private fun applyViewOrientation(view: View, orientationRaw: String?) {
        // The screen box is read as a width and height pair; the text path above passes only its
        // height.
        val (w, h) = screenBox()
        OrientationFitEngine.applyViewOrientation(view, w, h, orientationRaw)
        // Sizes are truncated for the log, so a 1920.0 by 1080.0 box is logged as "1920x1080".
        AppLogger.d("PreviewScreen", "applyViewOrientation: ${OrientationFitEngine.parseOrientation(orientationRaw)}° box=${w.toInt()}x${h.toInt()}")
    }
}
