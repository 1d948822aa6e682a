package com.evrodex.disploy

import com.evrodex.disploy.data.model.NoticeBoardDetails
import com.evrodex.disploy.utils.NoticeBoardApp
import com.evrodex.disploy.utils.NoticeBoardAppView

/**
 * Resolve the slot's Notice-Board details and turn them into a view config. Runs on IO.
 */
internal suspend fun resolveNoticeBoardConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): NoticeBoardAppView.Config =
    NoticeBoardApp.configOf(NoticeBoardApp.resolve(mediaTypeId, mediaId, userId))
