package com.evrodex.disploy

import android.graphics.Bitmap
import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * The Canva preview client. Injects the chrome and slide scripts once per
 * document and reveals the WebView when the page has loaded.
 */
internal class CanvaAppWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity,
    private val chrome: String,
    private val slides: String
) : SignageWebViewClient() {

    // URL of the last loaded document the scripts were injected into.
    // Starting empty guarantees the first injection runs.
    private var documentUrl = ""

    /**
     * Runs before onPageFinished, so the scripts take effect as early as possible. onPageFinished
     * injects them a second time.
     */
    override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
        if (token != activity.webViewToken) return
        // Skip navigations within the document already injected into.
        if (CanvaApp.isSameDocument(startedUrl, documentUrl)) return
        view.evaluateJavascript(chrome, null)
        view.evaluateJavascript(slides, null)
    }

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        // about:blank never counts as the document and never reveals the view.
        if (loadedUrl.startsWith("about:blank")) return
        if (CanvaApp.isSameDocument(loadedUrl, documentUrl)) return
        // Recorded before injecting, so any later navigation within this document skips both
        // callbacks. The view is then revealed only once per document.
        documentUrl = loadedUrl
        // Inject again once the page has loaded.
        view.evaluateJavascript(chrome, null)
        view.evaluateJavascript(slides, null)
        AppLogger.i("PreviewScreen", "Canva app loaded — swapping in")
        activity.revealWebView()
    }
}
