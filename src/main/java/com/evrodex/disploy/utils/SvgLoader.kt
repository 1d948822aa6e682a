package com.evrodex.disploy.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.caverock.androidsvg.SVG
import com.evrodex.disploy.data.network.NetworkClient
import java.io.ByteArrayInputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt
import okhttp3.Request

/**
 * Process-wide cache + async loader for SVG assets.
 *
 * Fetches the SVG, rasterises it with AndroidSVG, and caches the resulting
 * [Bitmap] by URL. Consumers call [get] for a synchronous (and maybe-null)
 * lookup, and [load] to kick off a background fetch — [onReady] is posted to
 * the main thread once the bitmap is cached. [onFailed] is posted instead
 * when the SVG cannot be loaded / rasterised.
 */
object SvgLoader {

    private const val TAG = "SvgLoader"

    // Height of the raster; the width follows the aspect ratio (below).
    private const val RASTER_H = 160

    /** Fallback aspect (w ÷ h) when the SVG reports no usable canvas size. */
    private const val DEFAULT_ASPECT = 4f / 3f

    // Maximum number of cached bitmaps.
    private const val MAX_ENTRIES = 96

    private val cache = object : LruCache<String, Bitmap>(MAX_ENTRIES) {
        // Every bitmap counts as 1, so the cache holds at most MAX_ENTRIES bitmaps, whatever their
        // pixel size, rather than working to a byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = 1
    }

    // url → listeners waiting on that fetch, so concurrent requests for the
    // same SVG rasterise it exactly once.
    private val waiting = HashMap<String, MutableList<Pair<() -> Unit, () -> Unit>>>()

    private val main = Handler(Looper.getMainLooper())

    // A small dedicated pool of low-priority daemon threads for fetching.
    private val pool: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "svg-loader").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /** Cached rasterised bitmap for [url], or null if not loaded yet. */
    fun get(url: String?): Bitmap? {
        val key = url?.trim().orEmpty()
        if (key.isEmpty()) return null
        return cache.get(key)
    }

    /**
     * Rasterise and cache [url] off the main thread. No-op when it's already
     * cached; joins the pending fetch when it's already being fetched.
     * [onReady] runs on the main thread once the bitmap is in [get];
     * [onFailed] runs instead when it can't be loaded.
     */
    fun load(url: String?, onReady: () -> Unit, onFailed: () -> Unit = {}) {
        val key = url?.trim().orEmpty()
        // A blank or already-cached URL returns here without calling onReady or onFailed.
        if (key.isEmpty() || cache.get(key) != null) return

        synchronized(waiting) {
            val waiters = waiting[key]
            if (waiters != null) {                 // already in flight — just join
                waiters.add(onReady to onFailed)
                return
            }
            waiting[key] = mutableListOf(onReady to onFailed)
        }

        pool.execute {
            val bitmap = try {
                fetch(key)
            } catch (e: Exception) {
                AppLogger.w(TAG, "load failed → $key (${e.message})")
                null
            } catch (e: OutOfMemoryError) {
                AppLogger.w(TAG, "out of memory rasterising → $key")
                null
            }
            // Resolve every registered waiter — on success fire each
            // onReady(), on failure fire each onFailed().
            val waiters = synchronized(waiting) { waiting.remove(key) } ?: emptyList()
            bitmap?.let { cache.put(key, it) }
            // Each waiter gets exactly one callback, on the main thread, after the bitmap is
            // already in the cache.
            main.post { waiters.forEach { (ready, failed) -> if (bitmap != null) ready() else failed() } }
        }
    }

    /** Fetch [url] and return its rasterised bitmap, or null on an HTTP error or empty body. */
    private fun fetch(url: String): Bitmap? {
        val request = Request.Builder().url(url).get().build()
        NetworkClient.mediaOkHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                AppLogger.w(TAG, "HTTP ${response.code} → $url")
                return null
            }
            val bytes = response.body?.bytes() ?: return null
            if (bytes.isEmpty()) return null
            return rasterize(bytes)
        }
    }

    /** Render [bytes] to a bitmap, preserving the SVG's aspect ratio. */
    private fun rasterize(bytes: ByteArray): Bitmap? {
        return try {
            renderSvg(bytes)
        } catch (_: Exception) {
            // Not parseable as SVG (or a render error) — maybe a raster image.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    private fun renderSvg(bytes: ByteArray): Bitmap {
        val svg = SVG.getFromInputStream(ByteArrayInputStream(bytes))
        val vb = svg.documentViewBox
        val dw = svg.documentWidth
        val dh = svg.documentHeight
        val aspect = when {
            // A viewBox of 200×100 gives aspect 2, so the raster is 320×160.
            vb != null && vb.width() > 0 && vb.height() > 0 -> vb.width() / vb.height()
            dw > 0 && dh > 0 -> dw / dh
            else -> DEFAULT_ASPECT
        }
        // Give SVGs without a viewBox an explicit one from their width/height
        // (or the default raster size when those are missing).
        if (vb == null) {
            // With a viewBox present, the size set below scales the drawing to fit rather than
            // cropping it. With neither width nor height given, the box is about 213.3×160.
            svg.setDocumentViewBox(0f, 0f, if (dw > 0) dw else RASTER_H * DEFAULT_ASPECT, if (dh > 0) dh else RASTER_H.toFloat())
        }
        val height = RASTER_H
        // Very narrow aspects round to 0 (0.002 × 160 = 0.32). The floor of 1 keeps createBitmap
        // from rejecting a zero width.
        val width = max(1, (height * aspect).roundToInt())
        svg.documentWidth = width.toFloat()
        svg.documentHeight = height.toFloat()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap))
        return bitmap
    }
}
