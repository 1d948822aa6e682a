/*
 * Resolves the traffic config for a media item and shows a generated HTML page in the controller's
 * shared WebView by intercepting the request for that page. After each step that can suspend, it
 * checks that the coroutine is active, the controller is not released and the play token still
 * matches, so a superseded item never touches the views. The WebView client is set before loadUrl
 * so that the first main-frame request is intercepted. The page is revealed when it finishes
 * loading or, failing that, by a timer after 6000 ms.
 */
package com.evrodex.disploy.utils

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.evrodex.disploy.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Body of the coroutine launched by [SectionController.playGoogleTrafficApp]:
 * resolves the traffic app config and renders the generated page in the
 * controller's WebView, falling back to the embedded app when resolving fails
 * or the config carries no coordinates.
 *
 * [controller] is a [SectionController].
 */
internal suspend fun CoroutineScope.playGoogleTrafficAppJob(
    mediaTypeId: Int,
    mediaId: Int,
    controller: SectionController,
    token: Int,
    item: MediaItem,
) {
        val config = try {
            GoogleTrafficApp.configOf(
                GoogleTrafficApp.resolve(mediaTypeId, mediaId, controller.userId)
            )
        } catch (e: Exception) {
            // After a failed resolve, a stale item returns quietly so it does not start the
            // embedded app over newer content.
            if (!isActive || controller.released || token != controller.playToken) return
            AppLogger.e(
                "SectionController",
                "[${controller.label}] google traffic resolve failed: ${e.message} — " +
                    "falling back to embedded app"
            )
            controller.playEmbed(
                item,
                token
            )
            return
        }
        if (!isActive || controller.released || token != controller.playToken) return

        if (!config.hasData) {
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google traffic carries no coordinates — " +
                    "falling back to embedded app"
            )
            controller.playEmbed(
                item,
                token
            )
            return
        }

        AppLogger.i(
            "SectionController",
            "[${controller.label}] google traffic → ${config.signature()}"
        )

        val wv = controller.ensureWebView()
        val html = GoogleTrafficApp.pageHtml(config)
        controller.youTubeToken = -1

        // The generated page is served through shouldInterceptRequest when the
        // main frame asks for the traffic page URL.
        wv.webViewClient = object : SignageWebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only main-frame requests whose URL isPageUrl accepts get the generated html;
                // every other request falls through to the parent client.
                if (request.isForMainFrame && GoogleTrafficApp.isPageUrl(request.url?.toString())) {
                    return GoogleTrafficApp.pageResponse(html)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, loadedUrl: String) {
                // Ignores callbacks from a load started under an older token and from about:blank
                // loads, so only this item's page triggers revealWeb.
                if (token != controller.playToken) return
                if (loadedUrl.startsWith("about:blank")) return
                controller.revealWeb(token)
            }
        }
        OrientationFitEngine.applyViewOrientation(wv, controller.boxW, controller.boxH, item.orientation)
        controller.holdOutgoingWeb(wv)
        wv.loadUrl(GoogleTrafficApp.pageUrl(token))
        // Only one fallback timer is kept in revealJob, so the previous one is cancelled before a
        // new one is stored.
        controller.revealJob?.cancel()
        // Reveal the page anyway if it never reports finishing.
        controller.revealJob = controller.scope.launch {
            delay(6000L)
            // The token is checked again because a later item may have started during the 6000 ms
            // delay.
            if (!isActive || controller.released || token != controller.playToken) return@launch
            AppLogger.w(
                "SectionController",
                "[${controller.label}] google traffic never finished in " +
                    "6000ms — revealing anyway"
            )
            controller.revealWeb(token)
        }
}
