package com.evrodex.disploy.utils

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Turns a string into the on/off grid of a QR code. This object owns only the
 * encoding, and a small LRU on the finished grids (data → modules) so each grid
 * is built once.
 */
object QrCode {

    private const val TAG = "QrCode"

    /** How many distinct data strings to keep encoded. */
    private const val CACHE_LIMIT = 24

    /**
     * Access order (the `true`) makes every get or put move the entry to the newest end, so the
     * eldest entry is the least recently used one. Once a 25th string arrives, that entry is
     * dropped.
     */
    private val cache = object : LinkedHashMap<String, Array<BooleanArray>?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Array<BooleanArray>?>): Boolean =
            size > CACHE_LIMIT
    }

    /**
     * The module grid for [data]: `[row][column]`, row 0 on top, column 0 on the
     * left; `true` is a dark module, `false` a light one. Null when [data] is
     * blank or the encoder rejects it.
     *
     * Memoised (failed encodes included), and callable from any thread.
     */
    @Synchronized
    fun modules(data: String): Array<BooleanArray>? {
        if (data.isBlank()) return null
        // A failed encode is cached as null, so `cache[data]` alone can't tell a cached failure
        // from a miss. Checking the key stops a failing string from being re-encoded on every
        // call.
        if (cache.containsKey(data)) return cache[data]
        val encoded = encode(data)
        cache[data] = encoded
        return encoded
    }

    private fun encode(data: String): Array<BooleanArray>? = try {
        // Low error correction keeps the matrix small.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val matrix = Encoder.encode(data, ErrorCorrectionLevel.L, hints).matrix
        if (matrix == null || matrix.width <= 0 || matrix.height <= 0) {
            null
        } else {
            val width = matrix.width
            val height = matrix.height
            // `get` takes column first and then row, so `x` and `y` are swapped here to fill
            // `[row][column]`. A dark module reads as 1.
            Array(height) { y -> BooleanArray(width) { x -> matrix.get(x, y).toInt() == 1 } }
        }
    } catch (e: Exception) {
        AppLogger.w(TAG, "Could not encode '$data': ${e.message}")
        null
    }
}
