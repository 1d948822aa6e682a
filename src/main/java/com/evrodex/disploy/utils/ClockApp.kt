package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.WorldClockPoint
import com.evrodex.disploy.data.model.WorldClockRequest
import com.evrodex.disploy.data.network.NetworkClient
import retrofit2.HttpException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The Clock app. A place-aware clock that tries to keep the time of the place it describes,
 * asking the world-clock service for the time at the app's latitude/longitude and falling back
 * to the TV's own timezone whenever that isn't possible.
 */
object ClockApp {

    private const val TAG = "ClockApp"

    /**
     * World-clock API route. When it answers 404 or 405 the route is treated as absent and
     * [clockOffset] falls back to the TV's own timezone.
     */
    const val TIME_PATH = "Common/GetTimeByCoordinates"

    /**
     * Set once the world-clock route has been seen not to exist, so it isn't asked again and the
     * same failure isn't logged for every clock app on the device.
     */
    @Volatile
    private var routeMissing = false

    private const val HTTP_NOT_FOUND = 404

    /** 405 is also treated as "the route does not exist" — see [TIME_PATH]. */
    private const val HTTP_METHOD_NOT_ALLOWED = 405

    /**
     * The world-clock stamp's wall-clock fields, e.g. "2026-04-27T13:47:12" out of
     * "2026-04-27T13:47:12.873Z". [parseWallClock] strips fractions and zone markers first.
     * If the stamp doesn't read, [parseWallClock] returns null and the clock runs on the TV's own time.
     */
    private val WALL_CLOCK = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply {
        // The stamp's wall-clock fields are read as if they were UTC, so subtracting the true UTC
        // "now" leaves the place's own offset from UTC.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Re-time a clock the caller is already showing, without reloading the app: asks the
     * world-clock service again through [clockOffset].
     *
     * Caches and returns the new offset, so the caller can re-push it to the view.
     */
    suspend fun refreshOffset(details: AppPreviewDetails): Long =
        clockOffset(details).also { details.resolvedClockOffsetMs = it }

    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): AppPreviewDetails {
        val preview = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is rejected the same way as a null one.
        val url = preview.data.takeUnless { it.isNullOrBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $url")

        val details = NetworkClient.apiService.getAppPreview(url).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")

        // `clockOffset` catches its own failures, so `resolve` throws only when the preview
        // lookups fail.
        details.resolvedClockOffsetMs = clockOffset(details)
        return details
    }

    /** The app's saved settings -> the view's config. */
    fun configOf(details: AppPreviewDetails?): ClockAppView.Config {
        // With no details the view gets its default config.
        if (details == null) return ClockAppView.Config()
        return ClockAppView.Config(
            hasData = true,
            style = styleOf(details.clockStyle),
            is12Hour = details.is12HourFormat,
            showDate = details.isDisplayDate,
            showSeconds = details.isDisplaySecond,
            portrait = isPortrait(details.screenOrientation),
            background = parseColor(details.bgColor) ?: ClockAppView.DEFAULT_BG,
            location = details.location?.trim().orEmpty(),
            offsetMs = details.resolvedClockOffsetMs ?: deviceOffset()
        )
    }

    /**
     * Matching ignores case and surrounding spaces. A null style is logged and drawn as Digital
     * too.
     */
    private fun styleOf(raw: String?): ClockAppView.Style = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "digital" -> ClockAppView.Style.DIGITAL
        "flip" -> ClockAppView.Style.FLIP
        "simple" -> ClockAppView.Style.SIMPLE
        else -> {
            AppLogger.w(TAG, "unrecognised clockStyle '$raw' — drawing Digital")
            ClockAppView.Style.DIGITAL
        }
    }

    // Numeric orientations 90/270 (degrees) or 2/4 count as portrait; anything else is landscape.
    private fun isPortrait(raw: String?): Boolean {
        if (raw == null) return false
        // A value like "90.0" reads as 90, and fractions are truncated, so "270.5" counts as 270.
        // Non-numeric text is landscape.
        val degrees = raw.trim().toDoubleOrNull()?.toInt() ?: return false
        return degrees == 90 || degrees == 270 || degrees == 2 || degrees == 4
    }

