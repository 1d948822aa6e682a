package com.evrodex.disploy.apps

import android.app.Activity
import androidx.media3.ui.PlayerView
import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.OutsideStandIn
import com.evrodex.disploy.R
import com.evrodex.disploy.runUntil
import com.evrodex.disploy.apps.AppScreens.pages
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The web and video apps, each from the backend stand-in's data to what the WebView or the player is given, on the
 * player screen and in a section (composition apps-info or apps-media): embed code, page scroll, PosterMyWall (its
 * page and render from the outside stand-in), Canva, Google Traffic, Vimeo (its player config and file from the
 * outside stand-in), direct YouTube and a plain URL app; and an app whose data cannot be fetched showing its
 * embedded-app page instead.
 */
@RunWith(RobolectricTestRunner::class)
class WebAppsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() { BackendStandIn.ensureRunning(); OutsideStandIn.ensureRunning() }
        @JvmStatic @AfterClass fun stopStandIns() { BackendStandIn.stop(); OutsideStandIn.stop() }
    }

    @After fun close() = AppScreens.close()

    private fun assertContains(part: String, page: String) = assertTrue(page, part in page)

    @Test
    fun embedCode() =
        pages("embed", "apps-media").forEach { assertContains("/media/hello.html?form=visitor-survey&amp;lang=en", it) }

    @Test
    fun pageScroll() = pages("page-scroll", "apps-media").forEach { assertTrue(it, it.endsWith("/media/hello.html")) }

    @Test
    fun posterMyWallWithItsRender() = pages("postermywall", "apps-media").forEach {
        assertContains("src=\"https://www.postermywall.com/p/view/8f2c1e7a4b9d3f60a1c5e2b7d8f4a9c3\"", it)
        assertContains("https://d1csarkz8obe9u.cloudfront.net/posterpreviews/8f2c1e7a4b9d3f60a1c5e2b7d8f4a9c3", it)
    }

    @Test
    fun canva() = pages("canva", "apps-media").forEach {
        assertTrue(it, it.startsWith("https://www.canva.com/design/DAGxQ2mP7sE/k3jR9vLw2XyZ1aBcDeFgHi/view?"))
    }

    @Test
    fun googleTraffic() = pages("google-traffic", "apps-info").forEach { assertContains("q=51.5079,-0.0877&amp;z=14", it) }

    @Test
    fun directYouTube() = pages("direct-youtube", "apps-media").forEach { assertContains("hR7xLq2mN4c", it) }

    @Test
    fun plainUrl() =
        pages("web", "apps-media").forEach { assertContains("/media/hello.html?MediaTypeID=30&MediaID=3001", it) }

    @Test
    fun vimeoPlaysItsFile() {
        val item = AppScreens.compositionItems("apps-media").getValue(45)
        val players = listOf(
            AppScreens.preview("vimeo").requireViewById<PlayerView>(R.id.playerView),
            (AppScreens.section(item).context as Activity).requireViewById(R.id.sectionPlayer),
        )
        for (player in players) {
            assertTrue(runUntil { player.player?.currentMediaItem != null })
            val uri = player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
            assertTrue(uri, uri.startsWith("https://player.vimeo.com/progressive_redirect/playback/824804225/rendition/"))
        }
    }

    @Test
    fun anAppWhoseDataFetchFailsShowsItsEmbeddedAppPage() {
        // The backend answers 404 for an app of another user.
        val section = AppScreens.section(AppScreens.compositionItems("apps-info").getValue(31), userId = 8)
        assertTrue(runUntil { section.webView != null })
        assertTrue(AppScreens.page(section.webView!!).startsWith("https://web.signage.example/embeddedapps?MediaTypeID=31&MediaID=3101&UserID=8&_ts="))
        section.release()
    }
}
