/*
 * Keeps a rolling in-memory log. add stamps each line with the wall-clock time and appends it,
 * while add and snapshot both drop lines older than five minutes and then the oldest beyond 5,000.
 * Both public methods are synchronized on the object, which also guards the shared date formatter.
 */
package com.evrodex.disploy.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The last ~5 minutes of app log (at most [MAX_ENTRIES] lines), kept in memory.
 */
object CrashLogBuffer {

    private const val WINDOW_MS = 5 * 60 * 1000L
    private const val MAX_ENTRIES = 5_000

    private class Entry(val atMs: Long, val text: String)

    private val entries = ArrayDeque<Entry>()
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun add(level: String, tag: String, message: String, throwable: Throwable? = null) {
        val now = System.currentTimeMillis()
        val text = buildString {
            append(stamp.format(Date(now))).append(' ')
                .append(level).append('/').append(tag).append(": ").append(message)
            if (throwable != null) {
                append('\n').append(Log.getStackTraceString(throwable).trimEnd())
            }
        }
        entries.addLast(Entry(now, text))
        evict(now)
    }

    @Synchronized
    fun snapshot(): String {
        // Evicting here drops lines that aged out while nothing new was logged.
        evict(System.currentTimeMillis())
        return entries.joinToString("\n") { it.text }
    }

    private fun evict(now: Long) {
        val cutoff = now - WINDOW_MS
        // Lines are appended at the back, so the scan starts from the front and stops at the first
        // line still inside the window.
        while (entries.isNotEmpty() && entries.peekFirst().atMs < cutoff) {
            entries.removeFirst()
        }
        while (entries.size > MAX_ENTRIES) {
            entries.removeFirst()
        }
    }
}
