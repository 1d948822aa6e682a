package com.evrodex.disploy.utils

import android.app.Application
import com.evrodex.disploy.data.model.ScreenOperatingHours
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Operating hours read from `ScreenOperatingHours` rows: midnight, zones, day names, screen ids. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OperatingHoursTest {

    private val berlin = ZoneId.of("Europe/Berlin")

    /** 2026-03-06 is a Friday. */
    private fun at(day: Int, hour: Int, minute: Int = 0, zone: ZoneId = berlin): Long =
        ZonedDateTime.of(2026, 3, day, hour, minute, 0, 0, zone).toInstant().toEpochMilli()

    private fun row(day: String?, start: String, end: String, zone: String = "Europe/Berlin", screen: Int? = 7) =
        ScreenOperatingHours(startTime = start, endTime = end, screenId = screen, timeZoneName = zone, dayName = day)

    @Test
    fun windowAcrossMidnightRunsIntoTheNextDay() {
        val windows = OperatingHours.windowsFor(7, listOf(row("Friday", "22:00:00", "02:00:00")))
        assertFalse(OperatingHours.isOn(windows, at(6, 21, 59)))
        assertTrue(OperatingHours.isOn(windows, at(6, 23)))
        assertTrue(OperatingHours.isOn(windows, at(7, 1, 30)))   // Saturday, from Friday's row
        assertFalse(OperatingHours.isOn(windows, at(7, 2)))       // the end is exclusive
        assertFalse(OperatingHours.isOn(windows, at(7, 23)))      // Saturday has no row of its own
        assertEquals(60 * 60_000L, OperatingHours.millisUntilNextChange(windows, at(6, 21)))
        assertEquals(30 * 60_000L, OperatingHours.millisUntilNextChange(windows, at(7, 1, 30)))
    }

    @Test
    fun rowIsReadInItsZoneOnItsDayForItsScreen() {
        val rows = listOf(
            row("Monday", "09:00", "17:00", zone = "America/New_York"),
            row(null, "00:00:00", "00:00:00", screen = 8)                      // another screen: ignored
        )
        val windows = OperatingHours.windowsFor(7, rows)
        val ny = ZoneId.of("America/New_York")
        assertEquals(1, windows.size)
        assertTrue(OperatingHours.isOn(windows, at(9, 9, 30, ny)))      // Monday 15:30 in Berlin
        assertFalse(OperatingHours.isOn(windows, at(9, 8, 30, ny)))     // Monday 14:30 in Berlin
        assertFalse(OperatingHours.isOn(windows, at(10, 9, 30, ny)))    // Tuesday
        assertEquals(ny, windows.single().zone)
    }

    @Test
    fun wholeDaysBackToBackNeverChangeAndNoRowsMeanAlwaysOn() {
        val week = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
            .map { row(it, "00:00:00", "00:00:00") }
        val windows = OperatingHours.windowsFor(7, week)
        assertTrue(OperatingHours.isOn(windows, at(6, 23, 59)))
        assertTrue(OperatingHours.isOn(windows, at(7, 0)))
        assertEquals(Long.MAX_VALUE, OperatingHours.millisUntilNextChange(windows, at(6, 12)))
        assertTrue(OperatingHours.isOn(OperatingHours.windowsFor(7, null), at(6, 3)))
    }
}
