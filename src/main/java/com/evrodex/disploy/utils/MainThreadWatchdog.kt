package com.evrodex.disploy.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Detects a *wedged* main thread: one that deadlocks, or spins forever inside
 * a single posted runnable, raises nothing and leaves the screen frozen under
 * a fully "running" process.
 *
 * Mechanism — two threads, no shared timer:
 *   1. A daemon "watchdog" thread posts a token to the main looper every
 *      [CHECK_INTERVAL_MS].
 *   2. The main thread sets the token to "responded" when it runs it.
 *   3. If the token is still un-responded for [HANG_THRESHOLD_MS] straight,
 *      the main thread has been unable to run a single posted message for
 *      half a minute. We log loudly, report remotely, and capture a hang
 *      describing what the main thread is stuck doing.
 *
 * Only one hang is ever reported per process — see [fired]. Requiring 30 s of
 * *continuous* silence keeps legitimate slow work from tripping this.
 *
 * The watchdog thread lives entirely off the main looper; the only Handler
 * involved is the one being probed.
 */
object MainThreadWatchdog {

    private const val TAG = "MainThreadWatchdog"

    /** Grace period before the first probe. Covers a cold start, where the
     *  main thread is legitimately busy for several seconds. */
    private const val STARTUP_GRACE_MS = 20_000L

    /** Probe the main thread at this interval. */
    private const val CHECK_INTERVAL_MS = 5_000L

    /** Continuous unresponsiveness that counts as a hang. Deliberately long
     *  so legitimate slow work is never mistaken for one. */
    private const val HANG_THRESHOLD_MS = 30_000L

    /** Guards against a second watchdog if start() is ever called twice. */
    private val started = AtomicBoolean(false)

    /** True once a hang has been reported; it is never reset, so at most one
     *  hang is reported per process. */
    private val fired = AtomicBoolean(false)

    /**
     * Set to false when a token is posted, back to true by the main thread
     * when it runs the token. Reading `false` at the next check therefore
     * means the main thread did not run the token for an entire check
     * interval — exactly the condition being detected.
     */
    private val responded = AtomicBoolean(true)

    fun start(context: Context) {
        // Only the first call spawns the thread. Later calls return without effect, even with a
        // different context.
        if (!started.compareAndSet(false, true)) return
        // The thread runs for the life of the process, so it holds only the application context
        // and never an Activity.
        val ctx = context.applicationContext
        Thread {
            try {
                watch(ctx)
            } catch (t: Throwable) {
                // The watchdog itself must never be the thing that crashes
                // the app.
                AppLogger.w(TAG, "Watchdog stopped: ${t.message}")
            }
        }.apply {
            isDaemon = true   // never holds the process open
            name = "main-thread-watchdog"
            priority = Thread.MIN_PRIORITY
        }.start()
    }

    private fun watch(ctx: Context) {
        val main = Handler(Looper.getMainLooper())
        // Give a cold start room to finish before anything is measured.
        Thread.sleep(STARTUP_GRACE_MS)

        var unresponsiveMs = 0L
        while (true) {
            // The flag is read and cleared in one step, so the main thread's set cannot slip
            // between a read and a write.
            if (responded.compareAndSet(true, false)) {
                // Main thread ran our token last cycle — healthy.
                unresponsiveMs = 0L
                // The token is posted only after the flag is cleared. Posting first could let the
                // main thread set true before the clear, and a healthy thread would then read as
                // unresponsive.
                main.post { responded.set(true) }
            } else {
                // Token still outstanding: the main thread is not pumping.
                unresponsiveMs += CHECK_INTERVAL_MS
                // A token posted at T is first found unrun at T+5 s, so the sixth miss in a row
                // (T+30 s) reaches the threshold. Once fired is set, the loop keeps probing but
                // never reports again.
                if (unresponsiveMs >= HANG_THRESHOLD_MS && fired.compareAndSet(false, true)) {
                    reportHang(ctx, unresponsiveMs)
                }
            }
            Thread.sleep(CHECK_INTERVAL_MS)
        }
    }

    private fun reportHang(ctx: Context, unresponsiveMs: Long) {
        // Integer division truncates, so 30000 ms reads as 30s.
        AppLogger.e(TAG, "Main thread unresponsive for ${unresponsiveMs / 1000}s — reporting")
        val frames = safeFrames()
        RemoteLog.report(
            "Main thread frozen",
            "unresponsive for ${unresponsiveMs / 1000}s",
            frames,
            mapOf("stalled_seconds" to (unresponsiveMs / 1000).toString())
        )
        // The stack is read again here, so it can differ slightly from the frames sent above.
        CrashReporter.captureHangAsync(ctx, unresponsiveMs, currentMainStack())
    }

    /** The main thread's current frames, or null when they cannot be read. */
    private fun safeFrames(): Array<StackTraceElement>? =
        try {
            // Reading another thread's stack can throw. The report is still sent, only without
            // frames.
            Looper.getMainLooper().thread.stackTrace
        } catch (_: Throwable) {
            null
        }

    /** The main thread's current stack — what it is stuck *in* is the only
     *  thing that makes a hang diagnosable after the fact. */
    private fun currentMainStack(): String =
        try {
            val thread = Looper.getMainLooper().thread
            buildString {
                appendLine("Thread: ${thread.name} state=${thread.state}")
                thread.stackTrace.forEach { appendLine("  at $it") }
            }
        } catch (t: Throwable) {
            "main thread stack unavailable: ${t.message}"
        }
}
