package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.AqiDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Orchestrates the **Air Quality** app's dynamic details. Two steps, strictly in order, and a
 * failure at either step is thrown to the caller:
 *
 *  1. `GetAllAppDetails` → the preview-JSON url (`AppDetailsResponse.data`).
 *  2. `GET` that url → the preview JSON; we read its `apps` details.
 *
 * [configOf] then maps those details to an [AqiAppView.Config] — a default (empty) one when the
 * details are absent or carry no location/reading.
 */
object AqiApp {

    private const val TAG = "AqiApp"

    /** Sentinel shown when the backend sends no reading for one side. */
    private const val NOT_AVAILABLE = "N/A"

    /**
     * Runs the two-step load. Returns the preview JSON's [AqiDetails] on success; throws to signal
     * failure.
     *
     * Throws if the details call yields no preview url, or the preview JSON carries no app details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): AqiDetails {
        // Step 1 — the preview-JSON url. A null/blank `data` is a failure, not an empty app.
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is treated like a null one. error() throws IllegalStateException to the
        // caller.
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")

        // Step 2 — fetch + parse the preview payload; surface its `apps` node.
        val preview = NetworkClient.apiService.getAqiPreview(previewUrl)
        // A missing apps node is a failure, so the caller never gets null details.
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Maps parsed AQI [details] into the [AqiAppView.Config] the player renders. The readings come
     * from the first row of `subtable`.
     *
     * Returns a default config when [details] is null, or when it carries NO `location` AND neither
     * reading, so an empty/placeholder payload is skipped rather than drawn blank.
     *
     * Visibility comes from `indexesToDisplay` ([indexesOf]); a null value defaults to BOTH shown.
     * A missing reading shows [NOT_AVAILABLE].
     */
    fun configOf(details: AqiDetails?): AqiAppView.Config {
        if (details == null) {
            return AqiAppView.Config()
        }

        // Only the first row is read. A null or empty subtable leaves both readings empty, and
        // they then show N/A.
        val reading = details.subtable?.firstOrNull()
        // Trimmed so a whitespace-only reading counts as missing.
        val aqiReading = reading?.aqi?.trim() ?: ""
        val heatReading = reading?.heatIndex?.trim() ?: ""
        val locationText = details.location?.trim() ?: ""
        val (showAqi, showHeat) = indexesOf(details.indexesToDisplay)

        // Skip on empty data: no location AND no reading → the app has nothing to show.
        if (locationText.isEmpty() && aqiReading.isEmpty() && heatReading.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no location and no reading")
            return AqiAppView.Config()
        }

        // Absent reading → the "N/A" sentinel.
        val config = AqiAppView.Config(
            true,
            locationText,
            aqiReading.ifEmpty { NOT_AVAILABLE },
            heatReading.ifEmpty { NOT_AVAILABLE },
            showAqi,
            showHeat,
            // Null/unparseable falls back to the view's default background.
            parseColor(details.bgColor) ?: AqiAppView.DEFAULT_BG
        )
        AppLogger.i(
            TAG,
            "resolved → location='${config.location}' aqi='${config.aqi}' heat='${config.heatIndex}' " +
                "showAqi=${config.showAqi} showHeat=${config.showHeat} unit=${reading?.unit}"
        )
        return config
    }

    /**
     * The reading sides to show from the backend's `indexesToDisplay` value (case-insensitive, with
     * everything but letters and digits stripped). `AQI`/`Air Quality` shows only the AQI side;
     * `Heat`/`Heat Index` shows only the heat side; any other value shows both. A NULL value also
     * defaults to BOTH. See [AqiDetails.indexesToDisplay].
     */
    private fun indexesOf(raw: String?): Pair<Boolean, Boolean> =
        when (raw?.lowercase(Locale.ENGLISH)?.filter { it.isLetterOrDigit() }) {
            "aqi", "airquality" -> true to false
            "heat", "heatindex" -> false to true
            else -> true to true // "both", an unrecognised value, or null → both sides shown
        }

    /**
     * Parses a hex colour string (leading `#` optional) with [Color.parseColor], or returns null
     * when absent/unparseable (caller falls back to the default). A short `RGB` form is expanded
     * to `RRGGBB` first.
     */
    private fun parseColor(raw: String?): Int? {
        // A null, or blank after trimming and dropping "#", returns null.
        var hex = raw?.trim()?.removePrefix("#") ?: return null
        if (hex.isEmpty()) return null
        // For example, "f0a" becomes "ff00aa". Other lengths pass through unchanged.
        if (hex.length == 3) hex = hex.map { "$it$it" }.joinToString("") // #RGB → #RRGGBB
        return try {
            // Accepts #RRGGBB or #AARRGGBB. Any other form throws IllegalArgumentException, which
            // maps to null here.
            Color.parseColor("#$hex")
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }
}
