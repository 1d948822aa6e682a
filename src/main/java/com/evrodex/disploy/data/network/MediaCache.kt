/*
 * Keeps one disk cache for streamed media, sized from the free space around the app's files
 * folder. Player sources from mediaSourceFactory and prefetches from warm both read through
 * dataSourceFactory. Bytes fetched by either are written to that cache and served from disk later.
 * cache() opens the SimpleCache lazily on first use.
 */
package com.evrodex.disploy.data.network

import android.content.Context
import android.net.Uri

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import com.evrodex.disploy.utils.AppLogger

import java.io.File
import java.io.IOException

object MediaCache {

    private const val TAG = "MediaCache"

    private const val CACHE_DIR = "media_cache"
    /**
     * Byte bounds used by budgetFor: a 32 GiB ceiling, a 256 MiB floor, 750 MiB left free, and at
     * most 90% of usable space.
     */
    private const val MAX_CACHE_BYTES = 32L * 1024L * 1024L * 1024L
    private const val MIN_CACHE_BYTES = 256L * 1024L * 1024L
    private const val FREE_SPACE_RESERVE_BYTES = 750L * 1024L * 1024L
    private const val USABLE_SPACE_FRACTION = 0.9

    @Volatile
    private var cacheInstance: SimpleCache? = null

    fun cache(context: Context): SimpleCache {
        cacheInstance?.let { return it }
        // Double-checked locking. Only one SimpleCache may hold a folder at a time, so concurrent
        // first callers must share a single instance.
        return synchronized(this) {
            cacheInstance ?: build(context.applicationContext).also { cacheInstance = it }
        }
    }

    /** Deletes the cached media and its index. Only while nothing holds the cache open (RestartActivity). */
    fun clear(context: Context) {
        SimpleCache.delete(File(context.filesDir, CACHE_DIR), StandaloneDatabaseProvider(context))
    }

    /** Logs, under [label], how much each cache folder of the app holds. */
    fun logCacheState(context: Context, label: String) {
        val dirs = listOfNotNull(context.cacheDir, context.codeCacheDir, context.externalCacheDir, File(context.filesDir, CACHE_DIR))
        AppLogger.i(TAG, "$label: " + dirs.joinToString { "${it.name}=${bytesIn(it) / 1024}KB" })
    }

    private fun bytesIn(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    private fun build(context: Context): SimpleCache {
        // mkdirs runs first because usableSpace reports 0 for a path that does not exist.
        val dir = File(context.filesDir, CACHE_DIR).apply { mkdirs() }
        val budget = budgetFor(dir)
        AppLogger.i(TAG, "Opening media cache at ${dir.absolutePath} (budget=${budget / 1024 / 1024}MB)")
        return SimpleCache(
            dir,
            LeastRecentlyUsedCacheEvictor(budget),
            StandaloneDatabaseProvider(context)
        )
    }

    // Cache size: counting the space the cache already holds as free, the smaller of free space minus a reserve and a fraction of free space, clamped to min/max.
    private fun budgetFor(dir: File): Long {
        // Adding the cache's own bytes keeps the budget steady as the cache fills. Example: with
        // 2048 MiB usable, 2048−750=1298 beats 0.9×2048≈1843, giving 1298 MiB. With 500 MiB
        // usable, the reserve leaves 0 and the floor lifts the budget to 256 MiB.
        val usable = try {
            dir.usableSpace + bytesIn(dir)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Could not read usable space — falling back to minimum budget"); 0L
        }
        if (usable <= 0L) return MIN_CACHE_BYTES
        val afterReserve = (usable - FREE_SPACE_RESERVE_BYTES).coerceAtLeast(0L)
        val byFraction = (usable * USABLE_SPACE_FRACTION).toLong()
        return minOf(afterReserve, byFraction).coerceIn(MIN_CACHE_BYTES, MAX_CACHE_BYTES)
    }

    /**
     * DefaultDataSource reads local schemes itself and sends http(s) through OkHttp using the
     * media client.
     */
    private fun upstream(context: Context): DataSource.Factory =
        DefaultDataSource.Factory(
            context,
            OkHttpDataSource.Factory(NetworkClient.mediaOkHttpClient)
        )

    /**
     * Both cache(app) calls return the same instance. A Long.MAX_VALUE fragment size writes each
     * resource as one cache file. After a cache error, FLAG_IGNORE_CACHE_ON_ERROR makes later
     * reads bypass the cache and go upstream.
     */
    fun dataSourceFactory(context: Context): CacheDataSource.Factory {
        val app = context.applicationContext
        return CacheDataSource.Factory()
            .setCache(cache(app))
            .setUpstreamDataSourceFactory(upstream(app))
            .setCacheWriteDataSinkFactory(
                CacheDataSink.Factory()
                    .setCache(cache(app))
                    .setFragmentSize(Long.MAX_VALUE)
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun mediaSourceFactory(context: Context): MediaSource.Factory =
        DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory(context))

    /**
     * Blocks until the whole URL is cached or an exception escapes, so it must run off the main
     * thread. Bytes already cached are not downloaded again.
     */
    @Throws(IOException::class)
    fun warm(context: Context, url: String, isCancelled: () -> Boolean) {
        val cacheDataSource = dataSourceFactory(context).createDataSourceForDownloading()
        val dataSpec = DataSpec(Uri.parse(url))
        // This progress callback is the only cancellation point; throwing here aborts cache().
        // requestLength is negative when the size is unknown, hence the > 0 check.
        val writer = CacheWriter(cacheDataSource, dataSpec, null) { requestLength, bytesCached, _ ->
            if (isCancelled()) throw CancelledPrefetch()
            if (requestLength > 0 && bytesCached >= requestLength) {
                AppLogger.d(TAG, "cached in full: $url")
            }
        }
        writer.cache()
    }

    /**
     * A distinct type from IOException, so a cancelled warm can be told apart from a failed
     * download.
     */
    class CancelledPrefetch : RuntimeException("prefetch cancelled")
}
