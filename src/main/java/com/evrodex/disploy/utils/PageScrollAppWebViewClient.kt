package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * The play-token-fenced [SignageWebViewClient] that backs the page-scroll HTML5 app. Blocks ad
 * subresources and, on every non-blank page, injects the chrome script then the scroll script
 * before revealing the web view.
 */
internal class PageScrollAppWebViewClient(
    private val token: Int,
    private val controller: SectionController,
    private val chrome: String,
    private val scroll: String,
) : SignageWebViewClient() {

    // Visual ad-blocking: answer ad requests with the blocked response. Subresources only —
    // main-frame requests are never checked.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        if (!request.isForMainFrame && PageScrollApp.isAdRequest(request.url?.toString())) PageScrollApp.blockedResponse()
        else super.shouldInterceptRequest(view, request)

    // Inject the chrome script as early as possible.
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // A client left over from an earlier play must not inject into the web view after a newer
        // play has taken the token.
        if (token != controller.playToken) return
        view.evaluateJavascript(chrome, null)
    }

    // Re-inject the chrome script, start the scroll, then reveal. about:blank is skipped.
    override fun onPageFinished(view: WebView, url: String) {
        if (token != controller.playToken) return
        // Blank loads also finish; skipping them keeps the scroll from starting and the view from
        // being revealed on an empty page.
        if (url.startsWith("about:blank")) return
        // Injected again because the early injection may not persist into the loaded document.
        view.evaluateJavascript(chrome, null)
        view.evaluateJavascript(scroll, null)
        controller.revealWeb(token)
    }
}
