package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves an embed app to its config, then hands it to [PreviewActivity.showEmbedApp].
 *
 * Resolve runs on Dispatchers.IO. The result is dropped if the activity has since rendered
 * another signature or was destroyed. Missing embed code or any failure degrades to the
 * generic embedded-app fallback rather than a blank screen.
 **/
internal suspend fun PreviewActivity.renderEmbedApp(
    signature: String, app: AppItem, orientation: String?, mute: Boolean,
    mediaTypeId: Int, mediaId: Int, userId: Int,
) {
    try {
        val config = withContext(Dispatchers.IO) {
            resolveEmbedAppConfig(mediaTypeId, mediaId, userId)
        }
        // Resolve suspends, so the activity may have moved to another signature or been destroyed
        // meanwhile; a stale config is dropped.
        if (signature != lastRenderedSignature || isDestroyed) return
        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Embed app carries no embed code — falling back to embedded")
            fallBackToEmbeddedApp(app)
            return
        }
        showEmbedApp(config, orientation, mute)
    } catch (e: CancellationException) {
        // Cancellation must propagate; the broad catch below would otherwise turn it into a
        // fallback render.
        throw e
    } catch (e: Exception) {
        // A failure for a superseded signature is ignored so it cannot override the current item.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Embed app resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
    }
}
