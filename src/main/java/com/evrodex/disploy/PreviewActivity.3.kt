package com.evrodex.disploy

import android.view.View
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AdsSchedule
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.ContentSchedule
import com.evrodex.disploy.utils.EventSchedule
import com.evrodex.disploy.utils.OperatingHours
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Job

/**
 * Activity that renders server-driven preview screens.
 */
class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding

    // Latest response that was rendered.
    private var lastResponse: GeneratePreviewResponse? = null

    // The user_id most recently seen on a response.
    private var currentUserId = 0

    // Composition signature currently rendered; reset when a fresh layout is
    // forced.
    private var lastCompositionSignature: String? = null

    // Signature of the content schedules active at the last render.
    private var lastScheduleSignature: String? = null

    // Ads hours for an ads-screen response (null = a normal content screen).
    private var adsPlan: AdsSchedule.Plan? = null

    // What is currently rendered, including the ads screen.
    private var lastRenderedSignature: String? = null

    // Signature of the video currently playing; reset when a fresh layout is
    // forced.
    private var currentVideoSignature: String? = null

    // A forced regroup wants a fresh layout even when the signature matches
    // what's playing. Consumed (and reset) on use.
    private var groupResyncRequested = false

    // Operating hours for the current rendered response, and whether the display
    // is currently ON per them.
    private var operatingWindows: List<OperatingHours.Window> = emptyList()
    private var isOnAir = true

    // Watchers for content-schedule windows and event customers.
    private var contentScheduleJob: Job? = null
    private var eventScheduleJob: Job? = null

    // Active event customer's signature currently rendered.
    private var lastEventSignature: String? = null

    // Whether something is already rendered on screen.
    private var hasContentOnScreen = false

    /**
     * Precedence is pairing code, then ads plan, then a live event customer, then off-air, then
     * normal content. Each branch returns, so later branches never run once an earlier one
     * matches.
     */
    fun renderResponse(response: GeneratePreviewResponse) {
        // The server signals a de-provisioned screen by delivering a fresh otp.
        // Return to the pairing screen so the user can re-pair.
        response.extractPairingCode()?.let { code ->
            AppLogger.w("PreviewScreen", "Screen no longer paired (otp='$code') — returning to pairing screen")
            handleUnpaired(code)
            // Returning here skips every assignment below, so adsPlan, lastResponse and the hours
            // state keep their values from the previous response.
            return
        }

        // ADS SCREEN — bypasses every other renderer.
        adsPlan = AdsSchedule.planFor(response)
        // adsPlan is assigned before this check, so a response with no ads plan resets it to null
        // rather than leaving the previous one.
        adsPlan?.let { plan ->
            renderAdsScreen(response, plan)
            return
        }

        // Operating hours: an off-air display blanks the screen instead of
        // rendering media.
        operatingWindows = OperatingHours.windowsFor(
            response.tempId,
            response.myScreenOperatingHours
        )
        if (operatingWindows.isEmpty()) {
            AppLogger.i("PreviewScreen", "No operating-hours restriction — screen is always on")
        } else {
            AppLogger.i("PreviewScreen", "Operating hours: ${operatingWindows.joinToString()}")
        }

        // Retain the response and capture the screen's last-seen customer.
        lastResponse = response
        // lastResponse and currentUserId are set before the event and off-air returns, so they
        // track this response even when none of its media is drawn.
        currentUserId = response.userId ?: 0

        // isOnAir is computed before the event check and stays recorded even though an active
        // event ignores it.
        isOnAir = OperatingHours.isOn(operatingWindows, System.currentTimeMillis())
        // The hours watch starts before the event check, so it keeps running while an event is on
        // screen.
        startOperatingHoursWatch()
        val zone = OperatingHours.resolveZone(response.screenTimeZoneName())
        // 1) A live event customer overrides ALL other content and the hours.
        startEventCustomerWatch(response, zone)
        val event = EventSchedule.activeAssets(
            response.eventCustomers,
            zone,
            System.currentTimeMillis()
        )
        if (event.isNotEmpty()) {
            AppLogger.i(
                "PreviewScreen",
                "EVENT CUSTOMER active (${event.size} asset(s)) — overrides all content, ignoring operating hours"
            )
            // Stop the content-schedule watch and hide any off-air overlay while
            // the event is up.
            contentScheduleJob?.cancel()
            // Only the content-schedule watch is stopped; the event watch started above keeps
            // running.
            contentScheduleJob = null
            binding.screenOffOverlay.visibility = View.GONE
            renderEventCustomer(event)
            return
        }

        // Off-air: blank the screen instead of rendering media.
        if (!isOnAir) {
            AppLogger.i("PreviewScreen", "Currently OFF-AIR — blanking screen instead of rendering media")
            goOffAir()
            return
        }

        // Start watching the content schedule windows while ON-air.
        startContentScheduleWatch(response)
        binding.screenOffOverlay.visibility = View.GONE
        renderContent(response)
    }

    /**
     * Renders a response for an ADS screen. The on-air state follows the ads
     * plan instead of the weekly operating hours.
     */
    private fun renderAdsScreen(response: GeneratePreviewResponse, plan: AdsSchedule.Plan) {
        lastResponse = response
        currentUserId = response.userId ?: 0
        // Ads screen ignores weekly operating hours — the ads plan governs it.
        operatingWindows = emptyList()
        // Stop the content-schedule and event watchers and reset the event
        // signature.
        contentScheduleJob?.cancel()
        contentScheduleJob = null
        // The event signature is cleared along with its watcher, so a later event render is not
        // matched against a stale value.
        eventScheduleJob?.cancel()
        eventScheduleJob = null
        lastEventSignature = null
        AppLogger.i("PreviewScreen", "ADS SCREEN — hours: $plan")

        val now = System.currentTimeMillis()
        isOnAir = AdsSchedule.isOn(plan, now)
        // Started even when off-air, so the ads hours keep being watched.
        startOperatingHoursWatch()

        if (!isOnAir) {
            AppLogger.i("PreviewScreen", "Outside ads hours — blanking screen")
            goOffAir()
            return
        }
        binding.screenOffOverlay.visibility = View.GONE
        renderAdsContent(response)
    }

    /**
     * Renders an on-air ads screen: the first composition with a booked slot,
     * never an app/media fallback.
     */
    private fun renderAdsContent(response: GeneratePreviewResponse) {
        // The flag is read and reset once, so one regroup request forces at most one fresh layout,
        // whichever path handles it.
        val forceResync = groupResyncRequested
        groupResyncRequested = false
        if (forceResync) {
            lastCompositionSignature = null
            lastRenderedSignature = null
            currentVideoSignature = null
        }
        // Defensive: a leftover active sync must never trap an ads screen's playback.
        clearSyncState()
        // This uses the same "has a scheduled position" test as the composition fallback in
        // renderContent; there is no app or data[] fallback.
        val ads = response.myComposition?.firstOrNull { comp ->
            comp.positions?.any { !it.schedules.isNullOrEmpty() } == true
        }
        if (ads != null) {
            renderComposition(ads)
        } else {
            // On air but nothing booked into a slot — never show app/feed content.
            AppLogger.i(
                "PreviewScreen",
                "ADS SCREEN on-air but nothing booked — blanking until a slot is assigned"
            )
            // The screen is blanked rather than kept, then retried until a slot is booked.
            blankScreen()
            scheduleRetry()
        }
    }

    /**
     * Order: active schedules, synced group, composition with a scheduled position, first
     * renderable app, data[] defaults, then keep current content or show an error.
     */
    private fun renderContent(response: GeneratePreviewResponse) {
        // A pending regroup forces a fresh layout.
        val forceResync = groupResyncRequested
        // Reset before any branch, so the request is consumed even on paths that ignore it; the
        // group path receives it as an argument.
        groupResyncRequested = false

        // 0) ACTIVE content schedules win over everything, even a group sync.
        val now = System.currentTimeMillis()
        // Recorded on every render, including when no schedule is active.
        lastScheduleSignature = ContentSchedule.activeSignature(response.data, now)
        val scheduled = ContentSchedule.activeScheduled(response.data, now)
        if (scheduled.isNotEmpty()) {
            AppLogger.i(
                "PreviewScreen",
                "SCHEDULE active (${scheduled.size} item(s)) — outranks group/composition/app"
            )
            // A running group sync is cleared first so it cannot keep driving playback over the
            // schedule.
            clearSyncState()
            if (forceResync) {
                lastCompositionSignature = null
                lastRenderedSignature = null
                currentVideoSignature = null
            }
            renderSinglePlaylist(scheduled, "schedule")
            return
        }

        // 1) SYNCED GROUP: content comes per slot.
        val group = response.myComposition?.firstOrNull { it.isScreenGroup }
        if (group != null) {
            // clearSyncState is not called on this path; the group renderer owns the sync state.
            renderScreenGroup(response, group, forceResync)
            return
        }
        // Not synced — cancel any active sync; a forced resync rebuilds the
        // next render.
        clearSyncState()
        if (forceResync) {
            lastCompositionSignature = null
            lastRenderedSignature = null
            currentVideoSignature = null
        }

        // 2) A composition with at least one scheduled position.
        val fallbackComp = response.myComposition?.firstOrNull { comp ->
            comp.positions?.any { !it.schedules.isNullOrEmpty() } == true
        }

        if (fallbackComp != null) {
            renderComposition(fallbackComp)
            return
        }

        // 3) The first renderable top-level app.
        val appItem = response.apps?.firstOrNull { app ->
            !app.url.isNullOrBlank() || app.isDirectYouTubeApp ||
                app.isDateApp || app.isWeatherApp ||
                app.isVimeoApp || app.isDigitalMenuApp || app.isDigitalSignsApp ||
                app.isInspirationalQuotesApp || app.isNewsApp || app.isClockApp ||
                app.isTimerApp || app.isCurrenciesApp || app.isCurrencyApp ||
                app.isAskQuestionApp || app.isEmbedApp || app.isFacebookApp ||
                app.isFollowUsApp || app.isGoogleTrafficApp || app.isPageScrollApp ||
                app.isNoticeBoardApp ||
                app.isPosterMyWallApp || app.isCanvaApp || app.isBuildingDirectoryApp ||
                app.isWorldClockApp || app.isAqiApp || app.isGoogleReviewsApp ||
                app.isGoogleCalendarApp || app.isGoogleSheetsApp || app.isTaggboxApp ||
                app.isStockExchangeApp || app.isStocksApp || app.isGoogleTrendsApp ||
                app.isMeetTheTeamApp || app.isQrCodeApp
        }

        if (appItem != null) {
            // The first matching branch wins for an app with several flags, e.g. a world-clock app
            // is checked before the plain clock. Every flag in the filter has a branch, so the
            // else is reached only for an app admitted by a non-blank url.
            when {
                appItem.isQrCodeApp -> renderQrCodeApp(appItem)
                appItem.isMeetTheTeamApp -> renderMeetTheTeamApp(appItem)
                appItem.isGoogleTrendsApp -> renderGoogleTrendsApp(appItem)
                appItem.isStockExchangeApp -> renderStockExchangeApp(appItem)
                appItem.isStocksApp -> renderStocksApp(appItem)
                appItem.isTaggboxApp -> renderTaggboxApp(appItem)
                appItem.isGoogleSheetsApp -> renderGoogleSheetsApp(appItem)
                appItem.isGoogleCalendarApp -> renderGoogleCalendarApp(appItem)
                appItem.isGoogleReviewsApp -> renderGoogleReviewsApp(appItem)
                appItem.isAqiApp -> renderAqiApp(appItem)
                appItem.isEmbedApp -> renderEmbedApp(appItem)
                appItem.isPageScrollApp -> renderPageScrollApp(appItem)
                appItem.isPosterMyWallApp -> renderPosterMyWallApp(appItem)
                appItem.isCanvaApp -> renderCanvaApp(appItem)
                appItem.isFacebookApp -> renderFacebookApp(appItem)
                appItem.isFollowUsApp -> renderFollowUsApp(appItem)
                appItem.isDigitalSignsApp -> renderDigitalSignsApp(appItem)
                appItem.isInspirationalQuotesApp -> renderInspirationalQuotesApp(appItem)
                appItem.isGoogleTrafficApp -> renderGoogleTrafficApp(appItem)
                appItem.isDateApp -> renderDateApp(appItem)
                appItem.isWorldClockApp -> renderWorldClockApp(appItem)
                appItem.isClockApp -> renderClockApp(appItem)
                appItem.isTimerApp -> renderTimerApp(appItem)
                appItem.isCurrenciesApp -> renderCurrenciesApp(appItem)
                appItem.isCurrencyApp -> renderCurrencyApp(appItem)
                appItem.isAskQuestionApp -> renderAskQuestionApp(appItem)
                appItem.isNoticeBoardApp -> renderNoticeBoardApp(appItem)
                appItem.isBuildingDirectoryApp -> renderBuildingDirectoryApp(appItem)
                appItem.isWeatherApp -> renderWeatherApp(appItem)
                appItem.isDigitalMenuApp -> renderDigitalMenuApp(appItem)
                appItem.isNewsApp -> renderNewsApp(appItem)
                appItem.isVimeoApp -> renderVimeoApp(appItem)
                appItem.isDirectYouTubeApp -> renderDirectYouTubeApp(appItem)
                else -> renderApp(appItem.url!!)
            }
            return
        }

        // 4) Top-level data[] default media.
        val playable = ContentSchedule.defaults(response.data)
        if (playable.isNotEmpty()) {
            renderSinglePlaylist(playable, tag = "default")
            return
        }

        // Nothing to play: keep what's already on screen, if anything is.
        if (hasContentOnScreen) {
            AppLogger.i(
                "PreviewScreen",
                "Response carries no media — keeping what's already playing, waiting for an assignment"
            )
            return
        }
        AppLogger.w("PreviewScreen", "No media in composition or data[] and nothing on screen — nothing to render")
        // Both signatures are nulled so the next response carrying media renders fresh instead of
        // matching a stale signature.
        releaseComposition()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = null
        showError("No media assigned to this screen")
        scheduleRetry()
    }

}
