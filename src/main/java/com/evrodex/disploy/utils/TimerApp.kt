/*
 * Fetches a timer app's preview JSON over the network and turns its loosely keyed fields into a
 * TimerAppView.Config. resolve first asks the API for the preview-JSON url, then loads that JSON
 * and returns its "apps" object, which configOf consumes. configOf flattens nested objects into
 * one map of normalised keys and reads each setting by trying several alias keys in order, taking
 * the first non-blank value. The target time comes from either a single stamp or separate date
 * parts, picked by the count mode. Unrecognised style, unit, icon or colour values fall back to
 * defaults and log a warning.
 */
package com.evrodex.disploy.utils

import android.graphics.Color
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.utils.TimerAppView.Completion
import com.evrodex.disploy.utils.TimerAppView.Style
import com.evrodex.disploy.utils.TimerAppView.Units
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

object TimerApp {

    /** Looks up the app's preview json and returns its "apps" object; throws when either is missing. */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // The lookup's data field is the url of the preview JSON; a blank url is treated the same
        // as a missing one.
        val lookup = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val jsonUrl = lookup.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $jsonUrl")

        val preview = NetworkClient.apiService.getTimerPreview(jsonUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    @Suppress("ComplexMethod", "LongMethod")
    fun configOf(apps: JsonObject?, countDownHint: Boolean): TimerAppView.Config {
        if (apps == null) return TimerAppView.Config()
        val fields = flatten(apps)

        // norm drops case and every non-alphanumeric character, so "Count Down" and "count-down"
        // both become "countdown".
        val appName = norm(fields.txt("appName"))
        val isCountDown = when {
            appName.contains("countdown") -> true
            appName.contains("countup")   -> false
            else -> countDownHint     // the app name does not say, so the caller's hint decides
        }

        val startMode = fields.txt("startTime", "endTime", "timerType", "timeType")
        // A mode value containing "select" in any case means counting to a chosen date; this only
        // takes effect when the app is not a countdown.
        val countTo   = startMode?.contains("select", ignoreCase = true) == true

        val startTimerMs: Long? = parseStamp(
            fields.txt("startTimer", "endTimer", "timer", "targetDate", "targetTime",
                "targetDateTime", "endDate", "startDate", "dateTime")
        )
        val parts = partsMs(fields)

        val endMs: Long?
        val futureGuard: Boolean
        // A countdown prefers the date parts over the stamp, count-to uses the parts alone and
        // sets the future guard, and a plain count-up prefers the stamp over the parts.
        when {
            isCountDown -> {
                endMs = parts ?: startTimerMs
                futureGuard = false
            }
            countTo -> {
                endMs = parts
                futureGuard = true
            }
            else -> {
                endMs = startTimerMs ?: parts
                futureGuard = false
            }
        }

        val style = parseStyle(fields.txt("style", "timerStyle", "themeName"))
        val unit  = parseUnits(fields.txt("unitToShow", "unitsToShow", "unitToShown", "unit"))
        val title = fields.txt("title").orEmpty()

        val subtitle =
            if (isCountDown) formattedDate(endMs, fields.txt("dateFormat", "dateformat"))
            else ""
        // A count-up always shows every unit and gets no date subtitle, whatever unitToShow says.
        val useUnit = if (isCountDown) unit else Units.FULL

        val bgColor = parseColor(fields.txt("bGColor", "bgColor", "backgroundColor")) ?: TimerAppView.DEFAULT_BG

        // Arguments are positional, so their order must match the Config constructor; a missing
        // end time becomes target 0 with the invalid flag set.
        val config = TimerAppView.Config(
            true,
            isCountDown,
            style,
            useUnit,
            title,
            subtitle,
            bgColor,
            endMs ?: 0L,
            endMs == null,
            futureGuard,
            fields.txt("completionMessage", "completionText", "message").orEmpty(),
            parseCompletion(fields.txt("completionIcon", "icon"))
        )

        val mode = if (isCountDown) "countdown" else "countup"
        AppLogger.i(TAG, "resolved → $mode style=$style units=${config.units} " +
            "mode='$startMode' stamp=$startTimerMs parts=$parts target=${config.targetMs} " +
            "invalid=${config.invalid}")
        return config
    }

    /**
     * A null or blank style maps to Minimal without a warning; only non-empty unknown values are
     * logged.
     */
    private fun parseStyle(raw: String?): Style = when (raw?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
        "flip"    -> Style.FLIP
        "minimal", ""   -> Style.MINIMAL
        else -> {
            // An unknown style falls back to Minimal.
            AppLogger.w(TAG, "unrecognised timer style '$raw' — drawing Minimal")
            Style.MINIMAL
        }
    }

    private fun parseUnits(raw: String?): Units {
        val r = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when {
            r.isEmpty() -> Units.FULL
            // Seconds or minutes mean every unit is shown.
            "second" in r || "minute" in r -> Units.FULL
            "hour" in r -> Units.DAYS_HOURS
            "day"  in r -> Units.DAYS
            else -> {
                // Show everything rather than blank for a value we do not recognise.
                AppLogger.w(TAG, "unrecognised unitToShow '$raw' — showing every unit")
                Units.FULL
            }
        }
    }

    private fun parseCompletion(raw: String?): Completion {
        val key = norm(raw)
        if (key.isEmpty() || key == "nothing" || key == "none") return Completion.NONE
        // Matching is by substring on the normalised key, so "Thumbs-Up" becomes "thumbsup" and
        // maps to THUMBS_UP.
        return when {
            "thumb"   in key -> Completion.THUMBS_UP
            "balloon" in key -> Completion.BALLOONS
            "smile"   in key -> Completion.SMILE
            "tick"    in key -> Completion.TICK
            "check"   in key -> Completion.TICK
            else -> {
                AppLogger.w(TAG, "unrecognised completion icon '$raw' — drawing none")
                Completion.NONE
            }
        }
    }

    private fun partsMs(fields: Map<String, String?>): Long? {
        // Numbers are read as doubles and then truncated, so "5.0" and "5.9" both give 5; if any
        // of day, month or year is missing, there is no parts date.
        val day   = fields.int("startDay", "endDay", "day") ?: return null
        val month = fields.int("startMonth", "endMonth", "month") ?: return null
        val year  = fields.int("startYear", "endYear", "year") ?: return null
        // A zero day, month or year is treated as unset rather than as a real date.
        if (day == 0 || month == 0 || year == 0) return null
        val hour   = fields.int("startHour",   "endHour",   "hour")   ?: 0
        val minute = fields.int("startMinute", "endMinute", "minute") ?: 0
        val second = fields.int("startSecond", "endSecond", "second") ?: 0
        // clear() wipes the current time, including milliseconds, so the result holds only the
        // given fields in the device's default zone; the JSON month is 1-based and Calendar's is
        // 0-based, hence month - 1.
        return Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day, hour, minute, second)
        }.timeInMillis
    }

    private fun parseStamp(raw: String?): Long? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null

        // Plain numbers are epoch seconds when small enough, otherwise epoch milliseconds.
        input.toLongOrNull()?.let { epoch ->
            return if (epoch < 100_000_000_000L) epoch * 1000 else epoch
        }

        // Only a trailing Z selects UTC; a fraction and any "+" offset are cut off, so such stamps
        // are read in the device's default zone with the offset ignored.
        val utc = input.endsWith("Z", ignoreCase = true)
        val body = input.removeSuffix("Z").removeSuffix("z").substringBefore('.')
            .substringBefore('+').trim().replace(' ', 'T')

        // A body of up to ten characters is read as a date only, which gives midnight on that day.
        val pattern = if (body.length <= 10) "yyyy-MM-dd" else "yyyy-MM-dd'T'HH:mm:ss"
        val format = SimpleDateFormat(pattern, Locale.ENGLISH).apply {
            timeZone = if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
            // Strict parsing rejects out-of-range fields such as month 13, and the catch below
            // then returns null.
            isLenient = false
        }
        return try {
            format.parse(body)?.time
        } catch (e: ParseException) {
            AppLogger.w(TAG, "unparseable timer stamp '$raw'")
            null
        }
    }

    private fun formattedDate(endMs: Long?, raw: String?): String {
        if (endMs == null) return ""
        val cal = Calendar.getInstance().apply { timeInMillis = endMs }
        val y = cal.get(Calendar.YEAR).toString()
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        fun pad(v: Int) = if (v < 10) "0$v" else "$v"
        // The format name is normalised, so "Day/Month/Year" matches; for day 7 of month 3 it
        // gives "07/03/" followed by the year, and an unknown or missing format yields the Invalid
        // Format text as the subtitle.
        return when (norm(raw)) {
            "monthdayyear" -> "${pad(m)}/${pad(d)}/$y"
            "daymonthyear" -> "${pad(d)}/${pad(m)}/$y"
            "yearmonthday" -> "$y/${pad(m)}/${pad(d)}"
            else          -> INVALID_FORMAT
        }
    }

    private fun parseColor(raw: String?): Int? {
        val body = raw?.trim().orEmpty().removePrefix("#")
        if (body.isEmpty()) return null
        // Three-digit shorthand is doubled per character, so "f0a" becomes "ff00aa" before
        // parsing.
        val expanded = if (body.length == 3) body.map { "$it$it" }.joinToString("") else body
        return try {
            Color.parseColor("#$expanded")
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }

    private fun flatten(apps: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        // With MAX_DEPTH 3, objects nested up to four levels below apps are still read; anything
        // deeper is ignored.
        walk(apps, out, MAX_DEPTH)
        return out
    }

    /** Collects primitive values under their normalised keys; the first occurrence of a key wins. */
    private fun walk(obj: JsonObject, out: HashMap<String, String>, depth: Int) {
        for ((key, value) in obj.entrySet()) {
            when {
                value.isJsonPrimitive -> {
                    val k = norm(key)
                    // Recursion happens inline in entry order, so a key inside an earlier nested
                    // object beats the same key appearing later at a shallower level.
                    if (k.isNotEmpty() && k !in out) out[k] = value.asString
                }
                value.isJsonObject && depth > 0 -> walk(value.asJsonObject, out, depth - 1)
                else -> { /* arrays, nulls and objects past the depth limit are skipped */ }
            }
        }
    }

    private fun Map<String, String?>.txt(vararg names: String): String? {
        for (name in names) {
            // Alias names go through the same norm as the flattened keys, so "bGColor" and
            // "bgcolor" look up the same entry.
            val v = this[norm(name)]?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }

    private fun Map<String, String?>.int(vararg names: String): Int? =
        txt(*names)?.toDoubleOrNull()?.toInt()

    /**
     * isLetterOrDigit keeps non-ASCII letters and digits too, not only a-z and 0-9.
     */
    private fun norm(raw: String?) = raw.orEmpty().lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }

    private const val TAG           = "TimerApp"
    private const val MAX_DEPTH     = 3
    private const val INVALID_FORMAT = "Invalid Format"
}
