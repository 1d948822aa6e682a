package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.utils.ClockApp

/**
 * Refreshes the clock app's time offset and returns the new value.
 */
private suspend fun PreviewActivity.resyncClockAppOffset(
    details: AppPreviewDetails
): Long = ClockApp.refreshOffset(details)
