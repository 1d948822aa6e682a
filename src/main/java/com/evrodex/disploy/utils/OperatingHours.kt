package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.ScreenOperatingHours
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The weekly on-air windows of a screen, read from the `ScreenOperatingHours` rows that
 * `GeneratePreviewResponse` carries (`myScreenOperatingHours`, `adsScreenOperatingHours`).
 *
 * Each row gives a time-of-day span (`cStartDate`–`cEndDate`, `HH:mm[:ss]`), the day it opens on
 * (`dayname`: an English day name, several separated by commas; blank means every day) and the zone
 * its times are read in (`timeZoneName`, a tz id). A span whose end does not come after its start
 * runs past midnight into the next day, as the extra-hours overrides in [AdsSchedule] do: 22:00–02:00
 * is four hours, and equal times give a full 24 hours.
 *
 * No windows at all means no restriction: the screen is always on.
 */
object OperatingHours {

    private const val TAG = "OperatingHours"

    /** One weekly span: opens on [day] (every day when null) at [start], closes at [end], in [zone]. */
    data class Window(
        val day: DayOfWeek?,
        val start: LocalTime,
        val end: LocalTime,
        val zone: ZoneId
    ) {
        /**
         * The span opening on [date] as epoch millis, start inclusive and end exclusive; null when
         * the window does not open on that day.
         */
        fun spanOn(date: LocalDate): Pair<Long, Long>? {
            if (day != null && date.dayOfWeek != day) return null
            val startMs = ZonedDateTime.of(date, start, zone).toInstant().toEpochMilli()
            val endDate = if (end > start) date else date.plusDays(1)
            val endMs = ZonedDateTime.of(endDate, end, zone).toInstant().toEpochMilli()
            return startMs to endMs
        }

        /** Whether [nowMs] falls in the span opened today or in yesterday's span running past midnight. */
        fun contains(nowMs: Long): Boolean {
            val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
            return listOf(today.minusDays(1), today).any { date ->
                val span = spanOn(date)
                span != null && nowMs >= span.first && nowMs < span.second
            }
        }

        override fun toString(): String =
            "${day?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Every day"} $start–$end ($zone)"
    }

    /**
     * The windows of the rows that belong to [screenId] (all rows when it is null; a row without a
     * screen id applies to any screen). A row with an unreadable time or day name is skipped (logged).
     */
    fun windowsFor(screenId: Int?, rows: List<ScreenOperatingHours>?): List<Window> =
        rows.orEmpty()
            .filter { screenId == null || it.screenId == null || it.screenId == screenId }
            .flatMap { row ->
                val start = parseTimeOfDay(row.startTime)
                val end = parseTimeOfDay(row.endTime)
                val days = parseDays(row.dayName)
                if (start == null || end == null || days == null) {
                    AppLogger.w(TAG, "Unusable operating-hours row (day='${row.dayName}', " +
                        "start='${row.startTime}', end='${row.endTime}') — ignoring it")
                    emptyList()
                } else {
                    val zone = resolveZone(row.timeZoneName)
                    days.map { Window(it, start, end, zone) }
                }
            }

    /** On when there is no window at all, or when any window contains [nowMs]. */
    fun isOn(windows: List<Window>, nowMs: Long): Boolean =
        windows.isEmpty() || windows.any { it.contains(nowMs) }

    /**
     * Milliseconds until [isOn] next changes its answer, or [Long.MAX_VALUE] when it never does
     * (no windows, or windows that keep the screen on or off all week). Edges where one window
     * hands over to the next without a gap are not changes.
     */
    fun millisUntilNextChange(windows: List<Window>, nowMs: Long): Long {
        if (windows.isEmpty()) return Long.MAX_VALUE
        val onNow = isOn(windows, nowMs)
        // A week and a day of spans covers every edge a weekly schedule can have ahead.
        val edges = windows.flatMap { w ->
            val today = Instant.ofEpochMilli(nowMs).atZone(w.zone).toLocalDate()
            (-1L..7L).mapNotNull { w.spanOn(today.plusDays(it)) }.flatMap { listOf(it.first, it.second) }
        }.filter { it > nowMs }.distinct().sorted()
        val next = edges.firstOrNull { isOn(windows, it) != onNow } ?: return Long.MAX_VALUE
        return next - nowMs
    }

    /**
     * A backend time of day: `HH:mm` or `HH:mm:ss`, or a date-time (`…THH:mm:ss`) whose time part is
     * taken. Null on blank or unreadable input.
     */
    fun parseTimeOfDay(raw: String?): LocalTime? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            LocalTime.parse(text.substringAfter('T'))
        } catch (e: Exception) {
            null
        }
    }

    /** A tz id such as `Europe/Berlin`; blank or unknown ids fall back to the device's zone. */
    fun resolveZone(name: String?): ZoneId {
        val id = name?.trim().orEmpty()
        if (id.isEmpty()) return ZoneId.systemDefault()
        return try {
            ZoneId.of(id)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Unknown time zone '$id' — using the device zone")
            ZoneId.systemDefault()
        }
    }

    /**
     * English day names (`Monday`, or at least their first three letters) separated by anything
     * but letters; blank means every day (a single null). Null when a name is not a day.
     */
    private fun parseDays(raw: String?): List<DayOfWeek?>? {
        val names = raw.orEmpty().split(Regex("[^A-Za-z]+")).filter { it.isNotEmpty() }
        if (names.isEmpty()) return listOf(null)
        return names.map { name ->
            DayOfWeek.values().firstOrNull { day ->
                name.length >= 3 && day.name.startsWith(name.uppercase())
            } ?: return null
        }
    }
}
