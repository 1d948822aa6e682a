package com.evrodex.disploy

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.GoogleTrafficApp
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * Client for the Google Traffic app: answers the main-frame request for the
 * app's page URL with the prepared [html] and reveals the WebView once loaded.
 */
internal class GoogleTrafficWebViewClient(
    private val html: String,
    private val token: Int,
    private val activity: PreviewActivity
) : SignageWebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only the main-frame request for the page URL gets the prepared html. Subframes and every
        // other URL fall through to the base client.
        if (request.isForMainFrame && GoogleTrafficApp.isPageUrl(request.url?.toString())) {
            return GoogleTrafficApp.pageResponse(html)
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        // Only the current load may reveal the view. about:blank is skipped, so the page is
        // revealed only after the served html has loaded.
        if (token != activity.webViewToken) return
        if (loadedUrl.startsWith("about:blank")) return
        AppLogger.i("PreviewScreen", "Google Traffic app loaded — swapping in")
        activity.revealWebView()
    }
}
