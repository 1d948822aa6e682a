package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.R
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.WeatherEntry
import com.evrodex.disploy.data.network.NetworkClient
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The **weather app** content pipeline — resolves the active branch's app-details
 * JSON into a render-ready [WeatherAppView.Config].
 *
 * Resolving the app takes two steps:
 *
 *   1. `GetAllAppDetails` → the preview-JSON URL (its `data` field);
 *   2. a GET of that URL → the [AppPreviewDetails].
 *
 * Every non-network step (branch pick, day bucketing, unit math, icon mapping,
 * colour parsing, preset lookup) is null-checked, since sparse preview fields
 * (missing weather row, missing `main` block) are routine.
 */
object WeatherApp {

    private const val TAG = "WeatherApp"

    /** Maximum day cards rendered under the hero. */
    private const val MAX_DAYS = 7

    /**
     * These keys are matched against trimmed, lowercased input, so they must stay lowercase.
     */
    private const val UNIT_CELSIUS = "celsius"
    private const val UNIT_FAHRENHEIT = "fahrenheit"
    private const val UNIT_KELVIN = "kelvin"
    private const val UNIT_REAUMUR = "reaumur"
    private const val UNIT_RANKINE = "rankine"

    /** Unit key → display symbol. */
    private val UNIT_SYMBOL = mapOf(
        UNIT_CELSIUS to "°C",
        UNIT_FAHRENHEIT to "°F",
        UNIT_KELVIN to "K",
        UNIT_RANKINE to "°R",
        UNIT_REAUMUR to "°Re",
    )

    private const val THEME_SKY = "sky"

    /**
     * Resolves the weather app for one branch: the app-details JSON, then the
     * preview JSON it points at. Throws when either step yields nothing.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): AppPreviewDetails {
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is treated the same as a missing one.
        val url = details.data?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $url")
        return NetworkClient.apiService.getAppPreview(url).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Maps the CMS preview [details] into the weather block. Missing
     * rows/fields fall back to neutral placeholders.
     */
    fun configOf(details: AppPreviewDetails?): WeatherAppView.Config {
        // Sky theme flag.
        val useBranchBackground = details?.themeName?.trim()?.lowercase() == THEME_SKY

        val temperatureUnit = details?.temperatureUnit?.trim()?.lowercase()
            ?.takeIf(UNIT_SYMBOL::containsKey) ?: UNIT_CELSIUS
        // getValue cannot throw here, because temperatureUnit is either a key of UNIT_SYMBOL or
        // UNIT_CELSIUS.
        val unitSymbol = UNIT_SYMBOL.getValue(temperatureUnit)

        val textPrimary = parseColor(details?.textPrimary) ?: Color.WHITE
        val textSecondary = parseColor(details?.textSecondary) ?: DEFAULT_TEXT_SECONDARY
        val bgPrimary = parseColor(details?.bgPrimary) ?: DEFAULT_BG_PRIMARY
        val bgSecondary = parseColor(details?.bgSecondary) ?: DEFAULT_BG_SECONDARY
        val bgAccent = parseColor(details?.bgAccent) ?: DEFAULT_BG_ACCENT

        // branchIndex and branch point at the same first subtable entry with rows. The index picks
        // the location slot, and it is only -1 when branch is null.
        val branchIndex = details?.subtable.orEmpty().indexOfFirst { !it.list.isNullOrEmpty() }
        val branch = details?.subtable.orEmpty().firstOrNull { !it.list.isNullOrEmpty() }

        // Static frame: background, theme toggle, colours, unit.
        val base = WeatherAppView.Config(
            sky = useBranchBackground,
            backgroundUrl = backgroundFor(details),
            unit = unitSymbol,
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            bgPrimary = bgPrimary,
            bgSecondary = bgSecondary,
            bgAccent = bgAccent,
        )
        // With no branch that has rows, only the static frame is returned and hasData keeps its
        // default.
        if (branch == null) return base

        val forecast = branch.list.orEmpty()
        val today = forecast.firstOrNull()
        val todayMain = today?.main
        val todayWeather = today?.weather?.firstOrNull()
        val todayIcon = todayWeather?.icon

        // Location pick — the active branch's slot, then the first non-blank
        // location, then the app name, then the city.
        val locations = listOf(details?.location1, details?.location2, details?.location3)
            .map { it?.trim().orEmpty() }
        // An index past the three location slots gives null from getOrNull, so the next fallback
        // is used.
        val location = locations.getOrNull(branchIndex)?.takeIf(String::isNotBlank)
            ?: locations.firstOrNull(String::isNotBlank)
            ?: details?.name?.trim()?.takeIf(String::isNotBlank)
            ?: branch.city?.name?.trim().orEmpty()

        // groupBy keeps first-seen order, so the cards follow the forecast order. Each card uses
        // the first row of its UTC day for label and icon, its low and high span every row of that
        // day, and the first card is labelled Today whatever its date.
        val dayCards = dayGroups(forecast).take(MAX_DAYS).mapIndexed { index, entries ->
            val representative = entries.first()
            // dt is in epoch seconds, so 1_700_000_000 becomes 1_700_000_000_000 ms.
            val date = representative.dt?.times(1000L)?.let(::Date)
            val temps = entries.mapNotNull { it.main?.temp }
            WeatherAppView.Day(
                shortLabel = if (index == 0) TODAY_LABEL else date?.let(SHORT_DAY::format) ?: "Day ${index + 1}",
                longLabel = if (index == 0) TODAY_LABEL else date?.let(LONG_DAY::format) ?: "Day ${index + 1}",
                low = temperature(temps.minOrNull() ?: todayMain?.temp, temperatureUnit),
                high = temperature(temps.maxOrNull() ?: todayMain?.temp, temperatureUnit),
                icon = iconFor(representative.weather?.firstOrNull()?.icon ?: todayIcon),
            )
        }

        // hasData is set only on this path, once a branch with forecast rows exists.
        return base.copy(
            hasData = true,
            location = location,
            temp = temperature(todayMain?.temp, temperatureUnit),
            description = capitalizeWords(
                todayWeather?.main?.takeIf(String::isNotBlank)
                    ?: todayWeather?.description?.takeIf(String::isNotBlank)
                    ?: EM_DASH
            ),
            humidity = number(todayMain?.humidity),
            wind = number(today?.wind?.speed ?: today?.wind?.gust),
            icon = iconFor(todayIcon),
            days = dayCards,
            clockBaseMs = wallClockOf(branch.time?.firstOrNull()?.date),
        )
    }

