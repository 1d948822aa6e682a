/*
 * Fetches digital menu details through DigitalMenuApp on Dispatchers.IO, suspending the caller
 * until done and passing any exception straight back to it.
 */
package com.evrodex.disploy

import com.evrodex.disploy.data.model.DigitalMenuDetails
import com.evrodex.disploy.utils.DigitalMenuApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(Exception::class)
internal suspend fun PreviewActivity.resolveDigitalMenuDetails(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): DigitalMenuDetails = withContext(Dispatchers.IO) {
    DigitalMenuApp.resolve(mediaTypeId, mediaId, userId)
}
