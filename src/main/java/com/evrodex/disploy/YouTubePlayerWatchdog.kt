/*
 * Decides what to show after a YouTube load: after a fixed 6 s grace it reveals the WebView
 * outright when there is no video id, otherwise it polls the activity's player flags once a
 * second. Each step is dropped once the activity is destroyed or the token no longer matches the
 * activity's current WebView token.
 */
package com.evrodex.disploy

import com.evrodex.disploy.utils.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches for the YouTube player to come up and reveals the WebView, or keeps
 * the loader up and schedules a recovery if it never does.
 */
class YouTubePlayerWatchdog(
    private val videoId: String?,
    private val activity: PreviewActivity,
    private val token: Int,
) {

    suspend fun run(scope: CoroutineScope) {
        // One safety net: if no PLAYING signal arrives in 6s, reveal anyway
        delay(6000L)
        if (videoId == null) {
            if (scope.isActive && !activity.isDestroyed && token == activity.webViewToken) {
                AppLogger.w(
                    TAG,
                    "No YouTube playing signal in 6000ms — " +
                        "revealing anyway"
                )
                activity.revealWebView()
            }
            return
        }
        var waited = 6000L
        // Polling starts at 6000 and adds 1000 per pass, so the 30000 cutoff is reached after 24
        // more one-second sleeps. The failed-API flag wins over the up flag because it is checked
        // first.
        while (scope.isActive && !activity.isDestroyed && token == activity.webViewToken) {
            if (activity.youTubeApiFailed) {
                AppLogger.w(
                    TAG,
                    "YouTube page produced no player — keeping the loader up " +
                        "instead of revealing a blank page"
                )
                return
            }
            if (activity.youTubeApiUp) {
                AppLogger.w(
                    TAG,
                    "No YouTube playing signal in ${waited}ms but the player is up — " +
                        "revealing anyway"
                )
                activity.revealWebView()
                return
            }
            if (waited >= 30000L) {
                AppLogger.w(
                    TAG,
                    "YouTube player never came up in ${waited}ms — keeping the loader up"
                )
                // Only this branch hands off to recovery; the failed-API branch keeps the loader
                // up without scheduling one.
                activity.scheduleYouTubeRecovery(token)
                return
            }
            delay(1000L)
            waited += 1000L
        }
    }

    private companion object {
        const val TAG = "PreviewScreen"
    }
}
