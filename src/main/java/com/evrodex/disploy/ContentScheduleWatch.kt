/*
 * Polls the content schedule at computed edges and, once the active set no longer matches what the
 * activity last rendered, launches one re-render of its cached response. If the scope is cancelled
 * at any check, it stops without rendering.
 */
package com.evrodex.disploy

import androidx.lifecycle.lifecycleScope

import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.ContentSchedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sleeps until the next content-schedule edge and re-renders once the
 * signature of the active set differs from the last rendered one.
 */
class ContentScheduleWatch(
    private val response: GeneratePreviewResponse,
    private val activity: PreviewActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait is clamped to 0.5–60 s, so an edge 5 minutes away is still rechecked every
            // minute, and an edge already past (0 ms) waits 500 ms instead of spinning the loop.
            val wait = ContentSchedule
                .millisUntilNextChange(response.data, System.currentTimeMillis())
                .coerceIn(500L, 60000L)
            delay(wait)
            if (!scope.isActive) return
            if (ContentSchedule.activeSignature(response.data, System.currentTimeMillis())
                != activity.lastScheduleSignature
            ) break
        }
        if (!scope.isActive) return
        AppLogger.i("PreviewScreen", "Schedule edge — active set changed, re-rendering")
        activity.lastResponse?.let { r -> activity.lifecycleScope.launch { activity.renderResponse(r) } }
    }
}
