package com.evrodex.disploy.utils

import android.webkit.WebResourceResponse
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * The "Google Traffic" app: resolves the map's location and zoom from the CMS, and builds the page
 * that shows a Google map of that spot with its live traffic. The page is served to the WebView
 * under [pageUrl] by the client's shouldInterceptRequest, so it loads with a real https origin.
 */
object GoogleTrafficApp {

    private const val TAG = "GoogleTrafficApp"

    /** Zoom used when the CMS gives none or an unreadable one. */
    private const val DEFAULT_ZOOM = 13

    /** Google Maps zoom levels run from the whole world (1) to single buildings (21). */
    private const val MIN_ZOOM = 1
    private const val MAX_ZOOM = 21

    /** How many nested levels of the preview JSON [flatten] walks. */
    private const val DEPTH = 3

    /** The address the generated page is served under; the token makes each load's URL its own. */
    private const val PAGE_URL = "https://web.signage.example/google-traffic"

    private const val PAGE_BG = "#E5E3DF"

    /**
     * The resolved map.
     *
     * @property hasData true when the preview JSON carried usable coordinates.
     */
    data class Config(
        val hasData: Boolean = false,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val zoom: Int = DEFAULT_ZOOM
    ) {
        /** A one-line summary of the map, used in logs. */
        fun signature(): String = "$latitude,$longitude@z$zoom"
    }

    // ── Resolution ──────────────────────────────────────────────────────────

    /**
     * Fetches the app details, then the preview JSON they point at, and returns its `apps` object.
     *
     * @throws IllegalStateException if there is no preview-JSON url or the preview has no details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // A blank url is treated the same as a missing one.
        val previewUrl = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId).data
            ?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getGoogleTrafficPreview(previewUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Builds a [Config] from the preview's `apps` object.
     *
     * @return an empty config ([Config.hasData] false) when [apps] is null or holds no coordinates.
     */
    fun configOf(apps: JsonObject?): Config {
        if (apps == null) return Config()

        val fields = flatten(apps)
        // The CMS spells latitude "lattitude" elsewhere too, so both spellings are read.
        val latitude = coordinate(text(fields, "lattitude", "latitude", "lat"), 90.0)
        val longitude = coordinate(text(fields, "longitude", "longtitude", "lng", "lon"), 180.0)
        if (latitude == null || longitude == null) {
            AppLogger.w(TAG, "no coordinates in the preview JSON — keys=${fields.keys}")
            return Config()
        }
        val config = Config(
            hasData = true,
            latitude = latitude,
            longitude = longitude,
            zoom = zoomOf(text(fields, "zoom", "zoomLevel", "mapZoom"))
        )
        AppLogger.i(TAG, "resolved → ${config.signature()}")
        return config
    }

    /** A coordinate within ±[limit], or null when it is missing or unreadable. */
    private fun coordinate(raw: String?, limit: Double): Double? =
        raw?.trim()?.toDoubleOrNull()?.takeIf { it in -limit..limit }

    /** The zoom level: "15" and "15.0" give 15; missing or unreadable gives [DEFAULT_ZOOM]. */
    private fun zoomOf(raw: String?): Int {
        val value = raw?.trim()?.toDoubleOrNull()?.toInt() ?: return DEFAULT_ZOOM
        return value.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    // ── Page ────────────────────────────────────────────────────────────────

    /** The URL the WebView loads for the load with [token]. */
    fun pageUrl(token: Int): String = "$PAGE_URL?t=$token"

    /** Whether [url] is a [pageUrl] of any token. */
    fun isPageUrl(url: String?): Boolean = url?.startsWith("$PAGE_URL?") == true

    /** The generated [html] as the answer to the page request. */
    fun pageResponse(html: String): WebResourceResponse =
        WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)))

    /** The Google Maps embed of the location, with the traffic layer on. */
    private fun mapUrl(config: Config): String =
        "https://maps.google.com/maps?q=${config.latitude},${config.longitude}" +
            "&z=${config.zoom}&t=m&layer=t&output=embed"

    /** The display page: the map, full screen. */
    fun pageHtml(config: Config): String = """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; background:$PAGE_BG; overflow:hidden; }
  iframe { display:block; width:100%; height:100%; border:0; }
</style>
</head>
<body>
<iframe src="${mapUrl(config).replace("&", "&amp;")}" allowfullscreen></iframe>
</body>
</html>
    """.trimIndent()

    // ── JSON ────────────────────────────────────────────────────────────────

    /**
     * Every primitive under [apps], down to [DEPTH] levels of nested objects, keyed by its
     * normalized name; the first one seen wins.
     */
    private fun flatten(apps: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        walk(apps, out, DEPTH)
        return out
    }

    private fun walk(obj: JsonObject, out: HashMap<String, String>, depth: Int) {
        for ((key, value) in obj.entrySet()) {
            when {
                value.isJsonPrimitive -> {
                    val k = normalize(key)
                    if (k.isNotEmpty() && k !in out) out[k] = value.asString
                }
                value.isJsonObject && depth > 0 -> walk(value.asJsonObject, out, depth - 1)
            }
        }
    }

    /** First non-blank value for any of [names], in the order given. */
    private fun text(fields: Map<String, String>, vararg names: String): String? {
        for (name in names) {
            fields[normalize(name)]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /** Lower case, letters and digits only. */
    private fun normalize(raw: String?): String =
        raw?.lowercase(Locale.ENGLISH)?.filter { it.isLetterOrDigit() }.orEmpty()
}
