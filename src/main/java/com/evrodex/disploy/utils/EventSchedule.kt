/*
 * Decides which events are live at a given instant by turning each event's local start and end
 * text into epoch-millisecond windows in the given zone. Every public check goes through windowOf,
 * so blank, unparseable or non-positive-length windows count as no event everywhere. The active
 * assets, their joined signature and the delay to the next boundary are all derived from those
 * same windows.
 */
package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.EventCustomer
import com.evrodex.disploy.data.model.MediaItem
import java.time.LocalDateTime
import java.time.ZoneId

object EventSchedule {

    private const val TAG = "EventSchedule"

    data class Window(val startMs: Long, val endMs: Long) {

        /**
         * Half-open, so the start instant is inside and the end instant is already outside, and
         * back-to-back events never overlap.
         */
        fun contains(nowMs: Long): Boolean = nowMs in startMs until endMs
    }

    fun windowOf(event: EventCustomer, zone: ZoneId): Window? {
        val start = parseAt(event.startDate, zone) ?: return null
        val end = parseAt(event.endDate, zone) ?: return null
        // A start equal to the end, or later than it, yields no window.
        if (end <= start) return null

        return Window(start, end)
    }

    /**
     * Assets without a fileType are dropped, so an event holding only such assets does not count
     * as active.
     */
    private fun playableAssets(event: EventCustomer): List<MediaItem> =
        event.assets.orEmpty().filter { !it.fileType.isNullOrBlank() }

    fun activeAssets(events: List<EventCustomer>?, zone: ZoneId, nowMs: Long): List<MediaItem> =
        events.orEmpty()
            .filter { windowOf(it, zone)?.contains(nowMs) == true }
            .flatMap { playableAssets(it) }

    fun hasActiveEvent(events: List<EventCustomer>?, zone: ZoneId, nowMs: Long): Boolean =
        activeAssets(events, zone, nowMs).isNotEmpty()

    fun hasEvents(events: List<EventCustomer>?, zone: ZoneId): Boolean =
        events.orEmpty().any { windowOf(it, zone) != null && playableAssets(it).isNotEmpty() }

    fun activeSignature(events: List<EventCustomer>?, zone: ZoneId, nowMs: Long): String =
        activeAssets(events, zone, nowMs).joinToString("|") { it.playlistSignature() }

    /**
     * Takes the smallest positive distance to any start or end; with now at 09:00 and one event
     * 10:00–12:00 it returns 3,600,000. When no boundary lies ahead it returns Long.MAX_VALUE.
     */
    fun millisUntilNextChange(events: List<EventCustomer>?, zone: ZoneId, nowMs: Long): Long {
        var soonest = Long.MAX_VALUE
        events.orEmpty().forEach { e ->
            val w = windowOf(e, zone) ?: return@forEach
            if (w.startMs > nowMs) soonest = minOf(soonest, w.startMs - nowMs)
            if (w.endMs > nowMs)   soonest = minOf(soonest, w.endMs - nowMs)
        }
        return soonest
    }

    private fun parseAt(raw: String?, zone: ZoneId): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null

        return try {
            // Expects ISO local date-time text without an offset, so the zone alone fixes the
            // instant.
            LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli()
        } catch (e: Exception) {
            AppLogger.w(TAG, "Unparseable event datetime '$s' — treating as no window")
            null
        }
    }
}
