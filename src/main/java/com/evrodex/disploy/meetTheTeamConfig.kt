package com.evrodex.disploy

import com.evrodex.disploy.utils.MeetTheTeamApp
import com.evrodex.disploy.utils.MeetTheTeamAppView

/**
 * Resolve the slot's Meet-The-Team details and turn them into a view config. Runs on IO
 * ([resolveMeetTheTeamApp] wraps it in `Dispatchers.IO`).
 */
internal suspend fun meetTheTeamConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): MeetTheTeamAppView.Config =
    MeetTheTeamApp.configOf(MeetTheTeamApp.resolve(mediaTypeId, mediaId, userId))
