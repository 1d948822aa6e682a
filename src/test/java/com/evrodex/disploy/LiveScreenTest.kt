/*
 * Drives PreviewActivity against the BackendStandIn server through its admin routes. Each test
 * does the same thing: play() pairs this device's id with a named screen, builds the activity, and
 * waits until the server marks the device online. The test then pumps the main looper until the
 * server's "state" JSON shows the records it expects. Records are read fresh on every call and
 * filtered to this device's mac. step() jumps the clock by a fixed amount, while pump() polls with
 * a 15 s timeout. Each test begins with the socket disconnected and no queued failures, and the
 * server is stopped once the class ends.
 */
package com.evrodex.disploy

import android.content.Intent
import android.os.Looper
import android.view.View
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.utils.DeviceUtils
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * A paired screen against the backend stand-in, its data from data.json: what each scheduled screen plays and the
 * proof of play it reports (J9–J12, J16), the screen group's handshake (J7), refreshes and retries (J3), screenshots
 * (J14) and unpairing (J15).
 */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The id every record lookup compares against; it is taken once per test instance.
     */
    private val mac = DeviceUtils.getDeviceId(app)
    /**
     * Kept so close() can tear the activity down even when an assertion fails midway; it stays
     * null when a test never calls play().
     */
    private var controller: ActivityController<PreviewActivity>? = null

    @Before
    fun standIn() {
        SocketManager.disconnect()   // a socket an earlier test class left open would get the stand-in's events too
        BackendStandIn.ensureRunning()
        // A count of 0 leaves no failures queued from an earlier test, so the first fetch
        // succeeds.
        BackendStandIn.admin("fail", """{"count":0}""")
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    companion object {
        @JvmStatic
        @AfterClass
        fun stopStandIn() = BackendStandIn.stop()
    }

    /**
     * Runs every main-looper task due within ms in one go, then sleeps 20 ms of real time so
     * replies from other threads can land. For example, step(28_000) fires all timers of the next
     * 28 s at once.
     */
    private fun step(ms: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(20)
    }

    private fun state() = JSONObject(BackendStandIn.admin("state"))

    /**
     * Each call fetches the server's whole state again and turns the named JSONArray into a list
     * of JSONObject.
     */
    private fun list(name: String) = state().getJSONArray(name)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** What the stand-in received from this screen, of the record list [name]. */
    private fun mine(name: String) = list(name).filter { (it.optString("macid").ifEmpty { it.optString("macId") }) == mac }

    /**
     * The number of upcoming requests the server will still answer with an error.
     */
    private fun failsLeft() = state().getJSONObject("failNext").getInt("count")

    /**
     * first throws NoSuchElementException if the server has no record for this mac yet.
     */
    private fun device() = list("devices").first { it.getString("macid") == mac }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false. A missing id throws instead.
     */
    private fun PreviewActivity.shows(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    /** Pairs this device with a screen of data.json in the portal and opens the player as MainActivity does. */
    private fun play(screen: String): PreviewActivity {
        runBlocking { NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(mac)) }   // the stand-in knows this mac
        // The screen is chosen by its name in data.json.
        BackendStandIn.admin("pair", """{"macId":"$mac","screen":"$screen"}""")
        val intent = Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_MAC_ID, mac)
        // setup takes the activity through create, start and resume, so it starts fetching before
        // the first pump.
        controller = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup()
        pump { device().getBoolean("online") }
        return controller!!.get()
    }

    @Test
    fun eachScreenPlaysWhatItsHoursAndSchedulesSayAndReportsItsIds() {
        // Reports from earlier tests are skipped by dropping the first seen entries; lastOrNull
        // then picks this test's newest report for that media id.
        val seen = mine("histories").size
        fun shown(mediaId: Int) = mine("histories").drop(seen).lastOrNull { it.getInt("mediaID") == mediaId }
        val activity = play("lobby")
        pump { shown(1001) != null }                                  // on air all day: its default image
        // The portal moves the playing screen to another schedule: ScreenConnected, and it fetches again.
        for ((screen, mediaId) in listOf("ads" to 1301, "promo" to 1501, "event" to 1402)) {
            BackendStandIn.admin("pair", """{"macId":"$mac","screen":"$screen"}""")
            pump { shown(mediaId) != null }
        }
        // The signature's prefix shows that the last render came from the final screen of the
        // loop.
        assertTrue(activity.lastRenderedSignature!!.startsWith("event:"))
        val fields = listOf("mediaTypeID", "mediaID", "isDefaultAsset", "previewType", "mainID", "sectionID")
        // Values are listed in the order of fields. For example, media 1301 must be reported with
        // mediaTypeID 1, isDefaultAsset false, previewType "Ads", mainID 301 and sectionID 1.
        assertEquals(listOf(1, 1301, false, "Ads", 301, 1), fields.map { shown(1301)!!.get(it) })
        assertEquals(listOf(2, 1501, false, "Asset", 0, 0), fields.map { shown(1501)!!.get(it) })    // dated, not the default
        assertEquals(listOf(1, 1402, false, "Event", 0, 0), fields.map { shown(1402)!!.get(it) })
        // This is a plain string comparison; it orders times correctly only while both strings
        // share one fixed-width format.
        assertTrue(shown(1402)!!.getString("currentSystemDateTime") >= shown(1402)!!.getString("systemStartTime"))
    }

    @Test
    fun aScreenGroupPlaysOnMediaSyncedAndWithoutItAfterTheHandshakeTimeout() {
        val syncs = mine("syncRequests").size
        val activity = play("wall-left")
        pump { mine("syncRequests").size > syncs }
        // The group id the device sent in its sync request, as data.json assigns it to this
        // screen.
        assertEquals(500, mine("syncRequests").last().getInt("groupId"))
        // The player stays behind the loading layer until the group's reply arrives.
        assertTrue(activity.shows(R.id.layoutLoading))
        BackendStandIn.admin("sync", """{"groupId":500}""")
        pump { activity.player != null && !activity.shows(R.id.layoutLoading) }
        pump { mine("histories").any { it.getInt("mediaID") == 1601 && it.getString("previewType") == "Screen Group" } }

        // A refresh while playing runs the handshake again; this time no MediaSynced comes.
        val synced = mine("syncRequests").size
        BackendStandIn.admin("refresh", """{"macId":"$mac"}""")
        pump { mine("syncRequests").size > synced }
        // Together with step(1_000), this shows that loading still covers the screen after 28 s of
        // handshake and is gone after 29 s.
        step(28_000)
        assertTrue(activity.shows(R.id.layoutLoading))
        step(1_000)
        pump { !activity.shows(R.id.layoutLoading) }
        assertTrue(activity.shows(R.id.playerView))
    }

    @Test
    fun aFailedFetchIsRetriedAndRevalidationAndANewDayFetchAgain() {
        val activity = play("event")
        pump { activity.lastRenderedSignature != null }
        // The next two requests are answered with 503; later ones succeed.
        BackendStandIn.admin("fail", """{"count":2,"status":503}""")
        BackendStandIn.admin("refresh", """{"macId":"$mac"}""")
        // Each 20 ms of real time advances the clock by 500 ms, so the 10 s and 20 s retry delays
        // pass in about 1.2 s of real time.
        pump(stepMs = 500) { failsLeft() == 0 && !activity.shows(R.id.layoutLoading) }
        // The first substring call strips a log prefix ending in "] "; the map at the assertion
        // drops any detail after " (".
        val retries = ShadowLog.getLogs().map { it.msg.substringAfter("] ") }.filter { it.startsWith("Retry #") }
        assertEquals(listOf("Retry #1 scheduled in 10s", "Retry #2 scheduled in 20s"), retries.map { it.substringBefore(" (") })

        val fetches = device().getInt("fetches")
        // One jump of three minutes must lead to exactly one more fetch.
        step(180_000)                                                  // three minutes behind live content
        pump { device().getInt("fetches") == fetches + 1 }
        val zone = TimeZone.getDefault()
        try {
            // The device's zone moves to where the date is another: a new day.
            val far = listOf("Pacific/Kiritimati", "Pacific/Pago_Pago").first { LocalDate.now(ZoneId.of(it)) != LocalDate.now() }
            TimeZone.setDefault(TimeZone.getTimeZone(far))
            step(60_000)
            pump { device().getInt("fetches") == fetches + 2 }
        } finally {
            // Restored even on failure, so later tests see the original zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aScreenshotAskedByThePortalComesBackAsAnImage() {
        // The capture count before the test, so the wait looks for exactly one new capture.
        val captures = mine("captures").size
        val activity = play("event")
        pump { activity.lastRenderedSignature != null }
        BackendStandIn.admin("screenshot", """{"macId":"$mac"}""")
        pump { mine("captures").size == captures + 1 }
        assertEquals("image/jpeg", mine("captures").last().getString("mime"))
    }

    @Test
    fun unpairingInThePortalBringsTheCodeBack() {
        val activity = play("event")
        pump { activity.lastRenderedSignature != null }
        // The reply lists each unpaired device with the code the server issued for it.
        val unpaired = JSONObject(BackendStandIn.admin("unpair", """{"macId":"$mac"}"""))
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next when found.
        pump { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The code MainActivity receives must be the one the server issued on unpairing.
        assertEquals(unpaired.getJSONArray("unpaired").getJSONObject(0).getString("otp"), next!!.getStringExtra("extra_pairing_code"))
        assertTrue(activity.isFinishing)
    }
}
