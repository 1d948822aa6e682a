package com.evrodex.disploy

import android.app.Application
import android.content.Context
import com.evrodex.disploy.data.billing.PurchaseManager
import com.evrodex.disploy.utils.CrashReporter
import com.evrodex.disploy.utils.DecoderCapability
import com.evrodex.disploy.utils.MainThreadWatchdog

class DisployApp : Application() {
    /**
     * Android runs this once per process before creating any activity, service or receiver, so
     * these registrations precede all components.
     */
    override fun onCreate() {
        super.onCreate()
        initialize(this)
    }

    companion object {
        private var initialized = false

        /** The start-up, once per process: also called by a receiver that may run before it. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            if (initialized) return
            initialized = true
            PurchaseManager.register(context)
            CrashReporter.install(context)
            CrashReporter.sendPendingReportsAsync(context)
            MainThreadWatchdog.start(context)
            // Probe decoder capability early, at app start.
            DecoderCapability.warmUp()
        }
    }
}
