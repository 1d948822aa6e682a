package com.evrodex.disploy

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Pumps the main looper like a device, in step with the wall clock ([stepMs] of it each 20 ms), until [done]; false on timeout. */
fun runUntil(timeoutMs: Long = 15_000, stepMs: Long = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(20)
    }
    return done()
}

/** [runUntil] for 15 s, failing the test when [until] never holds. */
fun pump(stepMs: Long = 20, until: () -> Boolean) = check(runUntil(stepMs = stepMs, done = until)) { "timed out" }
