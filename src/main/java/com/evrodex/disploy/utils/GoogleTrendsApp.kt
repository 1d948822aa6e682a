package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.evrodex.disploy.data.network.NetworkClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Google Trends — live charts for the app whose source is the standard Trends embed snippet.
 *
 * ## How that resolves to actual numbers
 *
 *   [1] `GetAllAppDetails(media_type_id, media_id, user_id)` returns a single URL string.
 *   [2] that URL's JSON carries `apps.embedCode` — the embed snippet — plus `apps.title`:
 *       a `renderExploreWidget(...)` call whose config holds the compared items
 *       (keyword + geo + time range), the widget type, and the envelope
 *       `{category, property}`.
 *   [3] `/trends/api/explore` is fetched with that envelope and returns the widget list,
 *       each with a `token` and the `request` object.
 *   [4] `/trends/api/widgetdata/<endpoint>` is fetched with `req` + `token`, and the JSON
 *       is turned into the chart itself, per sub-type — time series, geo map, or the
 *       related-term bars.
 *
 * Every failure point is non-fatal: the widget is drawn without data instead.
 */
object GoogleTrendsApp {

    private const val TAG = "GoogleTrendsApp"
    private const val HOST = "https://trends.google.com"
    private const val DESKTOP_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /** Trends lockup, fetched once and cached for the process. */
    private const val LOGO_URL =
        "https://www.gstatic.com/images/branding/lockups/2x/lockup_trends_color_142x24dp.png"

    /** How long a seeded cookie jar is reused before a fresh handshake. */
    private const val COOKIE_TTL_MS = 6 * 60 * 60_000L

    /** Minimum gap between forced re-seeds after a failed request. */
    private const val COOKIE_RETRY_MS = 30_000L

    /** Minimum gap before fetching the lockup again. */
    private const val LOGO_RETRY_MS = 5 * 60_000L

