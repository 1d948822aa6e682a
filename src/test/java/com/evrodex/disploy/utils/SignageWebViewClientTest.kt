package com.evrodex.disploy.utils

import android.app.Application
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The base client every web job installs: pages stay in the WebView, and a renderer crash does not end the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignageWebViewClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val client = SignageWebViewClient()

    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webLinksLoadInPlaceAndAppLinksAreDropped() {
        val view = WebView(context)
        assertFalse(client.shouldOverrideUrlLoading(view, navigation("https://example.com/next")))
        assertTrue(client.shouldOverrideUrlLoading(view, navigation("intent://scan/#Intent;scheme=zxing;end")))
        assertTrue(client.shouldOverrideUrlLoading(view, navigation("market://details?id=x")))
    }

    @Test
    fun renderProcessGoneIsHandledAndTheDeadViewLeavesTheScreen() {
        val parent = FrameLayout(context)
        val view = WebView(context)
        parent.addView(view)
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(client.onRenderProcessGone(view, detail))
        assertNull(view.parent)
    }
}
