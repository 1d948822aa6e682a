package com.evrodex.disploy.utils

import com.evrodex.disploy.data.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Resolves a YouTube video ID to an HLS (.m3u8) manifest URL by calling
 * YouTube's InnerTube "player" API directly, posing as the iOS app.
 *
 * Calling `/youtubei/v1/player` with the IOS client returns structured JSON
 * (`streamingData.hlsManifestUrl`); no WebView and no HTML parsing is involved.
 */
object YouTubeExtractor {
    private const val TAG = "YouTubeExtractor"

    // InnerTube player endpoint; the key is a placeholder.
    private const val PLAYER_URL =
        "https://www.youtube.com/youtubei/v1/player?key=YOUR_INNERTUBE_API_KEY&prettyPrint=false"

    // The IOS InnerTube client.
    private const val IOS_CLIENT_VERSION = "19.29.1"
    private const val IOS_DEVICE_MODEL = "iPhone16,2"
    private const val IOS_OS_VERSION = "17.5.1.21F90"
    /**
     * The version comes from the constant, but the device model and iOS version are written out
     * here. Changing IOS_DEVICE_MODEL or IOS_OS_VERSION does not update this string.
     */
    private const val IOS_USER_AGENT =
        "com.google.ios.youtube/$IOS_CLIENT_VERSION (iPhone16,2; U; CPU iOS 17_5_1 like Mac OS X;)"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the HLS manifest URL for [videoId], or null if the request fails,
     * the response carries no manifest URL, or any error occurs.
     */
    suspend fun hlsUrl(videoId: String): String? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("videoId", videoId)
                put("contentCheckOk", true)
                put("racyCheckOk", true)
                put("playbackContext", JSONObject().apply {
                    put("contentPlaybackContext", JSONObject().apply {
                        put("html5Preference", "HTML5_PREF_WANTS")
                    })
                })
                put("context", JSONObject().apply {
                    put("client", JSONObject().apply {
                        put("clientName", "IOS")
                        put("clientVersion", IOS_CLIENT_VERSION)
                        put("deviceMake", "Apple")
                        put("deviceModel", IOS_DEVICE_MODEL)
                        put("osName", "iPhone")
                        put("osVersion", IOS_OS_VERSION)
                        put("hl", "en")
                        put("gl", "US")
                        put("utcOffsetMinutes", 0)
                    })
                })
            }.toString()

            // The headers repeat the client identity from context.client and share
            // IOS_CLIENT_VERSION, so body and headers can't disagree on the version.
            val request = Request.Builder()
                .url(PLAYER_URL)
                .header("Content-Type", "application/json")
                .header("User-Agent", IOS_USER_AGENT)
                .header("X-YouTube-Client-Name", "5")
                .header("X-YouTube-Client-Version", IOS_CLIENT_VERSION)
                .post(body.toRequestBody(JSON))
                .build()

            // use closes the response on every path, including the early null return. execute()
            // blocks, which is why the call runs on Dispatchers.IO.
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Only the first 400 characters of an error body are logged, so a large HTML
                    // error page can't flood the log.
                    val snippet = resp.body?.string()?.take(400)
                    AppLogger.w(TAG, "player request for $videoId failed: HTTP ${resp.code} — $snippet")
                    return@withContext null
                }
                // A missing body becomes "", which JSONObject rejects with a JSONException. The
                // catch below turns that into null.
                val json = JSONObject(resp.body?.string().orEmpty())
                // The status only feeds the log lines. The result depends on hlsManifestUrl alone.
                val status = json.optJSONObject("playabilityStatus")?.optString("status")
                // optString gives "" for a missing key, so a blank URL counts as absent, just like
                // a missing streamingData object.
                val hls = json.optJSONObject("streamingData")?.optString("hlsManifestUrl")
                    ?.takeIf { it.isNotBlank() }
                if (hls == null) {
                    AppLogger.w(TAG, "no hlsManifestUrl for $videoId (playabilityStatus=$status)")
                } else {
                    AppLogger.i(TAG, "resolved HLS for $videoId (playabilityStatus=$status)")
                }
                hls
            }
        } catch (e: Exception) {
            // Every failure, whether network, HTTP parsing or JSON, ends as null, so callers only
            // need a null check.
            AppLogger.e(TAG, "extract failed for $videoId: ${e.javaClass.simpleName} — ${e.message}")
            null
        }
    }
}
