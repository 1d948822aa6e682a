package com.evrodex.disploy

import android.webkit.WebView

import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.YouTubeEmbed

/**
 * Client for the embed app: applies the mute policy script once the page has
 * loaded, then reveals the WebView.
 */
internal class EmbedAppWebViewClient(
    private val token: Int,
    private val activity: PreviewActivity,
    private val mute: Boolean
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        if (token != activity.webViewToken) return
        if (loadedUrl.startsWith("about:blank")) return
        // Applied before the reveal, so the page is already under the chosen mute policy when it
        // becomes visible.
        view.evaluateJavascript(YouTubeEmbed.mutePolicyJs(mute), null)
        AppLogger.i("PreviewScreen", "Embed app loaded — swapping in")
        activity.revealWebView()
    }
}