    /** Background URL: branch `assetUrl` → condition preset → default preset. */
    private fun backgroundFor(details: AppPreviewDetails?): String {
        details?.assetUrl?.trim()?.takeIf(String::isNotBlank)?.let { return it }
        // The lookup is case-sensitive: "Clear" matches but "clear" does not. Unknown or absent
        // conditions get the Clear background.
        return details?.condition?.trim()?.let(BACKGROUNDS::get)
            ?: BACKGROUNDS.getValue(CONDITION_CLEAR)
    }

    /**
     * OWM code → icon:
     *  - `01…n` (clear night) → bundled local moon;
     *  - other `01…` codes (clear day) → sun URL with the bundled sun fallback;
     *  - any other OWM code → the CDN `@2x` icon;
     *  - no usable code at all → the default clear-day CDN icon.
     */
    private fun iconFor(code: String?): WeatherAppView.Icon {
        val clean = code?.trim().orEmpty()
        if (clean.isEmpty()) {
            // A blank code still yields a CDN icon, so the hero never goes empty.
            return WeatherAppView.Icon(url = owmIcon(DEFAULT_ICON_CODE), fallback = 0)
        }
        return when {
            // The night check has to come before the general clear check. Otherwise "01n" would
            // match the sun branch. "01d" gives the sun, "10d" gives the CDN icon, and fallback
            // 0 means no bundled fallback.
            clean.startsWith(CLEAR_ICON_BASE) && clean.endsWith(NIGHT_SUFFIX) ->
                WeatherAppView.Icon(url = null, fallback = R.drawable.ic_weather_moon)

            clean.startsWith(CLEAR_ICON_BASE) ->
                WeatherAppView.Icon(url = SUN_ICON_URL, fallback = R.drawable.ic_weather_sun)

            else -> WeatherAppView.Icon(url = owmIcon(clean), fallback = 0)
        }
    }

    /** OpenWeatherMap CDN icon URL (the `@2x` rendition). */
    private fun owmIcon(code: String): String = "https://openweathermap.org/img/wn/$code@2x.png"

    /**
     * Groups the forecast rows into UTC day buckets, in first-seen order;
     * rows without a `dt` are skipped.
     */
    private fun dayGroups(rows: List<WeatherEntry>): List<List<WeatherEntry>> =
        rows.filter { it.dt != null }
            .groupBy { DAY_KEY.format(Date(it.dt!! * 1000L)) }
            .values
            .filter(List<WeatherEntry>::isNotEmpty)

    /**
     * Celsius reading → target unit, 2-dp; placeholder when absent or not finite.
     */
    private fun temperature(celsius: Double?, unit: String): String {
        // The unit here is the lowercase key, not the symbol. For 20 °C this gives 68.00 in
        // fahrenheit, 293.15 in kelvin, 527.67 in rankine and 16.00 in reaumur.
        if (celsius == null || celsius.isNaN() || celsius.isInfinite()) return PLACEHOLDER
        val converted = when (unit) {
            UNIT_KELVIN -> celsius + 273.15
            UNIT_FAHRENHEIT -> 9.0 * celsius / 5.0 + 32.0
            UNIT_RANKINE -> (273.15 + celsius) * 9.0 / 5.0
            UNIT_REAUMUR -> 4.0 * celsius / 5.0
            else -> celsius
        }
        return DEGREE_FORMAT.format(converted)
    }

    /**
     * Non-degree number (humidity/wind) → whole when integral, raw string
     * otherwise; placeholder when absent or not finite.
     */
    private fun number(value: Double?): String {
        if (value == null || value.isNaN() || value.isInfinite()) return PLACEHOLDER
        // The 1e15 bound keeps toLong exact and avoids exponent output. 65.0 becomes "65" and 3.6
        // stays "3.6".
        return if (value == Math.floor(value) && Math.abs(value) < 1e15) {
            value.toLong().toString()
        } else {
            value.toString()
        }
    }

