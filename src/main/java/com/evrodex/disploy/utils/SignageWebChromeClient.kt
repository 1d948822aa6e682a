package com.evrodex.disploy.utils

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * The player's WebChromeClient: forwards the console lines of the player's own injected scripts
 * (those starting with `__dp`) to [AppLogger]. The pages' own console output is left to WebView.
 */
class SignageWebChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val line = consoleMessage.message().orEmpty()
        if (!line.startsWith(PLAYER_PREFIX)) return super.onConsoleMessage(consoleMessage)
        AppLogger.d(TAG, line)
        return true
    }

    private companion object {
        const val TAG = "WebConsole"
        const val PLAYER_PREFIX = "__dp"
    }
}
