/*
 * Runs MainActivity against the BackendStandIn server, using admin routes as the portal would.
 * Those routes pair a code, queue failing replies and read the server's state. The @Before step
 * unpairs this device's id, so each test starts from the server's unpaired state. The tests cover
 * four cases: the code appears and pairing opens the preview, failed fetches are retried on a
 * schedule, a cached assignment skips the fetch, and the update broadcast starts MainActivity.
 */
package com.evrodex.disploy

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.utils.DeviceUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.AfterClass
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Pairing (J1, J2, J15, J23) against the backend stand-in, driven through its admin routes as the portal would. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun standIn() {
        BackendStandIn.ensureRunning()
        // The unpair is sent before every test, whatever the previous one left behind.
        BackendStandIn.admin("unpair", """{"macId":"${DeviceUtils.getDeviceId(app)}"}""")
    }

    companion object {
        @JvmStatic
        @AfterClass
        fun stopStandIn() = BackendStandIn.stop()
    }

    /**
     * The number of queued failing replies still waiting on the server.
     */
    private fun failsLeft() = JSONObject(BackendStandIn.admin("state")).getJSONObject("failNext").getInt("count")

    private fun online(mac: String): Boolean {
        val devices = JSONObject(BackendStandIn.admin("state")).getJSONArray("devices")
        // optString and optBoolean give defaults for missing keys, so an incomplete record counts
        // as offline instead of throwing.
        return (0 until devices.length()).map { devices.getJSONObject(it) }.any { it.optString("macid") == mac && it.optBoolean("online") }
    }

    @Test
    fun aNewScreenShowsItsCodeAndOpensThePreviewOncePairedInThePortal() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val otp = main.requireViewById<TextView>(R.id.tvOtp)
        // Waits until the code layer is visible with a non-blank code.
        pump { main.requireViewById<View>(R.id.layoutOtp).visibility == View.VISIBLE && otp.text.isNotBlank() }
        pump { online(DeviceUtils.getDeviceId(app)) }

        // Pairs by the code on screen, as someone typing it into the portal would.
        BackendStandIn.admin("pair", """{"otp":"${otp.text}","screen":"lobby"}""")
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured in started.
        pump { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals(PreviewActivity::class.java.name, started!!.component!!.className)
        // The started intent carries the fetched response; status 200 marks a paired screen.
        assertEquals(200, (started!!.getSerializableExtra("extra_response") as GeneratePreviewResponse).status)
    }

    @Test
    fun anErrorReplyIsRetriedAfterTenThenTwentySeconds() {
        BackendStandIn.admin("fail", """{"count":2,"status":500}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A step of 500 ms makes the 10 s and 20 s retry delays pass within the 15 s timeout.
        pump(stepMs = 500) { main.requireViewById<View>(R.id.layoutOtp).visibility == View.VISIBLE }
        val retries = ShadowLog.getLogs().map { it.msg }.filter { "Auto-retry" in it }
        assertEquals(listOf("Auto-retry #1 in 10s (http=500)", "Auto-retry #2 in 20s (http=500)"), retries.map { it.substringAfter("] ") })
        // Zero shows both queued failures were used up, so exactly two requests failed before one
        // succeeded.
        assertEquals(0, failsLeft())
    }

    @Test
    fun aCachedPairedAssignmentOpensThePreviewWithoutAFetch() {
        DeviceUtils.markDeviceInfoReported(app)
        // With device info already reported and a saved assignment whose status is 200,
        // MainActivity can open the preview from the cache.
        DeviceUtils.saveLastAssignment(app, GeneratePreviewResponse(status = 200, tempId = 101))
        // One failure is queued as a witness: any fetch would use it up, so a count still at 1
        // proves no request was made.
        BackendStandIn.admin("fail", """{"count":1,"status":500}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idle() runs only the tasks due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PreviewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(1, failsLeft())
        // Clears the unused failure so it cannot hit the next test.
        BackendStandIn.admin("fail", """{"count":0}""")
    }

    @Test
    fun anUpdateRelaunchesThePairingScreenWhileThePlayerIsNotShowing() {
        // No activity is running, so the player is not showing when the broadcast arrives.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A second null read shows the broadcast started exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
