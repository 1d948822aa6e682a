package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.network.NetworkClient

/**
 * Unified app: "Date".
 *
 * The app details don't carry the config itself, only a URL to a
 * preview JSON that does.
 */
object DateApp {

    private const val TAG = "DateApp"

    /** Two-step lookup: app details → preview JSON URL → preview details. */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): AppPreviewDetails {
        val api = NetworkClient.apiService

        val outer = api.getAllAppDetails(mediaTypeId, mediaId, userId)
        val previewUrl = outer.data
        // Blank counts as missing. The check throws IllegalStateException and smart-casts
        // previewUrl to non-null.
        check(!previewUrl.isNullOrBlank()) { "GetAllAppDetails returned no preview-JSON url" }
        AppLogger.i(TAG, "preview json → $previewUrl")

        // Null `apps` fails via error() rather than returning null.
        return NetworkClient.apiService.getAppPreview(previewUrl).apps
            ?: error("Preview JSON carried no app details")
    }

    /** Maps the API's string flags + hex colours straight onto
     *  [DateAppView.Config], with defaults for missing or bad values. */
    fun configOf(details: AppPreviewDetails?): DateAppView.Config = DateAppView.Config(
        mondayStart = details?.startWeek?.trim()?.lowercase()?.startsWith("mon") == true,
        todayOnly = details?.isTodayDate == true,
        accent = parseColor(details?.backgroundColor) ?: DateAppView.DEFAULT_ACCENT,
        onAccent = parseColor(details?.textColor) ?: Color.WHITE,
    )

    /**
     * A failed parse is logged here, but blank or missing input returns null silently.
     */
    private fun parseColor(raw: String?): Int? {
        val hex = raw?.trim()?.removePrefix("#").orEmpty()
        if (hex.isEmpty()) return null
        // Three-digit shorthand doubles each digit, so `0af` becomes `00aaff`.
        val normalised = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
        return try {
            Color.parseColor("#$normalised")
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }
}
