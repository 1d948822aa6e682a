package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.AdsExtraWorkingHours
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Decides whether the ADS screen should currently be lit.
 *
 * Driven by the inputs `GeneratePreviewResponse` carries:
 *
 *  - `adsScreenOperatingHours` — the regular weekly windows (see [OperatingHours]).
 *  - `adsScreenExtraWorkingHours` — per-date overrides: `isClose == true` forces the screen OFF
 *    for that date's window, anything else forces it ON.
 *
 * Override dates/times are read in the entry's own `TimeZoneName` when it has one, otherwise in
 * the first weekly window's zone, falling back to the preview's screen time zone.
 *
 * Hours-aware refresh: [millisUntilNextChange] returns the ms until the next on/off transition
 * across both the weekly windows and the override windows, so the caller can sleep straight until
 * then instead of polling blindly.
 */
object AdsSchedule {

    private const val TAG = "AdsSchedule"

    /**
     * Everything needed to evaluate whether the ADS screen should be lit: the regular weekly
     * [windows] plus per-date [overrides].
     */
    class Plan(
        val windows: List<OperatingHours.Window>,
        val overrides: List<Override>
    ) {
        override fun toString(): String {
            val base = if (windows.isEmpty()) "no ads-hour restriction" else windows.joinToString()
            return if (overrides.isEmpty()) base else "$base | ${overrides.joinToString()}"
        }
    }

    /**
     * One per-date extra-hours entry, anchored to absolute instants so containment and edges are
     * exact across past-midnight spans. The date + times are read in [zone]; a wrap-around window
     * (`end <= start`) ends on the next calendar day.
     */
    class Override(
        val date: LocalDate,
        val start: LocalTime,
        val end: LocalTime,
        val zone: ZoneId,
        /** `isClose == true` → the screen is forced OFF for this window; otherwise forced ON. */
        val closes: Boolean
    ) {
        /**
         * Computed once, so every containment check and edge compares plain epoch millis. For a
         * local time inside a daylight-saving gap, ZonedDateTime.of moves it later by the gap's
         * length.
         */
        private val startMs: Long = ZonedDateTime.of(date, start, zone).toInstant().toEpochMilli()
        /**
         * Strictly greater: start 22:00 and end 02:00 ends at 02:00 the next day, a 4-hour window.
         * Equal start and end also rolls over, giving a full 24 hours.
         */
        private val endMs: Long = if (end > start) {
            ZonedDateTime.of(date, end, zone).toInstant().toEpochMilli()
        } else {
            ZonedDateTime.of(date.plusDays(1), end, zone).toInstant().toEpochMilli()
        }

        /**
         * Half-open, start inclusive and end exclusive, so at a shared instant only the later of
         * two back-to-back windows matches.
         */
        fun contains(nowMs: Long): Boolean = nowMs >= startMs && nowMs < endMs

        /** The window's start and end instants — the only moments its containment can change. */
        fun edges(): List<Long> = listOf(startMs, endMs)

        override fun toString(): String =
            "${if (closes) "CLOSED" else "OPEN"} $date $start–$end ($zone)"
    }

    /**
     * Builds the evaluation [Plan] from a `GeneratePreviewResponse`. Returns `null` when the
     * response isn't for an ADS screen (no need to track any schedule then).
     *
     * Malformed override entries drop just that override (logged).
     */
    fun planFor(response: GeneratePreviewResponse): Plan? {
        // Non-ADS screens get no plan, so callers track no schedule for them.
        if (!response.isAdsScreen) return null
        val windows = OperatingHours.windowsFor(
            null,
            response.adsScreenOperatingHours
        )
        // Fallback zone for the extra-hours dates: the first weekly window's zone, else the
        // preview's screen time zone.
        val fallbackZone = windows.firstOrNull()?.zone
            ?: OperatingHours.resolveZone(response.screenTimeZoneName())
        val overrides = overridesFor(response.adsScreenExtraWorkingHours, fallbackZone)
        return Plan(windows, overrides)
    }

