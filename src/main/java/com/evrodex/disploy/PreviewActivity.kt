package com.evrodex.disploy

import android.os.Bundle
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.GlideNetwork
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AdsSchedule
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.DotsLoader
import com.evrodex.disploy.utils.OperatingHours
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.WebAutoScroll
import com.evrodex.disploy.utils.YouTubeLayer
import com.evrodex.disploy.utils.enableDoubleBackToExit
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    private lateinit var binding: ActivityPreviewBinding
    private var mediaSession: MediaSession? = null
    private var mediaSessionPlayer: Player? = null

    var player: ExoPlayer? = null
    private var pendingPlayer: ExoPlayer? = null

    private var dotsHandle: DotsLoader.Handle? = null
    private var isReturningToPairing = false
    private var isFirstStart = true

    /** Timestamp of the last fetch attempt — drives [requestFetch] rate limiting. */
    private var lastFetchAttemptAtMs = 0L

    /**
     * One controller per section of the current composition.
     */
    private val sectionControllers = mutableListOf<SectionController>()

    /**
     * Created on first use and tied to lifecycleScope, so its coroutines end with the activity.
     */
    private val webAutoScroll by lazy { WebAutoScroll(lifecycleScope) }

    private var compositionHasWebContent = false
    private var hasContentOnScreen = false
    private var operatingWindows: List<OperatingHours.Window> = emptyList()
    private var isOnAir: Boolean = true
    private var lastEventSignature: String? = null
    private var lastScheduleSignature: String? = null
    private var lastCompositionSignature: String? = null
    private var lastRenderedSignature: String? = null
    private var lastResponse: GeneratePreviewResponse? = null

    private var macId: String = ""

    private var keepAliveJob: Job? = null
    private var socketRefreshJob: Job? = null
    private var canvaRecheckJob: Job? = null
    private var clockResyncJob: Job? = null
    private var contentScheduleJob: Job? = null
    private var directAppJob: Job? = null
    private var eventScheduleJob: Job? = null
    private var operatingHoursJob: Job? = null
    private var retryJob: Job? = null
    private var revalidateJob: Job? = null
    private var syncTimeoutJob: Job? = null
    private var webRevealJob: Job? = null
    private var webViewFlushJob: Job? = null
    private var worldClockResyncJob: Job? = null

    private var retryCount = 0
    private var audioRestartRequested = false
    private var groupResyncRequested = false

    private var currentGroupItem: MediaItem? = null
    private var currentGroupPreviewType: String = "Screen Group"
    private var currentUserId: Int = 0
    private var pendingSyncGroupId: Int? = null
    private var pendingSyncItem: MediaItem? = null
    private var pendingWebScrollItem: MediaItem? = null
    private var syncedGroupSignature: String? = null
    private var parkedCanvaUrl: String? = null

    /** Base URL handed to the YouTube player. */
    private var youTubeHost: String = "https://www.youtube.com"

    private var youTubeApiUp = false

    private var youTubeApiFailed = false

    /** YouTube item currently on screen, or null when no video is shown. */
    private var currentYouTubeItem: MediaItem? = null

    private var currentVideoSignature: String? = null

    private var youTubeRecoveryJob: Job? = null
    private var youTubeRetryDelayMs = 60_000L

    private var youTubeLayer: YouTubeLayer? = null

    private var adsPlan: AdsSchedule.Plan? = null

    private var webViewInitialized = false
    /**
     * Counter that can tell WebView loads apart.
     */
    private var webViewToken = 0

    private var wakeLock: PowerManager.WakeLock? = null

    private var currentGroupId: Int = 0

    companion object {
        const val SCREEN = "PreviewScreen"
        const val NOTICE_KEY = "main"

        /**
         * Written on the main thread and read elsewhere; volatile makes the latest value visible
         * to other threads.
         */
        @Volatile
        var isShowing: Boolean = false
            private set

        const val EXTRA_RESPONSE = "extra_response"
        const val EXTRA_MAC_ID = "extra_mac_id"

        private const val CONTENT_SCHEDULE_MAX_TICK_MS = 60_000L
        private const val CONTENT_SCHEDULE_MIN_TICK_MS = 500L
        private const val DAY_CHANGE_MAX_TICK_MS = 60_000L
        private const val DAY_CHANGE_MIN_TICK_MS = 1_000L
        private const val EMBED_REVEAL_FALLBACK_MS = 6_000L
        private const val EVENT_SCHEDULE_MAX_TICK_MS = 60_000L
        private const val EVENT_SCHEDULE_MIN_TICK_MS = 500L
        private const val KEEP_ALIVE_INTERVAL_MS = 60_000L
        private const val MAX_PREVIEW_BASE64_CHARS = 900_000
        private const val MIN_SOCKET_FETCH_INTERVAL_MS = 3_500L
        private const val OPERATING_HOURS_MAX_TICK_MS = 60_000L
        private const val OPERATING_HOURS_MIN_TICK_MS = 500L
        private const val PREVIEW_JPEG_QUALITY = 60
        private const val PREVIEW_MAX_WIDTH_PX = 640
        private const val RATE_LIMIT_MIN_MS = 3_000L
        private const val REGISTER_EVERY_NTH_RETRY = 3
        private const val RETRY_DELAY_MS = 10_000L
        private const val RETRY_MAX_DELAY_MS = 120_000L
        private const val REVALIDATE_INTERVAL_MS = 180_000L  // 3 min
        private const val SYNC_HANDSHAKE_TIMEOUT_MS = 30_000L
        private const val TRANSITION_FADE_MS = 300L
        private const val WEBVIEW_FLUSH_INTERVAL_MS = 15 * 60_000L  // 15 min — periodic GPU memory release
        private const val WEB_PAGE_SCROLL_TICKS = 6.0f
        private const val WEB_SCROLL_TICKS = 2.0f
        private const val YOUTUBE_RECOVERY_MAX_MS = 600_000L
        private const val YOUTUBE_RECOVERY_RETRY_MS = 60_000L
        private const val YOUTUBE_REVEAL_FALLBACK_MS = 6_000L
        private const val YOUTUBE_REVEAL_MAX_MS = 30_000L
        private const val YOUTUBE_REVEAL_POLL_MS = 1_000L
        private const val YOUTUBE_UNREACHABLE_NOTICE =
            "Can't reach YouTube from this network — check the TV's internet or firewall"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display on and shows this screen over the lock screen, so content stays
        // visible without user input.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The lock is only created here. Holding it depends on a later acquire.
        @Suppress("DEPRECATION")
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "Disploy:KeepScreenOn"
        )

        AppLogger.i(SCREEN, "==============================")
        AppLogger.i(SCREEN, "     PREVIEW SCREEN OPEN     ")
        AppLogger.i(SCREEN, "==============================")

        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.webViewClient = SignageWebViewClient()

        dotsHandle = DotsLoader.start(binding.dot1, binding.dot2, binding.dot3)

        enableDoubleBackToExit()

        DeviceUtils.logDeviceInfo()
        if (DeviceUtils.isSonyBravia()) {
            AppLogger.i(SCREEN, "Sony Bravia detected — applying aggressive keep-alive")
        }
        if (DeviceUtils.isMiTV()) {
            AppLogger.i(SCREEN, "Mi TV detected — applying aggressive keep-alive")
        }

        GlideNetwork.ensureRegistered(this)

        // Without the extra, the device's own id is used.
        macId = intent.getStringExtra(EXTRA_MAC_ID) ?: DeviceUtils.getDeviceId(this)
        AppLogger.d(SCREEN, "macId: $macId")
        // A missing extra, or one of another type, falls through to the fresh-fetch branch below.
        @Suppress("DEPRECATION")
        intent.getSerializableExtra(EXTRA_RESPONSE)
            ?.let { it as? GeneratePreviewResponse }
            ?.also { r ->
                AppLogger.i(SCREEN, "Rendering initial response (mediaCount=${r.data?.size})")
                renderResponse(r)

                // Refresh the initial response with a registering fetch.
                if (!isReturningToPairing) {
                    requestFetch(register = true)
                }
            }
            ?: also {
                AppLogger.w(SCREEN, "No initial response — fetching fresh")
                requestFetch()
            }

        connectSocket()
        startKeepAliveHeartbeat()
        startRevalidateWatch()
        startWebViewFlushWatch()
        startDayChangeWatch()
    }

    // Day change detector: re-fetches once the local date changes.
    private var dayChangeJob: Job? = null
    private var lastLocalDate: LocalDate? = null

    /** Re-fetches content whenever the local date changes. */
    private fun startDayChangeWatch() {
        // Cancelling first keeps a second call from leaving two loops running.
        dayChangeJob?.cancel()
        // The baseline is the date at start, so the first tick does not count as a day change.
        lastLocalDate = LocalDate.now()

        dayChangeJob = lifecycleScope.launch {
            while (isActive) {
                // Sleep until the next local midnight, capped so the date is
                // re-checked at least once a minute.
                val now = ZonedDateTime.now()
                val nextMidnightMs = Duration.between(
                    now, now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
                ).toMillis()

                // At 23:59:30 this sleeps 30,000 ms. At 10:00 it is capped at 60,000 ms, so clock
                // or time zone changes are seen within a minute. With 200 ms left, the 1,000 ms
                // floor lands just past midnight and avoids a busy loop.
                delay(nextMidnightMs.coerceIn(DAY_CHANGE_MIN_TICK_MS, DAY_CHANGE_MAX_TICK_MS))

                // Skips the date check and fetch once the job is cancelled during the sleep.
                if (!isActive) break

                val today = LocalDate.now()
                if (today == lastLocalDate) continue
                // The new date is recorded before the pairing check, so a day change that happens
                // while returning to pairing is consumed and never fetched later.
                lastLocalDate = today
                if (isReturningToPairing) continue

                AppLogger.i(SCREEN, "──── DAY CHANGED → $today — POST GeneratePreview ────")
                requestFetch(register = true)
            }
        }
    }

    /**
     * Memory release for long uptime:
     *  - Periodic WebView flush: release + rebuild all sections every 15 minutes
     *    while web content is on screen.
     *  - Critical onTrimMemory: flush immediately instead of waiting for the timer.
     */
    private fun startWebViewFlushWatch() {
        webViewFlushJob?.cancel()
        webViewFlushJob = lifecycleScope.launch {
            while (isActive) {
                delay(WEBVIEW_FLUSH_INTERVAL_MS)
                // Nothing is rebuilt until at least one response has been rendered.
                val resp = lastResponse ?: continue
                if (!compositionHasWebContent || !hasContentOnScreen
                    || !isOnAir || isReturningToPairing) continue
                AppLogger.i(SCREEN, "Periodic WebView flush — rebuilding sections to release GPU memory")
                forceMediaRebuild(resp)
            }
        }
    }

    /** Rebuild all sections from [response] bypassing the composition signature guard. */
    private fun forceMediaRebuild(response: GeneratePreviewResponse) {
        lastCompositionSignature = null
        lastRenderedSignature = null
        renderResponse(response)
    }

    /**
     * Entry point for every callsite that asks for a fresh fetch.
     *
     * Collapses bursts into a single request. A call runs immediately unless it
     * lands within 3.5 s of the previous attempt; then one delayed fetch is
     * scheduled at the end of the window, and further calls while it is pending
     * are dropped.
     */
    private fun requestFetch(register: Boolean = false) {
        // Stamps start at 0, so the first call always runs at once. A call 1,000 ms after the last
        // attempt schedules one fetch for 2,500 ms later.
        val elapsed = System.currentTimeMillis() - lastFetchAttemptAtMs
        if (elapsed < MIN_SOCKET_FETCH_INTERVAL_MS) {
            // While a delayed fetch is pending, later calls are dropped, and the pending fetch
            // keeps the register value of the call that scheduled it.
            if (socketRefreshJob?.isActive == true) return
            socketRefreshJob = lifecycleScope.launch {
                delay(MIN_SOCKET_FETCH_INTERVAL_MS - elapsed)
                // The stamp is taken when the delayed fetch really runs, so the next 3.5 s window
                // is measured from that fetch.
                lastFetchAttemptAtMs = System.currentTimeMillis()
                fetchAndRender(register)
            }
            return
        }
        lastFetchAttemptAtMs = System.currentTimeMillis()
        fetchAndRender(register)
    }


    private var lastSocketFetchAtMs = 0L

    /** OS memory-pressure callback — flushes WebViews on critical memory pressure. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Trim levels are compared numerically, so every level from RUNNING_CRITICAL up, including
        // UI_HIDDEN and the background levels, reaches the flush.
        if (level < android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return
        val resp = lastResponse ?: return
        // Same guard as the periodic flush: a rebuild only happens while web content is actually
        // on screen during operating hours.
        if (!compositionHasWebContent || !hasContentOnScreen
            || !isOnAir || isReturningToPairing) return
        AppLogger.w(SCREEN, "Critical memory pressure (level=$level) — flushing WebViews early")
        forceMediaRebuild(resp)
    }
}
