package com.evrodex.disploy.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.R
import com.evrodex.disploy.runUntil
import com.evrodex.disploy.apps.AppScreens.configs
import com.evrodex.disploy.apps.AppScreens.shownConfig
import com.evrodex.disploy.utils.ClockAppView
import com.evrodex.disploy.utils.DateAppView
import com.evrodex.disploy.utils.TimerAppView
import com.evrodex.disploy.utils.WorldClockAppView
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/**
 * The time apps, from the backend stand-in's data to their views on the player screen and in a section: clock and
 * world clock (their offsets read from the backend's time at the coordinates), date, count up and count down; and
 * the clocks re-reading stale offsets once they have run on their own for six hours.
 */
@RunWith(RobolectricTestRunner::class)
class TimeAppsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = BackendStandIn.ensureRunning()
        @JvmStatic @AfterClass fun stopStandIn() = BackendStandIn.stop()

        private const val HOUR = 3_600_000L
        /**
         * Nine hours in milliseconds, 32,400,000, which is the Tokyo offset the clock tests
         * expect.
         */
        private const val NINE_HOURS = 9 * HOUR
    }

    @After fun close() = AppScreens.close()

    /**
     * Passes when the two values differ by less than a minute, that is by at most 59,999 ms either
     * way.
     */
    private fun assertNear(expectedMs: Long, actualMs: Long) =
        assertTrue("$actualMs is not near $expectedMs", Math.abs(expectedMs - actualMs) < 60_000)

    /** Six hours pass, and [box] draws a frame, as its ticker would. */
    private fun sixHoursLater(box: View) {
        // Waits until the box is laid out, because Bitmap.createBitmap throws on a zero width or
        // height.
        check(runUntil { box.width > 0 })
        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        // Drawing into an off-screen bitmap runs the box's draw pass once; that frame is where the
        // six elapsed hours can be noticed.
        box.draw(Canvas(Bitmap.createBitmap(box.width, box.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun clock() = configs<ClockAppView.Config>("clock", "apps-info", R.id.clockBox) { it.clockBox }.forEach {
        assertEquals("Tokyo", it.location)
        assertEquals(ClockAppView.Style.DIGITAL, it.style)
        assertNear(NINE_HOURS, it.offsetMs)
    }

    @Test
    fun worldClock() =
        configs<WorldClockAppView.Config>("world-clock", "apps-info", R.id.worldClockBox) { it.worldClockBox }.forEach {
            assertEquals(listOf("London", "New York", "Mumbai"), it.zones.map { z -> z.location })
            // zones[2] is Mumbai. 11 * HOUR / 2 is 19,800,000 ms, five and a half hours.
            assertNear(11 * HOUR / 2, it.zones[2].offsetMs)
        }

    @Test
    fun date() = configs<DateAppView.Config>("date", "apps-info", R.id.dateBox) { it.dateBox }.forEach {
        // The whole Config is compared, so every field must match; parseColor turns the hex string
        // into the ARGB int the config holds.
        assertEquals(DateAppView.Config(mondayStart = true, todayOnly = true, accent = Color.parseColor("#0E7490"), onAccent = Color.WHITE), it)
    }

    @Test
    fun countUp() = configs<TimerAppView.Config>("count-up", "apps-data", R.id.timerBox) { it.timerBox }.forEach {
        assertEquals("We have been open for", it.title)
        assertEquals(false, it.countDown)
    }

    @Test
    fun countDown() = configs<TimerAppView.Config>("count-down", "apps-data", R.id.timerBox) { it.timerBox }.forEach {
        assertEquals("Summer sale starts in", it.title)
        assertEquals(true, it.countDown)
        assertEquals("The summer sale is on!", it.completionMessage)
    }

    @Test
    fun aClockWithAStaleOffsetRereadsItAfterSixHours() {
        val box = AppScreens.preview("clock").requireViewById<ClockAppView>(R.id.clockBox)
        // Read once before retime, so the first Config is already in place and cannot overwrite
        // the zero that is set next.
        shownConfig<ClockAppView.Config>(box)
        box.retime(0L)
        sixHoursLater(box)
        // runUntil polls until the offset is no longer zero, and assertTrue fails if that never
        // happens.
        assertTrue(runUntil { shownConfig<ClockAppView.Config>(box).offsetMs != 0L })
        assertNear(NINE_HOURS, shownConfig<ClockAppView.Config>(box).offsetMs)
    }

    @Test
    fun aWorldClockInASectionWithStaleOffsetsRereadsThemAfterSixHours() {
        // Item 13 of the apps-info composition; getValue throws if that key is missing.
        val section = AppScreens.section(AppScreens.compositionItems("apps-info").getValue(13))
        shownConfig<WorldClockAppView.Config>(section.worldClockBox)
        section.worldClockBox.retime(listOf(0L, 0L, 0L))
        sixHoursLater(section.worldClockBox)
        // Waits on the second zone, because the first zone's correct offset is 0 and could not
        // show a change.
        assertTrue(runUntil { shownConfig<WorldClockAppView.Config>(section.worldClockBox).zones[1].offsetMs != 0L })
        val offsets = shownConfig<WorldClockAppView.Config>(section.worldClockBox).zones.map { it.offsetMs }
        // The expected offsets are 0, minus five hours and plus five and a half hours, paired with
        // the zones by position.
        listOf(0L, -5 * HOUR, 11 * HOUR / 2).zip(offsets).forEach { (expected, actual) -> assertNear(expected, actual) }
        section.release()
    }
}
