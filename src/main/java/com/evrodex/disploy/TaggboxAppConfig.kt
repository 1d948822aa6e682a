package com.evrodex.disploy

import com.evrodex.disploy.utils.TaggboxApp
import com.evrodex.disploy.utils.TaggboxAppView

/**
 * Resolves the slide, then its wall, and converts both to the render config.
 */
internal suspend fun resolveTaggboxConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): TaggboxAppView.Config {
    // The wall is derived from the resolved details, so resolve must finish first; configOf then
    // needs both.
    val details = TaggboxApp.resolve(mediaTypeId, mediaId, userId)
    return TaggboxApp.configOf(details, TaggboxApp.wallOf(details))
}
