/*
 * Runs the currency app's resolve on Dispatchers.IO and turns the resolved details into a
 * CurrencyAppView.Config, letting any exception reach the caller's fallback handling.
 */
package com.evrodex.disploy

import com.evrodex.disploy.utils.CurrencyApp
import com.evrodex.disploy.utils.CurrencyAppView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(Exception::class)
internal suspend fun PreviewActivity.resolveCurrencyConfig(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): CurrencyAppView.Config = withContext(Dispatchers.IO) {
    val details = CurrencyApp.resolve(mediaTypeId, mediaId, userId)
    CurrencyApp.configOf(details)
}
