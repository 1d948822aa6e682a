package com.evrodex.disploy.utils

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Scrolls a WebView natively by dispatching a mouse-wheel generic motion event
 * (ACTION_SCROLL with AXIS_VSCROLL) at the view centre. Returns true when the
 * event was dispatched; false when the view isn't visible or has no size yet.
 */
object WebViewScroll {
    fun scroll(wv: WebView, verticalTicks: Float): Boolean {
        if (wv.visibility != View.VISIBLE || wv.width == 0 || wv.height == 0) return false
        val now = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            // The event is placed at the view centre, so whatever scrollable element sits under
            // the centre receives the wheel.
            x = wv.width / 2f; y = wv.height / 2f
            // By Android convention, positive AXIS_VSCROLL scrolls up and negative scrolls down.
            setAxisValue(MotionEvent.AXIS_VSCROLL, verticalTicks)
        })
        val ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
        wv.dispatchGenericMotionEvent(ev)
        // The obtained event is not used after dispatch, so it is returned to the pool straight
        // away.
        ev.recycle()
        return true
    }
}
