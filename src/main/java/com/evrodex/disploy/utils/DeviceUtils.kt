package com.evrodex.disploy.utils

import android.content.Context
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import com.evrodex.disploy.data.model.GeneratePreviewRequest
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.google.gson.Gson
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

/**
 * What the screen tells the backend about itself, and what it keeps between runs: its id (the
 * `macid` of every request), the `GeneratePreview` register body, the last paired assignment, and
 * the device info last reported. Everything kept lives in the `disploy_device` preferences.
 */
object DeviceUtils {

    private const val TAG = "DeviceUtils"

    private const val PREFS = "disploy_device"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_LAST_ASSIGNMENT = "last_assignment"
    private const val KEY_REPORTED_INFO = "reported_device_info"

    /** What Android hands out instead of the real MAC address. */
    private const val PLACEHOLDER_MAC = "02:00:00:00:00:00"

    private val gson = Gson()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The screen's id, sent as `macid`: the MAC address of the wired or wireless interface, else the
     * ANDROID_ID, else a random id. Kept once found, so the id (and the pairing made with it) stays
     * the same when the MAC later becomes unreadable.
     */
    fun getDeviceId(context: Context): String {
        val p = prefs(context)
        p.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = readMac()
            ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        p.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /** The `GeneratePreview` register body: screen size, id, address, OS, details and app version. */
    fun buildPreviewRequest(context: Context): GeneratePreviewRequest {
        val metrics = realMetrics(context)
        return GeneratePreviewRequest(
            height = metrics.heightPixels,
            width = metrics.widthPixels,
            macId = getDeviceId(context),
            ipAddress = getIpAddress(context),
            os = getOs(),
            screenDetails = getScreenDetails(),
            installedAppVersion = getAppVersion(context)
        )
    }

    /** Keeps a paired assignment so the next start can play it before the backend answers. */
    fun saveLastAssignment(context: Context, response: GeneratePreviewResponse) {
        prefs(context).edit().putString(KEY_LAST_ASSIGNMENT, gson.toJson(response)).apply()
    }

    /** The assignment kept by [saveLastAssignment]; null when none is kept or it cannot be read. */
    fun getLastAssignment(context: Context): GeneratePreviewResponse? {
        val json = prefs(context).getString(KEY_LAST_ASSIGNMENT, null) ?: return null
        return try {
            gson.fromJson(json, GeneratePreviewResponse::class.java)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Cached assignment unreadable — ignoring it: ${e.message}")
            null
        }
    }

    fun clearLastAssignment(context: Context) {
        prefs(context).edit().remove(KEY_LAST_ASSIGNMENT).apply()
    }

    /** Whether the register body differs from the one last marked reported (or none was). */
    fun deviceInfoChanged(context: Context): Boolean =
        prefs(context).getString(KEY_REPORTED_INFO, null) != gson.toJson(buildPreviewRequest(context))

    /** Records the current register body as reported to the backend. */
    fun markDeviceInfoReported(context: Context) {
        prefs(context).edit().putString(KEY_REPORTED_INFO, gson.toJson(buildPreviewRequest(context))).apply()
    }

    fun getOs(): String = "Android ${Build.VERSION.RELEASE}"

    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

    /** The first IPv4 address of an interface that is up, or 0.0.0.0 without one. */
    @Suppress("UNUSED_PARAMETER")
    fun getIpAddress(context: Context): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) {
        null
    } ?: "0.0.0.0"

    /** Maker, model and device name, with the display's size and density. */
    fun getScreenDetails(): String {
        val dm = Resources.getSystem().displayMetrics
        return "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), " +
            "${dm.widthPixels}x${dm.heightPixels} ${dm.densityDpi}dpi"
    }

    fun isSonyBravia(): Boolean =
        listOf(Build.MODEL, Build.DEVICE, Build.PRODUCT).any { it.orEmpty().contains("bravia", ignoreCase = true) }

    fun isMiTV(): Boolean =
        Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) &&
            listOf(Build.MODEL, Build.DEVICE, Build.PRODUCT)
                .any { it.orEmpty().replace(" ", "").contains("mitv", ignoreCase = true) }

    fun logDeviceInfo() {
        AppLogger.i(TAG, "Device: ${getScreenDetails()}, ${getOs()} (SDK ${Build.VERSION.SDK_INT}), brand=${Build.BRAND}")
    }

    /** The full size of the default display, system bars included. */
    private fun realMetrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)
        @Suppress("DEPRECATION")
        display.getRealMetrics(dm)
        return dm
    }

    /** The MAC of eth0, then wlan0, then any other interface; null when none is readable. */
    private fun readMac(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { !it.isLoopback }
            .sortedBy { when (it.name) { "eth0" -> 0; "wlan0" -> 1; else -> 2 } }
            .mapNotNull { it.hardwareAddress?.takeIf { bytes -> bytes.size == 6 } }
            .map { bytes -> bytes.joinToString(":") { "%02X".format(it) } }
            .firstOrNull { it != PLACEHOLDER_MAC && it != "00:00:00:00:00:00" }
    } catch (e: Exception) {
        null
    }
}
