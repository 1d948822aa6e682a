package com.evrodex.disploy

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AdsSchedule
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.ContentSchedule
import com.evrodex.disploy.utils.DotsLoader
import com.evrodex.disploy.utils.EventSchedule
import com.evrodex.disploy.utils.OperatingHours
import com.evrodex.disploy.utils.SectionController
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding

    private var player: ExoPlayer? = null

    private var currentUserId: Int = 0

    /** This screen's MAC id — sent with socket emits. */
    private var macId: String = ""

    /** Running section controllers — non-empty only while a composition is on-screen. */
    private val sectionControllers = mutableListOf<SectionController>()

    /** Last preview response; its screen time zone drives [eventZone]. */
    private var lastResponse: GeneratePreviewResponse? = null

    private var dotsHandle: DotsLoader.Handle? = null

    /** Cached fingerprint of the last successfully-rendered composition. */
    private var lastCompositionSignature: String? = null
    /** Fingerprint of what is currently on-screen. */
    private var lastRenderedSignature: String? = null
    private var lastEventSignature: String? = null
    private var eventScheduleJob: Job? = null
    private var lastScheduleSignature: String? = null
    private var compositionHasWebContent: Boolean = false

    // ── Offline / retry state ─────────────────────────────────────────────────
    /** Offline auto-retry job. */
    private var retryJob: Job? = null

    // ── Content-level date/time scheduling ────────────────────────────────────
    /** Scheduler that fires when the active set of timed content windows changes. */
    private var contentScheduleJob: Job? = null

    /** The operating-hours windows — empty with no [adsPlan] ⇒ no watcher. */
    private var operatingWindows: List<OperatingHours.Window> = emptyList()
    /** Ads plan; null when no ads are configured. */
    private var adsPlan: AdsSchedule.Plan? = null
    /** The single watcher coroutine that blanks/restores the screen at window edges. */
    private var operatingHoursJob: Job? = null

    /** True while actual content is rendered. */
    private var hasContentOnScreen: Boolean = false

    // ── Screen-group sync state ──────────────────────────────────────────────
    /** Master fingerprint of what the socket last told us to play. */
    private var syncedGroupSignature: String? = null
    /** Group awaiting its MediaSynced before playback starts. */
    private var pendingSyncGroupId: Int? = null
    private var pendingSyncItem: MediaItem? = null
    /** Watchdog — release playback if MediaSynced never arrives. */
    private var syncTimeoutJob: Job? = null

    /** Group currently playing — kept so a MediaSynced re-broadcast can restart it. */
    private var currentGroupId: Int = 0
    /** Active group item — replayed when MediaSynced is re-broadcast. */
    private var currentGroupItem: MediaItem? = null
    /** Position type of the active screen group. */
    private var currentGroupPreviewType: String = "Screen Group"

    // ── Playlist rendering ────────────────────────────────────────────────────

    /** Renders [items] as one full-screen section, or resumes it when unchanged. */
    private fun renderSinglePlaylist(items: List<MediaItem>, kind: String) {
        // Flags whether any item needs web content (apps or embedded app types).
        val localAppRenderingCanBeUnavailableInFallback =
            items.any {
                !it.apps.isNullOrBlank() ||
                        it.isEmbedApp ||
                        it.isGoogleTrafficApp ||
                        it.isPageScrollApp ||
                        it.isPosterMyWallApp ||
                        it.isCanvaApp
            }
        // This is set before the unchanged check, so it reflects the current items even when the
        // section is only resumed.
        compositionHasWebContent = localAppRenderingCanBeUnavailableInFallback
        // Fingerprint: tag plus each item's playlist signature and duration.
        val newSig = kind + ":" + items.joinToString("|") { "${it.playlistSignature()}@${it.durationInSecond}" }
        // The resume path applies only when exactly one section is running, so a multi-section
        // composition with the same signature is still rebuilt.
        if (newSig == lastCompositionSignature && sectionControllers.size == 1) {
            AppLogger.d("PreviewScreen", "Single playlist unchanged — resuming existing section")
            releaseAllPlayers()
            binding.playerView.visibility  = View.GONE
            binding.imageView.visibility   = View.GONE
            blankWebView(false)
            binding.compositionRoot.visibility = View.VISIBLE
            sectionControllers.forEach { ctrl ->
                ctrl.resume()
                ctrl.refreshCanva()
            }
            hideOverlays()
            return
        }
        lastCompositionSignature = newSig
        // Both signatures are recorded before teardown, so later calls with the same items resume
        // instead of rebuilding.
        lastRenderedSignature    = newSig

        // Tear down previous rendering before building new.
        releaseComposition()
        releaseAllPlayers()
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE
        blankWebView(false)
        // Views from an earlier composition are removed before the new section container is added.
        binding.compositionRoot.removeAllViews()
        binding.compositionRoot.visibility = View.VISIBLE

        // Size of the drawable screen box.
        val (framePxWidth, framePxHeight) = screenBox()

        val sectionContainer = FrameLayout(this)
        binding.compositionRoot.addView(
            sectionContainer,
            FrameLayout.LayoutParams(
                framePxWidth.toInt().coerceAtLeast(1),
                framePxHeight.toInt().coerceAtLeast(1)
            )
        )

        AppLogger.i("PreviewScreen", "Rendering single-asset playlist: ${items.size} item(s), box=${framePxWidth.toInt()}x${framePxHeight.toInt()}")

        // Preview type label: "Event" for event customers, otherwise "Asset".
        val previewLabel = if (kind == "event") "Event" else "Asset"
        val ctrl = SectionController(
            this,
            sectionContainer,
            framePxWidth,
            framePxHeight,
            "single",
            currentUserId,
            macId,
            previewLabel
        )
        // The playlist is set before start() so the controller begins with its items in place.
        ctrl.setPlaylist(items)
        sectionControllers.add(ctrl)
        ctrl.start()

        hideOverlays()
    }

    private fun startOperatingHoursWatch() {
        // Any previous watcher is cancelled first, so at most one job blanks or restores the
        // screen.
        operatingHoursJob?.cancel()
        val ads = adsPlan
        // Nothing configured (no window, no Ads hours) ⇒ always on-air — no watcher.
        if (ads == null && operatingWindows.isEmpty()) return
        // The ads plan is read once here, so the watcher keeps using the plan current at this
        // call.
        operatingHoursJob = lifecycleScope.launch { operatingHoursWatch(ads, this@PreviewActivity) }
    }

    /** Off-air: blank the screen. */
    private fun goOffAir() {
        AppLogger.i("PreviewScreen", "──── OFF-AIR — outside operating hours, blanking screen ────")
        blankScreen()
    }

    /** Shared blanking used by goOffAir — kills everything and hides all content views. */
    private fun blankScreen() {
        hasContentOnScreen = false
        // Stop the offline auto-retry — this is a DELIBERATE blank, not an outage.
        retryJob?.cancel(); retryJob = null
        // Content-date/time watcher must not resume swapping playlists while blanked.
        contentScheduleJob?.cancel(); contentScheduleJob = null
        clearSyncState()
        releaseComposition()
        releaseAllPlayers()
        blankWebView(false)
        lastRenderedSignature = null                       // next on-air start rebuilds from scratch
        lastCompositionSignature = null
        lastScheduleSignature = null
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.compositionRoot.visibility = View.GONE
        binding.layoutLoading.visibility = View.GONE
        binding.layoutError.visibility = View.GONE
        binding.screenOffOverlay.visibility = View.VISIBLE
        dotsHandle?.pause()
    }

    /** On-air: hide the blank and re-run the fetch pipeline. */
    private fun goOnAir() {
        AppLogger.i("PreviewScreen", "──── ON-AIR — operating hours started, resuming playback ────")
        binding.screenOffOverlay.visibility = View.GONE
        // blankScreen cleared every signature, so this fetch rebuilds content instead of resuming
        // it.
        requestFetch()
    }

    // ── Content-level date/time scheduling ────────────────────────────────────

    /**
     * Watch the timed content windows of [response] and re-apply its content when a
     * window edge is crossed. No-op when nothing is timed.
     */
    private fun startContentScheduleWatch(response: GeneratePreviewResponse) {
        contentScheduleJob?.cancel()
        if (!ContentSchedule.hasTimedWindows(response.data)) {   // nothing timed — no-op
            contentScheduleJob = null
            return
        }

        AppLogger.i("PreviewScreen", "Content schedule: ${ContentSchedule.describe(response.data)}")
        contentScheduleJob = lifecycleScope.launch {
            while (isActive) {
                // The captured response is re-applied at each edge, and the next wait is computed
                // from the clock after each render.
                delay(ContentSchedule.delayToNextEdgeMs(System.currentTimeMillis()))
                AppLogger.i("PreviewScreen", "Content schedule: window edge reached — re-applying content set")
                renderComposition(response, force = true)
            }
        }
    }

    // ── Event customer: active-window gating and start/end re-renders ─────────

    /** Zone for event-customer windows — the screen's own time zone. */
    private fun eventZone(): ZoneId = OperatingHours.resolveZone(lastResponse?.screenTimeZoneName())

    /**
     * Watch event-customer active windows and re-render at each start/end edge.
     * No-op when [EventSchedule.hasEvents] finds none.
     */
    private fun startEventCustomerWatch(response: GeneratePreviewResponse, zone: ZoneId) {
        eventScheduleJob?.cancel()
        if (!EventSchedule.hasEvents(response.eventCustomers, zone)) {
            eventScheduleJob = null
            lastEventSignature = null
            return
        }
        // This records the active set at start time as the baseline for the start/end edges that
        // follow.
        lastEventSignature =
            EventSchedule.activeSignature(response.eventCustomers, zone, System.currentTimeMillis())
        AppLogger.i("PreviewScreen", "Event customer(s) present — watching for start/end edges")
        eventScheduleJob = lifecycleScope.launch { eventCustomerWatch(response, zone, this@PreviewActivity) }
    }

    /** Render an event customer's assets as a single playlist. */
    private fun renderEventCustomer(assets: List<MediaItem>) {
        clearSyncState()
        renderSinglePlaylist(assets, "event")
    }

    /**
     * Screen-group sync gate — resume the running session when the master signature is
     * unchanged, otherwise emit SyncMedia and wait for MediaSynced, with a 30-second
     * watchdog that starts playback anyway.
     */
    private fun renderScreenGroup(response: GeneratePreviewResponse, group: Composition, forceResync: Boolean) {
        val item = group.screenGroupItem()
        val fileType = item?.fileType
        // A blank file type counts as no media, and the retry keeps polling rather than leaving
        // the error up for good.
        if (item == null || fileType.isNullOrBlank()) {
            AppLogger.w("PreviewScreen", "Screen group has no playable media — nothing to sync")
            clearSyncState()
            lastRenderedSignature = null
            showError("No media assigned to this screen group")
            scheduleRetry()            // keep re-checking — the admin may assign media soon
            return
        }
        val groupId = group.id ?: 0
        val screenCount = group.screenCount ?: 1
        // Only the group id, file type and mute flag make up the signature. For example, group 12
        // with "video", muted, gives "12|video|true". A missing id becomes 0, which also matches
        // group-less MediaSynced broadcasts.
        val masterSignature = "$groupId|${item.fileType}|${item.isMute}"
        // Position entry that marks this as a screen group or merge screen.
        val groupPosType = group.positions?.firstOrNull {
            // The match is trimmed and case-insensitive, and the first matching position wins.
            // When none matches, the type falls back to "Screen Group".
            val t = it.type?.trim(); t.equals("Screen Group", true) || t.equals("Merge Screen", true)
        }
        currentGroupPreviewType = groupPosType?.type ?: "Screen Group"

        // Unchanged group already playing in sync: just resume it.
        if (!forceResync && masterSignature == syncedGroupSignature && player != null) {
            AppLogger.d("PreviewScreen", "Screen group unchanged — resuming synced playback")
            binding.compositionRoot.visibility = View.GONE
            binding.playerView.visibility      = View.VISIBLE
            player?.play()
            hideOverlays()
            return
        }

        if (forceResync) {
            AppLogger.i("PreviewScreen", "Screen (re)connected — re-running screen-group sync handshake to realign the wall")
        }
        AppLogger.i("PreviewScreen", "──── SCREEN GROUP — groupId=$groupId, screens=$screenCount, media=${item.fileType} ────")
        releaseComposition()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = masterSignature

        // Clearing this first means a repeat call during the handshake cannot take the resume path
        // above before MediaSynced arrives.
        syncedGroupSignature = null
        pendingSyncGroupId   = groupId
        pendingSyncItem      = item

        // Loading state — playback is gated on MediaSynced.
        showLoadingOverlay("Syncing screens…")
        SocketManager.emitSyncMedia(groupId, macId, screenCount, response.userId ?: 0)

        // Only the latest handshake keeps a watchdog; an earlier timer is cancelled so it cannot
        // start a stale group.
        syncTimeoutJob?.cancel()
        syncTimeoutJob = lifecycleScope.launch {
            delay(30_000L)
            // The timer does nothing if a newer handshake replaced the pending group or the
            // pending item was cleared in the meantime. Otherwise it starts playback without
            // confirmation after 30 seconds.
            if (pendingSyncGroupId == groupId && pendingSyncItem != null) {
                AppLogger.w("PreviewScreen", "MediaSynced not received in 30s — playing without confirmed sync")
                // This plays the item captured when the handshake began, not whatever
                // pendingSyncItem holds now.
                beginSyncedPlayback(groupId, item)
            }
        }
    }

    /** `MediaSynced(group, synced)` handler — plays when `synced == true`. */
    private fun onMediaSynced(group: Int, synced: Boolean) {
        // An unsynced report starts nothing, and any watchdog already running is left to fire.
        if (!synced) {
            return
        }
        val item    = pendingSyncItem
        val pending = pendingSyncGroupId
        val playing = currentGroupItem
        when {
            // A pending sync starts on a group-less broadcast or one for the pending group.
            item != null && (group == 0 || pending == null || group == pending) -> {
                AppLogger.i("PreviewScreen", "✅ MediaSynced — starting synchronized playback")
                beginSyncedPlayback(pending ?: group, item)
            }

            // Otherwise a group-less broadcast or one for the active group restarts it in lock-step.
            playing != null && (group == 0 || group == currentGroupId) -> {
                AppLogger.i("PreviewScreen", "✅ MediaSynced re-broadcast for active group $currentGroupId — restarting in lock-step")
                beginSyncedPlayback(currentGroupId, playing)
            }

            else ->
                AppLogger.d("PreviewScreen", "MediaSynced(group=$group) but no pending or active group — ignoring")
        }
    }

}
