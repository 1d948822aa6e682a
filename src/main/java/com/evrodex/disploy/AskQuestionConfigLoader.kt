package com.evrodex.disploy

import com.evrodex.disploy.utils.AskQuestionApp
import com.evrodex.disploy.utils.AskQuestionAppView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the [AskQuestionAppView.Config] for a [mediaTypeId] from
 * [AskQuestionApp] on the IO dispatcher.
 */
internal suspend fun loadAskQuestionConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int,
): AskQuestionAppView.Config = withContext(Dispatchers.IO) {
    // Resolving and building the config both run off the main thread, and their exceptions
    // propagate to the caller.
    AskQuestionApp.configOf(AskQuestionApp.resolve(mediaTypeId, mediaId, userId))
}
