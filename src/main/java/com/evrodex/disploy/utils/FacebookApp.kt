/*
 * Fetches a Facebook page app's settings in two requests, where the app-details reply gives the
 * URL of a preview JSON whose apps object is returned, then turns that object into a view config.
 * configOf flattens nested primitives into a map with normalized keys and picks the URL, title and
 * artwork from candidate keys. resolve throws IllegalStateException on empty replies, and configOf
 * returns a default config when no URL is found.
 */
package com.evrodex.disploy.utils

import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

object FacebookApp {

    private const val TAG = "FacebookApp"

    private const val DEPTH = 3

    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val jsonUrl = details.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $jsonUrl")
        val preview = NetworkClient.apiService.getFacebookPreview(jsonUrl)
        return preview.apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    fun configOf(apps: JsonObject?): FacebookAppView.Config {
        if (apps == null) return FacebookAppView.Config()
        val values = flatten(apps)

        val rawUrl = text(values, "facebookURL", "facebookUrl", "faceBookURL", "pageURL", "url", "link")
            .absoluteUrl()

        if (rawUrl.isEmpty()) {
            AppLogger.w(TAG, "no facebook url in the preview JSON — keys=${values.keys}")
            return FacebookAppView.Config()
        }

        // The title falls back to an empty string and the artwork to a fixed image URL.
        val resolved = FacebookAppView.Config(
            true,
            text(values, "pageTitle", "title", "pageName", "instanceName") ?: "",
            rawUrl,
            text(values, "imageURL", "image", "bannerImage", "artwork")
                ?: "https://layout-builder.apps.screencloud.com/static/media/facebook-follow-us.51e4dd37.png",
        )
        AppLogger.i(TAG, "resolved → title='${resolved.title.take(60)}' url=${resolved.url} art=${resolved.artUrl}")
        return resolved
    }

    private fun String?.absoluteUrl(): String {
        val url = this?.trim().orEmpty()
        if (url.isEmpty()) return ""
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            return url
        }
        return if (url.startsWith("//")) "https:$url" else "https://$url"
    }

    // First non-empty trimmed value among the given keys, compared in normalized form.
    private fun text(fields: Map<String, String>, vararg names: String): String? {
        for (n in names) {
            val v = fields[n.normalized()]?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }

    private fun flatten(root: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        walk(root, out, DEPTH)
        return out
    }

    /**
     * The first primitive reached under a normalized key wins, even over a shallower one read
     * later. With DEPTH 3, objects up to three levels below the root are read, while arrays and
     * nulls are skipped.
     */
    private fun walk(obj: JsonObject, out: HashMap<String, String>, depth: Int) {
        for ((rawKey, el) in obj.entrySet()) {
            when {
                el.isJsonPrimitive -> {
                    val key = rawKey.normalized()
                    if (key.isNotEmpty() && !out.containsKey(key)) {
                        out[key] = el.asString
                    }
                }
                el.isJsonObject && depth > 0 -> walk(el.asJsonObject, out, depth - 1)
            }
        }
    }

    /**
     * page_URL and pageUrl both become pageurl.
     */
    private fun String.normalized(): String =
        lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
