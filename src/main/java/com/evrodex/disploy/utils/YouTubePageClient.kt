package com.evrodex.disploy.utils

import android.webkit.WebView

/**
 * Applies the mute policy once the YouTube embed page finishes loading, releases any playback waiter and then reveals
 * the web view.
 */
internal class YouTubePageClient(
    private val token: Int,
    private val controller: SectionController,
    private val mute: Boolean
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        // Ignore loads from a superseded play and about:blank pages, which hold no embed.
        if (token != controller.playToken || url.startsWith("about:blank")) return
        view.evaluateJavascript(YouTubeEmbed.mutePolicyJs(mute), null)
        // Release any waiter on playback as soon as the page is up.
        controller.youTubePlaying?.complete(Unit)
        controller.revealWeb(token)
    }
}
