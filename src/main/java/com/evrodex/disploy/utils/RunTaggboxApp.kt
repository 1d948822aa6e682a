package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Runs the Social Wall (Taggbox) app for one item.
 *
 * The details are resolved first, then the wall is fetched for them, and
 * the config comes from TaggboxApp.configOf() on both.
 *
 * Fallbacks:
 *  - resolve failing or carrying no data falls back to the embedded app;
 *  - nothing is shown once the scope is cancelled, the controller is
 *    released or a newer item has started playing;
 *  - orientation is applied with applyViewOrientation before the box is
 *    bound.
 */
internal suspend fun SectionController.runTaggboxApp(
    scope: CoroutineScope,
    mediaTypeId: Int,
    mediaId: Int,
    token: Int,
    item: MediaItem
) {
    val config = try {
        val details = TaggboxApp.resolve(mediaTypeId, mediaId, userId)
        // The wall fetch sits in the same try, so its failure also falls back to the embedded app.
        TaggboxApp.configOf(details, TaggboxApp.wallOf(details))
    } catch (e: Exception) {
        // A cancelled or superseded run returns here without touching the views the newer item
        // owns.
        if (!scope.isActive || released || token != playToken) return
        AppLogger.e("SectionController",
            "[$label] social wall resolve failed: ${e.message} — falling back to embedded app")
        hideTaggboxBox()
        playEmbed(item, token)
        return
    }
    // Both fetches suspend; re-checked before showing anything.
    if (!scope.isActive || released || token != playToken) return

    if (!config.hasData) {
        AppLogger.w("SectionController",
            "[$label] social wall carries no posts — falling back to embedded app")
        hideTaggboxBox()
        playEmbed(item, token)
        return
    }
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()

    // Fit the box to the section for the item's orientation.
    OrientationFitEngine.applyViewOrientation(taggboxBox, boxW, boxH, item.orientation)

    taggboxBox.bind(config)

    // Fading only from hidden; a box kept visible is just reset to full opacity.
    if (taggboxBox.visibility != View.VISIBLE) fadeInContent(taggboxBox)
    else taggboxBox.alpha = 1f
    hideLoader()
    if (playlist.size > 1) scheduleAdvanceOnce(item, token)
}
