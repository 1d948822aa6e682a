package com.evrodex.disploy

import com.evrodex.disploy.utils.WorldClockApp

/**
 * Refreshes the world clock app's offsets and returns the new values.
 */
private suspend fun PreviewActivity.resyncWorldClockAppOffsets(
    resolved: WorldClockApp.Resolved
): List<Long> = WorldClockApp.refreshOffsets(resolved)
