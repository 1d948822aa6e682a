package com.evrodex.disploy

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * Client for embedded apps: reveals the WebView once the page has loaded and,
 * when the main frame fails to load, shows an error and schedules a retry.
 */
internal class EmbedWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        if (loadedUrl.startsWith("about:blank")) return
        AppLogger.i("PreviewScreen", "Embedded app loaded — swapping in")
        activity.revealWebView()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // A stale token means this error belongs to a superseded load. Reporting it would show an
        // error over newer content.
        if (token != activity.webViewToken) return
        // Failures of images, scripts and other subresources do not count. Only the embedded page
        // itself failing leads to a retry.
        if (!request.isForMainFrame) return
        AppLogger.e("PreviewScreen", "Embedded app load failed: ${error?.description}")
        // Reset so the next render does not treat the failed item as already shown.
        activity.lastRenderedSignature = null
        activity.showError("App load failed")
        activity.scheduleRetry()
    }
}
