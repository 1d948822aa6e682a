package com.evrodex.disploy

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.PageScrollApp
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * Client for the page scroll app: blocks ad requests outside the main frame,
 * injects the chrome script when a page starts and the chrome and scroll
 * scripts once it has loaded.
 */
internal class PageScrollWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity,
    private val chrome: String,
    private val scroll: String
) : SignageWebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Main-frame requests are never blocked, so a page URL that matches the ad check still
        // loads.
        if (!request.isForMainFrame && PageScrollApp.isAdRequest(request.url?.toString())) {
            return PageScrollApp.blockedResponse()
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
        if (token != activity.webViewToken) return
        // This runs without the about:blank check. The chrome script is injected again after load,
        // while the scroll script is injected only then.
        view.evaluateJavascript(chrome, null)
    }

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        if (loadedUrl.startsWith("about:blank")) return
        view.evaluateJavascript(chrome, null)
        // Scroll comes after chrome, so it runs on the page as chrome left it. The view is
        // revealed only after both are injected.
        view.evaluateJavascript(scroll, null)
        AppLogger.i("PreviewScreen", "Page scroll app loaded — swapping in")
        activity.revealWebView()
    }
}
