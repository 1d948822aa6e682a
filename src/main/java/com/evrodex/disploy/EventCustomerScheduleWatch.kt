package com.evrodex.disploy

import androidx.lifecycle.lifecycleScope

import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.EventSchedule

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One-shot: sleeps until the next event-customer edge and re-renders once the
 * signature of the active set differs from the last rendered one. Nothing here
 * re-arms the watch afterwards.
 */
class EventCustomerScheduleWatch(
    private val response: GeneratePreviewResponse,
    private val zone: ZoneId,
    private val activity: PreviewActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Event edges are computed in zone. The same 500..60000 ms clamp avoids spinning on a
            // past edge and caps each sleep at one minute.
            val wait = EventSchedule
                .millisUntilNextChange(response.eventCustomers, zone, System.currentTimeMillis())
                .coerceIn(500L, 60000L)
            delay(wait)
            if (!scope.isActive) return
            // The signature is compared with lastEventSignature, not the content-schedule
            // signature.
            if (EventSchedule.activeSignature(response.eventCustomers, zone, System.currentTimeMillis())
                != activity.lastEventSignature
            ) break
        }
        if (!scope.isActive) return
        AppLogger.i("PreviewScreen", "Event-customer edge — active set changed, re-rendering")
        // This renders the latest response, which may differ from the one this watch was built
        // from.
        activity.lastResponse?.let { r -> activity.lifecycleScope.launch { activity.renderResponse(r) } }
    }
}
