package com.evrodex.disploy.apps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.PreviewActivity
import com.evrodex.disploy.R
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.runUntil
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.SectionController
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * The app tests' way in, as a device goes: this device paired in the backend stand-in with one of its screens
 * (stubs/backend/data.json: a screen per app type, and the compositions apps-info, apps-data and apps-media holding the
 * apps as section items), then the player screen or a section of the composition plays it. Each test class starts
 * the stand-ins it needs and stops them in its @AfterClass, and closes what each test opened in its @After.
 */
object AppScreens {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mac get() = DeviceUtils.getDeviceId(app)

    /** The activities the running test opened. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Destroys what the test opened, so that no view of it goes on drawing frames into the next test. */
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Pairs this device with [screen] and returns what the backend now assigns it. */
    private fun pair(screen: String) = runBlocking {
        NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(mac))   // the backend learns this device
        BackendStandIn.admin("pair", """{"macId":"$mac","screen":"$screen"}""")
        NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(mac))
    }

    /** Opens the player screen on this device paired with [screen] (the app's own screen), as MainActivity does. */
    fun preview(screen: String): PreviewActivity {
        val assignment = pair(screen)
        // Frames wait for the looper's clock: a view that draws every frame would otherwise move it on by days.
        ShadowChoreographer.setPaused(true)
        val intent = Intent(app, PreviewActivity::class.java)
            .putExtra(PreviewActivity.EXTRA_MAC_ID, mac).putExtra(PreviewActivity.EXTRA_RESPONSE, assignment)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().also { opened += it }.get()
    }

    /** The items of [composition]'s sections as the backend assigns them, by MediaTypeID. */
    fun compositionItems(composition: String): Map<Int?, MediaItem> =
        pair(composition).myComposition.orEmpty().flatMap { it.positions.orEmpty() }.flatMap { it.schedules.orEmpty() }
            .associateBy { it.mediaTypeId }

    /**
     * Plays [item] alone in a 480x270 section of a composition of user [userId] (the stand-in's), as the
     * composition's SectionController does.
     */
    fun section(item: MediaItem, userId: Int = 7): SectionController {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().also { opened += it }.get()
        val container = FrameLayout(activity)
        activity.setContentView(container, FrameLayout.LayoutParams(480, 270))
        return SectionController(activity, container, 480f, 270f, "section1", userId, mac, "Composition")
            .apply { setPlaylist(listOf(item)); start() }
    }

    /**
     * [screen]'s app as the player screen shows it in its box [previewBox], and the same app as a section of
     * [composition] shows it in the section's box: the Config each view was bound with.
     */
    fun <T> configs(screen: String, composition: String, previewBox: Int, sectionBox: (SectionController) -> View): List<T> {
        val items = compositionItems(composition)
        val activity = preview(screen)
        val shown = shownConfig<T>(activity.requireViewById(previewBox))
        val app = activity.lastResponse!!.apps!!.single()
        val section = section(items.getValue(app.mediaTypeId))
        return try { listOf(shown, shownConfig(sectionBox(section))) } finally { section.release() }
    }

    /** The page each WebView was given for [screen]'s app, full screen and in a section of [composition]. */
    fun pages(screen: String, composition: String): List<String> {
        val items = compositionItems(composition)
        val activity = preview(screen)
        val shown = page(activity.requireViewById(R.id.webView))
        val section = section(items.getValue(activity.lastResponse!!.apps!!.single().mediaTypeId))
        return try {
            check(runUntil { section.webView != null }) { "the section opened no WebView" }
            listOf(shown, page(section.webView!!))
        } finally { section.release() }
    }

    /** What [webView] was last given: the HTML it was handed, else the page it was served, else its URL. */
    fun page(webView: WebView): String {
        val shadow = shadowOf(webView)
        check(runUntil { shadow.lastLoadDataWithBaseURL != null || shadow.lastLoadedUrl.let { it != null && it != "about:blank" } }) {
            "nothing was loaded"
        }
        shadow.lastLoadDataWithBaseURL?.let { return it.data }
        val url = shadow.lastLoadedUrl
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return webView.webViewClient.shouldInterceptRequest(webView, request)?.data?.reader()?.readText() ?: url
    }

    /** The Config that [view] (an app's view) was last bound with, once it is shown. */
    @Suppress("UNCHECKED_CAST")
    fun <T> shownConfig(view: View): T {
        check(runUntil { view.visibility == View.VISIBLE }) { "${view.javaClass.simpleName} was not shown" }
        return view.javaClass.getDeclaredField("config").apply { isAccessible = true }.get(view) as T
    }
}
