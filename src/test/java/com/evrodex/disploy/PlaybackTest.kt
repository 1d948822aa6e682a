package com.evrodex.disploy

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.MediaCache
import com.evrodex.disploy.data.network.MediaPrefetcher
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.utils.DeviceUtils
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * Playback from the start against the backend stand-in's screens (stubs/backend/data.json): a playlist of every kind
 * of media full screen (J5), a composition of three sections with its audio track (J6), the media cache (J17) and the
 * remote's keys (J24). The test does the host's part: decoders and a surface (DeviceCodecs), a WebView that finishes
 * each page it is given, and the YouTube page calling its bridge once it plays; the outside stand-in answers for Vimeo.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DeviceCodecs.SurfaceBackedSurfaceView::class, PlaybackTest.FramedWebView::class])
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mac = DeviceUtils.getDeviceId(app)
    private val media = System.getProperty("disploy.apiBaseUrl").removeSuffix("/api/") + "/media"
    private var controller: ActivityController<PreviewActivity>? = null
    /** The load each WebView has been let finish: a url, or the YouTube page; and the last (url, page) each was given. */
    private val loaded = mutableMapOf<WebView, Any>()
    private val given = mutableMapOf<WebView, Pair<String?, Any?>>()

    @Before
    fun setUp() {
        BackendStandIn.ensureRunning()
        DeviceCodecs.install()
        // Frames come as the clock moves; else the idle() of the activity's start would run the clock on for its animations.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /** A WebView that takes the frame it is laid out in, as a device's does (Robolectric's stays 0x0). */
    @Implements(WebView::class)
    class FramedWebView : ShadowWebView() {
        @RealObject private lateinit var real: WebView

        @Implementation
        protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
            mapOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom)
                .forEach { (field, value) -> ReflectionHelpers.setField(View::class.java, real, field, value) }
            return true
        }
    }

    companion object {
        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            BackendStandIn.stop()
            OutsideStandIn.stop()
        }
    }

    /** Pairs this screen with [screen] in the stand-in, as the portal would, and opens the player, which fetches it. */
    private fun open(screen: String): PreviewActivity {
        runBlocking { NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(mac)) }
        BackendStandIn.admin("pair", """{"macId":"$mac","screen":"$screen"}""")
        val intent = Intent(app, PreviewActivity::class.java).putExtra(PreviewActivity.EXTRA_MAC_ID, mac)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private val PreviewActivity.sections: List<ViewGroup>
        get() = requireViewById<ViewGroup>(R.id.compositionRoot).children.map { (it as ViewGroup).getChildAt(0) as ViewGroup }.toList()

    private fun ViewGroup.webView(): WebView? = children.filterIsInstance<WebView>().firstOrNull()

    private fun ViewGroup.exo(): ExoPlayer? = requireViewById<PlayerView>(R.id.sectionPlayer).player as? ExoPlayer

    /** What [section] shows: the kind, and for a video that has rendered a frame the host it came from, for a page its address. */
    private fun ViewGroup.showing(): String? {
        val web = webView()?.takeIf { it.visibility == View.VISIBLE && it.alpha > 0f }
        val page = web?.let { loaded[it] }
        val exo = exo()
        return when {
            exo != null && (exo.videoDecoderCounters?.renderedOutputBufferCount ?: 0) > 0 ->
                "video " + exo.currentMediaItem?.localConfiguration?.uri?.host
            requireViewById<View>(R.id.sectionImage).visibility == View.VISIBLE -> "image"
            requireViewById<View>(R.id.sectionTextBox).visibility == View.VISIBLE -> "text"
            page is String -> Uri.parse(page).let { u ->
                "web " + u.host + u.path + (u.getQueryParameter("url")?.let { " " + Uri.parse(it).path } ?: "")
            }
            page is ShadowWebView.LoadDataWithBaseURL -> "youtube " + Regex("VIDEO_ID = '([^']+)'").find(page.data)?.groupValues?.get(1)
            else -> null
        }
    }

    /** The host's part in [section]: a page given to the WebView finishes loading; a YouTube page starts playing. */
    private fun ViewGroup.host() {
        val wv = webView() ?: return
        val shadow = shadowOf(wv)
        val (url, html) = shadow.lastLoadedUrl to shadow.lastLoadDataWithBaseURL
        val (lastUrl, lastHtml) = given.put(wv, url to html) ?: (null to null)
        if (url != lastUrl && url != null && url != "about:blank") {
            loaded[wv] = url
            wv.webViewClient.onPageFinished(wv, url)
        } else if (html != null && html !== lastHtml) {
            loaded[wv] = html
            val bridge = shadow.getJavascriptInterface("DisployYT")
            bridge.javaClass.getMethod("onPlaying", String::class.java).apply { isAccessible = true }.invoke(bridge, "0")
        }
    }

    /**
     * Runs the main looper until [done]: in step with the wall clock while a video plays, five times faster otherwise.
     * Each step does the host's part in every section.
     */
    private fun PreviewActivity.runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            sections.forEach { it.host() }
            val video = sections.any { it.exo() != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (video) 10 else 100))
            Thread.sleep(if (video) 10 else 20)
        }
        return done()
    }

    @Test
    fun aPlaylistPlaysEachKindOfMediaFullScreenForItsDuration() {
        OutsideStandIn.ensureRunning()   // Vimeo's config and files at player.vimeo.com
        val activity = open("playlist")
        val seen = mutableListOf<Pair<String, Long>>()
        activity.runUntil(60_000) {
            val now = activity.sections.singleOrNull()?.showing()
            if (now != null && now != seen.lastOrNull()?.first) seen += now to SystemClock.uptimeMillis()
            seen.size == 8
        }

        assertEquals(
            listOf(
                "image", "video 127.0.0.1", "text", "web docs.google.com/gview /media/doc.pdf", "web 127.0.0.1/media/hello.html",
                "youtube Xk3sPq7Lm2A", "video player.vimeo.com", "image",
            ),
            seen.map { it.first },
        )
        // Each item with a duration gives way once it has run out: image 5 s, text 5 s, document 6 s, page 6 s, YouTube 8 s.
        for ((i, seconds) in mapOf(0 to 5, 2 to 5, 3 to 6, 4 to 6, 5 to 8)) {
            val shown = seen[i + 1].second - seen[i].second
            assertTrue("${seen[i].first} stayed $shown ms", shown in seconds * 1000L - 300..seconds * 1000L + 1500)
        }
    }

    @Test
    fun aCompositionPlaysEachSectionAtItsRectangleUnderItsAudioTrack() {
        OutsideStandIn.ensureRunning()   // Vimeo's config and files at player.vimeo.com
        var audioBytes = 0
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audioBytes += data.size }
        val activity = open("mix")
        val seen = List(3) { mutableListOf<String>() }
        var leftVolume: Float? = null
        activity.runUntil(30_000) {
            activity.sections.zip(seen).forEach { (section, shown) ->
                section.showing()?.let { if (it != shown.lastOrNull()) shown += it }
            }
            activity.sections.firstOrNull()?.exo()?.let { leftVolume = it.volume }
            seen.all { it.size >= 2 }
        }

        val rects = activity.requireViewById<ViewGroup>(R.id.compositionRoot).children
            .map { (it.layoutParams as FrameLayout.LayoutParams).run { listOf(leftMargin, topMargin, width, height) } }.toList()
        assertEquals(listOf(listOf(0, 0, 576, 540), listOf(576, 0, 384, 270), listOf(576, 270, 384, 270)), rects)
        assertEquals(
            listOf(
                listOf("image", "video 127.0.0.1"),
                listOf("web 127.0.0.1/media/hello.html", "youtube Xk3sPq7Lm2A"),
                listOf("text", "video player.vimeo.com"),
            ),
            seen.map { it.take(2) },
        )
        // The sections are silent under the composition's track, which plays.
        assertEquals(0f, leftVolume)
        assertTrue("composition audio wrote $audioBytes bytes", audioBytes > 0)
    }

    @Test
    fun videosFillTheMediaCacheAndTheNextOnesAreWarmedAhead() {
        val video = "$media/video.mp4"
        val length = File("stubs/backend/media/video.mp4").length()
        val cache = MediaCache.cache(app)
        MediaPrefetcher.cancelAll()
        cache.removeResource(video)

        // The lobby shows its image for 8 s; the video after it is fetched into the cache meanwhile.
        val activity = open("lobby")
        val lobby = { activity.sections.singleOrNull() }
        assertTrue(activity.runUntil(15_000) { lobby()?.showing() == "image" && cache.isCached(video, 0, length) })
        assertEquals(null, lobby()!!.exo())

        // Played from the network, the video fills the cache as it plays.
        cache.removeResource(video)
        assertTrue(activity.runUntil(15_000) { lobby()!!.showing() == "video 127.0.0.1" })
        assertTrue(activity.runUntil(5_000) { cache.isCached(video, 0, length) })
    }

    @Test
    fun theDpadScrollsTheWebPageAndBackTwiceExits() {
        val activity = open("mix")
        assertTrue(activity.runUntil(20_000) { activity.sections.getOrNull(1)?.showing() == "web 127.0.0.1/media/hello.html" })
        val page = activity.sections[1].webView()!!
        // Robolectric's WebView measures nothing; a device's fills its section.
        page.layout(0, 0, page.layoutParams.width, page.layoutParams.height)
        val scrolled = mutableListOf<Float>()
        page.setOnGenericMotionListener { _, e ->
            scrolled += e.getAxisValue(MotionEvent.AXIS_VSCROLL)
            true
        }

        fun press(code: Int) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            shadowOf(Looper.getMainLooper()).idle()
        }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf(-2f, 2f), scrolled)

        press(KeyEvent.KEYCODE_BACK)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }
}
