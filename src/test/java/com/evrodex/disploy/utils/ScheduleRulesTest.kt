package com.evrodex.disploy.utils

import android.app.Application
import com.evrodex.disploy.data.model.AdsExtraWorkingHours
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.ScreenOperatingHours
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the ads plan and of the dated content schedule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleRulesTest {

    private val berlin = ZoneId.of("Europe/Berlin")

    /** 2026-03-06 is a Friday. */
    private fun at(day: Int, hour: Int, minute: Int = 0, zone: ZoneId = berlin): Long =
        ZonedDateTime.of(2026, 3, day, hour, minute, 0, 0, zone).toInstant().toEpochMilli()

    private val weekdayHours = ScreenOperatingHours("09:00:00", "17:00:00", 5, "Europe/Berlin", "Friday")

    private fun adsPlan(vararg extra: AdsExtraWorkingHours) = AdsSchedule.planFor(
        GeneratePreviewResponse(adsScreenOperatingHours = listOf(weekdayHours), adsScreenExtraWorkingHours = extra.toList())
    )!!

    @Test
    fun adsPlanOnlyForAdsScreens() {
        assertNull(AdsSchedule.planFor(GeneratePreviewResponse(myScreenOperatingHours = listOf(weekdayHours))))
    }

    @Test
    fun adsCloseOverrideBeatsOpenOverrideAndWeeklyHours() {
        val plan = adsPlan(
            AdsExtraWorkingHours("12:00:00", "13:00:00", date = "2026-03-06", isClose = true),
            AdsExtraWorkingHours("08:00:00", "14:00:00", date = "2026-03-06", isClose = false)
        )
        assertFalse(AdsSchedule.isOn(plan, at(6, 12, 30)))
        assertTrue(AdsSchedule.isOn(plan, at(6, 8, 30)))     // OPEN before the weekly window
        assertTrue(AdsSchedule.isOn(plan, at(6, 16)))        // weekly window
        assertFalse(AdsSchedule.isOn(plan, at(6, 18)))
    }

    @Test
    fun adsNextChangeIsTheNearestWeeklyOrOverrideEdge() {
        val plan = adsPlan(AdsExtraWorkingHours("10:00:00", "10:30:00", date = "2026-03-06T00:00:00", isClose = true))
        assertEquals(60 * 60_000L, AdsSchedule.millisUntilNextChange(plan, at(6, 9)))   // close at 10:00
        assertEquals(6 * 60 * 60_000L, AdsSchedule.millisUntilNextChange(plan, at(6, 11)))  // weekly end at 17:00
    }

    @Test
    fun contentWindowIsReadInTheItemZone() {
        val item = MediaItem(fileType = "a.png", isDefaultAsset = "false", timeZoneName = "Asia/Tokyo",
            startDate = "2026-03-06T10:00:00", endDate = "2026-03-06T12:00:00")
        val tokyo = ZoneId.of("Asia/Tokyo")
        assertTrue(ContentSchedule.isActive(item, at(6, 11, zone = tokyo)))
        assertFalse(ContentSchedule.isActive(item, at(6, 11)))   // 11:00 in Berlin is 19:00 in Tokyo
        assertEquals(60 * 60_000L, ContentSchedule.millisUntilNextChange(listOf(item), at(6, 9, zone = tokyo)))
    }

    @Test
    fun defaultsAreNeverScheduledAndWindowlessItemsAlwaysPlay() {
        val fallback = MediaItem(fileType = "d.png", isDefaultAsset = "TRUE")
        val always = MediaItem(fileType = "s.png", isDefaultAsset = "false")
        val data = listOf(fallback, always)
        assertEquals(listOf(always), ContentSchedule.activeScheduled(data, at(6, 3)))
        assertEquals(listOf(fallback), ContentSchedule.defaults(data))
    }
}
