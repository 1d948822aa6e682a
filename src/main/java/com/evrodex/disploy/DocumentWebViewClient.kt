package com.evrodex.disploy

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * Client for documents: reveals the WebView once the page has loaded and, when
 * the main frame fails to load, shows an error and schedules a retry.
 */
internal class DocumentWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        if (loadedUrl.startsWith("about:blank")) return
        AppLogger.i("PreviewScreen", "Document loaded — swapping in")
        activity.revealWebView()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors from a load whose token has been superseded are ignored, so they cannot replace
        // newer content.
        if (token != activity.webViewToken) return
        // Subresource failures are ignored. Only a main-frame failure means the document itself
        // did not load.
        if (!request.isForMainFrame) return
        AppLogger.e("PreviewScreen", "Document load failed: ${error?.description}")
        // Cleared before the retry is scheduled, so the failed item is not taken as already
        // rendered.
        activity.lastRenderedSignature = null
        activity.showError("Document load failed")
        activity.scheduleRetry()
    }
}
