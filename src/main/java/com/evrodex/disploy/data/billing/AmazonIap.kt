package com.evrodex.disploy.data.billing

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.evrodex.disploy.utils.AppLogger

/**
 * Detects whether the Amazon In-App Purchasing service is usable on this
 * device. Available when any of these holds:
 *  - The app was installed from the Amazon Appstore (installer package
 *    com.amazon.venezia).
 *  - The Amazon Appstore package is installed.
 *  - The device manufacturer is "Amazon".
 * The result is cached for the life of the process.
 */
object AmazonIap {

    private const val TAG = "AmazonIap"
    private const val APPSTORE_PACKAGE = "com.amazon.venezia"

    /**
     * Volatile so a value written on one thread is seen by others; threads racing past the null
     * check each compute and write the result.
     */
    @Volatile
    private var cached: Boolean? = null

    fun isAvailable(context: Context): Boolean {
        // A cached false is returned as well as a cached true, so an Appstore installed later is
        // not seen until the process restarts.
        cached?.let { return it }

        val installer = installerOf(context)
        val installedFromAmazon = installer == APPSTORE_PACKAGE ||
            isPackageInstalled(context, APPSTORE_PACKAGE)

        val byManufacturer = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

        val available = installedFromAmazon || byManufacturer

        cached = available
        AppLogger.i(
            TAG,
            "Amazon IAP available=$available (manufacturer=${Build.MANUFACTURER}, " +
                "installer=$installer)"
        )
        return available
    }

    /**
     * True when PurchasingService is in sandbox (test) mode. Reads
     * IS_SANDBOX_MODE reflectively so a missing field never crashes; falls
     * back to whether the app is debuggable.
     */
    fun isSandbox(context: Context): Boolean {
        return try {
            val cls = Class.forName("com.amazon.device.iap.PurchasingService")
            val field = cls.getField("IS_SANDBOX_MODE")
            // getBoolean(null) reads a static field; a missing class or field throws and falls to
            // the catch.
            field.getBoolean(null)
        } catch (t: Throwable) {
            AppLogger.d(TAG, "IS_SANDBOX_MODE unavailable in this SDK — falling back to build type")
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
    }

    @Suppress("DEPRECATION")
    private fun installerOf(context: Context): String? {
        return try {
            val pm = context.packageManager
            // getInstallSourceInfo exists from API 30 (R); older devices use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                pm.getInstallerPackageName(context.packageName)
            }
        } catch (t: Throwable) {
            AppLogger.d(TAG, "Installer lookup failed: ${t.message}")
            // A failed lookup only defeats the installer test; the package and manufacturer checks
            // still run.
            null
        }
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
