/*
 * Moves DateApp's resolve of the preview details onto Dispatchers.IO, and failures propagate to
 * renderDateApp, which handles the fallback.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.utils.DateApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(Exception::class)
internal suspend fun PreviewActivity.resolveDateDetails(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): AppPreviewDetails = withContext(Dispatchers.IO) {
    DateApp.resolve(mediaTypeId, mediaId, userId)
}
