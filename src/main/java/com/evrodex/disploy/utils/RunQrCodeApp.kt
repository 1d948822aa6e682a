package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Runs the QR Code app for one item.
 *
 * The config comes from QrCodeApp.configOf() on the resolved details.
 *
 * Fallbacks:
 *  - resolve failing or carrying no data falls back to the embedded app;
 *  - nothing is shown once the scope is cancelled, the controller is
 *    released or a newer item has started playing;
 *  - orientation is applied with applyViewOrientation before the box is
 *    bound.
 */
internal suspend fun SectionController.runQrCodeApp(
    scope: CoroutineScope,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        QrCodeApp.configOf(QrCodeApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // Checked before the fallback, so a cancelled or superseded run never hides the box or
        // starts an embed over the newer item.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController",
            "[$label] qr code app resolve failed: ${e.message} — falling back to embedded app")
        hideQrCodeBox()
        playEmbed(item, token)
        return
    }
    // Resolve suspends, so cancellation or a newer play may have happened meanwhile.
    if (!scope.isActive || released || token != playToken) return

    if (!config.hasData) {
        AppLogger.w("SectionController",
            "[$label] qr code app carries no title/url — falling back to embedded app")
        hideQrCodeBox()
        playEmbed(item, token)
        return
    }
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    // Fit the box to the section for the item's orientation.
    OrientationFitEngine.applyViewOrientation(qrCodeBox, boxW, boxH, item.orientation)

    qrCodeBox.bind(config)

    // A box still visible from an earlier item is only forced opaque, not faded in again.
    if (qrCodeBox.visibility != View.VISIBLE) fadeInContent(qrCodeBox)
    else qrCodeBox.alpha = 1f
    hideLoader()
    // A single-item playlist keeps the box up with no advance.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