    /**
     * How far "now" is from the wall clock at the clock's own coordinates, in milliseconds.
     *
     *   face = now + offset
     *
     * Read from the world-clock service. Without coordinates, when the route is known to be
     * missing, or when the service can't be reached or answers nothing usable, the TV's own
     * timezone offset is used instead; each fallback is logged.
     */
    private suspend fun clockOffset(app: AppPreviewDetails): Long {
        val lat = app.latitude?.trim().orEmpty()
        val lng = app.longitude?.trim().orEmpty()
        // Both coordinates must be present. One alone is not enough to ask the service.
        if (lat.isEmpty() || lng.isEmpty()) {
            AppLogger.i(TAG, "no coordinates on the app — clock runs on this TV's own time")
            return deviceOffset()
        }

        // The route was already found missing; don't ask again.
        if (routeMissing) return deviceOffset()

        return try {
            val reply = NetworkClient.apiService.getTimeByCoordinates(
                TIME_PATH,
                WorldClockRequest(listOf(WorldClockPoint(lat, lng)))
            )
            // Only one point is sent, so only the first returned time is used. A null or empty
            // list falls back below.
            val raw = reply.times?.firstOrNull()?.date
            val wallMs = parseWallClock(raw)
            if (wallMs == null) {
                AppLogger.w(TAG, "world clock answered with no usable Date ('$raw') — using this TV's own time")
                return deviceOffset()
            }
            // offset such that deviceNow + offset === wallMs
            wallMs - System.currentTimeMillis().also {
                AppLogger.i(TAG, "world clock for $lat,$lng → '$raw' (offset ${(wallMs - it) / 1000}s)")
            }
        } catch (e: HttpException) {
            // 404 and 405 mean the route does not exist; remember that and stop asking.
            if (e.code() == HTTP_NOT_FOUND || e.code() == HTTP_METHOD_NOT_ALLOWED) {
                // Nothing shown ever clears this flag, so every later lookup in the process goes
                // straight to the device offset.
                routeMissing = true
                AppLogger.e(
                    TAG,
                    "world clock route '${TIME_PATH}' does not exist (HTTP ${e.code()}) — every " +
                            "clock now runs on this TV's own time. Point ClockApp.TIME_PATH at " +
                            "the real GetTimeByCoordinates route."
                )
            } else {
                AppLogger.w(TAG, "world clock lookup failed (HTTP ${e.code()}) — using this TV's own time")
            }
            deviceOffset()
        } catch (e: Exception) {
            AppLogger.w(TAG, "world clock lookup failed (${e.message}) — using this TV's own time")
            deviceOffset()
        }
    }

    /**
     * Taken at the current instant, so daylight saving in force now is included. This uses the
     * same face = now + offset rule as the world-clock path.
     */
    private fun deviceOffset(): Long = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()

    /**
     * The wall-clock fields of an ISO-8601 stamp, as UTC milliseconds. Null when it won't read.
     *
     * Everything from the first '.', 'Z' or '+' on is cut away, so a "+hh:mm" offset is dropped
     * rather than applied.
     */
    private fun parseWallClock(raw: String?): Long? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // "2026-04-27T13:47:12.873Z" -> "2026-04-27T13:47:12"
        val wall = text.substringBefore('.').substringBefore('Z').substringBefore('+')
        return try {
            WALL_CLOCK.parse(wall)?.time
        } catch (_: ParseException) {
            AppLogger.w(TAG, "Unparseable world-clock timestamp '$raw'")
            null
        }
    }

    /** "#RGB" shorthand is legal web notation; Android's Color.parseColor refuses it. */
    private fun parseColor(raw: String?): Int? {
        val text = raw?.trim()?.removePrefix("#").orEmpty()
        if (text.isEmpty()) return null
        // Each digit is doubled, e.g. "F0A" becomes "FF00AA". Other lengths go to Color.parseColor
        // as they stand.
        val expanded = if (text.length == 3) text.map { "$it$it" }.joinToString("") else text
        return try {
            Color.parseColor("#$expanded")
        } catch (_: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }
}
