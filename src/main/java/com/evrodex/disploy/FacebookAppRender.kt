package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.utils.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a "Follow us on Facebook" app to its config, then hands it to
 * [PreviewActivity.showFacebookApp].
 *
 * Resolve runs on Dispatchers.IO. The result is dropped if the activity has since rendered
 * another signature or was destroyed. A missing page URL or any failure degrades to the
 * generic embedded-app fallback rather than a blank screen — same convention as
 * [renderEmbedApp].
 **/
internal suspend fun PreviewActivity.renderFacebookApp(
    signature: String,
    app: AppItem,
    orientation: String?,
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
) {
    try {
        val config = withContext(Dispatchers.IO) {
            resolveFacebookAppConfig(mediaTypeId, mediaId, userId)
        }
        // Same staleness rule as renderEmbedApp: a config arriving after the signature changed or
        // the activity was destroyed is dropped.
        if (signature != lastRenderedSignature || isDestroyed) return
        // Without data, the embedded fallback is shown rather than an empty Facebook view.
        if (!config.hasData) {
            AppLogger.w("PreviewScreen", "Follow-us-on-Facebook carries no page url — falling back to embedded")
            fallBackToEmbeddedApp(app)
            return
        }
        showFacebookApp(config, orientation)
    } catch (e: CancellationException) {
        // Rethrown before the Exception catch, which would otherwise treat cancellation as a
        // failed resolve.
        throw e
    } catch (e: Exception) {
        // Errors for a superseded signature are dropped without falling back.
        if (signature != lastRenderedSignature || isDestroyed) return
        AppLogger.e("PreviewScreen", "Follow-us-on-Facebook resolve failed: ${e.message} — falling back to embedded")
        fallBackToEmbeddedApp(app)
    }
}
