/*
 * Runs PreviewActivity against a local HttpServer on the port of the disploy.apiBaseUrl system
 * property, so the app's own fetches reach it. Each test sets assignment, opens the screen with no
 * response so that it must fetch, and waits through a sequence of phases. It then checks how many
 * fetches were made. The server and the activity are created for each test and torn down in close.
 */
package com.evrodex.disploy

import android.content.Intent
import android.view.View
import com.evrodex.disploy.data.model.AdsExtraWorkingHours
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.model.EventCustomer
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.ScreenOperatingHours
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The screen at the edges of its hours and schedules (J9–J12). A local backend in the test answers each fetch with
 * [assignment], whose windows open and close seconds after the screen's first fetch: the screen switches at each edge
 * by itself, and fetches again only when it comes back on air.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleEdgesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Atomic because the server's handler runs on a thread other than the test's.
     */
    private val fetches = AtomicInteger()
    /**
     * Set on the first fetch only, so later fetches build the same windows instead of moving them
     * forward.
     */
    private lateinit var first: LocalDateTime
    private var assignment: (LocalDateTime) -> GeneratePreviewResponse = { GeneratePreviewResponse() }
    /**
     * Created with the test instance, so it is already listening when open() makes the first
     * fetch.
     */
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", URL(System.getProperty("disploy.apiBaseUrl")).port), 0).apply {
        createContext("/api/NewScreen/GeneratePreview") { exchange ->
            if (fetches.incrementAndGet() == 1) first = LocalDateTime.now().withNano(0)
            val body = Gson().toJson(assignment(first)).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private var controller: ActivityController<PreviewActivity>? = null

    @After
    fun close() {
        // The controller is null if the test failed before open(). stop(0) frees the port at once,
        // because the next test binds the same one.
        controller?.pause()?.stop()?.destroy()
        backend.stop(0)
    }

    private fun text(body: String, default: Boolean = false, from: LocalDateTime? = null, to: LocalDateTime? = null) =
        MediaItem(
            fileType = body, mediaType = "Text", mediaTypeId = 4, durationInSecond = 30.0,
            isDefaultAsset = if (default) "true" else null, startDate = from?.toString(), endDate = to?.toString(),
        )

    private val defaults = listOf(text("Default", default = true))

    /**
     * Uses the first instant's weekday, with each bound written as the LocalTime text of its
     * instant.
     */
    private fun hours(from: LocalDateTime, to: LocalDateTime) =
        ScreenOperatingHours(from.toLocalTime().toString(), to.toLocalTime().toString(), dayName = from.dayOfWeek.name)

    /** Opens the player as MainActivity does once the screen is paired: it fetches its assignment. */
    private fun open(): PreviewActivity {
        // No response extra is given, so the activity has to fetch its assignment; the controller
        // is kept for close.
        val intent = Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_MAC_ID, "AA:BB:CC:DD:EE:FF")
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /**
     * Pumps the main looper in step with the wall clock until the screen has shown each of [phases] in turn: "off"
     * while off air, else how its render signature starts ("default:", "schedule:", "event:", "o=" for a composition).
     */
    private fun PreviewActivity.goesThrough(vararg phases: String) = phases.forEach { phase ->
        check(runUntil(10_000) {
            // The overlay is checked first, so an off-air screen reads "off" whatever its last
            // signature was. A null signature matches no phase.
            val off = requireViewById<View>(R.id.screenOffOverlay).visibility == View.VISIBLE
            (if (off) "off" else lastRenderedSignature.orEmpty()).startsWith(phase)
        }) { "never showed $phase" }
    }

    /**
     * The screen starts off air, fetches again as it comes on air to play the defaults, and goes
     * off at the close without a third fetch.
     */
    @Test
    fun offAirBlanksTheScreenAndOnAirFetchesAgain() {
        assignment = { t -> GeneratePreviewResponse(status = 200, data = defaults, myScreenOperatingHours = listOf(hours(t.plusSeconds(3), t.plusSeconds(5)))) }
        val activity = open()
        activity.goesThrough("off", "default:")
        assertEquals(2, fetches.get())
        activity.goesThrough("off")
        assertEquals(2, fetches.get())
    }

    @Test
    fun anAdsScreenClosesForItsExtraHoursAndFetchesAgainWhenItReopens() {
        val ad = Composition(
            layoutId = 1, id = 301,
            positions = listOf(CompositionPosition(leftPercent = 0.0, topPercent = 0.0, widthPercent = 100.0, heightPercent = 100.0, schedules = listOf(text("Ad")))),
        )
        // Midnight to midnight on every day; the first phase, "o=", shows the screen treats this
        // as on air.
        val allWeek = DayOfWeek.values().map { ScreenOperatingHours("00:00:00", "00:00:00", dayName = it.name) }
        // Closed from 3 to 5 seconds after the first fetch, so the ad plays, goes off, and returns
        // after the single fetch on reopening.
        assignment = { t ->
            val closed = hours(t.plusSeconds(3), t.plusSeconds(5))
            GeneratePreviewResponse(
                status = 200, myComposition = listOf(ad), adsScreenOperatingHours = allWeek,
                adsScreenExtraWorkingHours = listOf(AdsExtraWorkingHours(closed.startTime, closed.endTime, date = t.plusSeconds(3).toLocalDate().toString(), isClose = true)),
            )
        }
        val activity = open()
        activity.goesThrough("o=", "off", "o=")
        assertEquals(2, fetches.get())
    }

    @Test
    fun aDatedItemPlaysWhileItsWindowIsOpenWithoutAFetch() {
        // The dated item's window opens and closes while the screen runs on its first fetch alone.
        assignment = { t -> GeneratePreviewResponse(status = 200, data = listOf(text("Dated", from = t.plusSeconds(3), to = t.plusSeconds(5))) + defaults) }
        open().goesThrough("default:", "schedule:", "default:")
        assertEquals(1, fetches.get())
    }

    @Test
    fun aLiveEventPlaysOverTheHoursFromItsStartToItsEnd() {
        // The operating hours lie three days ahead, so the screen starts off air. The event then
        // plays over them from 3 to 5 seconds, and neither edge triggers a fetch.
        assignment = { t ->
            GeneratePreviewResponse(
                status = 200, data = defaults, myScreenOperatingHours = listOf(hours(t.plusDays(3), t.plusDays(3).plusHours(1))),
                eventCustomers = listOf(EventCustomer(1, t.plusSeconds(3).toString(), t.plusSeconds(5).toString(), listOf(text("Event")))),
            )
        }
        open().goesThrough("off", "event:", "off")
        assertEquals(1, fetches.get())
    }
}
