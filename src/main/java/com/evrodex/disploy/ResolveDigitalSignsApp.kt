package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve → render path for a Digital-signs app, mirroring
 * [resolveDigitalMenuApp]: fetch the config on an IO thread, then render on main.
 * The render runs only while the signature is still playing and the Activity isn't
 * destroyed; a failed resolve or a resolved config without data falls back to the
 * embedded app instead.
 */
internal suspend fun PreviewActivity.resolveDigitalSignsApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
) {
    val config = try {
        withContext(Dispatchers.IO) { digitalSignsConfig(mediaTypeId, mediaId, userId) }
    } catch (ce: CancellationException) {
        // Catching cancellation as an ordinary failure would run the fallback for a job that was
        // cancelled.
        throw ce
    } catch (e: Exception) {
        if (signature == lastRenderedSignature && !isDestroyed) {
            AppLogger.e("PreviewScreen", "Digital-signs resolve failed: ${e.message} — falling back to embedded")
            fallBackToEmbeddedApp(app)
        }
        return
    }

    // Re-checked after the IO switch, as the item or Activity may have changed meanwhile.
    if (signature != lastRenderedSignature || isDestroyed) return
    // A config that resolved without data takes the same fallback as a failed resolve.
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "Digital-signs carries no quotes — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showDigitalSignsApp(config, orientation)
}
