package com.evrodex.disploy.data.network

import android.content.Context
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background prefetcher that downloads upcoming playlist media to the
 * local [MediaCache] off the playback path. Playlist URLs are enqueued here
 * and warmed in the background; failures are logged and ignored (the player
 * simply streams on demand).
 */
object MediaPrefetcher {

    private const val TAG = "MediaPrefetcher"

    // Single-threaded IO pool: items are warmed one at a time, in order.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    // URLs we've already handed to the pool (this process) — dedupes repeat
    // prefetch() calls as polls return the same playlist.
    private val seen = ConcurrentHashMap.newKeySet<String>()

    // Bumped by cancelAll(). Each prefetch() snapshots the current value and
    // checks it (passed to MediaCache.warm) to abort if the playlist has
    // since been replaced — so a superseded playlist stops downloading
    // instead of running to completion in the background.
    @Volatile private var generation = 0

    /** Enqueue [urls] for background caching. Non-blocking; safe to call every poll. */
    fun prefetch(context: Context, urls: List<String>) {
        val app = context.applicationContext
        val fresh = urls.filter { it.isNotBlank() && seen.add(it) }
        if (fresh.isEmpty()) return
        val generation = this.generation
        AppLogger.i(TAG, "Queuing ${fresh.size} item(s) for background caching")
        for (url in fresh) {
            scope.launch {
                // Skip items queued before the latest cancelAll().
                if (generation != MediaPrefetcher.generation) return@launch
                try {
                    MediaCache.warm(
                        app,
                        url,
                        isCancelled = { generation != MediaPrefetcher.generation }
                    )
                } catch (e: MediaCache.CancelledPrefetch) {
                    // Playlist was replaced — cancelAll() already cleared `seen`.
                    AppLogger.d(TAG, "prefetch cancelled (playlist changed): $url")
                } catch (e: Exception) {
                    // Non-fatal: the slide will stream directly if playback reaches it.
                    // Drop it from `seen` so a later prefetch can retry.
                    AppLogger.w(TAG, "prefetch failed for $url — will stream on demand: ${e.message}")
                    seen.remove(url)
                }
            }
        }
    }

    /**
     * Stop prefetching for the current playlist and forget what was already
     * handed off, so a freshly-fetched playlist's URLs aren't treated as
     * duplicates. Items still waiting in the queue are skipped, and a
     * download in progress is asked to abort via its cancellation check.
     */
    fun cancelAll() {
        generation++
        seen.clear()
        AppLogger.d(TAG, "prefetch queue cancelled (generation now $generation)")
    }
}
