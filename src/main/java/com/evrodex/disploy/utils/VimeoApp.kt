package com.evrodex.disploy.utils

import android.net.Uri
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.network.NetworkClient

/**
 * The whole segment must be 6 to 20 ASCII letters or digits.
 */
internal val HASH_PATTERN = Regex("^[A-Za-z0-9]{6,20}$")

/**
 * Provider for the `app` media type — a Vimeo video.
 *
 *  1. Backend `GetAllAppDetails` resolves the outer record; its `data`
 *     field is the url of a preview JSON.
 *  2. That preview JSON wraps the app details.
 *  3. [reference] parses a Vimeo page url (optionally carrying an `h`
 *     unlisted-share hash), and [stream] turns it into a
 *     `player.vimeo.com/video/{id}/config` request and extracts a direct
 *     playable file (progressive MP4 or HLS CDN).
 */
object VimeoApp {

    private const val TAG = "VimeoApp"

    data class Ref(val id: String, val hash: String?)
    data class Stream(val url: String, val hls: Boolean, val label: String)

    /**
     * Loads the app details for a media item via its preview JSON.
     * Throws on network failure or when no preview url / app details are returned.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): AppPreviewDetails {
        val outer = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val previewUrl = outer.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getAppPreview(previewUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /** Parses a share / page url into its public id and optional unlisted hash. */
    fun reference(url: String?): Ref? {
        // A null or blank url parses to a uri with no host, so it returns null at the host check.
        val uri = runCatching { Uri.parse(url?.trim().orEmpty()) }.getOrNull() ?: return null
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
        // Any subdomain passes, so both vimeo.com and player.vimeo.com page urls are accepted.
        if (!host.endsWith("vimeo.com")) return null

        val segments = uri.pathSegments.orEmpty()
        // The first all-digit segment is the id, e.g. /channels/staffpicks/123456 gives 123456.
        val idx = segments.indexOfFirst { it.isNotEmpty() && it.all(Char::isDigit) }
        if (idx < 0) return null
        val id = segments[idx]

        // A query "h" wins over a path hash; /123456/abc123def uses the segment after the id.
        val hash = uri.getQueryParameter("h")
            ?: segments.getOrNull(idx + 1)?.takeIf { it.matches(HASH_PATTERN) }
        return Ref(id, hash)
    }

    /**
     * Fetches the player config for [ref] and returns the best playable file
     * at or below [maxHeight]p (progressive), falling back to the default HLS
     * CDN or else the first one. Null when Vimeo exposes neither.
     */
    suspend fun stream(ref: Ref, maxHeight: Int): Stream? {
        val configUrl = buildString {
            append("https://player.vimeo.com/video/").append(ref.id).append("/config")
            ref.hash?.let { append("?h=").append(it) }
        }
        // The muted embed player url is sent along with the config request.
        val config = NetworkClient.apiService.getVimeoConfig(configUrl, playerUrl(ref, muted = true))
        val files = config.request?.files

        // Blank urls are dropped, and a missing height counts as 0, so it passes any cap but ranks
        // last. With heights 360, 720 and 1080 and maxHeight 720, the 720 file wins.
        val progressive = files?.progressive.orEmpty()
            .filter { !it.url.isNullOrBlank() && (it.height ?: 0) <= maxHeight }
            .maxByOrNull { it.height ?: 0 }
        if (progressive?.url != null) {
            return Stream(progressive.url, hls = false,
                label = progressive.quality ?: "${progressive.height}p")
        }

        // A named default CDN missing from the map falls back to the first CDN.
        val cdn = files?.hls?.let { hls ->
            hls.defaultCdn?.let { hls.cdns?.get(it) } ?: hls.cdns?.values?.firstOrNull()
        }
        if (cdn?.url != null) return Stream(cdn.url, hls = true, label = "hls")

        AppLogger.w(TAG, "config for ${ref.id} carried no playable file")
        return null
    }

    /** Full `player.vimeo.com/video/{id}` page url for the [ref] embed. */
    fun playerUrl(ref: Ref, muted: Boolean): String = buildString {
        append("https://player.vimeo.com/video/").append(ref.id)
        append("?autoplay=1&loop=1&controls=0&title=0&byline=0&portrait=0&dnt=1&playsinline=1")
        append("&muted=").append(if (muted) 1 else 0)
        // Background mode is added only to the muted url.
        if (muted) append("&background=1")
        ref.hash?.let { append("&h=").append(it) }
    }
}