    /** Whether the ADS screen should be lit at [nowMs] under [plan]. */
    fun isOn(plan: Plan, nowMs: Long): Boolean {
        // A CLOSE override wins over an OPEN one; either beats the weekly windows.
        val closing = plan.overrides.firstOrNull { it.closes && it.contains(nowMs) }
        // CLOSE overrides are searched first, so an overlapping OPEN override never lights the
        // screen.
        if (closing != null) {
            AppLogger.d(TAG, "Inside a CLOSE override ($closing) — screen stays dark")
            return false
        }
        val opening = plan.overrides.firstOrNull { !it.closes && it.contains(nowMs) }
        if (opening != null) {
            AppLogger.d(TAG, "Inside an OPEN override ($opening) — screen stays on")
            return true
        }
        // No override covers nowMs, so the weekly windows alone decide.
        return OperatingHours.isOn(plan.windows, nowMs)
    }

    /** Exact ms until the next on↔off transition across weekly windows AND override edges. */
    fun millisUntilNextChange(plan: Plan, nowMs: Long): Long {
        // The weekly-window answer is the starting bound, and override edges can only shorten it.
        var soonest = OperatingHours.millisUntilNextChange(plan.windows, nowMs)
        for (o in plan.overrides) {
            for (edge in o.edges()) {
                // Only edges strictly after nowMs count. An edge equal to nowMs has already taken
                // effect under the half-open containment, and past overrides add nothing.
                if (edge > nowMs) soonest = minOf(soonest, edge - nowMs)
            }
        }
        return soonest
    }

    /**
     * Parses the raw `adsScreenExtraWorkingHours` entries into [Override]s, each resolved in the
     * backend's own zone for that day when it sent `TimeZoneName` (a tz id), else [fallbackZone].
     * A null/empty list yields none; an entry with a missing or unparseable date/time is skipped
     * (logged).
     */
    private fun overridesFor(
        raw: List<AdsExtraWorkingHours>?,
        fallbackZone: ZoneId
    ): List<Override> {
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.mapNotNull { entry ->
            val date = parseDate(entry.date)
            val start = OperatingHours.parseTimeOfDay(entry.startTime)
            val end = OperatingHours.parseTimeOfDay(entry.endTime)
            if (date == null || start == null || end == null) {
                AppLogger.w(TAG, "Unusable extra-hours entry " +
                    "(date='${entry.date}', start='${entry.startTime}', end='${entry.endTime}') — ignoring it")
                return@mapNotNull null
            }
            // Prefer the backend's own per-day zone; fall back to the plan's zone if absent.
            val zone = entry.timeZoneName.let { tz ->
                if (tz.isNullOrBlank()) fallbackZone else OperatingHours.resolveZone(tz)
            }
            // A null isClose counts as false, so the entry becomes an OPEN override.
            Override(date, start, end, zone, closes = entry.isClose == true)
        }
    }

    /**
     * Parses a backend date that may be a bare `2026-06-15`, an ISO-time `2026-06-15T00:00[:00]`, or
     * a space-separated `2026-06-15 00:00:00` — anything after the day (`T…`/` …`) is dropped because
     * the time-of-day comes from the separate `startTime`/`endTime` fields. A blank or unparseable
     * date returns null so the entry is skipped.
     */
    private fun parseDate(raw: String?): LocalDate? {
        // Null and whitespace-only input both become empty here and return null below.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            // Take ONLY the calendar day — cut at the first 'T' (ISO) or ' ' (space-joined form),
            // since LocalDate.parse rejects any trailing time part.
            val day = text.substringBefore('T').substringBefore(' ')
            // Expects ISO yyyy-MM-dd. Any parse failure is caught below and drops only this entry.
            LocalDate.parse(day)
        } catch (e: Exception) {
            null
        }
    }
}
