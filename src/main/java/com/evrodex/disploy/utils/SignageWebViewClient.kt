package com.evrodex.disploy.utils

import android.app.Activity
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The base of every WebViewClient the player installs, and the neutral client put in place when a
 * web item is dropped. It reveals nothing: page-finished work belongs to the subclasses.
 *
 * For every page it keeps navigation inside the WebView (links to other apps are dropped), logs a
 * main-frame load failure, and survives a crash of the WebView's render process instead of letting
 * it take the app down.
 */
open class SignageWebViewClient : WebViewClient() {

    /**
     * Web navigations load in place. Anything else (intent:, market:, tel: …) would hand the screen
     * to another app or end in an error page, so it is dropped and the current page stays.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url?.scheme?.lowercase()
        if (scheme in WEB_SCHEMES) return false
        AppLogger.w(TAG, "Dropped navigation to ${request.url}")
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Subresources of third-party pages fail all the time; only the page itself is worth a line.
        if (!request.isForMainFrame) return
        AppLogger.w(TAG, "Page load failed (${error.errorCode}): ${error.description} — ${request.url}")
    }

    /**
     * The dead WebView may not be used again: it is taken off screen and destroyed, and its activity
     * is rebuilt so the screen gets a fresh WebView and plays on.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        AppLogger.e(TAG, "WebView render process gone (crashed=${detail.didCrash()}) — rebuilding")
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        (view.context as? Activity)?.takeIf { !it.isFinishing }?.recreate()
        return true
    }

    private companion object {
        const val TAG = "SignageWebView"

        val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")
    }
}
