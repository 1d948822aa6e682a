package com.evrodex.disploy.apps

import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.OutsideStandIn
import com.evrodex.disploy.R
import com.evrodex.disploy.apps.AppScreens.configs
import com.evrodex.disploy.utils.AqiAppView
import com.evrodex.disploy.utils.AskQuestionAppView
import com.evrodex.disploy.utils.BuildingDirectoryAppView
import com.evrodex.disploy.utils.MeetTheTeamAppView
import com.evrodex.disploy.utils.NewsAppView
import com.evrodex.disploy.utils.NoticeBoardAppView
import com.evrodex.disploy.utils.QrCodeAppView
import com.evrodex.disploy.utils.WeatherAppView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The information apps (composition apps-info), each from the backend stand-in's data to its view, on the player
 * screen and in a section: QR code, meet the team, ask a question, notice board, building directory, news (its feed
 * from the outside stand-in), weather, air quality.
 */
@RunWith(RobolectricTestRunner::class)
class InfoAppsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() { BackendStandIn.ensureRunning(); OutsideStandIn.ensureRunning() }
        @JvmStatic @AfterClass fun stopStandIns() { BackendStandIn.stop(); OutsideStandIn.stop() }
    }

    @After fun close() = AppScreens.close()

    @Test
    fun qrCode() = configs<QrCodeAppView.Config>("qr", "apps-info", R.id.qrCodeBox) { it.qrCodeBox }.forEach {
        assertEquals("Scan for today's menu", it.title)
        // Only the end of the path is checked, so the URL passes whatever host and port it was
        // built with.
        assertTrue(it.url.endsWith("/media/hello.html"))
    }

    @Test
    fun meetTheTeam() =
        configs<MeetTheTeamAppView.Config>("meet-the-team", "apps-info", R.id.meetTheTeamBox) { it.meetTheTeamBox }.forEach {
            assertEquals("Say hello to our team", it.greeting)
            // people keeps the backend's order, and only the first person is checked.
            assertEquals("Amara Okafor", it.people.first().name)
        }

    @Test
    fun askAQuestion() =
        configs<AskQuestionAppView.Config>("ask-question", "apps-info", R.id.askQuestionBox) { it.askQuestionBox }.forEach {
            // The QR image URL is compared in full, so it must reach the config unchanged.
            assertEquals("https://cdn.example/apps/ask-a-question/qr/2101.svg", it.qrUrl)
        }

    @Test
    fun noticeBoard() =
        configs<NoticeBoardAppView.Config>("notice-board", "apps-info", R.id.noticeBoardBox) { it.noticeBoardBox }.forEach {
            // The notice text keeps its line breaks, including the empty line between the two
            // paragraphs.
            assertEquals("Staff meeting\nThursday 10:00 in the Harbour room.\n\nPlease bring your holiday rota requests.", it.content)
        }

    @Test
    fun buildingDirectory() =
        configs<BuildingDirectoryAppView.Config>("building-directory", "apps-info", R.id.buildingDirectoryBox) { it.buildingDirectoryBox }.forEach {
            assertEquals("Harbour Tower A", it.title)
            assertEquals("Reception", it.floors.first().rooms.first().name)
        }

    @Test
    fun newsFromItsFeed() = configs<NewsAppView.Config>("news", "apps-info", R.id.newsBox) { it.newsBox }.forEach {
        // Exactly five items must come through from the feed, and the first must be its first
        // story.
        assertEquals(5, it.items.size)
        assertEquals("Quantum chip keeps qubits stable for a record ten seconds", it.items.first().title)
    }

    @Test
    fun weather() = configs<WeatherAppView.Config>("weather", "apps-info", R.id.weatherBox) { it.weatherBox }.forEach {
        assertEquals("London", it.location)
        // temp is text with two decimals, not a number.
        assertEquals("6.40", it.temp)
    }

    @Test
    fun airQuality() = configs<AqiAppView.Config>("aqi", "apps-info", R.id.aqiBox) { it.aqiBox }.forEach {
        assertEquals("New Delhi, India", it.location)
        // The index is compared as text.
        assertEquals("168", it.aqi)
    }
}