    /** One low-priority daemon worker for chart refreshes and the lockup. */
    private val pool = Executors.newSingleThreadExecutor { r ->
        Thread(r, "trends-loader").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /** Main-thread handler that delivers refreshed charts and the logo callback. */
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var logo: Bitmap? = null

    /** When the lockup was last fetched; set before the fetch, so a failure backs off. */
    @Volatile private var logoAt = 0L

    /** True while a fetch is in flight, so repeated calls cost one attempt. */
    private val logoPending = AtomicBoolean(false)

    /** trends.google.com session cookies. */
    @Volatile private var cookie = ""

    /**
     * Time of the last handshake that set cookies; it stays 0 until one succeeds, so the first age
     * check always passes.
     */
    @Volatile private var cookieAt = 0L

    /** Chart kinds the view draws. */
    const val KIND_TIMESERIES = 0   // line chart (axis + series, rows empty)
    const val KIND_RANKED = 1       // ranked rows (geo map or related terms)

    /** The Google palette, repeated when there are more series than colours. */
    private val PALETTE = listOf(
        0xFF4285F4.toInt(), 0xFFDB4437.toInt(), 0xFFF4B400.toInt(), 0xFF0F9D58.toInt(), 0xFFFF5722.toInt(),
        0xFFAB47BC.toInt(), 0xFF3F51B5.toInt(), 0xFF009688.toInt(), 0xFF673AB7.toInt(), 0xFF00BCD4.toInt(),
        0xFF607D8B.toInt()
    )

    /** Everything the view needs to draw, with no further network or parsing. */
    data class Chart(
        val kind: Int,
        val widgetTitle: String,
        /** "United States. Past hour." regardless of [kind]. */
        val subtitle: String,
        val legend: List<String>,
        val colors: List<Int>,
        val axis: List<String>,
        val series: List<List<Float>>,
        val rows: List<Row>
    )

    /** The explore request read from the embed snippet, plus the locale it is fetched in. */
    data class Query(
        val widgetType: String,
        val payload: String,
        val hl: String,
        val tz: Int,
        /** Region of the first compared item. */
        val geo: String,
        /** Time range of the first compared item. */
        val time: String
    )

    /** A bar or a map figure. */
    data class Row(val label: String, val value: Float, val formatted: String)

    /** Resolves [mediaId] to a ready-to-render [GoogleTrendsAppView.Config]. */
    suspend fun load(mediaTypeId: Int, mediaId: Int, userId: Int): GoogleTrendsAppView.Config {
        val apps = resolve(mediaTypeId, mediaId, userId)
        val base = configOf(apps)
        val query = base.query
            ?: run {
                AppLogger.w(TAG, "preview JSON carried no usable embed code")
                return base
            }
        AppLogger.i(TAG, "resolved → title='${base.title}' widget=${query.widgetType} " +
            "geo=${query.geo} time='${query.time}' hl=${query.hl} tz=${query.tz}")

        // On failure the base config is returned with its query, so the view can still draw the
        // shell and call refresh later.
        val chart = withContext(Dispatchers.IO) { fetchChart(query) } ?: run {
            AppLogger.w(TAG, "trends data unavailable — drawing the widget shell and retrying")
            return base
        }
        AppLogger.i(TAG, "chart → '${chart.widgetTitle}' / '${chart.subtitle}' legend=${chart.legend} " +
            "points=${chart.axis.size} series=${chart.series.size} rows=${chart.rows.size}")
        return base.copy(chart = chart)
    }

    /**
     * Pulls the preview-json URL from the API, then fetches and parses the JSON it names.
     * Throws when either step yields nothing usable.
     */
    suspend fun resolve(
        mediaTypeId: Int, mediaId: Int, userId: Int
    ): JsonObject {
        val allAppDetails = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank URL is treated like a missing one.
        val previewUrl = allAppDetails.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getGoogleTrendsPreview(previewUrl)
        return preview.apps ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Turns the preview JSON's `apps` node into a [GoogleTrendsAppView.Config]. Field names
     * are matched case- and punctuation-insensitively; missing fields degrade to defaults.
     */
    fun configOf(apps: JsonObject?): GoogleTrendsAppView.Config {
        if (apps == null) {
            return GoogleTrendsAppView.Config()
        }

        // Keys are normalised once; when two keys normalise alike, the later entry wins.
        val raw = apps.entrySet().associate { key(it.key) to it.value }
        val query = queryOf(text(raw, "embedcode", "embedCode"))

        return GoogleTrendsAppView.Config(
            hasData = query != null,
            title = text(raw, "title"),
            query = query
        )
    }

    /** Matches decimal and hexadecimal numeric character references. */
    private val NUMERIC_ENTITY = Regex("&#(x?[0-9A-Fa-f]+);")

    /** Named entities decoded by [decode]; `&amp;` goes last so it cannot form new entities. */
    private val ENTITIES = listOf(
        "&nbsp;" to " ",
        "&quot;" to "\"",
        "&apos;" to "'",
        "&lt;" to "<",
        "&gt;" to ">",
        "&amp;" to "&"
    )

    /**
     * Reads the widget type and the balanced config object of the snippet's
     * `renderExploreWidget(...)` call and builds the explore request from it.
     */
    fun queryOf(rawEmbed: String): Query? {
        val snippet = decode(rawEmbed)
        if (snippet.isEmpty()) return null
        val callAt = snippet.indexOf("renderExploreWidget")
        if (callAt < 0) return null
        // The widget type is the first quoted string after the call name, as in
        // `renderExploreWidget("TIMESERIES", {...})`; the config search starts after its closing
        // quote.
        val typeStart = snippet.indexOf('"', callAt).takeIf { it >= 0 } ?: return null
        val typeEnd = snippet.indexOf('"', typeStart + 1).takeIf { it >= 0 } ?: return null
        val widgetType = snippet.substring(typeStart + 1, typeEnd).trim()
            .ifEmpty { "TIMESERIES" }
        val payload = braced(snippet, typeEnd + 1) ?: return null
        val envelope = try {
            JsonParser.parseString(payload)
        } catch (e: Exception) {
            AppLogger.w(TAG, "embed code carried an unreadable config: ${e.message}")
            return null
        }
        if (!envelope.isJsonObject) return null
        val config = envelope.asJsonObject
        // Without at least one compared item there is nothing to ask for, so the snippet is
        // treated as unusable.
        val items = config.getAsJsonArray("comparisonItem")?.takeIf { it.size() > 0 } ?: return null
        val first = items.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        val exploreRequest = JsonObject().apply {
            add("comparisonItem", items)
            // Absent category and property fall back to 0 and an empty string, so the envelope
            // always carries both keys.
            add("category", config.get("category") ?: JsonPrimitive(0))
            add("property", config.get("property") ?: JsonPrimitive(""))
        }
        fun scalar(key: String) = first?.get(key)
            ?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        return Query(
            widgetType = widgetType.uppercase(Locale.ENGLISH),
            payload = exploreRequest.toString(),
            hl = language(),
            tz = timezone(),
            geo = scalar("geo"),
            time = scalar("time")
        )
    }

    /** Reloads [query] off the main thread and posts the fresh chart back. */
    fun refresh(query: Query, onChart: (Chart?) -> Unit) {
        pool.execute {
            val chart = fetchChart(query)
            // The callback runs even with a null chart, so the caller always hears back.
            main.post { onChart(chart) }
        }
    }

    /**
     * The Trends lockup, fetched on first use and cached for the rest of the process.
     * Returns null until the bitmap has loaded; [onReady] is then posted to the main thread.
     */
    fun logo(onReady: () -> Unit): Bitmap? {
        logo?.takeIf { !it.isRecycled }?.let { return it }
        if (System.currentTimeMillis() - logoAt < LOGO_RETRY_MS) return null
        // Only one fetch can be in flight; calls during it and during the back-off return null.
        if (!logoPending.compareAndSet(false, true)) return null
        // Stamped before the fetch starts, so a second caller cannot pass the back-off check while
        // this one runs.
        logoAt = System.currentTimeMillis()
        pool.execute { loadLogo(onReady) }
        return null
    }

    private fun loadLogo(onReady: () -> Unit) {
        val loaded = try {
            val request = Request.Builder()
                .url(LOGO_URL)
                .header("User-Agent", DESKTOP_UA)
                .get()
                .build()
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { resp ->
                val bytes = if (resp.isSuccessful) resp.body?.bytes() else null
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "trends lockup could not be loaded → ${e.message}")
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        // Stamped again when the attempt ends, so the five-minute back-off counts from completion.
        logoAt = System.currentTimeMillis()
        if (loaded == null) {
            // Cleared only on failure; after a success the cached bitmap answers every later call.
            logoPending.set(false)
            return
        }

        logo = loaded
        main.post { onReady() }
    }

    /** Fetches and parses the widget's chart data; returns null when it is unavailable. */
    fun fetchChart(query: Query): Chart? { return try {
        val widgets = exploreWidgets(query) ?: return null
        // Prefer the widget whose id equals the embedded type; otherwise fall back to the first
        // widget returned.
        val selected = widgets.firstOrNull {
            it["id"]?.takeIf { id -> id.isJsonPrimitive }?.asString == query.widgetType
        }
            ?: widgets.firstOrNull()
            ?: return null
        val token = selected["token"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val request = selected.getAsJsonObject("request") ?: return null
        // Without a token the widget data request cannot be made.
        if (token.isEmpty()) return null

        val widgetId = selected["id"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        // Any id that is neither a time series nor a geo map goes to the related-searches
        // endpoint.
        val endpoint = when {
            widgetId.startsWith("TIMESERIES") -> "multiline"
            widgetId.startsWith("GEO_MAP") -> "comparedgeo"
            else -> "relatedsearches"
        }
        val dataUrl = "$HOST/trends/api/widgetdata/$endpoint?hl=${Uri.encode(query.hl)}" +
            "&tz=${query.tz}&req=${Uri.encode(request.toString())}&token=${Uri.encode(token)}"
        val body = read(dataUrl, query) ?: return null
        val data = strip(body)?.getAsJsonObject("default") ?: return null
        val bullets = selected.getAsJsonArray("bullets")?.mapNotNull {
            it.takeIf { element -> element.isJsonObject }
                ?.asJsonObject?.get("text")?.takeIf { value -> value.isJsonPrimitive }?.asString
        }.orEmpty()
        val title = selected["title"]?.takeIf { it.isJsonPrimitive }?.asString
            ?: defaultTitle(query.widgetType)
        when (endpoint) {
            "multiline" -> timeseries(data, title, bullets, query)
            "comparedgeo" -> geo(data, title, bullets, query)
            else -> related(data, title, bullets, query)
        }
    } catch (e: Exception) {
        // A missing chart must not be fatal, but a missing chart must also be diagnosable.
        AppLogger.w(TAG, "trends fetch failed → ${e.message}")
        null
    } catch (e: OutOfMemoryError) {
        AppLogger.w(TAG, "trends response too large to parse")
        null
    } }

    private fun exploreWidgets(query: Query): List<JsonObject>? {
        val url = "$HOST/trends/api/explore?hl=${Uri.encode(query.hl)}&tz=${query.tz}" +
            "&req=${Uri.encode(query.payload)}"
        val root = strip(read(url, query) ?: return null) ?: return null
        return root.getAsJsonArray("widgets")?.mapNotNull {
            it.takeIf { element -> element.isJsonObject }?.asJsonObject
        }
    }

    fun defaultTitle(widgetType: String) = when {
        widgetType.startsWith("TIMESERIES") -> "Interest over time"
        widgetType.startsWith("GEO_MAP") -> "Interest by sub-region"
        widgetType.startsWith("RELATED_TOPICS") -> "Related topics"
        widgetType.startsWith("RELATED_QUERIES") -> "Related queries"
        else -> "Google Trends"
    }

    private fun timeseries(
        data: JsonObject, title: String, bullets: List<String>, query: Query
    ): Chart? {
        val points = data.getAsJsonArray("timelineData") ?: return null
        if (points.size() == 0) return null
        val axis = ArrayList<String>(points.size())
        val series = ArrayList<ArrayList<Float>>()
        points.forEach { point ->
            val row = if (point.isJsonObject) point.asJsonObject else return@forEach
            axis += row["formattedAxisTime"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val values = row.getAsJsonArray("value")
            val sampleMask = row.getAsJsonArray("hasData")
            // Series appear as soon as a point reports that many values.
            val width = values?.size() ?: 0
            while (series.size < width) series += ArrayList<Float>(points.size())
            series.forEachIndexed { index, column ->
                val value = values?.at(index)?.takeIf { it.isJsonPrimitive }?.asFloat
                // An absent hasData entry counts as sampled.
                val sampled = sampleMask?.at(index)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
                // Missing values and points flagged hasData=false become NaN, so each column stays
                // index-aligned with the axis labels.
                column += if (value != null && sampled) value else Float.NaN
            }
        }
        // Null when no point reported any value.
        if (series.isEmpty()) return null
        return Chart(
            kind = KIND_TIMESERIES,
            widgetTitle = title,
            subtitle = subtitleOf(query),
            legend = bullets.labels(series.size), colors = colorsFor(series.size),
            axis = axis, series = series, rows = emptyList()
        )
    }

    private fun geo(data: JsonObject, title: String, bullets: List<String>, query: Query): Chart? {
        val mapped = data.getAsJsonArray("geoMapData") ?: return null
        val rows = mapped.mapNotNull { item ->
            val row = if (item.isJsonObject) item.asJsonObject else return@mapNotNull null
            // A region flagged as having no data is dropped; a missing flag keeps it.
            val available = row.getAsJsonArray("hasData")?.at(0)
                ?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            if (!available) return@mapNotNull null
            val value = row.getAsJsonArray("value")?.at(0)
                ?.takeIf { it.isJsonPrimitive }?.asFloat ?: return@mapNotNull null
            Row(row["geoName"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(), value,
                row.getAsJsonArray("formattedValue")?.at(0)
                    ?.takeIf { it.isJsonPrimitive }?.asString ?: value.toInt().toString())
        }.filter { it.label.isNotEmpty() }
        if (rows.isEmpty()) return null
        val subtitle = subtitleOf(query)
        return Chart(
            kind = KIND_RANKED,
            widgetTitle = title,
            subtitle = subtitle,
            legend = bullets.labels(1), colors = colorsFor(1),
            axis = emptyList(), series = emptyList(), rows = rows.sortedByDescending { it.value }
        )
    }

    private fun related(
        data: JsonObject, title: String, bullets: List<String>, query: Query
    ): Chart? {
        // Only the first ranked list is drawn.
        val rows = data.getAsJsonArray("rankedList")?.firstOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?.getAsJsonArray("rankedKeyword") ?: return null
        val parsed = rows.mapNotNull { item ->
            val row = if (item.isJsonObject) item.asJsonObject else return@mapNotNull null
            // A plain query string is used when present; otherwise the topic title; rows with
            // neither are skipped.
            val title = row["query"]?.takeIf { it.isJsonPrimitive }?.asString
                ?: row.getAsJsonObject("topic")?.get("title")
                    ?.takeIf { it.isJsonPrimitive }?.asString
                ?: return@mapNotNull null
            // A missing value counts as 0.
            val value = row["value"]?.takeIf { it.isJsonPrimitive }?.asFloat ?: 0f
            Row(title, value,
                row["formattedValue"]?.takeIf { it.isJsonPrimitive }?.asString
                    ?: value.toInt().toString())
        }
        if (parsed.isEmpty()) return null
        return Chart(
            kind = KIND_RANKED,
            widgetTitle = title,
            subtitle = subtitleOf(query),
            legend = bullets.labels(1), colors = colorsFor(1),
            axis = emptyList(), series = emptyList(), rows = parsed
        )
    }

    /**
     * Out-of-range indexes and JSON nulls both read as null, so callers need only one check.
     */
    private fun JsonArray.at(index: Int): JsonElement? =
        takeIf { index in 0 until size() }?.get(index)?.takeUnless { it.isJsonNull }

    /**
     * Pads with empty labels or truncates to exactly [count]; ["a"] with 3 gives ["a", "", ""].
     */
    private fun List<String>.labels(count: Int): List<String> = List(count) { getOrElse(it) { "" } }

    private fun read(url: String, query: Query): String? {
        // One retry at most: on failure the jar is re-seeded (unless that is throttled) and the
        // same URL is called once more.
        if (cookie.isEmpty()) seed(query, force = false)
        return call(url, cookie, query.hl)
            ?: run {
                seed(query, force = true)
                call(url, cookie, query.hl)
            }
    }

    private fun call(url: String, jar: String, hl: String): String? = try {
        val request = Request.Builder().url(url)
            .header("User-Agent", DESKTOP_UA)
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", "$hl,en;q=0.9")
            .header("Referer", "$HOST/trends/")
            .apply { if (jar.isNotEmpty()) header("Cookie", jar) }
            .get().build()
        NetworkClient.mediaOkHttpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // Only the first 120 characters are logged; the req parameter can be long.
                AppLogger.w(TAG, "HTTP ${resp.code} → ${url.take(120)}")
                return null
            }
            resp.body?.string()
        }
    } catch (e: Exception) {
        AppLogger.w(TAG, "request failed → ${e.message}")
        null
    }

    /** Collects the cookies set by a visit to the Trends home page, following redirects back. */
    private fun seed(query: Query, force: Boolean) {
        val age = System.currentTimeMillis() - cookieAt
        // A normal seed reuses a non-empty jar for up to six hours.
        if (!force && cookie.isNotEmpty() && age < COOKIE_TTL_MS) return
        // A forced re-seed is skipped within 30 seconds of the last successful one, so a run of
        // failing requests cannot trigger a handshake each time.
        if (force && age < COOKIE_RETRY_MS) return

        try {
            // With no region in the embed, the home page is opened for "US".
            val geo = query.geo.ifEmpty { "US" }
            val request = Request.Builder()
                .url("$HOST/trends/?geo=${Uri.encode(geo)}")
                .header("User-Agent", DESKTOP_UA)
                .header("Accept", "text/html,application/xhtml+xml")
                .header("Accept-Language", "${query.hl},en;q=0.9")
                .get().build()
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { resp ->
                val jar = LinkedHashMap<String, String>()
                // The final response comes first and priorResponse walks back through the redirect
                // hops, so cookies set on any hop are collected, not only those on the last page.
                var step: Response? = resp
                while (step != null) {
                    step.headers("set-cookie").forEach { line ->
                        val pair = line.substringBefore(';')
                        val name = pair.substringBefore('=').trim()
                        // A cookie with no '=' is kept with an empty value; a line with no name
                        // before '=' is dropped.
                        if (name.isNotEmpty()) jar[name] = pair.substringAfter('=', "").trim()
                    }
                    step = step.priorResponse
                }
                if (jar.isNotEmpty()) {
                    // The jar is replaced only when the handshake set at least one cookie, so a
                    // handshake with no cookies keeps the previous jar and its age.
                    cookie = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
                    cookieAt = System.currentTimeMillis()
                    AppLogger.i(TAG, "trends handshake → ${jar.keys}")
                }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "trends handshake failed → ${e.message}")
        }
    }

    /** Drops the anti-JSON-hijacking prefix before the first brace and parses the rest. */
    private fun strip(body: String): JsonObject? {
        // A body with no brace cannot hold an object, so it is rejected before parsing.
        val brace = body.indexOf('{').takeIf { it >= 0 } ?: return null
        return try {
            JsonParser.parseString(body.substring(brace)).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            AppLogger.w(TAG, "trends payload was not JSON → ${e.message}")
            null
        }
    }

    /** Finds the balanced JavaScript object after the widget type string. */
    private fun braced(body: String, from: Int): String? {
        val open = body.indexOf('{', from).takeIf { it >= 0 } ?: return null
        var depth = 0
        var quoted = false
        var escaped = false
        for (index in open until body.length) {
            val char = body[index]
            when {
                escaped -> escaped = false
                // A backslash starts an escape only inside a string, and the escaped character is
                // then skipped, so `\"` neither opens nor closes a string.
                char == '\\' && quoted -> escaped = true
                char == '"' -> quoted = !quoted
                !quoted && char == '{' -> depth++
                !quoted && char == '}' && --depth == 0 -> return body.substring(open, index + 1)
            }
        }
        return null
    }

    private fun regionOf(geo: String): String {
        val code = geo.trim()
        if (code.isEmpty()) return "Worldwide"
        // The name comes from the country part of the code in the device language; "US-CA" gives
        // "United States (US-CA)".
        val country = Locale("", code.substringBefore('-')).displayCountry
        return when {
            // When Locale knows no name, displayCountry echoes the code, so the raw code is shown.
            country.isNotEmpty() && country != code.substringBefore('-') ->
                if (code.contains('-')) "$country (${code})" else country
            else -> code
        }
    }

    private fun rangeOf(time: String): String {
        val wanted = time.trim()
        if (wanted.isEmpty()) return ""
        RANGES[wanted]?.let { return it }
        val parts = wanted.split(' ')
        // Two yyyy-MM-dd values separated by one space become "d MMM yyyy – d MMM yyyy"; any other
        // unknown range is shown as written.
        if (parts.size == 2) {
            val first = day(parts[0])
            val second = day(parts[1])
            if (first != null && second != null) return "$first – $second"
        }
        return wanted
    }

    private fun day(raw: String): String? = try {
        // A new formatter on each call, since SimpleDateFormat is not safe to share across
        // threads.
        val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(raw) ?: return null
        SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(parsed)
    } catch (e: Exception) {
        null
    }

    fun colorsFor(count: Int): List<Int> {
        val sized = count.coerceAtLeast(1)
        // At least one colour is returned, and the eleven colours wrap around, so series 11 reuses
        // the first colour.
        return List(sized) { PALETTE[it % PALETTE.size] }
    }

    private fun language(): String {
        val locale = Locale.getDefault().toLanguageTag()
        // The root locale reports "und", which the API would not recognise, so it becomes "en".
        return locale.takeIf { it.isNotEmpty() && it != "und" } ?: "en"
    }

    /** Minutes west of UTC, as the Trends API expects. */
    private fun timezone(): Int {
        val zone = TimeZone.getDefault()
        // getOffset gives milliseconds east of UTC at the current instant, daylight saving
        // included; UTC+5:30 is 19,800,000 ms, which is 330 minutes, sent as -330.
        return -(zone.getOffset(Calendar.getInstance().timeInMillis) / 60_000)
    }

    private val RANGES = mapOf(
        "now 1-H" to "Past hour",
        "now 4-H" to "Past 4 hours",
        "now 1-d" to "Past day",
        "now 7-d" to "Past 7 days",
        "today 1-m" to "Past 30 days",
        "today 3-m" to "Past 90 days",
        "today 12-m" to "Past 12 months",
        "today 5-y" to "Past 5 years",
        "all" to "2004 - present"
    )

    fun subtitleOf(query: Query): String {
        val parts = ArrayList<String>(2)
        regionOf(query.geo).takeIf { it.isNotEmpty() }?.let { parts += it }
        rangeOf(query.time).takeIf { it.isNotEmpty() }?.let { parts += it }
        if (parts.isEmpty()) return ""
        return parts.joinToString(". ") + "."
    }

    // ── Field lookup by normalised key ────────────────

    private fun text(fields: Map<String, JsonElement>, vararg keys: String): String {
        for (name in keys) {
            val value = fields[key(name)] ?: continue
            // Objects and arrays are skipped, as are blank strings after trimming, so the next key
            // gets a chance.
            if (value.isJsonNull || !value.isJsonPrimitive) continue
            value.asString.trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return ""
    }

    /**
     * "embed_code", "EmbedCode" and "embedcode" all normalise to "embedcode".
     */
    private fun key(raw: String) = raw.lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }

    /** Expands named entities once, then reads decimal/hexadecimal numeric entities. */
    private fun decode(raw: String): String {
        if (raw.isEmpty()) return ""
        // Without '&' there is nothing to expand.
        if (!raw.contains('&')) return raw.trim()
        var text = raw
        ENTITIES.forEach { (entity, value) -> text = text.replace(entity, value) }
        return NUMERIC_ENTITY.replace(text) { match ->
            val token = match.groupValues[1]
            val codePoint = if (token.startsWith("x", ignoreCase = true)) {
                token.drop(1).toIntOrNull(16)
            } else {
                token.toIntOrNull()
            }
            // Unparsable numbers, zero and values past U+10FFFF keep the entity text unchanged.
            if (codePoint != null && codePoint in 1..0x10FFFF) String(Character.toChars(codePoint))
            else match.value
        }.trim()
    }
}
