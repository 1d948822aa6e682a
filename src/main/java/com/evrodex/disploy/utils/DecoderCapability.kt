package com.evrodex.disploy.utils

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import java.util.Locale

/**
 * Probes the device's video-decoder ceiling per codec.
 *
 * The probe runs once and its result is cached. Strictly best-effort: every query
 * is guarded so a quirky device cannot crash the app; a failed probe yields an
 * empty list.
 */
object DecoderCapability {

    private const val TAG = "DecoderCapability"

    /** Resolutions we care about, highest first. Width×height of the 16:9 frame. */
    private val LADDER = arrayOf(
        7680 to 4320,   // 8K
        3840 to 2160,   // 4K
        2560 to 1440,   // 1440p
        1920 to 1080,   // 1080p
        1280 to 720,    // 720p
        854 to 480,     // 480p
        640 to 360      // 360p
    )

    /** Codecs we probe for, with their labels, in the order they are reported. */
    private val TARGET_MIMES: LinkedHashMap<String, String> = linkedMapOf(
        "video/avc" to "H264",
        "video/hevc" to "HEVC",
        "video/x-vnd.on2.vp9" to "VP9",
        "video/av01" to "AV1"
    )

    class Support(
        val label: String,   // H264 / HEVC / VP9 / AV1
        val mime: String,
        val width: Int,
        val height: Int,
        val fps: Int,
        val hardware: Boolean
    )

    /**
     * Volatile so a list cached on the warm-up thread is seen by other threads without taking the
     * lock.
     */
    @Volatile
    private var cached: List<Support>? = null

    /** Fire the probe once early on a background thread so it's ready when needed. */
    fun warmUp() {
        // Daemon thread, so a slow probe never keeps the process alive.
        Thread({
            try {
                profile()
            } catch (_: Throwable) {
                // Best-effort: ignore probe failures.
            }
        }, "decoder-probe").apply { isDaemon = true }.start()
    }

    /**
     * Best usable decoder per codec, in [TARGET_MIMES] order. Computes and caches on
     * first call (blocking the caller until the probe finishes).
     */
    fun profile(): List<Support> = cached ?: synchronized(this) {
        // Re-check under the lock so callers that raced past the first check do not each run the
        // probe. A failed probe caches an empty list, so it is never retried.
        cached ?: probe().also { cached = it }
    }

    /** Max-resolution summary across supported decoders, e.g. "maxVideo=1920x1080". */
    fun summary(): String {
        val best = best()
        return if (best == null) "maxVideo=unknown"
        else "maxVideo=${best.width}x${best.height}"
    }

    /** Detailed per-codec list, or "unknown" when nothing was found. */
    fun detail(): String {
        val list = profile()
        return if (list.isEmpty()) "unknown"
        else list.joinToString(", ") { "${it.label} ${it.width}x${it.height}@${it.fps} ${if (it.hardware) "hw" else "sw"}" }
    }

    /** Human max label, e.g. "1920x1080 @30fps (H264)" or "unknown". */
    fun maxLabel(): String {
        val b = best() ?: return "unknown"
        val fps = if (b.fps > 0) " @${b.fps}fps" else ""
        return "${b.width}x${b.height}$fps (${b.label})"
    }

    /**
     * User-facing wording for a decode failure on a [mime] stream of
     * [width]x[height]. Pairs the offending codec + size with the maximum size
     * this TV can play for that codec (or overall, if the codec is unknown).
     */
    fun explain(mime: String?, width: Int, height: Int): String {
        val codec = displayName(mime?.lowercase(Locale.ROOT))
        val sized = mime?.lowercase(Locale.ROOT)
        // Uses the exact codec's ceiling if it was probed, otherwise the largest size of any
        // codec.
        val profile = profile().firstOrNull { it.mime == sized } ?: best()
        // Empty when either dimension is zero or negative, which picks the message without the
        // stream size.
        val res = if (width > 0 && height > 0) "${width}x${height} " else ""
        return when {
            profile == null && res.isEmpty() ->
                "This video is not supported on this TV ($codec)"
            profile == null ->
                "This video is not supported on this TV: $res$codec"
            res.isEmpty() ->
                "This video is not supported on this TV. Maximum supported size is " +
                    "${profile.width}x${profile.height}"
            else ->
                "Video not supported: $res$codec. This TV supports up to " +
                    "${profile.width}x${profile.height}"
        }
    }

