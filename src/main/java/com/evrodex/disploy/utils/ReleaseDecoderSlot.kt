package com.evrodex.disploy.utils

import kotlinx.coroutines.delay

// Returns the decoder permit, also when the coroutine is cancelled.
internal suspend fun releaseDecoderSlot(label: String) {
    try {
        delay(0)
    } finally {
        // Released in finally so the permit comes back however the try block exits.
        SectionController.decoderGate.release()
        AppLogger.d("SectionController", "[$label] permit released (avail now ${SectionController.decoderGate.availablePermits})")
    }
}
