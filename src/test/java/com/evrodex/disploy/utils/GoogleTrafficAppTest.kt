package com.evrodex.disploy.utils

import android.app.Application
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Preview JSON → traffic map config → the page the WebView is served. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleTrafficAppTest {
    private fun apps(json: String) = JsonParser.parseString(json).asJsonObject

    @Test
    fun coordinatesAndZoomBecomeTheServedMapPage() {
        val config = GoogleTrafficApp.configOf(
            apps("""{"appName":"Traffic","settings":{"Lattitude":"40.7128","longitude":" -74.006 ","zoom":"30"}}""")
        )
        assertEquals(GoogleTrafficApp.Config(true, 40.7128, -74.006, 21), config)
        val html = GoogleTrafficApp.pageHtml(config)
        assertTrue(html, html.contains("q=40.7128,-74.006&amp;z=21&amp;t=m&amp;layer=t&amp;output=embed"))

        val url = GoogleTrafficApp.pageUrl(7)
        assertTrue(GoogleTrafficApp.isPageUrl(url))
        assertFalse(GoogleTrafficApp.isPageUrl("https://maps.google.com/maps"))
        assertEquals(html, GoogleTrafficApp.pageResponse(html).data.readBytes().toString(Charsets.UTF_8))
    }

    @Test
    fun missingOrUnusableCoordinatesGiveNoData() {
        assertFalse(GoogleTrafficApp.configOf(null).hasData)
        assertFalse(GoogleTrafficApp.configOf(apps("""{"latitude":"12.5","zoom":"10"}""")).hasData)
        assertFalse(GoogleTrafficApp.configOf(apps("""{"latitude":"95","longitude":"10"}""")).hasData)
    }
}