    private fun displayName(mime: String?): String = when (mime) {
        "video/av01" -> "AV1"
        "video/hevc" -> "H.265"
        "video/avc" -> "H.264"
        "video/x-vnd.on2.vp9" -> "VP9"
        else -> mime?.substringAfter('/')?.uppercase(Locale.ROOT) ?: "unknown format"
    }

    /** The single largest-resolution decoder found, or null. */
    fun best(): Support? =
        profile().maxByOrNull { it.width.toLong() * it.height }

    /** Queries MediaCodecList for the best decoder of each target codec. */
    private fun probe(): List<Support> {
        val found = HashMap<String, Support>()   // mime → best profile for that codec
        try {
            val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos ?: return emptyList()
            for (info in infos) {
                if (info.isEncoder) continue
                // A failing decoder is skipped on its own, without ending the whole probe.
                val types = try { info.supportedTypes } catch (_: Throwable) { continue }
                for (type in types) {
                    // Lowercased to match the keys of TARGET_MIMES.
                    val mime = type.lowercase(Locale.ROOT)
                    val label = TARGET_MIMES[mime] ?: continue
                    val support = evaluate(info, mime, label) ?: continue
                    val existing = found[mime]
                    if (existing == null || better(support, existing)) {
                        found[mime] = support
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure here drops decoders already found, so the result is all or nothing.
            AppLogger.w(TAG, "Codec probe failed: ${e.message}")
            return emptyList()
        }
        // Puts results in TARGET_MIMES order and drops codecs with no usable decoder.
        val ordered = TARGET_MIMES.keys.mapNotNull { found[it] }
        val line = ordered.joinToString(", ") {
            "${it.label} ${it.width}x${it.height}@${it.fps} ${if (it.hardware) "hw" else "sw"}"
        }
        AppLogger.i(TAG, "Decoder ceiling → ${line.ifBlank { "no video decoders reported" }}")
        return ordered
    }

    /** Highest ladder rung the decoder accepts, or null if none. */
    private fun evaluate(info: MediaCodecInfo, mime: String, label: String): Support? {
        val video = try {
            info.getCapabilitiesForType(mime).videoCapabilities
        } catch (_: Throwable) { null } ?: return null

        // LADDER is highest first, so the first match is the top rung. Sizes between rungs round
        // down: a decoder capped at 1920x1200 reports 1920x1080.
        for ((w, h) in LADDER) {
            if (sizeSupported(video, w, h)) {
                val fps = try {
                    // Keeps the upper frame-rate bound, cut to a whole number. It is 0 if the
                    // query throws, and maxLabel then leaves fps out.
                    video.getSupportedFrameRatesFor(w, h).upper.toInt()
                } catch (_: Throwable) { 0 }
                return Support(label, mime, w, h, fps, isHardware(info))
            }
        }
        return null
    }

    // Accept the size in either orientation (e.g. 1920x1080 or 1080x1920).
    private fun sizeSupported(v: MediaCodecInfo.VideoCapabilities, w: Int, h: Int): Boolean = try {
        v.isSizeSupported(w, h) || v.isSizeSupported(h, w)
    } catch (_: Throwable) { false }

    /**
     * If the query throws, the decoder counts as hardware.
     */
    private fun isHardware(info: MediaCodecInfo): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29) info.isHardwareAccelerated
        else {
            val n = info.name.lowercase(Locale.ROOT)
            // Below API 29, names with these prefixes count as software and all others as
            // hardware.
            !n.startsWith("omx.google.") && !n.startsWith("c2.android.")
        }
    } catch (_: Throwable) { true }

    /** Prefer hardware, then highest resolution, then highest fps. */
    private fun better(a: Support, b: Support): Boolean = when {
        // Hardware always wins, even at lower resolution: a hardware 1080p decoder beats a
        // software 4K one.
        a.hardware != b.hardware -> a.hardware
        a.width.toLong() * a.height != b.width.toLong() * b.height ->
            a.width.toLong() * a.height > b.width.toLong() * b.height
        else -> a.fps > b.fps
    }
}
