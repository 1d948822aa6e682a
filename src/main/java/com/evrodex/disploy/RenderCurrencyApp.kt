/*
 * Resolves the currency configuration and shows it with the requested orientation. If resolving
 * fails, it falls back to the app's URL, or else to an error with a retry. Each UI step first
 * checks that this render is still current.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException

internal suspend fun PreviewActivity.renderCurrencyApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        resolveCurrencyConfig(mediaTypeId, mediaId, userId)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation skips the fallback and error paths.
        throw e
    } catch (e: Exception) {
        if (signature == this.lastRenderedSignature && !this.isDestroyed) {
            AppLogger.e("PreviewScreen", "Currency app resolve failed: ${e.message} — falling back to embedded")
            val fallbackUrl = app.url
            if (!fallbackUrl.isNullOrBlank()) {
                this.renderApp(fallbackUrl)
            } else {
                // Cleared before the retry so this failed render no longer counts as the current
                // one.
                this.lastRenderedSignature = null
                this.showError("App load failed")
                this.scheduleRetry()
            }
        }
        return
    }
    if (signature != this.lastRenderedSignature || this.isDestroyed) return
    this.showCurrencyApp(config, orientation)
}
