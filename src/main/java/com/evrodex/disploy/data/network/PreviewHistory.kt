package com.evrodex.disploy.data.network

import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.PreviewHistoryRequest
import com.evrodex.disploy.utils.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fire-and-forget media preview logger.
 * Call [recordItem] (or [record]) every time a slide becomes the current
 * item on screen.
 *
 * Payload sent via ApiService.addOrUpdatePreviewHistory():
 *   mediaTypeId    — item.mediaTypeId ?: 0
 *   mediaID        — item.mediaId ?: 0
 *   isDefaultAsset — item.isDefaultAsset == "true" (case-insensitive)
 *   currentSystemDateTime — ISO-8601 UTC timestamp
 *   macid          — macId
 *   previewType    — caller-supplied preview type
 *   systemStartTime— ISO-8601 UTC time this app session started (constant)
 *   mainID         — item.mainId ?: mainId
 *   sectionID      — item.sectionId ?: sectionId
 */
object PreviewHistory {

    private const val TAG = "PreviewHistory"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // Session start — set once when this object is first accessed.
    private val systemStartTime: String = iso.format(Date())

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Record a preview event from a [MediaItem].
     *
     * @param macId        screen identifier sent as macid (MAC address)
     * @param item         The media item being shown
     * @param previewType  kind of preview being recorded
     * @param mainId       fallback when the item has no mainId
     * @param sectionId    fallback when the item has no sectionId
     */
    fun recordItem(
        macId: String,
        item: MediaItem,
        previewType: String,
        mainId: Int = 0,
        sectionId: Int = 0
    ) {
        val typeId = item.mediaTypeId ?: 0
        record(
            macId = macId,
            mediaTypeId = typeId,
            mediaId = item.mediaId ?: 0,
            isDefaultAsset = item.isDefaultAsset.equals("true", ignoreCase = true),
            previewType = previewType,
            mainId = item.mainId ?: mainId,   // prefer item-level IDs; fall back to parent
            sectionId = item.sectionId ?: sectionId
        )
    }

    /**
     * Lower-level overload when raw IDs are already available.
     */
    fun record(
        macId: String,
        mediaTypeId: Int,
        mediaId: Int,
        isDefaultAsset: Boolean,
        previewType: String,
        mainId: Int,
        sectionId: Int
    ) {
        val now = iso.format(Date())

        val request = PreviewHistoryRequest(
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isDefaultAsset = isDefaultAsset,
            currentSystemDateTime = now,
            macId = macId,
            previewType = previewType,
            systemStartTime = systemStartTime,
            mainId = mainId,
            sectionId = sectionId
        )

        scope.launch {
            try {
                AppLogger.i(
                    TAG, "AddorUpdatePreviewHistory → " +
                            "type=$previewType mediaID=$mediaId " +
                            "mainID=$mainId sectionID=$sectionId default=$isDefaultAsset"
                )
                val response = NetworkClient.apiService.addOrUpdatePreviewHistory(request)
                AppLogger.d(TAG, "AddorUpdatePreviewHistory ok: status=${response.status}")
            } catch (e: Exception) {
                AppLogger.e(TAG, "AddorUpdatePreviewHistory failed: ${e.javaClass.simpleName} — ${e.message}")
            }
        }
    }
}
