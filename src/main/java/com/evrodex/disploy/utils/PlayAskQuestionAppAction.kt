package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Render an "Ask a Question" app natively: hide the web/text layers + the
 * still-image view, orient `askQuestionBox` to the item's orientation, bind the
 * resolved config, reveal it, drop the loader, and arm the advance timer when the
 * playlist has more than one item. A resolve failure falls back to the generic
 * embedded app rather than leaving the screen on the loader.
 */
internal suspend fun SectionController.playAskQuestionApp(scope: CoroutineScope, mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        AskQuestionApp.configOf(AskQuestionApp.resolve(mediaTypeId, mediaId, userId))
    } catch (e: Exception) {
        // A stale or released section makes no fallback, so the embedded app cannot draw over a
        // newer item.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController", "[$label] ask-a-question app resolve failed: ${e.message} — falling back to embedded app")
        hideAskQuestionBox()
        playEmbed(item, token)
        return
    }
    // The resolve suspends, so staleness is checked again before the layers are swapped.
    if (!scope.isActive || released || token != playToken) return
    hideWebView(); hideTextView(); imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(askQuestionBox, boxW, boxH, item.orientation)
    askQuestionBox.bind(config)
    // A box that is already visible only has its alpha restored, which avoids a second fade.
    if (askQuestionBox.visibility != View.VISIBLE) fadeInContent(askQuestionBox) else askQuestionBox.alpha = 1f
    hideLoader()
    // No timer is set for a single-item playlist, so the box stays up.
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
