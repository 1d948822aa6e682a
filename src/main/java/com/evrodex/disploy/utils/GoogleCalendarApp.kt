package com.evrodex.disploy.utils

import android.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Calendar
import java.util.Locale

/**
 * Resolves the Google Calendar app down to a render-ready
 * [GoogleCalendarAppView.Config], by way of two backend calls:
 * `GetAllAppDetails` yields the preview-JSON url, and that url's payload
 * carries the app details object.
 */
object GoogleCalendarApp {

    private const val TAG = "GoogleCalendarApp"
    private const val HOUR_MS = 3_600_000L

    /** Named event colours. */
    private val NAMED = mapOf(
        "blue" to 0xFF0000FF.toInt(),
        "green" to 0xFF008000.toInt(),
        "red" to 0xFFFF0000.toInt(),
        "purple" to 0xFF800080.toInt(),
        "whitesmoke" to 0xFFF5F5F5.toInt(),
        "yellow" to 0xFFD5E258.toInt(),
        "orange" to 0xFFFFA500.toInt(),
        "teal" to 0xFF008080.toInt(),
        "black" to 0xFF000000.toInt(),
        "white" to 0xFFFFFFFF.toInt()
    )

    private const val DEFAULT_COLOR = 0xFF3174AD.toInt()

    /**
     * 1) GetAllAppDetails — the response carries the preview-JSON url in
     *    its `data` field.
     * 2) That url returns a preview whose `apps` is the app details object.
     */
    suspend fun resolve(
        mediaTypeId: Int,
        mediaId: Int,
        userId: Int
    ): JsonObject {
        val allApps = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is treated the same as a missing one; error() throws IllegalStateException.
        val jsonUrl = allApps.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $jsonUrl")
        val response = NetworkClient.apiService.getGoogleCalendarPreview(jsonUrl)
        return response.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Map an `apps` object (produced by [resolve], or from a preview response)
     * onto the view's config. Keys are matched case- and
     * separator-insensitively.
     */
    fun configOf(apps: JsonObject?): GoogleCalendarAppView.Config {
        // Null input gives the default, inactive config.
        if (apps == null) return GoogleCalendarAppView.Config()
        val p = index(apps)

        val viewRaw = text(p, "view")
        val view = modeOf(viewRaw)
        val colorRaw = text(p, "eventcolor")
        val color = colorOf(colorRaw)

        val events = eventNodes(p).mapNotNull { node ->
            val ev = index(node)
            // Events without a readable start are dropped.
            val start = parse(text(ev, "start", "startdate", "startdatetime"))
                ?: return@mapNotNull null
            // A missing or unreadable end becomes start + 1 hour, and an end before the start is
            // raised to the start.
            val end = parse(text(ev, "end", "enddate", "enddatetime"))
            GoogleCalendarAppView.Event(
                title = text(ev, "title", "summary", "name"),
                start = start.first,
                end = (end?.first ?: (start.first + HOUR_MS)).coerceAtLeast(start.first),
                allDay = !start.second
            )
        }.sortedBy { it.start }

        // No view and no events → keep empty state.
        if (view == null && events.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no view and no events")
            return GoogleCalendarAppView.Config()
        }

        // Out-of-range values are clamped: 20 months gives 12, font size 60 gives 48, and a
        // negative event limit gives 0. Only startcalendar == 1 selects 1 as the first day; any
        // other value gives 0.
        val config = GoogleCalendarAppView.Config(
            hasData = true,
            mode = view ?: GoogleCalendarAppView.Mode.MONTH,
            monthCount = number(p, "numberofmonth")?.toInt()?.coerceIn(1, 12) ?: 1,
            monthSpeedMs = speedOf(text(p, "monthspeed")),
            eventLimit = number(p, "numberofevent")?.toInt()?.coerceAtLeast(0) ?: 0,
            firstDay = if (number(p, "startcalendar")?.toInt() == 1) 1 else 0,
            eventColor = color,
            eventInk = if (normalize(colorRaw) == "whitesmoke") {
                // Whitesmoke events are near-white, so date text turns black; every other colour
                // gets white text.
                0xFF000000.toInt()
            } else {
                0xFFFFFFFF.toInt()
            },
            fontSize = number(p, "fontsize")?.toFloat()?.coerceIn(8f, 48f) ?: 15f,
            events = events
        )
        AppLogger.i(
            TAG,
            "resolved → view=$viewRaw mode=${config.mode} events=${events.size} " +
                "months=${config.monthCount} speed=${config.monthSpeedMs}ms " +
                "limit=${config.eventLimit} firstDay=${config.firstDay} " +
                "font=${config.fontSize} color=$colorRaw"
        )
        return config
    }

    /** View name → display mode; null when the name is unknown. */
    private fun modeOf(raw: String): GoogleCalendarAppView.Mode? = when (normalize(raw)) {
        "daygridday", "timegridday", "day" -> GoogleCalendarAppView.Mode.DAY
        "week", "timegridweek", "timegridweekview" -> GoogleCalendarAppView.Mode.WEEK
        "month", "daygridmonth", "daygridmonthview" -> GoogleCalendarAppView.Mode.MONTH
        "upcomingevents", "upcomingevent", "upcoming" -> GoogleCalendarAppView.Mode.UPCOMING
        else -> null
    }

    /** Month paging interval: slow 20s · medium 10s · fast 5s · otherwise 7s. */
    private fun speedOf(raw: String): Long = when (normalize(raw)) {
        "slow" -> 20_000L
        "medium" -> 10_000L
        "fast" -> 5_000L
        else -> 7_000L
    }

    private fun colorOf(raw: String): Int {
        val v = raw.trim()
        // Hex values that Color.parseColor rejects fall back to DEFAULT_COLOR.
        if (v.startsWith("#")) {
            return try {
                Color.parseColor(v)
            } catch (_: IllegalArgumentException) {
                DEFAULT_COLOR
            }
        }
        // Names are normalized, so "White Smoke" matches "whitesmoke".
        return NAMED[normalize(v)] ?: DEFAULT_COLOR
    }

    /**
     * "YYYY-MM-DD HH:mm:ss" or "YYYY-MM-DD" → local millis, plus whether a
     * time component was present (false = date only → treated as all-day).
     */
    private fun parse(raw: String): Pair<Long, Boolean>? {
        val v = raw.trim()
        // Only the length is checked here; the separators at indexes 4 and 7 are never read.
        if (v.length < 10) return null
        val year = v.substring(0, 4).toIntOrNull() ?: return null
        val month = v.substring(5, 7).toIntOrNull() ?: return null
        val day = v.substring(8, 10).toIntOrNull() ?: return null
        var hour = 0
        var minute = 0
        var second = 0
        var timed = false
        // A time part needs at least "YYYY-MM-DD HH:mm" and a space or 'T' at index 10; otherwise
        // the value counts as date-only and is shown all-day.
        if (v.length >= 16 && (v[10] == ' ' || v[10] == 'T')) {
            // Unreadable hour or minute digits fall back to 0 but still mark the value as timed.
            hour = v.substring(11, 13).toIntOrNull() ?: 0
            minute = v.substring(14, 16).toIntOrNull() ?: 0
            if (v.length >= 19 && v[16] == ':') {
                second = v.substring(17, 19).toIntOrNull() ?: 0
            }
            timed = true
        }
        val cal = Calendar.getInstance().apply {
            // Clearing first drops the current milliseconds and any leftover fields, so the same
            // text always gives the same millis. Calendar months are zero-based, hence month - 1.
            clear()
            set(year, month - 1, day, hour, minute, second)
        }
        return cal.timeInMillis to timed
    }

    /**
     * Event objects from the first of `subtable`/`events`/`eventdata`/`allitem`
     * holding an array; when those objects carry their own `events`/`eventdata`
     * arrays, the nested objects are used instead.
     */
    private fun eventNodes(p: Map<String, JsonElement>): List<JsonObject> {
        // Aliases are tried in order, and the first key holding an array wins even if it is empty.
        val top = objects(array(p, "subtable", "events", "eventdata", "allitem"))
        if (top.isEmpty()) return emptyList()
        val nested = top.flatMap { objects(array(index(it), "events", "eventdata")) }
        // If any top-level object has its own events array, only the nested objects are used.
        // Top-level objects without such an array are then dropped.
        return nested.ifEmpty { top }
    }

    private fun objects(node: JsonArray?): List<JsonObject> =
        node?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

    /**
     * Keys that normalize alike, such as "Event_Color" and "eventColor", collide, and the later
     * entry wins.
     */
    private fun index(node: JsonObject): Map<String, JsonElement> =
        node.entrySet().associate { normalize(it.key) to it.value }

    private fun array(p: Map<String, JsonElement>, vararg keys: String): JsonArray? {
        for (k in keys) {
            val v = p[normalize(k)]
            if (v != null && v.isJsonArray) return v.asJsonArray
        }
        return null
    }

    private fun text(p: Map<String, JsonElement>, vararg keys: String): String {
        for (k in keys) {
            val v = p[normalize(k)]
            // Blank or non-primitive values fall through to the next alias; "" means no alias had
            // text.
            if (v == null || v.isJsonNull || !v.isJsonPrimitive) continue
            val s = v.asString.trim()
            if (s.isNotEmpty()) return s
        }
        return ""
    }

    private fun number(p: Map<String, JsonElement>, vararg keys: String): Double? {
        for (k in keys) {
            val v = p[normalize(k)]
            if (v == null || v.isJsonNull || !v.isJsonPrimitive) continue
            val prim = v.asJsonPrimitive
            if (prim.isNumber) return prim.asDouble
            // Numeric strings are accepted too, so "3" gives 3.0.
            val n = prim.asString.trim().toDoubleOrNull()
            if (n != null) return n
        }
        return null
    }

    /** Lowercase alphanumerics only, for key and name matching. */
    private fun normalize(raw: String) = raw.lowercase(Locale.ENGLISH)
        .filter { it.isLetterOrDigit() }
}
