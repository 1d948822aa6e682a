package com.evrodex.disploy.utils

import android.app.Application
import android.graphics.Color
import com.evrodex.disploy.data.model.AppPreviewResponse
import com.evrodex.disploy.data.model.BuildingDirectoryPreviewResponse
import com.evrodex.disploy.data.model.CurrencyPreviewResponse
import com.evrodex.disploy.data.model.DigitalMenuPreviewResponse
import com.evrodex.disploy.data.model.DigitalSignsPreviewResponse
import com.evrodex.disploy.data.model.GoogleCalendarPreviewResponse
import com.evrodex.disploy.data.model.GoogleReviewsPreviewResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The preview JSON of each app, decoded as the API client does, maps onto its view's Config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigMappingTest {
    private val gson = Gson()
    private inline fun <reified T> preview(json: String): T = gson.fromJson(json, T::class.java)

    @Test
    fun buildingDirectory() {
        val apps = preview<BuildingDirectoryPreviewResponse>(
            """{"apps":{"directoryName":"Tower A","appAssetURL":"https://cdn.example/logo.png","qrUrl":"https://x.example",
              "subtable":[{"floorName":"Lobby","isHighlight":1,"rooms":[{"roomName":"Reception","roomNo":101}]}]}}"""
        ).apps
        val c = BuildingDirectoryApp.configOf(apps)
        assertTrue(c.hasData)
        assertEquals("Tower A", c.title)
        assertEquals("https://cdn.example/logo.png", c.logoUrl)
        assertTrue(c.floors.single().highlight)
        assertEquals(BuildingDirectoryAppView.Room("Reception", "101", ""), c.floors.single().rooms.single())
    }

    @Test
    fun currency() {
        val rows = (1..10).joinToString(",") { """{"currencyCode":"C$it","flag":"f$it","byPrice":"1.$it","sellPrice":"2.$it"}""" }
        val details = preview<CurrencyPreviewResponse>(
            """{"apps":{"title":"Rates","currencyCode":"USD","theme":"Dark","textColor":"#fff","subtable":[$rows]}}"""
        ).apps
        val c = CurrencyApp.configOf(details)
        assertTrue(c.hasData)
        assertTrue(c.dark)
        assertEquals(Color.WHITE, c.textColor)
        assertEquals("USD", c.baseCode)
        assertEquals(listOf(9, 1), c.pages.map { it.size })
        assertEquals(CurrencyAppView.Row("C1", "f1", "1.1", "2.1"), c.pages[0][0])
    }

    @Test
    fun date() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"startWeek":"Monday","isTodayDate":true,"backgroundColor":"#00f","textColor":"#000000"}}"""
        ).apps
        assertEquals(DateAppView.Config(mondayStart = true, todayOnly = true, accent = Color.BLUE, onAccent = Color.BLACK),
            DateApp.configOf(details))
    }

    @Test
    fun digitalMenu() {
        val details = preview<DigitalMenuPreviewResponse>(
            """{"apps":{"nameOfthisMenu":"Lunch","subtable":[{"customizeMaster":{"iSShowprices":true,"iSShowcurrencysign":true,
              "currencyName":"USD","timespent":"5"},"category":[{"categoryName":"Burgers","isShow":true,
              "items":[{"itemName":"Cheese","price":9,"calories":"500","isSoldout":true}]}]}]}}"""
        ).apps
        val c = DigitalMenuApp.configOf(details)
        assertTrue(c.isResolved)
        assertEquals("Lunch", c.menuName)
        assertEquals(5_000L, c.pageMs)
        val page = c.pages.single()
        assertEquals("Burgers", page.category)
        assertEquals(DigitalMenuAppView.Cell("Cheese", "", "$9.00", "500 cal", null, false, true), page.cells.single())
    }

    @Test
    fun digitalSignsAndQuotes() {
        val details = preview<DigitalSignsPreviewResponse>(
            """{"apps":{"durationInSec":8,"subtable":[{"quote":"Be kind","authorName":"Ann","category":"Life",
              "files":{"list":["//img.example/a.jpg"]}}]}}"""
        ).apps
        val c = DigitalSignsApp.configOf(details)
        assertTrue(c.hasData)
        assertEquals(8_000L, c.durationMs)
        assertEquals(DigitalSignsAppView.Slide("Be kind", "Ann", "https://img.example/a.jpg"), c.slides.single())
        // Quotes take their category from the first quote when the app has none.
        assertEquals("Life", InspirationalQuotesApp.configOf(details).category)
    }

    @Test
    fun googleCalendar() {
        val apps = preview<GoogleCalendarPreviewResponse>(
            """{"apps":{"view":"timeGridWeek","eventColor":"whitesmoke","numberOfMonth":3,
              "subtable":[{"title":"Standup","start":"2025-03-04 09:30:00","end":"2025-03-04 10:00:00"}]}}"""
        ).apps
        val c = GoogleCalendarApp.configOf(apps)
        assertTrue(c.hasData)
        assertEquals(GoogleCalendarAppView.Mode.WEEK, c.mode)
        assertEquals(3, c.monthCount)
        assertEquals(Color.BLACK, c.eventInk)
        val event = c.events.single()
        assertEquals("Standup", event.title)
        assertEquals(30 * 60_000L, event.end - event.start)
        assertFalse(event.allDay)
    }

    @Test
    fun googleReviews() {
        val details = preview<GoogleReviewsPreviewResponse>(
            """{"apps":{"ratingFilter":"4+","subtable":[{"result":{"name":"Cafe","formatted_address":"1 Main St","rating":4.5,
              "url":"https://maps.example/cafe","reviews":[{"author_name":"Ann  Lee","profile_photo_url":"https://p.example/a.png",
              "rating":5,"text":"Great"},{"author_name":"Bob","rating":2,"text":"Meh"}]}}]}}"""
        ).apps
        val c = GoogleReviewsApp.configOf(details)
        assertTrue(c.hasData)
        assertEquals("Cafe", c.placeName)
        assertEquals("https://maps.example/cafe", c.mapsUrl)
        assertEquals(listOf(GoogleReviewsAppView.Review("Ann Lee", "https://p.example/a.png", 5.0, "Great")), c.reviews)
    }

    @Test
    fun clock() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"clockStyle":"Flip","iS12HourFormat":true,"isDisplayDate":true,"location":"Tokyo","bGColor":"#102A43",
              "screenOrientation":"90"}}"""
        ).apps!!.apply { resolvedClockOffsetMs = 32_400_000L }
        assertEquals(
            ClockAppView.Config(hasData = true, style = ClockAppView.Style.FLIP, is12Hour = true, showDate = true, portrait = true,
                background = Color.parseColor("#102A43"), location = "Tokyo", offsetMs = 32_400_000L),
            ClockApp.configOf(details)
        )
    }

    @Test
    fun worldClock() {
        val spots = listOf("London", "Mumbai").map { WorldClockApp.Spot(it, "1", "2", "") }
        val c = WorldClockApp.configOf(WorldClockApp.Resolved(WorldClockAppView.Style.DIGITAL24, false, spots, listOf(0L, 19_800_000L)))
        assertTrue(c.hasData)
        assertEquals(listOf(WorldClockAppView.Zone("London", 0L), WorldClockAppView.Zone("Mumbai", 19_800_000L)), c.zones)
    }

    @Test
    fun weather() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"themeName":"Sky","temperatureUnit":"Fahrenheit","location1":"Austin","condition":"Rain",
              "subtable":[{"time":[{"date":"2025-03-04T12:00:00.123Z"}],"list":[
                {"dt":1741089600,"main":{"temp":20,"feels_like":25,"humidity":65},"weather":[{"main":"light rain","icon":"10d"}],"wind":{"speed":3.6}},
                {"dt":1741176000,"main":{"temp":10},"weather":[{"icon":"01n"}]}]}]}}"""
        ).apps
        val c = WeatherApp.configOf(details)
        assertTrue(c.hasData)
        assertTrue(c.sky)
        assertEquals("°F", c.unit)
        assertEquals("Austin", c.location)
        assertEquals("68.00", c.temp)
        assertEquals("Light Rain", c.description)
        assertEquals("65", c.humidity)
        assertEquals("3.6", c.wind)
        assertEquals("https://openweathermap.org/img/wn/10d@2x.png", c.icon.url)
        assertEquals(1741089600_000L, c.clockBaseMs)
        assertEquals(listOf("Today", "Wed 05"), c.days.map { it.shortLabel })
        assertEquals("77.00", c.days[0].high)
        assertEquals("68.00", c.days[0].low)
        assertEquals(com.evrodex.disploy.R.drawable.ic_weather_moon, c.days[1].icon.fallback)
        assertEquals("https://cdn.example/assets/weather-bg/rain-bg.jpg", c.backgroundUrl)
    }
}
