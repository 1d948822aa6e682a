package com.evrodex.disploy.utils

import android.webkit.WebView

/** Reveals the document WebView once a real page (not about:blank) finishes
 * loading for the current play token. */
internal class PlayDocumentWebViewClient(
    private val token: Int,
    private val controller: SectionController,
) : SignageWebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // A finish from an older play's load is ignored, as is about:blank, so only real content
        // for the current token reveals the view.
        if (token != controller.playToken || url.startsWith("about:blank")) return
        controller.revealWeb(token)
    }
}
