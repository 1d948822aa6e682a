package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CurrenciesApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the currencies details for the media item and renders the native
 * currencies app ([PreviewActivity.showCurrenciesApp]).
 *
 * If resolution fails, renders the [app]'s own url instead, or shows an error
 * and schedules a retry when it has none. Results for a stale signature or a
 * destroyed activity are dropped.
 */
suspend fun PreviewActivity.renderCurrenciesApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    try {
        // Both the resolve and the conversion to config run on the IO dispatcher.
        val config = withContext(Dispatchers.IO) {
            val details = CurrenciesApp.resolve(mediaTypeId, mediaId, userId)
            CurrenciesApp.configOf(details)
        }
        if (signature != lastRenderedSignature || isDestroyed) return
        showCurrenciesApp(config, orientation)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not handled as a resolve failure.
        throw e
    } catch (e: Exception) {
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Currencies app resolve failed: ${e.message} — falling back to embedded")
        // A blank url counts as no url.
        app.url?.takeIf { it.isNotBlank() }
            ?.let { renderApp(it) }
            ?: run {
                // Cleared so any result still pending for this signature fails the stale check and
                // is dropped.
                lastRenderedSignature = null
                showError("App load failed")
                scheduleRetry()
            }
    }
}
