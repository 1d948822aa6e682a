/*
 * Captures this process's recent logcat output as one string. logcat runs in dump mode through up
 * to three successively broader commands, and only the newest 6000 lines are kept. The result is
 * cut to entries from the last five minutes and capped at 400,000 characters, keeping the newest
 * text. Any failure yields an empty string instead of an exception.
 */
package com.evrodex.disploy.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

object LogcatDump {

    private const val TAG = "LogcatDump"

    private const val WINDOW_MS = 5L * 60 * 1000

    private const val MAX_LINES = 6000

    private const val MAX_CHARS = 400_000

    private const val STAMP_WIDTH = 18

    /**
     * timeoutMs applies to each logcat run separately, so trying all three commands can take about
     * three times that long.
     */
    fun capture(timeoutMs: Long = 6_000): String {
        val pid = android.os.Process.myPid()
        val filtered = try {
            collect(pid, timeoutMs)
        } catch (t: Throwable) {
            AppLogger.w(TAG, "logcat read failed: ${t.message}")
            return ""
        }
        if (filtered.isEmpty()) return ""
        return filtered.recentWindow().cap()
    }

    private fun collect(pid: Int, timeoutMs: Long): List<String> {
        // logcat's own --pid filter is tried first, then a full dump filtered locally by PID, and
        // last an unfiltered full dump.
        val byPid = exec(arrayOf("logcat", "-d", "-v", "threadtime", "--pid=$pid"), timeoutMs, pid, filterByPid = false)
        if (byPid.isNotEmpty()) return byPid

        val buffered = exec(arrayOf("logcat", "-d", "-v", "threadtime"), timeoutMs, pid, filterByPid = true)
        if (buffered.isNotEmpty()) return buffered

        return exec(arrayOf("logcat", "-d", "-v", "threadtime"), timeoutMs, pid, filterByPid = false)
    }

    private fun exec(
        command: Array<String>,
        timeoutMs: Long,
        pid: Int,
        filterByPid: Boolean
    ): List<String> {
        var process: Process? = null
        return try {
            process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            val proc = process
            val ring = ArrayDeque<String>()
            // Reading happens on a daemon thread so join can give up after the timeout even if
            // readLine blocks. The ring is locked because the calling thread copies it while this
            // thread may still be adding lines.
            val reader = Thread {
                try {
                    BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            if (!filterByPid || belongsTo(line, pid)) {
                                synchronized(ring) {
                                    ring.addLast(line)
                                    // Dropping from the front keeps the newest MAX_LINES lines.
                                    while (ring.size > MAX_LINES) ring.removeFirst()
                                }
                            }
                            line = reader.readLine()
                        }
                    }
                } catch (ignored: Throwable) {
                }
            }.apply {
                isDaemon = true
                name = "logcat-reader"
                start()
            }
            // After a timeout, whatever was read so far is returned. The finally block then
            // destroys the process, which ends the reader's stream.
            reader.join(timeoutMs)
            synchronized(ring) { ring.toList() }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "logcat exec rejected: ${t.message}")
            emptyList()
        } finally {
            try {
                process?.destroy()
            } catch (ignored: Throwable) {
            }
        }
    }

    // In threadtime format the PID follows the fixed-width timestamp, padded with spaces.
    private fun belongsTo(line: String, pid: Int): Boolean {
        // For "<18-char stamp>  1234  1250 I Tag: msg", the spaces are skipped and 1234 is
        // compared with pid.
        if (line.length <= STAMP_WIDTH) return false
        val rest = line.substring(STAMP_WIDTH)
        var index = 0
        while (index < rest.length && rest[index] == ' ') index++
        var end = index
        while (end < rest.length && rest[end].isDigit()) end++
        if (end == index) return false
        return rest.substring(index, end).toIntOrNull() == pid
    }

    // Timestamps share the cutoff's format, so a plain string comparison orders them.
    private fun List<String>.recentWindow(): String {
        val formatter = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
        val cutoff = formatter.format(Date(System.currentTimeMillis() - WINDOW_MS))
        // Only lines that start with a digit count as timestamped, so earlier continuation lines
        // before the first recent stamp are cut.
        val start = indexOfFirst { line ->
            line.length >= STAMP_WIDTH && line[0].isDigit() &&
                line.substring(0, STAMP_WIDTH) >= cutoff
        }
        // When no line is recent enough, the whole list is kept.
        val slice = if (start < 0) this else subList(start, size)
        return slice.joinToString("\n")
    }

    private fun String.cap(): String {
        if (length <= MAX_CHARS) return this
        // For a 400,500-character dump, the oldest 500 characters are dropped and replaced by the
        // marker.
        val dropped = length - MAX_CHARS
        return "...[" + dropped + " older chars truncated]...\n" + substring(dropped)
    }
}
