package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.utils.VimeoApp

/** Resolves the Vimeo app's preview details. */
internal suspend fun resolveVimeoDetails(mediaTypeId: Int, mediaId: Int, userId: Int): AppPreviewDetails =
    VimeoApp.resolve(mediaTypeId, mediaId, userId)
