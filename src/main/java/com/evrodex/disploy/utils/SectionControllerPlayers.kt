package com.evrodex.disploy.utils

import android.view.View
import com.evrodex.disploy.data.model.DigitalSignsDetails
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.NoticeBoardDetails
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/*
 * The CMS-app players belonging to [SectionController].
 *
 * Each one resolves its app's data, stale-guards, and on success binds the resulting view. A failure
 * degrades the same way for every app: fall back to rendering the item's embedded content.
 */

private const val TAG = "SectionController"

/**
 * Render an "inspirational quotes" app. Resolves the [DigitalSignsDetails]; on success swaps the
 * loader out for the digital-signs view. On failure, or when there are no quotes, we degrade to the
 * embedded content.
 */
internal suspend fun SectionController.playInspirationalQuotesApp(mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        val details = InspirationalQuotesApp.resolve(mediaTypeId, mediaId, userId)
        InspirationalQuotesApp.configOf(details)
    } catch (e: Exception) {
        // A superseded or released play returns silently here, so a stale failure never replaces
        // the item that took over.
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e(TAG, "[$label] inspirational quotes app resolve failed: ${e.message} — falling back to embedded app")
            // The box is hidden before the fallback starts so a previously bound app view is not
            // left showing over the embedded content.
            hideDigitalSignsBox()
            playEmbed(item, token)
        }
        return
    }
    // Resolve suspends, so the play may have been cancelled, released or superseded meanwhile;
    // views are touched only while this token is still current.
    if (!coroutineContext.isActive || released || token != playToken) return

    if (!config.hasData) {
        // Nothing to rotate, so degrade to the embedded path rather than render an empty frame.
        AppLogger.w(TAG, "[$label] inspirational quotes app carries no quotes — falling back to embedded app")
        hideDigitalSignsBox()
        playEmbed(item, token)
        return
    }

    // The other surfaces are cleared first so only this box is on screen once it is bound.
    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(digitalSignsBox, boxW, boxH, item.orientation)
    digitalSignsBox.bind(config)
    // Fade in only when the box wasn't already on screen.
    if (digitalSignsBox.visibility != View.VISIBLE) {
        fadeInContent(digitalSignsBox)
    } else {
        // An already visible box skips the fade and is forced to full opacity instead.
        digitalSignsBox.alpha = 1.0f
    }
    hideLoader()
    // Advancing is scheduled only when there is somewhere to advance to; a single-item playlist
    // stays on this app.
    if (playlist.size > 1) {
        scheduleAdvanceOnce(item, token)
    }
}
/**
 * Same flow as the quotes player: resolve, stale-guard, fall back to the embedded content on
 * failure or when there are no sheet rows, otherwise bind and reveal the team view.
 */
internal suspend fun SectionController.playMeetTheTeamApp(mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        val details = MeetTheTeamApp.resolve(mediaTypeId, mediaId, userId)
        MeetTheTeamApp.configOf(details)
    } catch (e: Exception) {
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e(TAG, "[$label] meet the team app resolve failed: ${e.message} — falling back to embedded app")
            hideMeetTheTeamBox()
            playEmbed(item, token)
        }
        return
    }
    if (!coroutineContext.isActive || released || token != playToken) return

    if (!config.hasData) {
        // No sheet rows — nothing to look at, so degrade to the embedded path rather than render
        // an empty view.
        AppLogger.w(TAG, "[$label] meet the team app carries no sheet rows — falling back to embedded app")
        hideMeetTheTeamBox()
        playEmbed(item, token)
        return
    }

    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(meetTheTeamBox, boxW, boxH, item.orientation)
    meetTheTeamBox.bind(config)
    // Fade in only when the box wasn't already on screen.
    if (meetTheTeamBox.visibility != View.VISIBLE) {
        fadeInContent(meetTheTeamBox)
    } else {
        meetTheTeamBox.alpha = 1.0f
    }
    hideLoader()
    if (playlist.size > 1) {
        scheduleAdvanceOnce(item, token)
    }
}
/**
 * Unlike the other apps there is no hasData check, so a feed with zero stories is still bound
 * rather than falling back.
 */
internal suspend fun SectionController.playNewsApp(mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val details = try {
        NewsApp.resolve(mediaTypeId, mediaId, userId)
    } catch (e: Exception) {
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e(TAG, "[$label] news app resolve failed: ${e.message} — falling back to embedded app")
            hideNewsBox()
            playEmbed(item, token)
        }
        return
    }
    if (!coroutineContext.isActive || released || token != playToken) return

    // What the admin picked for this news app — logged so a "wrong topic / theme" report can be
    // traced to the CMS field (topic), the layout (theme), or the feed.
    val d = details
    // The story count logs 0 when newsData or its items are null; the interval shows
    // resolvedDurationSec, or durationInSec when that is null.
    AppLogger.i(TAG, "[$label] news app → topic=${d.topic} theme=${d.theme} stories=${d.newsData?.items?.size ?: 0} every=${d.resolvedDurationSec ?: d.durationInSec}s icon=${d.iconUrl} logo=${d.logoUrl}")

    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(newsBox, boxW, boxH, item.orientation)
    // configOf runs outside the try, so only a failure in resolve takes the embedded fallback.
    newsBox.bind(NewsApp.configOf(details))
    // Fade in only when the box wasn't already on screen.
    if (newsBox.visibility != View.VISIBLE) {
        fadeInContent(newsBox)
    } else {
        newsBox.alpha = 1.0f
    }
    hideLoader()
    if (playlist.size > 1) {
        scheduleAdvanceOnce(item, token)
    }
}

/**
 * Render a notice-board app, built natively from the resolved [NoticeBoardDetails]. Degrades to the
 * embedded content when the data carries no content or the resolve fails.
 */
internal suspend fun SectionController.playNoticeBoardApp(mediaTypeId: Int, mediaId: Int, token: Int, item: MediaItem) {
    val config = try {
        val details = NoticeBoardApp.resolve(mediaTypeId, mediaId, userId)
        NoticeBoardApp.configOf(details)
    } catch (e: Exception) {
        if (coroutineContext.isActive && !released && token == playToken) {
            AppLogger.e(TAG, "[$label] notice board app resolve failed: ${e.message} — falling back to embedded app")
            hideNoticeBoardBox()
            playEmbed(item, token)
        }
        return
    }
    if (!coroutineContext.isActive || released || token != playToken) return

    if (!config.hasData) {
        // No notices — nothing to rotate, so degrade to the embedded path rather than render an
        // empty board.
        AppLogger.w(TAG, "[$label] notice board app carries no content — falling back to embedded app")
        hideNoticeBoardBox()
        playEmbed(item, token)
        return
    }

    hideWebView()
    hideTextView()
    imageView.visibility = View.GONE
    clearHoldFrame()
    OrientationFitEngine.applyViewOrientation(noticeBoardBox, boxW, boxH, item.orientation)
    noticeBoardBox.bind(config)
    // Fade in only when the box wasn't already on screen.
    if (noticeBoardBox.visibility != View.VISIBLE) {
        fadeInContent(noticeBoardBox)
    } else {
        noticeBoardBox.alpha = 1.0f
    }
    hideLoader()
    if (playlist.size > 1) {
        scheduleAdvanceOnce(item, token)
    }
}
