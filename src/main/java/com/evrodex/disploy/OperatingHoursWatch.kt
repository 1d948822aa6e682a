package com.evrodex.disploy

import com.evrodex.disploy.utils.AdsSchedule
import com.evrodex.disploy.utils.EventSchedule
import com.evrodex.disploy.utils.OperatingHours

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Re-arms itself on its own edges, switching the screen on or off air from the
 * ads plan if there is one, else from the operating windows.
 */
class OperatingHoursWatch(
    private val ads: AdsSchedule.Plan?,
    private val activity: PreviewActivity,
) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val now = System.currentTimeMillis()
            // An ads plan, when present, decides alone, and the operating windows are ignored.
            val on = if (ads != null) AdsSchedule.isOn(ads, now) else OperatingHours.isOn(activity.operatingWindows, now)

            // Without an ads plan, an active event customer keeps the operating hours from switching the screen.
            val hasEvent = ads == null && EventSchedule.hasActiveEvent(
                activity.lastResponse?.eventCustomers,
                activity.eventZone(),
                now,
            )
            // The transition runs only when on changes and no event is holding the screen.
            if (!hasEvent && on != activity.isOnAir) {
                activity.isOnAir = on
                if (on) activity.goOnAir() else activity.goOffAir()
            } else {
                // isOnAir follows the schedule even when no switch is made. Once an event ends,
                // the screen switches only at a later change of on.
                activity.isOnAir = on
            }

            // The time is read again because goOnAir or goOffAir may have taken time since now was
            // read.
            val wait = if (ads != null) {
                AdsSchedule.millisUntilNextChange(ads, System.currentTimeMillis())
            } else {
                OperatingHours.millisUntilNextChange(activity.operatingWindows, System.currentTimeMillis())
            }.coerceIn(500L, 60000L)
            delay(wait) // sleeps through off hours, wakes at the edge
        }
    }
}
