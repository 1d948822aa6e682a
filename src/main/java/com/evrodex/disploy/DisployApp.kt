package com.evrodex.disploy

import android.app.Application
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
        PurchaseManager.register(this)
        CrashReporter.install(this)
        CrashReporter.sendPendingReportsAsync(this)
        MainThreadWatchdog.start(this)
        // Probe decoder capability early, at app start.
        DecoderCapability.warmUp()
    }
}
