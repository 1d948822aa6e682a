/*
 * Collects crash, remote-requested diagnostic and main-thread freeze reports into text files under
 * the app's private crash_reports directory and hands them to CrashMailer. A fatal exception is
 * written synchronously by the uncaught-exception handler and is sent only when
 * sendPendingReportsAsync next runs. Diagnostic and freeze captures build their body on a daemon
 * thread and write it. They then call sendPending, which mails every file on disk oldest first and
 * deletes each one that went out. sendPending is synchronized on the object, so the crash
 * handler's sender, capture threads and retries never mail the same file twice at once. A report
 * still on disk after that first attempt is mirrored to external storage and retried from the same
 * thread.
 */
package com.evrodex.disploy.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.evrodex.disploy.PreviewActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Captures unexpected crashes, user-requested screen diagnostics and screen
 * freezes. Every report carries system info, the deviceId (MAC), the app
 * version, the app state, the last 5 minutes of logs and the logcat of this
 * app. Reports are written to
 * `filesDir/crash_reports/<prefix><macId>_<timestamp>.txt` and mailed by
 * [CrashMailer].
 *
 * Three sources share one capture()/send pipeline:
 *  - crash_* — fatal uncaught exception (the previous default handler still runs)
 *  - diag_*  — user-requested diagnostic from the TV remote
 *  - hang_*  — main thread stopped responding
 *
 * Delivery: sendPendingReportsAsync sends everything still on disk, and a
 * freshly captured report that could not be delivered is retried after
 * 20s/60s/3min. Undelivered files are also best-effort-mirrored to the
 * app-specific external files dir under diagnostics/.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val DIR = "crash_reports"
    private const val CRASH_PREFIX = "crash_"
    private const val DIAG_PREFIX = "diag_"
    private const val HANG_PREFIX = "hang_"

    private const val MAX_INLINE_CHARS = 200_000
    private const val MAX_EXTERNAL_COPIES = 5
    private const val CRASH_LOGCAT_TIMEOUT_MS = 2_500L

    @Volatile private var appContext: Context? = null
    /**
     * Captured before this handler replaces it, so that the platform's default crash handling
     * still runs afterwards.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** Install the handler for fatal crashes. */
    fun install(context: Context) {
        appContext = context.applicationContext
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The report is only written here, on the crashing thread, because the process is about to
        // die. Mailing happens on a later sendPendingReportsAsync call.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                writeReport(thread, throwable)
            } catch (_: Throwable) {
                // Never throw while handling a crash.
            }
            // Chained last so the report file is on disk before the previous handler runs.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /** Sends every pending crash/diagnostic/hang report on a daemon thread. */
    fun sendPendingReportsAsync(context: Context) {
        // The application context is kept so the background thread holds no Activity.
        val ctx = context.applicationContext
        Thread {
            try {
                sendPending(ctx)
            } catch (e: Throwable) {
                AppLogger.e(TAG, "Pending report send failed: ${e.message}", e)
            }
        }.apply {
            isDaemon = true
            name = "crash-report-sender"
            start()
        }
    }

    /** Captures + sends a full diagnostic report requested from the TV remote. */
    fun captureDiagnosticAsync(
        context: Context,
        trigger: String,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        capture(
            context = context,
            prefix = DIAG_PREFIX,
            title = "Disploy Diagnostic Report",
            trigger = trigger,
            extraTitle = null,
            extra = null,
            logcatTimeoutMs = 6_000L,
            onResult = onResult
        )
    }

    /** Fired when the main thread stops responding. */
    fun captureHangAsync(context: Context, stalledMs: Long, mainThreadStack: String) {
        // Integer division truncates the stall duration, so a stall of 12_500 ms is reported as
        // "12s".
        capture(
            context = context,
            prefix = HANG_PREFIX,
            title = "Disploy Freeze Report",
            trigger = "main thread unresponsive for ${stalledMs / 1000}s",
            extraTitle = "MAIN THREAD STACK",
            extra = mainThreadStack,
            logcatTimeoutMs = 6_000L,
            onResult = null
        )
    }

    /**
     * Shared pipeline for user-triggered and freeze reports: write file →
     * send → retry until delivered. Network I/O on a daemon thread.
     */
    private fun capture(
        context: Context,
        prefix: String,
        title: String,
        trigger: String,
        extraTitle: String?,
        extra: String?,
        logcatTimeoutMs: Long,
        onResult: ((Boolean) -> Unit)?
    ) {
        val ctx = context.applicationContext
        Thread {
            var sent = false
            var report: File? = null
            try {
                // A failing device-id lookup falls back to "unknown", which then appears in the
                // file name and the subject.
                val macId = safe { DeviceUtils.getDeviceId(ctx) } ?: "unknown"
                val at = System.currentTimeMillis()
                val body = buildReport(ctx, title, trigger, macId, at, extraTitle, extra, logcatTimeoutMs)
                RemoteLog.identify(macId)
                // The app state is flattened to a single line by replacing newlines with ';' so
                // that it fits into one map value.
                RemoteLog.report(title, trigger, null,
                    mapOf("mac" to macId, "state" to (safe { state(ctx).replace('\n', ';') } ?: "unknown")))
                // A failed write leaves report null, which selects the inline-mail branch below
                // and also skips the retry loop.
                report = safe { write(ctx, prefix, macId, at, body) }

                val target = report
                if (target != null) {
                    // sendPending mails every pending file, not just this one. This report counts
                    // as sent only when its path is missing from the returned undelivered list.
                    sent = delivered(target, sendPending(ctx))
                } else {
                    // Flash could not write the file — try to mail the body inline.
                    AppLogger.w(TAG, "Report file could not be written — mailing inline")
                    // Without a file there is nothing to attach, so the body itself is mailed, cut
                    // to its first MAX_INLINE_CHARS (200_000) characters.
                    sent = CrashMailer.send("$title — $macId", body.take(MAX_INLINE_CHARS), null)
                }
            } catch (e: Throwable) {
                AppLogger.e(TAG, "Report capture failed: ${e.message}", e)
            }
            // The callback runs on this worker thread, not on the main thread. It is wrapped in
            // safe so that an exception thrown by the caller cannot stop the mirror and retry
            // steps.
            onResult?.let { cb -> safe { cb(sent) } }
            // A report not delivered on the first attempt is copied out and
            // retried on a schedule while the report file still exists.
            if (!sent && report != null) {
                mirrorToExternal(ctx)
                retryLater(ctx, report)
            }
        }.apply {
            isDaemon = true
            name = "report-sender"
            start()
        }
    }

    /**
     * Any file absent from the list counts as delivered. That includes a file that sendPending
     * deleted after a successful send, and one that prune removed.
     */
    private fun delivered(target: File, pending: List<File>): Boolean =
        pending.none { it.absolutePath == target.absolutePath }

    /** Retry schedule for reports still on disk: 20s, 1min, 3min. */
    private fun retryLater(ctx: Context, target: File) {
        // The waits are sequential, so the last attempt happens about 4 minutes 20 seconds after
        // the first. The capture thread stays alive for that whole time.
        for (waitMs in longArrayOf(20_000L, 60_000L, 180_000L)) {
            try {
                Thread.sleep(waitMs)
            } catch (_: InterruptedException) {
                return
            }
            // Another trigger's sendPending may already have mailed and deleted this file, which
            // ends the schedule early.
            if (!target.exists()) return // already sent and deleted
            val ok = try {
                delivered(target, sendPending(ctx))
            } catch (e: Throwable) {
                AppLogger.w(TAG, "Report retry failed: ${e.message}")
                false
            }
            if (ok) {
                AppLogger.i(TAG, "Report delivered on retry")
                return
            }
        }
        AppLogger.w(TAG, "Report still pending — will retry on next app start")
    }

    /**
     * Sends every report file currently on disk. Guarded so concurrent
     * triggers cannot double-send. Returns the files it could NOT deliver
     * (reports that failed or had no mailer configured yet).
     */
    @Synchronized
    private fun sendPending(ctx: Context): List<File> {
        val dir = File(ctx.filesDir, DIR)
        if (!dir.isDirectory) return emptyList()
        // Files are sorted by modification time ascending, so the oldest reports are pruned first
        // and also mailed first.
        val reports = dir.listFiles { f -> f.isFile && f.name.endsWith(".txt") }
            ?.sortedBy { it.lastModified() } ?: emptyList()
        if (reports.isEmpty()) return emptyList()
        // prune deletes files but the local list still names them. That is why the loop below
        // skips any report that no longer exists.
        prune(reports)

        if (!CrashReportConfig.isConfigured()) {
            AppLogger.w(TAG, "${reports.size} pending report(s) held — mailer not configured yet")
            // Every report is returned as undelivered, so callers keep them on disk and the retry
            // schedule continues.
            return reports
        }

        val undelivered = mutableListOf<File>()
        for (report in reports) {
            if (!report.exists()) continue
            if (CrashMailer.send(subjectFor(report), bodyFor(report), report)) {
                // The file is removed only after CrashMailer.send returns true, so a failed send
                // leaves it for the next pass.
                report.delete()
            } else {
                undelivered.add(report)
            }
        }
        return undelivered
    }

    /**
     * The kind is read back from the file-name prefix. Any name without the diag_ or hang_ prefix
     * is treated as a crash.
     */
    private fun kindOf(name: String): String = when {
        name.startsWith(DIAG_PREFIX) -> "diagnostic"
        name.startsWith(HANG_PREFIX) -> "freeze"
        else -> "crash"
    }

    private fun subjectFor(report: File): String {
        val mac = extractMac(report.name)
        return "Disploy ${kindOf(report.name)} — $mac"
    }

    private fun bodyFor(report: File): String {
        val mac = extractMac(report.name)
        val kind = kindOf(report.name)
        val lead = when (kind) {
            "diagnostic" -> "A Disploy screen diagnostic report was requested from the TV remote."
            "freeze" -> "A Disploy screen stopped responding — the main thread was blocked."
            else -> "A Disploy screen crashed."
        }
        // The body is a short fixed text. The full report reaches the recipient only through the
        // file passed as the attachment in sendPending.
        return "$lead\n\nMAC ID: $mac\n\nDevice details, app state and the last 5 minutes of logs are attached."
    }

    // --- Capture ---

    private fun writeReport(thread: Thread, throwable: Throwable) {
        val ctx = appContext ?: return
        val at = System.currentTimeMillis()
        val macId = safe { DeviceUtils.getDeviceId(ctx) } ?: "unknown"

        // Every section reads from a different source. This mirrors buildReport, but without the
        // reachability probe, and uses a shorter logcat timeout so the crashing thread is not held
        // for long.
        val body = buildString {
            append("Disploy Crash Report\n")
            append(header(ctx, macId, at)).append('\n')
            append("\n===== FATAL EXCEPTION =====\n")
            append("Thread: ").append(thread.name).append('\n')
            append(Log.getStackTraceString(throwable))
            append("\n===== APP STATE =====\n")
            append(state(ctx))
            append("\n\n===== LAST 5 MINUTES OF LOGS =====\n")
            append(CrashLogBuffer.snapshot())
            append("\n\n===== LAST 5 MINUTES OF LOGCAT (THIS APP ONLY) =====\n")
            append(logcat(CRASH_LOGCAT_TIMEOUT_MS))
            append('\n')
        }

        write(ctx, CRASH_PREFIX, macId, at, body)
    }

    /** Shared report body: state + reachability + optional extra section + buffers. */
    private fun buildReport(
        ctx: Context,
        title: String,
        trigger: String,
        macId: String,
        at: Long,
        extraTitle: String?,
        extra: String?,
        logcatTimeoutMs: Long
    ): String = buildString {
        append(title).append('\n')
        append("Trigger      : ").append(trigger).append('\n')
        append(header(ctx, macId, at))
        append("\n\n===== APP STATE =====\n")
        append(state(ctx))
        append("\n\n===== HOST REACHABILITY =====\n")
        append(safe { reachability() } ?: "probe unavailable")
        if (extraTitle != null && extra != null) {
            append("\n\n===== ").append(extraTitle).append(" =====\n")
            append(extra)
        }
        append("\n\n===== LAST 5 MINUTES OF LOGS =====\n")
        append(CrashLogBuffer.snapshot())
        append("\n\n===== LAST 5 MINUTES OF LOGCAT (THIS APP ONLY) =====\n")
        append(logcat(logcatTimeoutMs))
        append('\n')
    }

    /**
     * A null result or a blank dump both render as the fallback text.
     */
    private fun logcat(timeoutMs: Long): String =
        safe { LogcatDump.capture(timeoutMs) }.orEmpty().ifBlank { "unavailable on this device" }

    private fun write(ctx: Context, prefix: String, macId: String, at: Long, body: String): File {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example,
        // "AA:BB:CC" becomes "AA_BB_CC", which keeps the id valid in a file name.
        val safeId = macId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Stamps have one-second resolution, so two reports of the same kind and device within the
        // same second get the same name, and the second overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(at))
        val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
        // The name has the form prefix + id + "_" + stamp + ".txt". extractMac parses this layout
        // back, so the two must change together.
        return File(dir, "$prefix${safeId}_$stamp.txt").apply { writeText(body) }
    }

    private fun header(ctx: Context, macId: String, at: Long): String {
        // The pattern includes the time-zone name, so report times can be read without knowing the
        // device's zone.
        val whenText = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", java.util.Locale.US).format(java.util.Date(at))
        return buildString {
            append("Time         : ").append(whenText).append('\n')
            append("MAC ID       : ").append(macId).append('\n')
            append("OS           : ").append(safe { DeviceUtils.getOs() } ?: "unknown").append('\n')
            append("Android      : ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("Manufacturer : ").append(Build.MANUFACTURER).append('\n')
            append("Brand        : ").append(Build.BRAND).append('\n')
            append("Model        : ").append(Build.MODEL).append('\n')
            append("Device       : ").append(Build.DEVICE).append('\n')
            append("Product      : ").append(Build.PRODUCT).append('\n')
            append("App Version  : ").append(safe { DeviceUtils.getAppVersion(ctx) } ?: "unknown").append('\n')
            append("Max decode   : ").append(safe { DecoderCapability.maxLabel() } ?: "unknown").append('\n')
            append("Decoders     : ").append(safe { DecoderCapability.detail() } ?: "unknown").append('\n')
            append("Details      : ").append(safe { DeviceUtils.getScreenDetails() } ?: "unknown")
        }
    }

    private fun state(ctx: Context): String = buildString {
        val rt = Runtime.getRuntime()
        // Used heap is total minus free, in whole megabytes by integer division. For example, 64
        // MB total with 16 MB free gives "48 MB used".
        val usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
        val maxMb = rt.maxMemory() / (1024 * 1024)
        append("Screen showing : ").append(
            if (safe { PreviewActivity.isShowing } == true) "player" else "loader / pairing"
        ).append('\n')
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and is printed
        // here in whole seconds.
        append("Since boot     : ").append(SystemClock.elapsedRealtime() / 1000).append("s\n")
        append("Network        : ").append(safe { networkSummary(ctx) } ?: "unknown").append('\n')
        append("Local IP       : ").append(safe { DeviceUtils.getIpAddress(ctx) } ?: "unknown").append('\n')
        append("Heap           : ").append(usedMb).append(" MB used of ").append(maxMb).append(" MB")
    }

    /** Probe the hosts the player/loader depend on, in parallel with short timeouts. */
    private fun reachability(): String {
        // One thread per target, so all probes run at once and the slowest host bounds the total
        // wait rather than the sum of all waits.
        val pool = Executors.newFixedThreadPool(REACHABILITY_TARGETS.size)
        return try {
            REACHABILITY_TARGETS
                .map { url -> url to pool.submit<String> { probe(url) } }
                .joinToString("\n") { (url, task) ->
                    val result = try {
                        // Each result is awaited for the probe timeout plus 2 s (6000 ms) before
                        // it is rendered as "no result" with the exception class name.
                        task.get(REACHABILITY_TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS)
                    } catch (e: Exception) {
                        "no result (${e.javaClass.simpleName})"
                    }
                    "  ${url.padEnd(46)} → $result"
                }
        } finally {
            // Interrupts any probe still running so that no pool thread outlives the report.
            pool.shutdownNow()
        }
    }

    /**
     * A HEAD request avoids downloading a body. Any HTTP status, including 4xx or 5xx, counts as
     * reachable and renders as, for example, "HTTP 204 in 85ms".
     */
    private fun probe(url: String): String {
        val start = SystemClock.elapsedRealtime()
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                // The connect and read limits are each 4000 ms, so a single probe can take up to
                // about 8 s in total.
                connectTimeout = REACHABILITY_TIMEOUT_MS.toInt()
                readTimeout = REACHABILITY_TIMEOUT_MS.toInt()
                instanceFollowRedirects = true
            }
            try {
                val code = conn.responseCode
                val elapsed = SystemClock.elapsedRealtime() - start
                "HTTP $code in ${elapsed}ms"
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - start
            "UNREACHABLE after ${elapsed}ms — ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun networkSummary(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "connectivity service unavailable"
        val net = cm.activeNetwork ?: return "no active network"
        val caps = cm.getNetworkCapabilities(net) ?: return "active network, capabilities unknown"
        // Ethernet is checked before Wi-Fi and cellular, so a network reporting several transports
        // is labelled by the first match in that order.
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // VALIDATED indicates that the system's connectivity check succeeded on the network, which
        // is stronger than the INTERNET capability alone.
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return "$kind, internet=$internet, validated=$validated"
    }

    /**
     * Best-effort copy of every report into diagnostics/ under the app-specific
     * external files dir. No new permissions — app-specific external storage is
     * always accessible to the app. Keeps the newest 5 copies.
     */
    private fun mirrorToExternal(ctx: Context) {
        try {
            @Suppress("SpellCheckingInspection")
            val base = ctx.getExternalFilesDir(null) ?: return
            val outDir = File(base, "diagnostics").apply { mkdirs() }
            val inDir = File(ctx.filesDir, DIR)
            // Every pending report is copied, not only the one that failed, so each call refreshes
            // all copies.
            val pending = inDir.listFiles { f -> f.isFile && f.name.endsWith(".txt") } ?: return
            pending.forEach { src ->
                File(outDir, src.name).writeText(src.readText())
            }
            val copies = outDir.listFiles { f -> f.isFile }
                ?.sortedBy { it.lastModified() } ?: return
            val excess = copies.size - MAX_EXTERNAL_COPIES
            if (excess > 0) copies.take(excess).forEach { it.delete() }
            AppLogger.i(TAG, "Report copy kept at ${outDir.absolutePath}")
        } catch (e: Throwable) {
            AppLogger.w(TAG, "External copy failed: ${e.message}")
        }
    }

    /** Bounds on-device storage — keep the newest 20 reports. */
    private fun prune(reports: List<File>) {
        // For example, a list one file longer than MAX_PENDING_REPORTS deletes just its oldest
        // entry, because the list arrives sorted oldest first.
        val excess = reports.size - CrashReportConfig.MAX_PENDING_REPORTS
        if (excess <= 0) return
        reports.take(excess).forEach { it.delete() }
    }

    /**
     * The group is greedy but must be followed by the stamp, so "hang_AA_BB_CC_<8 digits>-<6
     * digits>.txt" yields "AA_BB_CC". This is the sanitized id, not the raw MAC. Names that do not
     * match this pattern yield "unknown".
     */
    private fun extractMac(fileName: String): String =
        Regex("^(?:crash|diag|hang)_(.+)_\\d{8}-\\d{6}\\.txt$")
            .find(fileName)?.groupValues?.get(1) ?: "unknown"

    /** Run a capture step without letting it abort the report — a failed
     *  section just renders as nothing instead of losing the whole report. */
    private inline fun <T> safe(block: () -> T?): T? = try {
        // Catching Throwable also swallows Errors such as OutOfMemoryError, so any failing step
        // simply becomes null and its fallback text.
        block()
    } catch (_: Throwable) {
        null
    }

    // Hosts probed for every diagnostic and freeze report.
    private const val REACHABILITY_TIMEOUT_MS = 4_000L
    /**
     * Every entry gets its own thread in reachability, so adding hosts also adds threads.
     */
    private val REACHABILITY_TARGETS = listOf(
        "https://back.signage.example/",
        "https://web.signage.example/",
        "https://www.youtube.com/iframe_api",
        "https://www.youtube-nocookie.com/iframe_api",
        "https://i.ytimg.com/generate_204"
    )
}