    /** Capitalizes every space-separated word. */
    private fun capitalizeWords(text: String): String =
        text.split(' ').joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercaseChar() }
        }

    /**
     * Parses a `#RGB`/`#RRGGBB` (or bare hex) colour; `null` on absent or
     * unparseable input so the caller can fall to a neutral default.
     */
    private fun parseColor(raw: String?): Int? {
        val stripped = raw?.trim()?.removePrefix("#").orEmpty()
        if (stripped.isEmpty()) return null
        // A 3-digit shorthand doubles each digit, so "abc" becomes "aabbcc". Other lengths go to
        // parseColor unchanged.
        val expanded = if (stripped.length == 3) stripped.map { "$it$it" }.joinToString("") else stripped
        return try {
            // parseColor throws IllegalArgumentException on bad input, and that is turned into
            // null here.
            Color.parseColor("#$expanded")
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }

    /**
     * Reads the preview's zone-less timestamp ("yyyy-MM-dd'T'HH:mm:ss", any
     * fraction, `Z` or `+` offset cut off) as UTC wall-clock millis.
     */
    private fun wallClockOf(date: String?): Long {
        val trimmed = date?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            // Each cut returns the whole string when its delimiter is absent, so a bare
            // seconds-precision value passes through unchanged.
            val naive = trimmed.substringBefore('.').substringBefore('Z').substringBefore('+')
            try {
                WALL_CLOCK.parse(naive)?.let { return it.time }
            } catch (e: ParseException) {
                AppLogger.w(TAG, "Unparseable preview timestamp '$date'")
            }
        }
        // Fallback: the current time shifted by the device's zone offset.
        val now = System.currentTimeMillis()
        // This reads the device's local wall clock as UTC millis, to match how WALL_CLOCK reads
        // naive strings. At UTC+2 it adds 7_200_000 ms.
        return now + TimeZone.getDefault().getOffset(now)
    }

    // region neutral defaults + preset tables

    private val DEFAULT_TEXT_SECONDARY = Color.parseColor("#D6E8FF")
    private val DEFAULT_BG_PRIMARY = Color.parseColor("#0B51B0")
    private val DEFAULT_BG_SECONDARY = Color.parseColor("#1E6DE0")
    private val DEFAULT_BG_ACCENT = Color.parseColor("#4DA3FF")

    private const val CONDITION_CLEAR = "Clear"

    /** Condition → background URL. */
    private val BACKGROUNDS = mapOf(
        CONDITION_CLEAR to "$BG_ROOT/clear-bg.jpg",
        "Clouds" to "$BG_ROOT/clouds-bg.jpg",
        "Rain" to "$BG_ROOT/rain-bg.jpg",
        "Thunderstorm" to "$BG_ROOT/thunderStorm-bg.jpg",
        "Snow" to "$BG_ROOT/snow-bg.jpg",
        "Atmosphere" to "$BG_ROOT/mist11.jpg",
    )

    /**
     * This must stay a const. Const values are inlined where they are used, so BACKGROUNDS above
     * can use it even though it is declared later. A plain val would still be null when
     * BACKGROUNDS is built.
     */
    private const val BG_ROOT = "https://cdn.example/assets/weather-bg"

    /** OWM icon used when a payload carries no weather code at all. */
    private const val DEFAULT_ICON_CODE = "01d"

    /** The OWM clear-sky icon family the local Sun/Moon mapping covers. */
    private const val CLEAR_ICON_BASE = "01"

    /** Trailing marker of an OWM night icon (`01n`). */
    private const val NIGHT_SUFFIX = "n"

    private const val SUN_ICON_URL = "https://cdn-icons-png.flaticon.com/512/869/869869.png"

    private const val EM_DASH = "\u2014"

    private const val PLACEHOLDER = "--"

    /** Label for the first (current-day) card. */
    private const val TODAY_LABEL = "Today"

    //endregion

    // region formatters (UTC; Locale.ENGLISH pins digits + day names)

    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /** `0.00` — two-decimal degree format. */
    private val DEGREE_FORMAT = DecimalFormat("0.00", DecimalFormatSymbols(Locale.ENGLISH))

    /** "Mon 13" — short day label (day + zero-padded date). */
    private val SHORT_DAY = SimpleDateFormat("EEE dd", Locale.ENGLISH).apply { timeZone = UTC }

    /** "Monday" — full day label. */
    private val LONG_DAY = SimpleDateFormat("EEEE", Locale.ENGLISH).apply { timeZone = UTC }

    /** Day-bucket key, in UTC. */
    private val DAY_KEY = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = UTC }

    /** Naive "yyyy-MM-dd'T'HH:mm:ss" — the API's zone-less UTC wall-clock form. */
    private val WALL_CLOCK = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply {
        // UTC is a plain val, and object members initialise in declaration order. It must
        // therefore stay above every formatter that reads it.
        timeZone = UTC
    }

    //endregion
}
