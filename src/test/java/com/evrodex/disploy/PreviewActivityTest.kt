/*
 * Drives PreviewActivity under Robolectric, feeds renderResponse hand-built responses, and reads
 * which view is visible and how lastRenderedSignature starts. All the timed fixtures come from one
 * clock reading, so the schedule and event windows cover the whole test and the off-air hours
 * never do. Each test puts a higher-ranked part on top of lower-ranked ones, so the assertion
 * shows the higher one winning. Only the first test passes its assignment through the intent.
 */
package com.evrodex.disploy

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.model.EventCustomer
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.ScreenOperatingHours
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The player screen as MainActivity opens it, and the order in which renderResponse picks what to show:
 * pairing code, ads plan, live event, off-air, content schedule, composition, apps, default assets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The response extra is set only when one is given, so start(null) opens the screen with no
     * assignment. setup() runs create, start and resume, so the views exist before a test calls
     * renderResponse.
     */
    private fun start(response: GeneratePreviewResponse?): PreviewActivity {
        val intent = Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_MAC_ID, "AA:BB:CC:DD:EE:FF")
        if (response != null) intent.putExtra(PreviewActivity.EXTRA_RESPONSE, response)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
    }

    /**
     * The default flag becomes the string "true" or null, and each bound is ISO-8601 text from
     * toString. With both bounds null the item is undated.
     */
    private fun text(body: String, default: Boolean = false, from: LocalDateTime? = null, to: LocalDateTime? = null) =
        MediaItem(
            fileType = body, mediaType = "Text", mediaTypeId = 4, durationInSecond = 30.0,
            isDefaultAsset = if (default) "true" else null, startDate = from?.toString(), endDate = to?.toString(),
        )

    /**
     * Taken once per test instance and cut to whole seconds, so every window built from it shares
     * one reference point.
     */
    private val now = LocalDateTime.now().withNano(0)
    private val defaults = listOf(text("Default", default = true))
    private val activeSchedule = text("Scheduled", from = now.minusHours(1), to = now.plusHours(1))
    /**
     * Live for the same two hours around now as the schedule.
     */
    private val liveEvent = EventCustomer(1, now.minusHours(1).toString(), now.plusHours(1).toString(), listOf(text("Event")))
    /** One hour on a day three days away: the screen is off air now. */
    private val offNow = listOf(ScreenOperatingHours("09:00:00", "10:00:00", dayName = LocalDate.now().plusDays(3).dayOfWeek.name))
    /**
     * Two half-width positions, each with one text item; the two children asserted for
     * compositionRoot come from these positions.
     */
    private val composition = Composition(
        layoutId = 7, id = 3,
        positions = listOf(
            CompositionPosition(leftPercent = 0.0, topPercent = 0.0, widthPercent = 50.0, heightPercent = 100.0, schedules = listOf(text("Left"))),
            CompositionPosition(leftPercent = 50.0, topPercent = 0.0, widthPercent = 50.0, heightPercent = 100.0, schedules = listOf(text("Right"))),
        ),
    )
    private val webApp = AppItem(url = "https://apps.example.test/board", appName = "Lobby board", mediaTypeId = 30, mediaId = 5, userId = 9)

    /**
     * The !! turns a missing view id into an immediate failure.
     */
    private fun PreviewActivity.view(id: Int): View = findViewById<View>(id)!!

    @Test
    fun opensWithTheAssignmentAndShowsItsImage() {
        val png = File(app.cacheDir, "slide.png").apply { parentFile?.mkdirs() }
        ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png)
        val assignment = GeneratePreviewResponse(
            status = 200, tempId = 11, userId = 9,
            data = listOf(MediaItem(fileType = Uri.fromFile(png).toString(), mediaType = "Image", mediaId = 1, isDefaultAsset = "true", durationInSecond = 30.0)),
        )

        val activity = start(assignment)

        assertTrue(runUntil(10_000) { activity.view(R.id.sectionImage).visibility == View.VISIBLE })
        assertNotNull((activity.view(R.id.sectionImage) as ImageView).drawable)
        assertEquals(View.GONE, activity.view(R.id.layoutLoading).visibility)
    }

    /**
     * The OTP wins over off-air ads hours, a live event and defaults: the activity launches
     * MainActivity with the code under "extra_pairing_code" and finishes.
     */
    @Test
    fun aPairingCodeReturnsToPairingBeforeAnythingIsShown() {
        val activity = start(null)
        activity.renderResponse(
            GeneratePreviewResponse(otp = "482913", adsScreenOperatingHours = offNow, eventCustomers = listOf(liveEvent), data = defaults)
        )

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("482913", next.getStringExtra("extra_pairing_code"))
        assertTrue(activity.isFinishing)
    }

    /**
     * Off-air hours sent as adsScreenOperatingHours beat the event, so the overlay shows and
     * nothing renders, which leaves the signature null.
     */
    @Test
    fun anAdsPlanOutranksALiveEvent() {
        val activity = start(null)
        activity.renderResponse(GeneratePreviewResponse(status = 200, adsScreenOperatingHours = offNow, eventCustomers = listOf(liveEvent), data = defaults))

        assertEquals(View.VISIBLE, activity.view(R.id.screenOffOverlay).visibility)
        assertNull(activity.lastRenderedSignature)
    }

    /**
     * The same hours sent as myScreenOperatingHours lose to the event; only that field differs
     * from the test above.
     */
    @Test
    fun aLiveEventOutranksTheOperatingHours() {
        val activity = start(null)
        activity.renderResponse(GeneratePreviewResponse(status = 200, myScreenOperatingHours = offNow, eventCustomers = listOf(liveEvent), data = defaults))

        assertEquals(View.GONE, activity.view(R.id.screenOffOverlay).visibility)
        assertTrue(activity.lastRenderedSignature!!.startsWith("event:"))
    }

    /**
     * Off-air hours still win when a schedule, a composition and an app are all present.
     */
    @Test
    fun offAirOutranksEveryContent() {
        val activity = start(null)
        activity.renderResponse(
            GeneratePreviewResponse(
                status = 200, myScreenOperatingHours = offNow, data = listOf(activeSchedule) + defaults,
                myComposition = listOf(composition), apps = listOf(webApp),
            )
        )

        assertEquals(View.VISIBLE, activity.view(R.id.screenOffOverlay).visibility)
        assertEquals(View.GONE, activity.view(R.id.compositionRoot).visibility)
        assertNull(activity.lastRenderedSignature)
    }

    /**
     * The schedule plays instead of the composition, so compositionRoot holds one child rather
     * than one per position.
     */
    @Test
    fun anActiveScheduleOutranksTheComposition() {
        val activity = start(null)
        activity.renderResponse(
            GeneratePreviewResponse(status = 200, data = listOf(activeSchedule) + defaults, myComposition = listOf(composition), apps = listOf(webApp))
        )

        assertTrue(activity.lastRenderedSignature!!.startsWith("schedule:"))
        assertEquals(1, (activity.view(R.id.compositionRoot) as ViewGroup).childCount)
    }

    /**
     * One child per composition position.
     */
    @Test
    fun aCompositionOutranksTheApps() {
        val activity = start(null)
        activity.renderResponse(GeneratePreviewResponse(status = 200, data = defaults, myComposition = listOf(composition), apps = listOf(webApp)))

        assertEquals(View.VISIBLE, activity.view(R.id.compositionRoot).visibility)
        assertEquals(2, (activity.view(R.id.compositionRoot) as ViewGroup).childCount)
    }

    /**
     * The signature is "app:" followed by the app's url, and the app shows in the full-screen
     * WebView.
     */
    @Test
    fun anAppOutranksTheDefaultAssets() {
        val activity = start(null)
        activity.renderResponse(GeneratePreviewResponse(status = 200, data = defaults, apps = listOf(webApp)))

        assertEquals("app:https://apps.example.test/board", activity.lastRenderedSignature)
        assertEquals(View.VISIBLE, activity.view(R.id.webView).visibility)
        assertEquals(View.GONE, activity.view(R.id.compositionRoot).visibility)
    }

    /**
     * Defaults play inside compositionRoot, so it is visible even with no composition assigned.
     */
    @Test
    fun theDefaultAssetsPlayWhenNothingElseIsAssigned() {
        val activity = start(null)
        activity.renderResponse(GeneratePreviewResponse(status = 200, data = defaults))

        assertTrue(activity.lastRenderedSignature!!.startsWith("default:"))
        assertEquals(View.VISIBLE, activity.view(R.id.compositionRoot).visibility)
    }
}
