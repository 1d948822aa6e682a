package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * WebViewClient for a Canva section. It injects the chrome and slide scripts
 * into each new document and reveals the web layer once a document finishes
 * loading.
 *
 * Navigations that [CanvaApp.isSameDocument] judges to be the document already
 * set up are skipped, so they neither re-inject the scripts nor re-reveal.
 */
internal class CanvaWebViewClient(
    private val token: Int,
    private val controller: SectionController,
    private val chrome: String,
    private val slides: String,
) : SignageWebViewClient() {
    /** The last finished document URL — work is redone only when it changes. */
    private var documentUrl: String = ""

    override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
        // Callbacks from a client left by an earlier play are ignored.
        if (token != controller.playToken) return
        // Inject early, unless this is the document already set up.
        if (CanvaApp.isSameDocument(startedUrl, documentUrl)) return
        view.evaluateJavascript(chrome, null)
        view.evaluateJavascript(slides, null)
    }

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        // Drop stale callbacks and the blank page.
        if (token != controller.playToken || loadedUrl.startsWith("about:blank")) return
        // A same-document navigation needs no re-injection or reveal.
        if (CanvaApp.isSameDocument(loadedUrl, documentUrl)) return
        // The URL is recorded before injecting, so later navigations within this document are
        // skipped.
        documentUrl = loadedUrl
        // Re-inject on finish too, then reveal the web layer.
        view.evaluateJavascript(chrome, null)
        view.evaluateJavascript(slides, null)
        // The reveal comes after both scripts are queued on the same view.
        controller.revealWeb(token)
    }
}
