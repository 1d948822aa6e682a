package com.evrodex.disploy.utils

import android.app.Application
import android.view.Display
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.ScreenOperatingHours
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

/** The kept assignment and the device-info check that decide whether a start may skip the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun lastAssignmentRoundTripsAndClears() {
        assertNull(DeviceUtils.getLastAssignment(context))
        val response = GeneratePreviewResponse(
            status = 200, tempId = 101, userId = 7,
            data = listOf(MediaItem(fileType = "http://h/a.png", mediaTypeId = 1, isDefaultAsset = "true", durationInSecond = 8.0)),
            myScreenOperatingHours = listOf(ScreenOperatingHours("00:00:00", "00:00:00", 101, "Europe/Berlin", "Monday"))
        )
        DeviceUtils.saveLastAssignment(context, response)
        val cached = DeviceUtils.getLastAssignment(context)
        assertEquals(response, cached)
        assertTrue(cached!!.isPaired)
        DeviceUtils.clearLastAssignment(context)
        assertNull(DeviceUtils.getLastAssignment(context))
    }

    @Test
    fun deviceInfoChangesUntilReportedAndAgainWhenTheScreenChanges() {
        assertTrue(DeviceUtils.deviceInfoChanged(context))
        DeviceUtils.markDeviceInfoReported(context)
        assertFalse(DeviceUtils.deviceInfoChanged(context))

        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp-mdpi")
        assertEquals(1920, DeviceUtils.buildPreviewRequest(context).width)
        assertTrue(DeviceUtils.deviceInfoChanged(context))
        assertEquals(DeviceUtils.getDeviceId(context), DeviceUtils.buildPreviewRequest(context).macId)
    }
}
