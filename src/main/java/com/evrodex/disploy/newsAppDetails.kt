package com.evrodex.disploy

import com.evrodex.disploy.data.model.NewsAppDetails
import com.evrodex.disploy.utils.NewsApp

/**
 * Resolve the slot's News-App details for the player. Runs on IO.
 */
internal suspend fun newsAppDetails(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): NewsAppDetails =
    NewsApp.resolve(mediaTypeId, mediaId, userId)
