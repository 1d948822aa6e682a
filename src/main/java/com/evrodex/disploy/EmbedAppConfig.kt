package com.evrodex.disploy

import com.evrodex.disploy.utils.EmbedApp

/**
 * Resolves the embed app's data through [EmbedApp.resolve] and turns it into its config.
 * Called from Dispatchers.IO by [renderEmbedApp].
 **/
internal suspend fun PreviewActivity.resolveEmbedAppConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): EmbedApp.Config = EmbedApp.configOf(EmbedApp.resolve(mediaTypeId, mediaId, userId))
