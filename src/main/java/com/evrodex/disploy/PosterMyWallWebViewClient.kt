package com.evrodex.disploy

import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.SignageWebViewClient

/**
 * Client for the Poster My Wall app: injects nothing and only reveals the
 * WebView once the page has loaded.
 */
internal class PosterMyWallWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        // about:blank loads are skipped, so the view is revealed only for the real page.
        if (loadedUrl.startsWith("about:blank")) return
        AppLogger.i("PreviewScreen", "Poster My Wall app loaded — swapping in")
        activity.revealWebView()
    }
}
