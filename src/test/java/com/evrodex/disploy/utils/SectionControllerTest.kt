package com.evrodex.disploy.utils

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.evrodex.disploy.R
import com.evrodex.disploy.runUntil
import com.evrodex.disploy.data.model.MediaItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A section plays its playlist item by item; stale work and unplayable items do not stall or corrupt it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionControllerTest {
    private lateinit var activity: Activity
    private lateinit var controller: SectionController
    private lateinit var dir: File

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container, FrameLayout.LayoutParams(320, 240))
        controller = SectionController(activity, container, 320f, 240f, "sec1", 7, "mac", "Composition")
        dir = File(activity.cacheDir, "media").apply { mkdirs() }
    }

    @After
    fun tearDown() {
        controller.release()
    }

    private fun text(seconds: Double) =
        MediaItem(fileType = "<b>Welcome</b>", mediaType = "Text", mediaTypeId = 4, durationInSecond = seconds)

    private fun view(id: Int): View = activity.findViewById<View>(id)!!

    @Test
    fun playsTheFirstItemThenAdvancesToTheSecondKind() {
        val png = File(dir, "slide.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        controller.setPlaylist(listOf(text(1.0), MediaItem(fileType = Uri.fromFile(png).toString(), mediaType = "Image", durationInSecond = 5.0)))

        controller.start()
        assertEquals(View.VISIBLE, view(R.id.sectionTextBox).visibility)
        assertEquals(View.GONE, view(R.id.sectionImage).visibility)
        assertEquals(View.GONE, view(R.id.sectionLoader).visibility)

        // The text's second runs out, and the image takes its place.
        assertTrue(runUntil(10_000) { view(R.id.sectionImage).visibility == View.VISIBLE })
        assertTrue((view(R.id.sectionImage) as ImageView).drawable != null)
        assertEquals(View.GONE, view(R.id.sectionTextBox).visibility)
    }

    @Test
    fun aStalePlayLeavesTheViewsAlone() {
        controller.setPlaylist(listOf(MediaItem(apps = "https://example.test/page", mediaType = "Web")))
        controller.start()
        val webView = controller.webView!!
        val staleClient = webView.webViewClient

        // A new playlist takes over before the page has finished; then the old page finishes.
        controller.setPlaylist(listOf(text(10.0)))
        controller.start()
        staleClient.onPageFinished(webView, "https://example.test/page")

        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, view(R.id.sectionTextBox).visibility)
    }

    @Test
    fun anItemOfAnUnsupportedFormatIsSkipped() {
        val bogus = File(dir, "clip.mp4").apply { writeBytes(ByteArray(4096) { (it * 31).toByte() }) }
        controller.setPlaylist(listOf(MediaItem(fileType = Uri.fromFile(bogus).toString(), mediaType = "Video"), text(10.0)))

        controller.start()

        assertTrue(runUntil(15_000) { view(R.id.sectionTextBox).visibility == View.VISIBLE })
        assertEquals(View.GONE, view(R.id.sectionPlayer).visibility)
        // The screen says why the video is not shown.
        val banner = activity.window.decorView.findViewWithTag<android.widget.TextView>("disploy_notice_banner")
        assertTrue(banner?.text?.contains("not supported") == true)
    }

    @Test
    fun eachItemGoesToThePlayerItsTypeOrAddressNames() {
        fun kind(type: String?, file: String? = null, apps: String? = null) =
            SectionController.detectKind(MediaItem(fileType = file, mediaType = type, apps = apps))

        assertEquals(SectionController.MediaKind.IMAGE, kind("Image", "http://h/media/a"))
        assertEquals(SectionController.MediaKind.VIDEO, kind("Video", "http://h/media/a"))
        assertEquals(SectionController.MediaKind.TEXT, kind("Text", "<b>Hi</b>"))
        assertEquals(SectionController.MediaKind.DOCUMENT, kind("Document", "http://h/media/a"))
        // Without a telling type, the address's extension decides.
        assertEquals(SectionController.MediaKind.VIDEO, kind(null, "http://h/clip.MP4?sig=1"))
        assertEquals(SectionController.MediaKind.IMAGE, kind(null, "http://h/a.jpeg"))
        assertEquals(SectionController.MediaKind.DOCUMENT, kind(null, "http://h/a.pdf"))
        // A YouTube address is played as YouTube whatever its type says.
        assertEquals(SectionController.MediaKind.YOUTUBE, kind("Video", "https://youtu.be/Xk3sPq7Lm2A"))
        // Pages, apps and anything unknown are embedded.
        assertEquals(SectionController.MediaKind.EMBED, kind("Web Page", "http://h/page.html", apps = "http://h/page.html"))
        assertEquals(SectionController.MediaKind.EMBED, kind("VimeoApp", "https://vimeo.com/824804225"))
        assertEquals(SectionController.MediaKind.EMBED, kind("Lobby Board App"))
        assertEquals(SectionController.MediaKind.EMBED, kind("Hologram"))
    }
}
