package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DigitalSignsAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inspirational-Quotes-App renderer. Resolves the slot's config on IO, then shows it via
 * [showDigitalSignsApp]. When the resolve fails or the config carries no quotes it falls back to
 * the embedded page so the signage still shows something rather than a frozen WebView.
 */
internal suspend fun PreviewActivity.resolveInspirationalQuotesApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config: DigitalSignsAppView.Config = try {
        withContext(Dispatchers.IO) { InspirationalQuotesConfigLoader(mediaTypeId, mediaId, userId).load() }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled render stops here instead of counting as a
        // failed resolve and falling back to the embedded page.
        throw e
    } catch (e: Exception) {
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Inspirational-quotes resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }
    // The resolve ran off the main thread; if another slot began rendering meanwhile, or the
    // activity is gone, this result is dropped.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        // No quotes → the embedded page is shown instead so something is still on screen.
        AppLogger.w("PreviewScreen", "Inspirational-quotes carries no quotes — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showDigitalSignsApp(config, orientation)
}
