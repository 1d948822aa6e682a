package com.evrodex.disploy.utils

import android.webkit.WebView

class PosterMyWallWebViewClient internal constructor(
    private val token: Int,
    private val controller: SectionController
) : SignageWebViewClient() {

    /**
     * Reveals the web layer once a real page (not `about:blank`) finishes loading for the current play token.
     */
    override fun onPageFinished(view: WebView, loadedUrl: String) {
        // A client left over from an earlier play must not reveal the current one.
        if (token != controller.playToken) return
        // Blank page loads are not content.
        if (loadedUrl.startsWith("about:blank")) return
        controller.revealWeb(token)
    }
}
