package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MediaItem
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Date-window logic for location feed items.
 *
 * Each item may carry a `startDate` / `endDate` pair (zone wall-clock datetimes) plus a
 * zone name. Scheduled items are filtered against that window; default assets
 * (`isDefaultAsset == "true"`) are kept apart from the scheduled items.
 */
object ContentSchedule {

    private const val TAG = "ContentSchedule"

    /** A resolved `startDate`→`endDate` window, in epoch milliseconds. */
    data class Window(val startMs: Long, val endMs: Long) {
        /**
         * Half-open: start is inclusive and end is exclusive. For window 1000–2000, now 2000 is
         * outside, which matches the end boundary counted by millisUntilNextChange.
         */
        fun contains(nowMs: Long): Boolean = nowMs >= startMs && nowMs < endMs
    }

    /** Whether the item is flagged as a default asset. */
    fun isDefaultAsset(item: MediaItem): Boolean =
        item.isDefaultAsset?.trim().equals("true", ignoreCase = true)

    /**
     * The item's schedule window, or null when it carries no usable window
     * (absent/blank/unparseable dates, or an end that doesn't come after its start).
     */
    fun windowOf(item: MediaItem): Window? {
        val zone = OperatingHours.resolveZone(item.timeZoneName)
        val start = parseAt(item.startDate, zone) ?: return null
        val end = parseAt(item.endDate, zone) ?: return null
        // When end equals start there is no window, so isActive treats the item as always on.
        return if (end > start) Window(start, end) else null
    }

    /** True when a non-default item has no window or is inside it right now. */
    fun isActive(item: MediaItem, nowMs: Long): Boolean =
        !isDefaultAsset(item) && (windowOf(item)?.contains(nowMs) ?: true)

    /** The non-default items of a feed that carry a file type. */
    fun scheduled(data: List<MediaItem>?): List<MediaItem> =
        data.orEmpty().filter { !isDefaultAsset(it) && !it.fileType.isNullOrBlank() }

    /** The default-asset items of a feed that carry a file type. */
    fun defaults(data: List<MediaItem>?): List<MediaItem> =
        data.orEmpty().filter { isDefaultAsset(it) && !it.fileType.isNullOrBlank() }

    /** Scheduled items that are active at [nowMs]. */
    fun activeScheduled(data: List<MediaItem>?, nowMs: Long): List<MediaItem> =
        scheduled(data).filter { isActive(it, nowMs) }

    /** Whether any scheduled item carries a real window. */
    fun hasTimedWindows(data: List<MediaItem>?): Boolean =
        scheduled(data).any { windowOf(it) != null }

    /** Signature of the items active right now, joined in feed order. */
    fun activeSignature(data: List<MediaItem>?, nowMs: Long): String =
        activeScheduled(data, nowMs).joinToString("|") { it.playlistSignature() }

    /**
     * Milliseconds until the next window opens or closes, or [Long.MAX_VALUE] when
     * no window boundary lies ahead.
     */
    fun millisUntilNextChange(data: List<MediaItem>?, nowMs: Long): Long {
        // Long.MAX_VALUE means no window boundary lies ahead.
        var soonest = Long.MAX_VALUE
        for (item in scheduled(data)) {
            val window = windowOf(item) ?: continue
            // Only boundaries still ahead count. With now=10:00 and a 10:30–11:00 window, the
            // start gives 30 min and the end gives 60, so the result is 30 min. For a window
            // already open, only its end counts.
            if (window.startMs > nowMs) soonest = minOf(soonest, window.startMs - nowMs)
            if (window.endMs > nowMs) soonest = minOf(soonest, window.endMs - nowMs)
        }
        return soonest
    }

    /** One-line summary of the scheduled items and their windows. */
    fun describe(data: List<MediaItem>?): String {
        val items = scheduled(data)
        if (items.isEmpty()) return "none"
        return items.joinToString(", ") { item ->
            val window = windowOf(item)
            // Matches isActive, which treats window-less items as always active.
            if (window == null) "${item.fileType} (always)"
            else "${item.fileType} (${item.startDate} → ${item.endDate} ${item.timeZoneName})"
        }
    }

    /** An ISO local datetime in [zone] → epoch ms; null on blank/unparseable input. */
    private fun parseAt(raw: String?, zone: ZoneId): Long? {
        // Null and whitespace both end up as empty and give no window.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            // Uses java.time zone rules: a time in a DST gap shifts forward, and in an overlap the
            // earlier offset wins.
            LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
        } catch (e: Exception) {
            // An unreadable datetime counts as no window.
            AppLogger.w(TAG, "Unparseable schedule datetime '$text' — treating as no window")
            null
        }
    }
}
