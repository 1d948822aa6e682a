package com.evrodex.disploy.utils

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Re-injects the Canva slideshow chrome and slide scripts into [wv] on the schedule given by
 * [CanvaApp.ARM_DELAYS_MS]: waits each delay in turn, then injects both scripts, stopping as soon
 * as the scope is cancelled, the controller is released or a newer item has started playing.
 */
internal suspend fun CoroutineScope.runCanvaSlides(
    controller: SectionController,
    token: Int,
    wv: WebView,
    chrome: String,
    slides: String,
) {
    // An empty schedule injects nothing and starts no wait.
    val delays = CanvaApp.ARM_DELAYS_MS
    if (delays.isEmpty()) return
    // The first injection waits out the first scheduled delay instead of firing immediately.
    delay(delays[0])
    // Injections run at the running total of the delays: a schedule of 500 and 1000 ms injects at
    // 500 ms and again at 1500 ms.
    delays.indices.forEach { i ->
        if (!coroutineContext.isActive ||
            controller.released ||
            token != controller.playToken
        ) {
            return
        }
        wv.evaluateJavascript(chrome, null)
        wv.evaluateJavascript(slides, null)
        // Stop once the last scheduled injection has run.
        if (i + 1 >= delays.size) return
        delay(delays[i + 1])
    }
}
