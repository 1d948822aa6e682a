package com.evrodex.disploy.utils

import android.webkit.WebView

/** Applies the mute policy and reveals the WebView once a real page (not
 * about:blank) finishes loading for the current play token. */
internal class PlayEmbedWebViewClient(
    private val token: Int,
    private val controller: SectionController,
    private val embedMute: Boolean,
) : SignageWebViewClient() {
    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != controller.playToken || loadedUrl.startsWith("about:blank")) return
        // The mute script runs on every finished real page, before the reveal, so the embed is
        // never shown ahead of its mute policy.
        view.evaluateJavascript(YouTubeEmbed.mutePolicyJs(embedMute), null)
        controller.revealWeb(token)
    }
}
