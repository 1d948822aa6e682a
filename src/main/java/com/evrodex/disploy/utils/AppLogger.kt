package com.evrodex.disploy.utils

import android.util.Log

/**
 * Central logging wrapper for Disploy. Always routes through [Log] under
 * the unified `Disploy` tag AND a short screen tag so logcat filtering is
 * easy, and mirrors each line to [CrashLogBuffer] and [RemoteLog]. Use this
 * instead of bare `android.util.Log.*` calls so every log line carries a
 * consistent format/tag.
 */
object AppLogger {
    /**
     * Every level logs under this one tag, with the screen tag inside the message as "[screen]
     * message".
     */
    private const val TAG = "Disploy"
    fun d(screen: String, message: String) {
        Log.d(TAG, "[$screen] $message")
        CrashLogBuffer.add("D", screen, message)
        RemoteLog.log("D", screen, message)
    }

    fun i(screen: String, message: String) {
        Log.i(TAG, "[$screen] $message")
        CrashLogBuffer.add("I", screen, message)
        RemoteLog.log("I", screen, message)
    }

    fun w(screen: String, message: String) {
        Log.w(TAG, "[$screen] $message")
        CrashLogBuffer.add("W", screen, message)
        RemoteLog.log("W", screen, message)
    }

    fun e(screen: String, message: String, throwable: Throwable? = null) {
        Log.e(TAG, "[$screen] $message", throwable)
        CrashLogBuffer.add("E", screen, message, throwable)
        // The throwable goes to logcat and the crash buffer, but RemoteLog receives only the
        // message.
        RemoteLog.log("E", screen, message)
    }
}
