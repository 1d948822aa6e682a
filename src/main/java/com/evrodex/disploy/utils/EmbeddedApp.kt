/*
 * Builds embedded-app URLs from a media item and user id, stamps them with a time query parameter
 * so each load gets a distinct address, and reads the type and media ids back out of such URLs.
 * Failures fall back to null, the unchanged URL or zeros instead of throwing.
 */
package com.evrodex.disploy.utils

import android.net.Uri
import com.evrodex.disploy.data.model.MediaItem

object EmbeddedApp {

    private const val BASE = "https://web.signage.example/embeddedapps"

    private const val CACHE_BUST_PARAM = "_ts"

    fun urlFor(item: MediaItem, userId: Int): String? {
        val typeId = item.mediaTypeId ?: return null
        // A positive mediaId wins over a positive assetId, so mediaId 0 with assetId 42 puts
        // MediaID=42 in the URL.
        val mediaId = item.mediaId?.takeIf { it > 0 } ?: item.assetId?.takeIf { it > 0 } ?: return null
        if (userId <= 0) return null
        return "$BASE?MediaTypeID=$typeId&MediaID=$mediaId&UserID=$userId"
    }

    fun freshDocumentUrl(url: String): String = try {
        Uri.parse(url).buildUpon()
            .appendQueryParameter(CACHE_BUST_PARAM, System.currentTimeMillis().toString())
            .build()
            .toString()
    } catch (e: Exception) {
        AppLogger.w("EmbeddedApp", "Could not cache-bust '$url': ${e.message}")
        url
    }

    fun idsFrom(url: String?): Pair<Int, Int> {
        if (url.isNullOrBlank()) return 0 to 0
        return try {
            val uri = Uri.parse(url)
            intParam(uri, "MediaTypeID") to intParam(uri, "MediaID")
        } catch (e: Exception) {
            AppLogger.w("EmbeddedApp", "Could not read ids from app url '$url': ${e.message}")
            0 to 0
        }
    }

    /**
     * Keys match case-insensitively, so mediaid also counts, and a missing or non-numeric value
     * gives 0.
     */
    private fun intParam(uri: Uri, name: String): Int {
        val key = uri.queryParameterNames.firstOrNull { it.equals(name, ignoreCase = true) }
            ?: return 0
        return uri.getQueryParameter(key)?.trim()?.toIntOrNull() ?: 0
    }
}
