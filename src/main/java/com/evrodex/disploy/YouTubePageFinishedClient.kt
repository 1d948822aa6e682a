package com.evrodex.disploy

import android.webkit.WebView

import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.YouTubeEmbed

/**
 * Reveals the WebView when the YouTube page finishes loading, ignoring
 * stale loads (token mismatch) and about:blank.
 */
class YouTubePageFinishedClient(
    private val token: Int,
    private val activity: PreviewActivity,
    private val item: MediaItem,
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        // A newer load changes webViewToken, so a mismatch means this client belongs to a
        // superseded page and must not reveal it.
        if (token != activity.webViewToken) return
        // Blank-page loads also finish; revealing on them would show an empty WebView.
        if (loadedUrl.startsWith("about:blank")) return
        view.evaluateJavascript(YouTubeEmbed.mutePolicyJs(item.isMute), null) // re-applies the mute policy
        activity.revealWebView()
    }
}
