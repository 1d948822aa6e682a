package com.evrodex.disploy.data.billing

import android.content.Context
import com.evrodex.disploy.utils.AppLogger

/**
 * Caches a sighted Amazon receipt and the time the backend last confirmed it,
 * so a licence can still be treated as usable for a while without the backend.
 */
object LicenseStore {

    private const val TAG = "LicenseStore"

    private const val PREFS = "disploy_license"

    private const val KEY_USER_ID = "amazon_user_id"
    private const val KEY_RECEIPT_ID = "receipt_id"
    private const val KEY_SKU = "sku"
    private const val KEY_CONFIRMED_AT = "server_confirmed_at"
    private const val KEY_SEEN_AT = "device_seen_at"

    data class License(
        val receiptId: String,
        val sku: String,
        val amazonUserId: String,
        /** When the backend last said "yes" for this receipt. */
        val serverConfirmedAtMs: Long,
        /** Last time the device sighted this receipt. */
        val deviceSeenAtMs: Long
    )

    fun load(context: Context): License? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val receipt = p.getString(KEY_RECEIPT_ID, null) ?: return null
        return License(
            receiptId = receipt,
            sku = p.getString(KEY_SKU, "").orEmpty(),
            amazonUserId = p.getString(KEY_USER_ID, "").orEmpty(),
            serverConfirmedAtMs = p.getLong(KEY_CONFIRMED_AT, 0L),
            deviceSeenAtMs = p.getLong(KEY_SEEN_AT, 0L)
        )
    }

    /**
     * Record that the device *just sighted* a receipt. The backend
     * confirmation time is kept when the receipt id is unchanged and reset
     * to 0 for a different receipt.
     */
    fun saveSighting(context: Context, receiptId: String, sku: String, amazonUserId: String) {
        val existing = load(context)
        val confirmed = if (existing?.receiptId == receiptId) {
            existing.serverConfirmedAtMs
        } else 0L

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_RECEIPT_ID, receiptId)
            .putString(KEY_SKU, sku)
            .putString(KEY_USER_ID, amazonUserId)
            .putLong(KEY_CONFIRMED_AT, confirmed)
            .putLong(KEY_SEEN_AT, System.currentTimeMillis())
            .apply()
        AppLogger.i(TAG, "Receipt sighted locally — sku=$sku receipt=$receiptId")
    }

    /** Mark that the backend just said "true" for this receipt id. */
    fun markServerConfirmed(context: Context, receiptId: String) {
        val existing = load(context) ?: return
        if (existing.receiptId != receiptId) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_CONFIRMED_AT, System.currentTimeMillis())
            .apply()
        AppLogger.i(TAG, "Receipt confirmed by backend — $receiptId")
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
        AppLogger.w(TAG, "Stored licence cleared")
    }

    /**
     * Is there still a usable cached licence?
     *
     * Rules:
     *  1. Server confirmed in last 72 hours → valid.
     *  2. Else, valid if the device sighted it within the last 14 days.
     */
    fun isUsable(license: License?, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (license == null) return false
        val sevenDays = 14 * 24 * 3600 * 1000L
        val seventyTwoH = 72 * 3600 * 1000L

        if (license.serverConfirmedAtMs > 0 &&
            (nowMs - license.serverConfirmedAtMs) <= seventyTwoH
        ) return true

        return license.deviceSeenAtMs > 0 &&
                (nowMs - license.deviceSeenAtMs) <= sevenDays
    }
}
