package com.evrodex.disploy.utils

import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Breadcrumbs and handled-failure reports, sent to Crashlytics.
 *
 * Any Throwable from Crashlytics (for example when it was never initialised)
 * latches this object off for the rest of the process, so logging here can
 * never crash the app.
 */
object RemoteLog {

    /** Latched after the first failure. */
    @Volatile
    private var disabled = false

    /** A breadcrumb, shipped with the next report. */
    fun log(level: String, tag: String, message: String) {
        if (disabled) return
        // runCatching catches any Throwable, not just Exception. After the first failure, every
        // call here returns straight away.
        runCatching { FirebaseCrashlytics.getInstance().log("$level/$tag: $message") }
            .onFailure { disabled = true }
    }

    /**
     * One handled failure, reported without crashing.
     *
     * Device brand, model and SDK level are attached as custom keys, along with
     * [keys]. When [frames] is given and not empty, it becomes the stack trace of
     * the reported exception.
     */
    fun report(
        name: String,
        detail: String,
        frames: Array<StackTraceElement>? = null,
        keys: Map<String, String> = emptyMap()
    ) {
        if (disabled) return
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Custom keys stay set on the shared Crashlytics instance, so keys from earlier
            // reports also ride along with this one unless they are overwritten.
            crashlytics.setCustomKey("brand", Build.BRAND)
            crashlytics.setCustomKey("model", Build.MODEL)
            crashlytics.setCustomKey("sdk", Build.VERSION.SDK_INT)
            for ((key, value) in keys) crashlytics.setCustomKey(key, value)
            DisployReport("$name — $detail").apply {
                // Without the given frames, the stack trace would point at this line inside
                // RemoteLog rather than at the failure being reported.
                if (!frames.isNullOrEmpty()) stackTrace = frames
            }.let(crashlytics::recordException)
            // This asks Crashlytics to upload pending reports now instead of leaving them queued.
            crashlytics.sendUnsentReports()
        }.onFailure { disabled = true }
    }

    /** Sets the device's MAC id as the user on every report from here on. */
    fun identify(macId: String) {
        if (disabled) return
        runCatching { FirebaseCrashlytics.getInstance().setUserId(macId) }
            .onFailure { disabled = true }
    }

    /** The exception type every [report] is recorded as. */
    private class DisployReport(message: String) : Exception(message)
}
