package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.QrCodeAppView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the QR-code slide on the IO dispatcher and hands the render to
 * [PreviewActivity.showQrCodeApp], falling back to the embedded app when the
 * resolve fails or the slide carries no data.
 */
internal suspend fun PreviewActivity.renderQrCodeAppTask(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    val config = try {
        withContext(Dispatchers.IO) { qrCodeAppConfig(mediaTypeId, mediaId, userId) }
    } catch (ce: CancellationException) {
        // Re-throw so the cancellation propagates — this is not an error to
        // log or recover from.
        throw ce
    } catch (e: Exception) {
        // The activity may have moved to another slide or been destroyed while the resolve ran, so
        // a stale failure must not replace what is showing now.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "QR-code resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    // Same staleness check on success. It comes before the hasData test so a stale empty result
    // never triggers a fallback either.
    if (signature != lastRenderedSignature || isDestroyed) return
    if (!config.hasData) {
        AppLogger.w("PreviewScreen", "QR-code app carries no title/url — falling back to embedded")
        fallBackToEmbeddedApp(app)
        return
    }
    showQrCodeApp(config, orientation)
}
