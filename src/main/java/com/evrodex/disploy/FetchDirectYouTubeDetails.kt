package com.evrodex.disploy

import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.network.NetworkClient

/**
 * Looks up the preview-JSON url for the app, then loads the app details it points at.
 */
internal suspend fun fetchDirectYouTubeDetails(
    mediaTypeId: Int,
    mediaId: Int,
    userId: Int
): AppPreviewDetails {
    val detailsResponse = NetworkClient.apiService.getAllAppDetails(
        mediaTypeId,
        mediaId,
        userId
    )
    // A null or blank url throws rather than yielding an empty result, so the second request
    // always gets a url.
    val jsonUrl = detailsResponse.data?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
    val preview = NetworkClient.apiService.getAppPreview(jsonUrl)
    // Missing details also throw, so callers never receive null.
    return preview.apps
        ?: throw IllegalStateException("Preview JSON carried no app details")
}
