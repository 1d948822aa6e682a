/*
 * Shows this device's assigned signage. renderResponse takes each fetched GeneratePreviewResponse
 * and picks one presentation in priority order: pairing code, ads plan, live event, off-air blank,
 * active schedule, synced screen group, composition, top-level app, then default media. Output
 * goes to SectionControllers in compositionRoot, the full-screen player or image, the shared
 * WebView, or a native app box. Signature fields let an unchanged render resume instead of
 * rebuild. App renderers record history, show the loader and resolve in directAppJob before a
 * show… method fades their box in. webViewToken drops stale WebView callbacks, and every refetch
 * passes through requestFetch's 3.5 s window.
 */
package com.evrodex.disploy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.AppItem
import com.evrodex.disploy.data.model.AppPreviewDetails
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.model.DigitalMenuDetails
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.model.NewsAppDetails
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.GlideNetwork
import com.evrodex.disploy.data.network.MediaCache
import com.evrodex.disploy.data.network.MediaPrefetcher
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AdsSchedule
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.AqiAppView
import com.evrodex.disploy.utils.AskQuestionAppView
import com.evrodex.disploy.utils.BuildingDirectoryAppView
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.ClockApp
import com.evrodex.disploy.utils.CompositionAudio
import com.evrodex.disploy.utils.ContentSchedule
import com.evrodex.disploy.utils.CurrenciesAppView
import com.evrodex.disploy.utils.CurrencyAppView
import com.evrodex.disploy.utils.DateApp
import com.evrodex.disploy.utils.DecoderCapability
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.DiagnosticGesture
import com.evrodex.disploy.utils.DigitalMenuApp
import com.evrodex.disploy.utils.DigitalSignsAppView
import com.evrodex.disploy.utils.DotsLoader
import com.evrodex.disploy.utils.EmbedApp
import com.evrodex.disploy.utils.EmbeddedApp
import com.evrodex.disploy.utils.enableDoubleBackToExit
import com.evrodex.disploy.utils.EventSchedule
import com.evrodex.disploy.utils.FacebookAppView
import com.evrodex.disploy.utils.FollowUsAppView
import com.evrodex.disploy.utils.GoogleCalendarAppView
import com.evrodex.disploy.utils.GoogleReviewsAppView
import com.evrodex.disploy.utils.GoogleSheetsAppView
import com.evrodex.disploy.utils.GoogleTrafficApp
import com.evrodex.disploy.utils.GoogleTrendsAppView
import com.evrodex.disploy.utils.MeetTheTeamAppView
import com.evrodex.disploy.utils.NewsApp
import com.evrodex.disploy.utils.NoticeBoardAppView
import com.evrodex.disploy.utils.OperatingHours
import com.evrodex.disploy.utils.OrientationFitEngine
import com.evrodex.disploy.utils.PageScrollApp
import com.evrodex.disploy.utils.PosterMyWallApp
import com.evrodex.disploy.utils.QrCodeAppView
import com.evrodex.disploy.utils.ScreenNotice
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.SignageWebChromeClient
import com.evrodex.disploy.utils.SignageWebViewClient
import com.evrodex.disploy.utils.StockExchangeAppView
import com.evrodex.disploy.utils.StocksAppView
import com.evrodex.disploy.utils.TaggboxAppView
import com.evrodex.disploy.utils.TextAsset
import com.evrodex.disploy.utils.TimerAppView
import com.evrodex.disploy.utils.WeatherApp
import com.evrodex.disploy.utils.WebAutoScroll
import com.evrodex.disploy.utils.WebViewCodec
import com.evrodex.disploy.utils.WebViewScroll
import com.evrodex.disploy.utils.WorldClockApp
import com.evrodex.disploy.utils.WorldClockAppView
import com.evrodex.disploy.utils.YouTubeEmbed
import com.evrodex.disploy.utils.YouTubeLayer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Activity that renders server-driven preview screens.
 */
class PreviewActivity : FragmentActivity() {

    /**
     * View binding for the activity layout. Every player, image, WebView, app box and overlay used
     * below comes from it, so it is inflated in onCreate before the first renderResponse call.
     */
    private lateinit var binding: ActivityPreviewBinding
    /**
     * Session wrapping the active player, built lazily by the keep-alive heartbeat. It is null
     * whenever releaseMediaSession has run, including on every releaseAllPlayers.
     */
    private var mediaSession: MediaSession? = null
    /**
     * The exact player instance the session wraps. It is compared by identity so that a swapped-in
     * player gets a fresh session and the old one is released first.
     */
    private var mediaSessionPlayer: Player? = null

    /**
     * Player attached to playerView for full-screen video. playVideo replaces it only when a newly
     * built player reaches READY, and releaseAllPlayers nulls it.
     */
    var player: ExoPlayer? = null
    /**
     * Player being prepared by playVideo but not yet on screen. At most one exists, because a
     * newer playVideo stops and releases the previous pending player before storing its own.
     */
    private var pendingPlayer: ExoPlayer? = null

    /**
     * Controls the three-dot loader animation. showLoadingOverlay resumes it, hideOverlays and
     * blankScreen pause it, and onDestroy cancels it.
     */
    private var dotsHandle: DotsLoader.Handle? = null
    /**
     * Set once by handleUnpaired. It stops the day-change, revalidation and flush watchers from
     * fetching or rebuilding, and onDestroy reads it to choose its socket handling.
     */
    private var isReturningToPairing = false
    /**
     * onCreate already fetches, so onStart skips the first start and refetches only on later
     * starts (coming back from the background).
     */
    private var isFirstStart = true

    /** Timestamp of the last fetch attempt — drives [requestFetch] rate limiting. */
    private var lastFetchAttemptAtMs = 0L

    /**
     * One controller per section on screen, for either a composition or a single full-screen
     * playlist. releaseComposition releases and clears them together. A size of exactly 1 is what
     * renderSinglePlaylist expects when it resumes.
     */
    private val sectionControllers = mutableListOf<SectionController>()

    /**
     * Auto-scroller for the main WebView, created on first use. It is bound to lifecycleScope, so
     * its coroutines end with the activity.
     */
    private val webAutoScroll by lazy { WebAutoScroll(lifecycleScope) }

    /**
     * True when the current playlist or composition contains any web-app item. It gates both the
     * 15-minute flush and the critical-memory flush.
     */
    private var compositionHasWebContent = false
    /**
     * True after hideOverlays, false after showLoadingOverlay or blankScreen. Fetch failures stay
     * silent while it is true, scheduleRetry skips non-429 retries, and every app renderer needs
     * it to keep an unchanged app up.
     */
    private var hasContentOnScreen = false
    /**
     * Weekly on-air windows from the response. Empty means unrestricted, so renderResponse treats
     * the screen as always on and no operating-hours watcher runs.
     */
    internal var operatingWindows: List<OperatingHours.Window> = emptyList()
    /**
     * Current on-air state. While false, renderResponse blanks instead of rendering and
     * scheduleRetry returns without arming a retry.
     */
    internal var isOnAir: Boolean = true
    /**
     * Fingerprint of the event-customer assets active when the event watch last started. It is
     * reset to null when no events exist or an ads plan takes over.
     */
    internal var lastEventSignature: String? = null
    /**
     * Fingerprint of the content schedules active at the last renderContent call. blankScreen
     * clears it so the next on-air render starts fresh.
     */
    internal var lastScheduleSignature: String? = null
    /**
     * Fingerprint of what is built inside compositionRoot (single playlist or composition). A
     * match lets the render resume existing sections, and setting it to null forces a full
     * rebuild.
     */
    private var lastCompositionSignature: String? = null
    /**
     * Fingerprint of the last thing rendered, of any kind: playlist, composition, group signature
     * or an app key such as "newsapp:…". App renderers compare it to keep an unchanged app up or
     * to let its in-flight resolve finish.
     */
    internal var lastRenderedSignature: String? = null
    /**
     * Last response handed to renderResponse. The flush watchers rebuild from it and eventZone
     * reads its time zone.
     */
    internal var lastResponse: GeneratePreviewResponse? = null

    /**
     * Device id sent with refreshScreen, socket calls and preview history. It comes from the
     * launch intent, or from DeviceUtils when the extra is absent.
     */
    private var macId: String = ""

    /**
     * Handles of the long-running coroutines below. Each start… method cancels its previous job
     * before launching a new one, so there is never more than one copy per role.
     */
    private var keepAliveJob: Job? = null
    /**
     * Holds the single delayed fetch that requestFetch schedules inside its rate-limit window.
     * While it is active, further calls are dropped.
     */
    private var socketRefreshJob: Job? = null
    private var canvaRecheckJob: Job? = null
    private var clockResyncJob: Job? = null
    private var contentScheduleJob: Job? = null
    /**
     * The one app-resolve job in flight. App renderers cancel it before launching a new one, and
     * they return early when the same signature is still resolving.
     */
    private var directAppJob: Job? = null
    private var eventScheduleJob: Job? = null
    private var operatingHoursJob: Job? = null
    private var retryJob: Job? = null
    private var revalidateJob: Job? = null
    /**
     * 30-second watchdog for a screen-group handshake. It is cancelled when MediaSynced arrives or
     * the sync state is cleared.
     */
    private var syncTimeoutJob: Job? = null
    /**
     * Fallback that reveals the WebView when a page never reports onPageFinished. revealWebView
     * and blankWebView cancel it.
     */
    private var webRevealJob: Job? = null
    private var webViewFlushJob: Job? = null
    private var worldClockResyncJob: Job? = null

    /**
     * Consecutive retries since content last appeared. hideOverlays resets it to 0. It sets the
     * back-off step and makes every third retry register.
     */
    private var retryCount = 0
    /**
     * Set on socket reconnect. The next composition render consumes it to restart its audio, and a
     * successful fetch clears it.
     */
    private var audioRestartRequested = false
    /**
     * Set on socket reconnect. renderContent or renderAdsContent reads and clears it, then drops
     * the signatures so the layout and group handshake are rebuilt.
     */
    private var groupResyncRequested = false

    /**
     * Media item of the screen group now playing in sync. A re-broadcast MediaSynced for this
     * group restarts it in step.
     */
    private var currentGroupItem: MediaItem? = null
    /**
     * History label for the group, taken from its position type: "Screen Group" or "Merge Screen"
     * as written by the server.
     */
    private var currentGroupPreviewType: String = "Screen Group"
    /**
     * User id of the last response, or 0 when the response has none. App renderers use it when the
     * app's own userId is null.
     */
    private var currentUserId: Int = 0
    /**
     * Group id of a handshake awaiting MediaSynced. It is null when none is pending, and
     * beginSyncedPlayback and clearSyncState both null it.
     */
    private var pendingSyncGroupId: Int? = null
    /**
     * Item to play once the pending handshake completes. It is non-null exactly while a handshake
     * is pending.
     */
    private var pendingSyncItem: MediaItem? = null
    /**
     * Item whose auto-scroll preset revealWebView and onResume apply to the main WebView. It is
     * null for content that should not auto-scroll.
     */
    private var pendingWebScrollItem: MediaItem? = null
    /**
     * Signature "groupId|url|mute" of the group already playing in sync. A match while a player
     * exists resumes playback without a new handshake.
     */
    private var syncedGroupSignature: String? = null
    /**
     * URL of a design kept loaded in the WebView but paused. While it is non-null,
     * blankWebView(park = true) pauses and hides the page instead of unloading it, and
     * showCanvaApp can resume it without a reload.
     */
    private var parkedCanvaUrl: String? = null

    /** Base URL handed to the YouTube player. */
    private var youTubeHost: String = "https://www.youtube.com"

    /**
     * Set when the YouTube IFrame API reports ready or playback starts. showYouTube resets it for
     * every new item, and scheduleYouTubeRecovery uses it to decide whether to show
     * "Reconnecting…".
     */
    internal var youTubeApiUp = false

    /**
     * Set when the page reports that the IFrame API never loaded. It is cleared on playback or on
     * a new item.
     */
    internal var youTubeApiFailed = false

    /** YouTube item currently on screen, or null when no video is shown. */
    private var currentYouTubeItem: MediaItem? = null

    /**
     * Signature "url|mute" of the video in player. A match lets playVideo resume instead of
     * rebuilding, and releaseAllPlayers clears it.
     */
    private var currentVideoSignature: String? = null

    /**
     * Delayed reload of the current YouTube item. At most one is armed at a time.
     */
    private var youTubeRecoveryJob: Job? = null
    /**
     * Next reload wait: 60 s, then 120 s, 240 s, 480 s, then 600 s from there on. handlePlaying
     * resets it to 60 s.
     */
    private var youTubeRetryDelayMs = YOUTUBE_RECOVERY_RETRY_MS

    /**
     * Shared player used when two or more composition sections each hold a single YouTube video.
     * It is null otherwise.
     */
    private var youTubeLayer: YouTubeLayer? = null

    /**
     * Ads-hour plan for the current response, or null when this is not an ads screen.
     * startOperatingHoursWatch passes it to the watcher in place of the weekly windows.
     */
    private var adsPlan: AdsSchedule.Plan? = null

    /**
     * False until ensureWebViewReady configures the WebView. Until then, blankWebView, scrolling
     * and the pause/resume hooks leave the WebView alone.
     */
    private var webViewInitialized = false
    /**
     * Generation counter for the main WebView. Each load or blank increments it, and every async
     * callback captures the value and ignores itself once the counter has moved on.
     */
    internal var webViewToken = 0

    /**
     * Screen-bright wake lock. onResume acquires it and onPause releases it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Group id of the screen group now playing. It is 0 when none is playing, and clearSyncState
     * resets it.
     */
    private var currentGroupId: Int = 0

    companion object {
        const val SCREEN = "PreviewScreen"
        const val NOTICE_KEY = "main"

        @Volatile
        var isShowing: Boolean = false
            private set

        /**
         * Intent extra keys. The response extra must hold a Serializable GeneratePreviewResponse,
         * and the MAC id extra is a String.
         */
        const val EXTRA_RESPONSE = "extra_response"
        const val EXTRA_MAC_ID = "extra_mac_id"

        private const val CONTENT_SCHEDULE_MAX_TICK_MS = 60_000L
        private const val CONTENT_SCHEDULE_MIN_TICK_MS = 500L
        /**
         * Bounds on the day-change sleep: never less than 1 s, never more than 60 s.
         */
        private const val DAY_CHANGE_MAX_TICK_MS = 60_000L
        private const val DAY_CHANGE_MIN_TICK_MS = 1_000L
        private const val EMBED_REVEAL_FALLBACK_MS = 6_000L
        private const val EVENT_SCHEDULE_MAX_TICK_MS = 60_000L
        private const val EVENT_SCHEDULE_MIN_TICK_MS = 500L
        private const val KEEP_ALIVE_INTERVAL_MS = 60_000L
        /**
         * Largest Base64 screenshot length sent over the socket. Longer captures are dropped.
         */
        private const val MAX_PREVIEW_BASE64_CHARS = 900_000
        /**
         * Minimum gap between fetch attempts enforced by requestFetch.
         */
        private const val MIN_SOCKET_FETCH_INTERVAL_MS = 3_500L
        private const val OPERATING_HOURS_MAX_TICK_MS = 60_000L
        private const val OPERATING_HOURS_MIN_TICK_MS = 500L
        /**
         * JPEG quality and maximum width of screenshots. For example, a 1920×1080 capture is
         * scaled to 640×360 before compression.
         */
        private const val PREVIEW_JPEG_QUALITY = 60
        private const val PREVIEW_MAX_WIDTH_PX = 640
        /**
         * Floor for a server Retry-After delay: a header of 0 or 1 second still waits 3 s.
         */
        private const val RATE_LIMIT_MIN_MS = 3_000L
        /**
         * Every third consecutive retry fetches with register = true, re-registering the device.
         */
        private const val REGISTER_EVERY_NTH_RETRY = 3
        /**
         * Back-off base. Retries wait 10 s, 20 s, 40 s, then 80 s for every later retry, and the
         * result is also capped by RETRY_MAX_DELAY_MS.
         */
        private const val RETRY_DELAY_MS = 10_000L
        private const val RETRY_MAX_DELAY_MS = 120_000L
        /**
         * Interval of the revalidation fetch made behind live content.
         */
        private const val REVALIDATE_INTERVAL_MS = 180_000L  // 3 min
        /**
         * How long renderScreenGroup waits for MediaSynced before playing without a confirmed
         * sync.
         */
        private const val SYNC_HANDSHAKE_TIMEOUT_MS = 30_000L
        private const val TRANSITION_FADE_MS = 300L
        /**
         * Interval of the periodic WebView flush that rebuilds sections holding web content.
         */
        private const val WEBVIEW_FLUSH_INTERVAL_MS = 15 * 60_000L  // 15 min — periodic GPU memory release
        /**
         * Scroll amounts passed to WebViewScroll and SectionController.scrollWeb: 2 for D-pad
         * up/down, 6 for page and channel keys.
         */
        private const val WEB_PAGE_SCROLL_TICKS = 6.0f
        private const val WEB_SCROLL_TICKS = 2.0f
        /**
         * Cap and starting value of the YouTube reload back-off.
         */
        private const val YOUTUBE_RECOVERY_MAX_MS = 600_000L
        private const val YOUTUBE_RECOVERY_RETRY_MS = 60_000L
        private const val YOUTUBE_REVEAL_FALLBACK_MS = 6_000L
        private const val YOUTUBE_REVEAL_MAX_MS = 30_000L
        private const val YOUTUBE_REVEAL_POLL_MS = 1_000L
        /**
         * Text that handleApiFailed shows on the TV through ScreenNotice.
         */
        private const val YOUTUBE_UNREACHABLE_NOTICE =
            "Can't reach YouTube from this network — check the TV's internet or firewall"

        /**
         * Log tags. Both equal SCREEN, so all of this class's logs share one tag.
         */
        private const val TAG = SCREEN
        private const val LOG_TAG = SCREEN
        private const val SOCKET_MAX_BASE64 = MAX_PREVIEW_BASE64_CHARS
    }

    /**
     * Sets up the window and views, renders any response handed over by the previous screen, then
     * starts the socket and the four lifetime watchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the panel lit and shows the activity over the keyguard, so idle timeouts and the
        // lock screen don't hide the signage.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        // The wake lock is created here but only held between onResume and onPause.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and the flag combination is
        // deprecated, hence the suppression.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "Disploy:KeepScreenOn"
        )

        AppLogger.i(SCREEN, "==============================")
        AppLogger.i(SCREEN, "     PREVIEW SCREEN OPEN     ")
        AppLogger.i(SCREEN, "==============================")

        // Must run before any render call, because every render method reads views through
        // binding.
        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Default client. Each web renderer installs its own client, and blankWebView puts a fresh
        // SignageWebViewClient back.
        binding.webView.webViewClient = SignageWebViewClient()

        // The loader animates from the start, so the screen is not blank before the first render.
        dotsHandle = DotsLoader.start(binding.dot1, binding.dot2, binding.dot3)

        enableDoubleBackToExit()

        DeviceUtils.logDeviceInfo()
        // These device checks only log here.
        if (DeviceUtils.isSonyBravia()) {
            AppLogger.i(SCREEN, "Sony Bravia detected — applying aggressive keep-alive")
        }
        if (DeviceUtils.isMiTV()) {
            AppLogger.i(SCREEN, "Mi TV detected — applying aggressive keep-alive")
        }

        // Registered before any Glide load in showImage or the section controllers.
        GlideNetwork.ensureRegistered(this)

        // A MAC id handed over by the pairing screen wins. Otherwise the device id is computed
        // locally.
        macId = intent.getStringExtra(EXTRA_MAC_ID) ?: DeviceUtils.getDeviceId(this)
        AppLogger.d(SCREEN, "macId: $macId")
        // The previous screen may already have fetched a response, and rendering it at once avoids
        // an empty wait. The elvis branch runs when the extra is missing or is not a
        // GeneratePreviewResponse, because also returns the response itself.
        @Suppress("DEPRECATION")
        intent.getSerializableExtra(EXTRA_RESPONSE)
            ?.let { it as? GeneratePreviewResponse }
            ?.also { r ->
                AppLogger.i(SCREEN, "Rendering initial response (mediaCount=${r.data?.size})")
                // May call handleUnpaired, which sets isReturningToPairing and starts leaving for
                // the pairing screen.
                renderResponse(r)

                // Refresh the initial response with a registering fetch.
                if (!isReturningToPairing) {
                    // Skipped when the render above found a pairing code. A fetch then would race
                    // the navigation back to pairing.
                    requestFetch(register = true)
                }
            }
            ?: also {
                AppLogger.w(SCREEN, "No initial response — fetching fresh")
                // Not registering here, so the fetch takes the refreshScreen path with the MAC id.
                requestFetch()
            }

        // The socket and watchers live for the whole activity. onDestroy cancels the four watchers
        // and, unless returning to pairing, disconnects the socket.
        connectSocket()
        startKeepAliveHeartbeat()
        startRevalidateWatch()
        startWebViewFlushWatch()
        startDayChangeWatch()
    }

    // Day change detector: re-fetches once the local date changes.
    private var dayChangeJob: Job? = null
    /**
     * Date seen at the last check. The watcher refetches only when LocalDate.now() differs from
     * it.
     */
    private var lastLocalDate: LocalDate? = null

    /** Re-fetches content whenever the local date changes. */
    private fun startDayChangeWatch() {
        // Restarting the watch replaces the old loop instead of running two at once.
        dayChangeJob?.cancel()
        // Baseline date, so the first loop pass does not count as a change.
        lastLocalDate = LocalDate.now()

        dayChangeJob = lifecycleScope.launch {
            while (isActive) {
                // Sleep until the next local midnight, capped so the date is
                // re-checked at least once a minute.
                val now = ZonedDateTime.now()
                // Time left until the next local midnight in the device zone. For example, at
                // 23:59:30 it is 30 000 ms and is slept as is; at 10:00 it is 14 h and is capped
                // to 60 000 ms; within the last second it is raised to 1 000 ms, so the loop never
                // spins.
                val nextMidnightMs = Duration.between(
                    now, now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
                ).toMillis()

                // Sleeping at most a minute means a manual clock or zone change is also noticed
                // within about a minute.
                delay(nextMidnightMs.coerceIn(DAY_CHANGE_MIN_TICK_MS, DAY_CHANGE_MAX_TICK_MS))

                if (!isActive) break

                val today = LocalDate.now()
                // Same date: this was just a capped wake-up, not a day change.
                if (today == lastLocalDate) continue
                // Updated before the pairing check, so a change seen while leaving for pairing is
                // not reported again.
                lastLocalDate = today
                // No fetch while handing over to pairing.
                if (isReturningToPairing) continue

                AppLogger.i(SCREEN, "──── DAY CHANGED → $today — POST GeneratePreview ────")
                // A new day re-registers, so the server can send that day's assignment.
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
        // Replaces any earlier flush loop.
        webViewFlushJob?.cancel()
        webViewFlushJob = lifecycleScope.launch {
            while (isActive) {
                delay(WEBVIEW_FLUSH_INTERVAL_MS)
                // No response has been rendered yet, so there is nothing to rebuild from.
                val resp = lastResponse ?: continue
                // Flushes only when web content is actually playing on air. Loader, off-air and
                // pairing states are left alone.
                if (!compositionHasWebContent || !hasContentOnScreen
                    || !isOnAir || isReturningToPairing) continue
                AppLogger.i(SCREEN, "Periodic WebView flush — rebuilding sections to release GPU memory")
                // Rebuilds every section from the same response, which releases and recreates
                // their WebViews.
                forceMediaRebuild(resp)
            }
        }
    }

    /** Rebuild all sections from [response] bypassing the composition signature guard. */
    private fun forceMediaRebuild(response: GeneratePreviewResponse) {
        // Both signatures must be cleared. If either survives, renderSinglePlaylist or
        // renderComposition (or an app renderer) takes its keep-it-up branch and nothing is
        // rebuilt.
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
        // Example: a call 1 200 ms after the last attempt schedules one fetch 2 300 ms later.
        // Calls in between return because that job is active. A call at 4 000 ms runs immediately.
        val elapsed = System.currentTimeMillis() - lastFetchAttemptAtMs
        if (elapsed < MIN_SOCKET_FETCH_INTERVAL_MS) {
            // A delayed fetch is already queued and will cover this request, so the call is
            // dropped along with its register flag.
            if (socketRefreshJob?.isActive == true) return
            // Runs on lifecycleScope and is cancelled with the activity. It uses the suspend
            // overload, which waits out the rest of the window.
            socketRefreshJob = lifecycleScope.launch {
                requestFetch(elapsed, register)
            }
            return
        }
        // Stamped before fetchAndRender, so a failing fetch also counts toward the 3.5 s window.
        lastFetchAttemptAtMs = System.currentTimeMillis()
        fetchAndRender(register)
    }

    /**
     * Waits until 3500 ms have passed, counting the [since] ms already elapsed,
     * then records the attempt time and fetches.
     */
    private suspend fun requestFetch(
        since: Long,
        register: Boolean
    ) {
        // 3 500 equals MIN_SOCKET_FETCH_INTERVAL_MS. `since` was measured when the call was
        // scheduled, so the wait ends 3.5 s after the previous attempt.
        val remaining = 3500L - since
        if (remaining > 0) delay(remaining)
        // Stamped at the moment the fetch actually starts, so later calls are measured from here.
        lastFetchAttemptAtMs = System.currentTimeMillis()
        fetchAndRender(register)
    }


    private var lastSocketFetchAtMs = 0L

    /** OS memory-pressure callback — flushes WebViews on critical memory pressure. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The level constants are ordered by value, so only RUNNING_MODERATE and RUNNING_LOW
        // return here. RUNNING_CRITICAL and every larger level, including UI_HIDDEN and the
        // background levels, go on to the checks below.
        if (level < android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return
        // No response yet means nothing to rebuild.
        val resp = lastResponse ?: return
        if (!compositionHasWebContent || !hasContentOnScreen
            || !isOnAir || isReturningToPairing) return
        AppLogger.w(SCREEN, "Critical memory pressure (level=$level) — flushing WebViews early")
        // Same rebuild as the periodic flush, just sooner.
        forceMediaRebuild(resp)
    }

    /**
     * Every three minutes, while content is up and the screen isn't leaving for pairing,
     * re-registers through requestFetch, so a changed or removed assignment is picked up without
     * waiting for a socket event.
     */
    private fun startRevalidateWatch() {
        revalidateJob?.cancel()
        revalidateJob = lifecycleScope.launch {
            while (isActive) {
                // Sleeps first, so the first revalidation comes three minutes after start.
                delay(REVALIDATE_INTERVAL_MS)
                // Skipped while the loader or off-air blank is up. Those states already have their
                // own retry or watcher.
                if (hasContentOnScreen && !isReturningToPairing) {
                    AppLogger.d("PreviewScreen", "Periodic revalidation — re-checking assignment behind live content")
                    requestFetch(register = true)
                }
            }
        }
    }

    /**
     * Once a minute, while content is on air, re-asserts keep-screen-on, forces a redraw and makes
     * sure a MediaSession wraps the active player.
     */
    private fun startKeepAliveHeartbeat() {
        keepAliveJob?.cancel()
        keepAliveJob = lifecycleScope.launch {
            while (isActive) {
                delay(KEEP_ALIVE_INTERVAL_MS)
                // Nothing to keep awake while the loader or off-air blank is showing.
                if (hasContentOnScreen && isOnAir) {
                    AppLogger.d("PreviewScreen", "Keep-alive heartbeat — poking system to prevent idle standby")
                    // The decor view may be null before the window is attached, so the null-safe
                    // call skips that beat.
                    window?.decorView?.let { view ->
                        view.post {
                            // Toggling the flag off and on re-applies it to the window each
                            // minute.
                            view.keepScreenOn = false
                            view.keepScreenOn = true
                            // Nudge alpha slightly so the window is redrawn
                            view.alpha = if (view.alpha > 0.99f) 0.985f else 1.0f
                            val currentPlayer = player
                            if (currentPlayer != null) {
                                // A session still bound to an older, swapped-out player is
                                // released before a new one is built.
                                if (mediaSession != null && mediaSessionPlayer !== currentPlayer) {
                                    releaseMediaSession()
                                }
                                // Players in STATE_IDLE get no session. A failed build leaves
                                // mediaSession null, so the next beat tries again.
                                if (mediaSession == null && currentPlayer.playbackState != Player.STATE_IDLE) {
                                    try {
                                        // Session ids must be unique within the process. Combining
                                        // uptime and the player's identity hash gives each build a
                                        // distinct id.
                                        mediaSession = MediaSession.Builder(this@PreviewActivity, currentPlayer)
                                            .setId("disploy-${SystemClock.uptimeMillis()}-${System.identityHashCode(currentPlayer)}")
                                            .build()
                                        mediaSessionPlayer = currentPlayer
                                    } catch (e: Exception) {
                                        // Keeps the pair consistent after a failed build: no
                                        // session, no recorded player.
                                        mediaSessionPlayer = null
                                        AppLogger.w("PreviewScreen", "MediaSession poke skipped: ${e.message}")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any key or touch toggles keep-screen-on at once, without waiting for the next heartbeat.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Heartbeat: immediate reset of keep-alive to prevent standby during active use
        window?.decorView?.keepScreenOn = false
        window?.decorView?.keepScreenOn = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The diagnostic gesture sees every key first and swallows those it uses.
        if (DiagnosticGesture.onKeyEvent(this, event)) return true
        // Drive scroll explicitly for visible web content before the normal key dispatch runs.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Up scrolls by +2 and down by −2. Page and channel keys move 6 in the same
            // directions, and any other key gives 0, which skips scrolling.
            val delta = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> WEB_SCROLL_TICKS
                KeyEvent.KEYCODE_DPAD_DOWN  -> -WEB_SCROLL_TICKS
                KeyEvent.KEYCODE_PAGE_UP,
                KeyEvent.KEYCODE_CHANNEL_UP   -> WEB_PAGE_SCROLL_TICKS
                KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> -WEB_PAGE_SCROLL_TICKS
                else -> 0f
            }
            // Only consume the key when a web surface actually scrolled; otherwise the
            // normal focus/key dispatch proceeds.
            if (delta != 0f && scrollActiveWeb(delta)) return true
        }
        // Keys that didn't scroll web content go through normal dispatch, including the
        // double-back exit handling.
        return super.dispatchKeyEvent(event)
    }

    /** Routes a remote scroll to the main WebView when it is showing, otherwise to the
     *  first section controller that can scroll. */
    private fun scrollActiveWeb(delta: Float): Boolean {
        // The full-screen WebView wins when it is initialised and visible. Its scroll result is
        // returned even if it didn't move.
        if (webViewInitialized && binding.webView.visibility == View.VISIBLE) {
            return WebViewScroll.scroll(binding.webView, delta)
        }
        // any stops at the first controller that reports a scroll, so at most one section moves
        // per key.
        return sectionControllers.any { it.scrollWeb(delta) }
    }

    // ── SocketManager: real-time media-sync ──────────────────────────────────

    /**
     * Connects to the Socket.IO server, registers the mediaSynced and preview-request
     * listeners, and joins with this screen's Mac ID.
     */
    private fun connectSocket() {
        AppLogger.i("PreviewScreen", "Connecting socket for live assignment updates...")
        // Sync results from the server go to onMediaSynced, which starts or realigns screen-group
        // playback.
        SocketManager.setOnMediaSynced { groupId, synced ->
            onMediaSynced(groupId, synced)
        }
        // The server may request a screenshot at any time, and captureAndSendPreview answers it
        // asynchronously.
        SocketManager.setOnPreviewRequest {
            captureAndSendPreview()
        }
        // The callback fires on the ScreenConnected event for this MAC id, which includes
        // reconnects.
        SocketManager.connect(macId) {
            // ScreenConnected for this screen
            runSocketRefresh()
        }
    }

    private fun runSocketRefresh() {
        AppLogger.i("PreviewScreen", "ScreenConnected for this screen — re-fetching media")
        // These flags make the next render rebuild the layout, rerun any group handshake and
        // restart composition audio, instead of resuming stale state.
        groupResyncRequested = true
        // Consumed by renderComposition, and cleared after the next successful fetch.
        audioRestartRequested = true
        // Force a genuine re-fetch
        CanvaApp.forget()
        // Show a clean state — the layout or pairing UI will replace this once data arrives
        showLoadingOverlay("Refreshing…")
        // Goes through the 3.5 s window, so a burst of reconnects yields one fetch.
        requestFetch()
    }

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Fetches the screen's content and renders it. register=false → refreshScreen with the
     * Mac ID; register=true → GeneratePreview (re-registers the device).
     */
    fun fetchAndRender(register: Boolean = false) {
        // Read once when the request is built, and then used for the refreshScreen call.
        val devId = macId  // capture
        lifecycleScope.launch {
            // Only show a loading gap if nothing is already up. When the refresh happens
            // behind live content, keep it playing and let renderResponse() swap it.
            if (!hasContentOnScreen) showLoadingOverlay("Loading media…")
            else AppLogger.d("PreviewScreen", "Refreshing behind live content — keeping it up, no loader")
            try {
                // register picks the endpoint. Both return a GeneratePreviewResponse that is
                // rendered the same way.
                val data = if (register) {
                    AppLogger.i("PreviewScreen", "POST GeneratePreview (re-registering device)")
                    // The request body is built from device details by
                    // DeviceUtils.buildPreviewRequest.
                    NetworkClient.apiService.generatePreview(DeviceUtils.buildPreviewRequest(this@PreviewActivity)).also {
                        // Runs only after the call returns without throwing, so a failed
                        // registration is not marked as reported.
                        DeviceUtils.markDeviceInfoReported(this@PreviewActivity)
                    }
                } else {
                    AppLogger.i("PreviewScreen", "POST refreshScreen → {macid: $devId}")
                    // Lighter refresh keyed by the MAC id alone.
                    NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(devId))
                }
                AppLogger.i("PreviewScreen", "Response: status=${data.status}, tempId=${data.tempId}, otp='${data.otp}', mediaCount=${data.data?.size}")
                // Remember the assignment for paired screens only.
                if (data.isPaired) DeviceUtils.saveLastAssignment(this@PreviewActivity, data)
                // Runs on the main thread, because lifecycleScope uses the main dispatcher.
                renderResponse(data)
                // Cleared only after a render, so a failed fetch keeps the audio restart request
                // for the next try.
                audioRestartRequested = false
            } catch (e: CancellationException) {
                // Cancellation must propagate. Catching it as a fetch failure would schedule a
                // retry for a job that is being torn down.
                throw e
            } catch (e: Exception) {
                // Any network, HTTP or parsing failure lands here.
                AppLogger.e("PreviewScreen", "Fetch failed: ${e.javaClass.simpleName} — ${e.message}", e)
                // Only an empty screen shows the loader. Live content is left playing.
                if (!hasContentOnScreen) {
                    lastRenderedSignature = null  // wipe content — next render starts fresh
                    showLoadingOverlay("Loading media…")
                }
                // else: keep the current working content on screen (no flash).
                scheduleRetry(e)
            }
        }
    }

    /**
     * Chooses what the screen shows for one response and hands off to exactly one path. Each
     * branch returns, so only one runs per call.
     */
    fun renderResponse(response: GeneratePreviewResponse) {
        // The server signals a de-provisioned screen by delivering a fresh otp.
        // Return to the pairing screen so the user can re-pair.
        response.extractPairingCode()?.let { code ->
            AppLogger.w("PreviewScreen", "Screen no longer paired (otp='$code') — returning to pairing screen")
            // Leaves before any state is stored. handleUnpaired ignores repeat calls while
            // navigation is in progress.
            handleUnpaired(code)
            return
        }

        // ADS SCREEN — bypasses every other renderer.
        adsPlan = AdsSchedule.planFor(response)
        // An ads plan skips operating hours, events, schedules and apps entirely.
        adsPlan?.let { plan ->
            renderAdsScreen(response, plan)
            // renderAdsScreen stores lastResponse itself, since this return happens before the
            // assignment below.
            return
        }

        // Operating hours: an off-air display blanks the screen instead of
        // rendering media.
        operatingWindows = OperatingHours.windowsFor(
            response.tempId,
            response.myScreenOperatingHours
        )
        // Empty means the server set no hours, so the screen is treated as always on.
        if (operatingWindows.isEmpty()) {
            AppLogger.i("PreviewScreen", "No operating-hours restriction — screen is always on")
        } else {
            AppLogger.i("PreviewScreen", "Operating hours: ${operatingWindows.joinToString()}")
        }

        // Retain the response and capture the screen's last-seen customer.
        lastResponse = response
        // A missing user id becomes 0. Section controllers and app fallbacks read this value.
        currentUserId = response.userId ?: 0

        // Decided before any watcher starts. Events below can override it, but it still governs
        // the non-event path.
        isOnAir = OperatingHours.isOn(operatingWindows, System.currentTimeMillis())
        // Restarts the watcher for the new windows, or stops it when there are none.
        startOperatingHoursWatch()
        // Event windows and the content path both use the screen's own zone, resolved from the
        // response's zone name.
        val zone = OperatingHours.resolveZone(response.screenTimeZoneName())
        // 1) A live event customer overrides ALL other content and the hours.
        startEventCustomerWatch(response, zone)
        // Assets whose event window contains the current instant, in the screen's zone. An empty
        // list means no event is live.
        val event = EventSchedule.activeAssets(
            response.eventCustomers,
            zone,
            System.currentTimeMillis()
        )
        // A live event wins even when the screen is outside its operating hours.
        if (event.isNotEmpty()) {
            AppLogger.i(
                "PreviewScreen",
                "EVENT CUSTOMER active (${event.size} asset(s)) — overrides all content, ignoring operating hours"
            )
            // Stop the content-schedule watch and hide any off-air overlay while
            // the event is up.
            contentScheduleJob?.cancel()
            // Nulled so the next on-air render creates a fresh watch.
            contentScheduleJob = null
            binding.screenOffOverlay.visibility = View.GONE
            // Rendered as a single playlist tagged "event", so it never shares a signature with a
            // schedule or default playlist.
            renderEventCustomer(event)
            return
        }

        // Off-air: blank the screen instead of rendering media.
        if (!isOnAir) {
            AppLogger.i("PreviewScreen", "Currently OFF-AIR — blanking screen instead of rendering media")
            // Returns without starting the content-schedule watch. The operating-hours watcher
            // started above brings the screen back.
            goOffAir()
            return
        }

        // Start watching the content schedule windows while ON-air.
        startContentScheduleWatch(response)
        // Clears any off-air blank left from before the screen went on air.
        binding.screenOffOverlay.visibility = View.GONE
        // The event path ended above, so only this branch renders schedules, groups, compositions,
        // apps or defaults.
        renderContent(response)
    }

    /**
     * Renders a response for an ADS screen. The on-air state follows the ads
     * plan instead of the weekly operating hours.
     */
    private fun renderAdsScreen(response: GeneratePreviewResponse, plan: AdsSchedule.Plan) {
        // Stored here because renderResponse returns before its own assignment on the ads path.
        lastResponse = response
        currentUserId = response.userId ?: 0
        // Ads screen ignores weekly operating hours — the ads plan governs it.
        operatingWindows = emptyList()
        // Stop the content-schedule and event watchers and reset the event
        // signature.
        contentScheduleJob?.cancel()
        // Nulled so a later non-ads response can start the schedule watch cleanly.
        contentScheduleJob = null
        eventScheduleJob?.cancel()
        eventScheduleJob = null
        // Reset so a later event watch does not compare against an old signature.
        lastEventSignature = null
        AppLogger.i("PreviewScreen", "ADS SCREEN — hours: $plan")

        // Ads hours follow the plan, checked against the current wall-clock time.
        val now = System.currentTimeMillis()
        isOnAir = AdsSchedule.isOn(plan, now)
        // adsPlan is already set, so this watch follows the ads hours rather than weekly windows.
        startOperatingHoursWatch()

        if (!isOnAir) {
            AppLogger.i("PreviewScreen", "Outside ads hours — blanking screen")
            goOffAir()
            return
        }
        // On air inside ads hours: drop any leftover blank before rendering.
        binding.screenOffOverlay.visibility = View.GONE
        renderAdsContent(response)
    }

    /**
     * Renders an on-air ads screen: the first composition with a booked slot,
     * never an app/media fallback.
     */
    private fun renderAdsContent(response: GeneratePreviewResponse) {
        // Consumes the reconnect request so it applies to exactly one render.
        val forceResync = groupResyncRequested
        groupResyncRequested = false
        if (forceResync) {
            lastCompositionSignature = null
            lastRenderedSignature = null
            currentVideoSignature = null
        }
        // Defensive: a leftover active sync must never trap an ads screen's playback.
        clearSyncState()
        // The first composition with at least one position holding schedules (booked slots). Later
        // compositions are ignored.
        val ads = response.myComposition?.firstOrNull { comp ->
            comp.positions?.any { !it.schedules.isNullOrEmpty() } == true
        }
        // Renders with the usual composition rules, including resuming when its signature is
        // unchanged.
        if (ads != null) {
            renderComposition(ads)
        } else {
            // On air but nothing booked into a slot — never show app/feed content.
            AppLogger.i(
                "PreviewScreen",
                "ADS SCREEN on-air but nothing booked — blanking until a slot is assigned"
            )
            // Deliberate blank: blankScreen shows the screen-off overlay and drops all content.
            blankScreen()
            // blankScreen cleared hasContentOnScreen, so this retry is armed while on air and
            // keeps checking for a booking.
            scheduleRetry()
        }
    }

    /**
     * Renders on-air, non-event content in strict priority order: active schedules, synced screen
     * group, scheduled composition, first renderable top-level app, default data[] media. It falls
     * back to keeping current content or showing the loader.
     */
    private fun renderContent(response: GeneratePreviewResponse) {
        // A pending regroup forces a fresh layout.
        val forceResync = groupResyncRequested
        // Cleared here, so only the next render after a reconnect is forced to rebuild.
        groupResyncRequested = false

        // 0) ACTIVE content schedules win over everything, even a group sync.
        val now = System.currentTimeMillis()
        // Stored even when nothing is scheduled. blankScreen and later renders compare against it.
        lastScheduleSignature = ContentSchedule.activeSignature(response.data, now)
        // Items whose schedule window contains "now". When non-empty they replace everything
        // below.
        val scheduled = ContentSchedule.activeScheduled(response.data, now)
        if (scheduled.isNotEmpty()) {
            AppLogger.i(
                "PreviewScreen",
                "SCHEDULE active (${scheduled.size} item(s)) — outranks group/composition/app"
            )
            // A schedule outranks a group, so any pending or running sync is cancelled.
            clearSyncState()
            // After a reconnect, all three signatures are dropped so the playlist and any video
            // rebuild rather than resume.
            if (forceResync) {
                lastCompositionSignature = null
                lastRenderedSignature = null
                currentVideoSignature = null
            }
            // The "schedule" tag keeps this playlist's signature apart from a default playlist
            // holding the same items.
            renderSinglePlaylist(scheduled, "schedule")
            return
        }

        // 1) SYNCED GROUP: content comes per slot.
        val group = response.myComposition?.firstOrNull { it.isScreenGroup }
        // A screen-group composition hands control to the sync handshake. The forced-resync flag
        // decides whether an unchanged group still re-handshakes.
        if (group != null) {
            // renderScreenGroup manages its own signatures, so the reset below does not apply to
            // it.
            renderScreenGroup(response, group, forceResync)
            return
        }
        // Not synced — cancel any active sync; a forced resync rebuilds the
        // next render.
        clearSyncState()
        // Same forced rebuild as the schedule branch, applied to compositions, apps and defaults.
        if (forceResync) {
            lastCompositionSignature = null
            lastRenderedSignature = null
            currentVideoSignature = null
        }

        // 2) A composition with at least one scheduled position.
        val fallbackComp = response.myComposition?.firstOrNull { comp ->
            comp.positions?.any { !it.schedules.isNullOrEmpty() } == true
        }

        // Uses the first composition with a booked position, exactly as the ads path does.
        if (fallbackComp != null) {
            renderComposition(fallbackComp)
            return
        }

        // 3) The first renderable top-level app.
        val appItem = response.apps?.firstOrNull { app ->
            !app.url.isNullOrBlank() || app.isDirectYouTubeApp() ||
                app.isDateApp() || app.isWeatherApp() ||
                app.isVimeoApp() || app.isDigitalMenuApp() || app.isDigitalSignsApp() ||
                app.isInspirationalQuotesApp() || app.isNewsApp() || app.isClockApp() ||
                app.isTimerApp() || app.isCurrenciesApp() || app.isCurrencyApp() ||
                app.isAskQuestionApp() || app.isEmbedApp() || app.isFacebookApp() ||
                app.isFollowUsApp() || app.isGoogleTrafficApp() || app.isPageScrollApp() ||
                app.isNoticeBoardApp() ||
                app.isPosterMyWallApp() || app.isCanvaApp() || app.isBuildingDirectoryApp() ||
                app.isWorldClockApp() || app.isAqiApp() || app.isGoogleReviewsApp() ||
                app.isGoogleCalendarApp() || app.isGoogleSheetsApp() || app.isTaggboxApp() ||
                app.isStockExchangeApp() || app.isStocksApp() || app.isGoogleTrendsApp() ||
                app.isMeetTheTeamApp() || app.isQrCodeApp()
        }

        // The filter above accepts an app when any type predicate matches or its url is non-blank.
        if (appItem != null) {
            // Branch order decides ties: an app matching several predicates goes to the first
            // match here. The url fallback runs only when no type matched, and the filter then
            // guarantees the url is non-blank, so the `!!` holds.
            when {
                appItem.isQrCodeApp() -> renderQrCodeApp(appItem)
                appItem.isMeetTheTeamApp() -> renderMeetTheTeamApp(appItem)
                appItem.isGoogleTrendsApp() -> renderGoogleTrendsApp(appItem)
                appItem.isStockExchangeApp() -> renderStockExchangeApp(appItem)
                appItem.isStocksApp() -> renderStocksApp(appItem)
                appItem.isTaggboxApp() -> renderTaggboxApp(appItem)
                appItem.isGoogleSheetsApp() -> renderGoogleSheetsApp(appItem)
                appItem.isGoogleCalendarApp() -> renderGoogleCalendarApp(appItem)
                appItem.isGoogleReviewsApp() -> renderGoogleReviewsApp(appItem)
                appItem.isAqiApp() -> renderAqiApp(appItem)
                appItem.isEmbedApp() -> renderEmbedApp(appItem)
                appItem.isPageScrollApp() -> renderPageScrollApp(appItem)
                appItem.isPosterMyWallApp() -> renderPosterMyWallApp(appItem)
                appItem.isCanvaApp() -> renderCanvaApp(appItem)
                appItem.isFacebookApp() -> renderFacebookApp(appItem)
                appItem.isFollowUsApp() -> renderFollowUsApp(appItem)
                appItem.isDigitalSignsApp() -> renderDigitalSignsApp(appItem)
                appItem.isInspirationalQuotesApp() -> renderInspirationalQuotesApp(appItem)
                appItem.isGoogleTrafficApp() -> renderGoogleTrafficApp(appItem)
                appItem.isDateApp() -> renderDateApp(appItem)
                appItem.isWorldClockApp() -> renderWorldClockApp(appItem)
                appItem.isClockApp() -> renderClockApp(appItem)
                appItem.isTimerApp() -> renderTimerApp(appItem)
                appItem.isCurrenciesApp() -> renderCurrenciesApp(appItem)
                appItem.isCurrencyApp() -> renderCurrencyApp(appItem)
                appItem.isAskQuestionApp() -> renderAskQuestionApp(appItem)
                appItem.isNoticeBoardApp() -> renderNoticeBoardApp(appItem)
                appItem.isBuildingDirectoryApp() -> renderBuildingDirectoryApp(appItem)
                appItem.isWeatherApp() -> renderWeatherApp(appItem)
                appItem.isDigitalMenuApp() -> renderDigitalMenuApp(appItem)
                appItem.isNewsApp() -> renderNewsApp(appItem)
                appItem.isVimeoApp() -> renderVimeoApp(appItem)
                appItem.isDirectYouTubeApp() -> renderDirectYouTubeApp(appItem)
                else -> renderApp(appItem.url!!)
            }
            return
        }

        // 4) Top-level data[] default media.
        val playable = ContentSchedule.defaults(response.data)
        // Default media from data[] plays as a single playlist tagged "default".
        if (playable.isNotEmpty()) {
            renderSinglePlaylist(playable, kind = "default")
            return
        }

        // Nothing to play: keep what's already on screen, if anything is.
        if (hasContentOnScreen) {
            AppLogger.i(
                "PreviewScreen",
                "Response carries no media — keeping what's already playing, waiting for an assignment"
            )
            // No retry is armed here, because scheduleRetry would skip it anyway while content is
            // up.
            return
        }
        AppLogger.w("PreviewScreen", "No media in composition or data[] and nothing on screen — nothing to render")
        // Nothing to show and nothing up: drop any sections and the shared YouTube layer.
        releaseComposition()
        // Hidden so an emptied compositionRoot does not sit above other layers.
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = null
        // showError shows the loader rather than an error card.
        showError("No media assigned to this screen")
        // Arms a retry with back-off, because hasContentOnScreen is false after the loader.
        scheduleRetry()
    }

    // ── Playlist rendering ────────────────────────────────────────────────────

    /** Renders [items] as one full-screen section, or resumes it when unchanged. */
    private fun renderSinglePlaylist(items: List<MediaItem>, kind: String) {
        // Flags whether any item needs web content (apps or embedded app types).
        val localAppRenderingCanBeUnavailableInFallback =
            items.any {
                // An item counts as web content when it has a non-blank apps URL or is one of the
                // embedded web app types listed.
                !it.apps.isNullOrBlank() ||
                        it.isEmbedApp ||
                        it.isGoogleTrafficApp ||
                        it.isPageScrollApp ||
                        it.isPosterMyWallApp ||
                        it.isCanvaApp
            }
        // Read by the flush watchers to decide whether this playlist needs periodic WebView
        // rebuilds.
        compositionHasWebContent = localAppRenderingCanBeUnavailableInFallback
        // Fingerprint: tag plus each item's playlist signature and duration.
        val newSig = kind + ":" + items.joinToString("|") { "${it.playlistSignature()}@${it.durationInSecond}" }
        // Resumes only when the signature matches and exactly one controller exists, which is the
        // shape this method builds. A composition's controllers with an equal string would not
        // pass.
        if (newSig == lastCompositionSignature && sectionControllers.size == 1) {
            AppLogger.d("PreviewScreen", "Single playlist unchanged — resuming existing section")
            // Full-screen layers from an app or video shown in the meantime are torn down, so
            // compositionRoot is the only visible content.
            releaseAllPlayers()
            binding.playerView.visibility  = View.GONE
            binding.imageView.visibility   = View.GONE
            blankWebView(false)
            binding.compositionRoot.visibility = View.VISIBLE
            // The section pauses while the loader shows, so it is resumed here.
            sectionControllers.forEach { ctrl ->
                ctrl.resume()
                // Also lets the section re-check its Canva content.
                ctrl.refreshCanva()
            }
            hideOverlays()
            return
        }
        // Both signatures become the playlist key, so an app renderer with an equal key string is
        // not mistaken for this playlist.
        lastCompositionSignature = newSig
        lastRenderedSignature    = newSig

        // Tear down previous rendering before building new.
        releaseComposition()
        // Also stops any full-screen video, so its audio does not play under the playlist.
        releaseAllPlayers()
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE
        blankWebView(false)
        // The container below is the only child of compositionRoot.
        binding.compositionRoot.removeAllViews()
        binding.compositionRoot.visibility = View.VISIBLE

        // Size of the drawable screen box.
        val (framePxWidth, framePxHeight) = screenBox()

        // Sized to the full display in pixels, with at least 1×1 so layout never gets a zero size.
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
        // Tagged "single", with the device's MAC id and the current user id for history. The label
        // is "Event" or "Asset" depending on the playlist kind.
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
        // The playlist must be set before start, because the controller begins playing from it.
        ctrl.setPlaylist(items)
        // Added before start, so pause, resume and release reach it even if start fails partway.
        sectionControllers.add(ctrl)
        // Starts playback of the first item.
        ctrl.start()

        // Marks content as live and resets the retry counter, even though the first item may still
        // be loading inside the section.
        hideOverlays()
    }

    /**
     * Runs the on-air/off-air watcher for the current ads plan or weekly windows. With neither, no
     * watcher runs and the screen stays on air.
     */
    private fun startOperatingHoursWatch() {
        operatingHoursJob?.cancel()
        // Captured once, so the watcher keeps the plan that was current when it started.
        val ads = adsPlan
        // Nothing configured (no window, no Ads hours) ⇒ always on-air — no watcher.
        if (ads == null && operatingWindows.isEmpty()) return
        // The watcher gets this activity, so it can call goOffAir and goOnAir at window edges.
        operatingHoursJob = lifecycleScope.launch { OperatingHoursWatch(ads, this@PreviewActivity).run(this) }
    }

    /** Off-air: blank the screen. */
    internal fun goOffAir() {
        // The operating-hours watcher calls this at the start of an off-air window.
        AppLogger.i("PreviewScreen", "──── OFF-AIR — outside operating hours, blanking screen ────")
        blankScreen()
    }

    /** Shared blanking used by goOffAir — kills everything and hides all content views. */
    private fun blankScreen() {
        // False here means a later fetch shows the loader, and it lets on-air renders rebuild
        // instead of keeping stale apps.
        hasContentOnScreen = false
        // Stop the offline auto-retry — this is a DELIBERATE blank, not an outage.
        retryJob?.cancel(); retryJob = null
        // Content-date/time watcher must not resume swapping playlists while blanked.
        contentScheduleJob?.cancel(); contentScheduleJob = null
        // Cancels any pending handshake and forgets the synced group, so going on air
        // re-handshakes.
        clearSyncState()
        // Also stops composition audio, since releaseComposition defaults to stopAudio = true.
        releaseComposition()
        releaseAllPlayers()
        // park = false also drops a parked design, so the WebView is fully unloaded to
        // about:blank.
        blankWebView(false)
        lastRenderedSignature = null                       // next on-air start rebuilds from scratch
        lastCompositionSignature = null
        // With every signature cleared, the next on-air render rebuilds from nothing.
        lastScheduleSignature = null
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.compositionRoot.visibility = View.GONE
        binding.layoutLoading.visibility = View.GONE
        binding.layoutError.visibility = View.GONE
        // The screen-off overlay is the only visible layer while off air.
        binding.screenOffOverlay.visibility = View.VISIBLE
        // The loader dots stop too, since no loader is shown.
        dotsHandle?.pause()
    }

    /** On-air: hide the blank and re-run the fetch pipeline. */
    internal fun goOnAir() {
        AppLogger.i("PreviewScreen", "──── ON-AIR — operating hours started, resuming playback ────")
        // Removes the blank straight away, before the refetch lands.
        binding.screenOffOverlay.visibility = View.GONE
        // Refetches rather than re-rendering lastResponse, so the on-air content reflects the
        // current assignment. The call still passes through the rate limit.
        requestFetch()
    }

    // ── Content-level date/time scheduling ────────────────────────────────────

    /**
     * Watch the timed content windows of [response] and re-apply its content when a
     * window edge is crossed. No-op when nothing is timed.
     */
    private fun startContentScheduleWatch(response: GeneratePreviewResponse) {
        // A new response always replaces the previous schedule watch.
        contentScheduleJob?.cancel()
        // No timed windows in data[]: nothing to watch, and the field is nulled so others see no
        // job.
        if (!ContentSchedule.hasTimedWindows(response.data)) {   // nothing timed — no-op
            contentScheduleJob = null
            return
        }

        AppLogger.i("PreviewScreen", "Content schedule: ${ContentSchedule.describe(response.data)}")
        // The watcher re-applies the response's content when a window edge is crossed.
        contentScheduleJob = lifecycleScope.launch { ContentScheduleWatch(response, this@PreviewActivity).run(this) }
    }

    // ── Event customer: active-window gating and start/end re-renders ─────────

    /** Zone for event-customer windows — the screen's own time zone. */
    internal fun eventZone(): ZoneId = OperatingHours.resolveZone(lastResponse?.screenTimeZoneName())

    /**
     * Watch event-customer active windows and re-render at each start/end edge.
     * No-op when [EventSchedule.hasEvents] finds none.
     */
    private fun startEventCustomerWatch(response: GeneratePreviewResponse, zone: ZoneId) {
        // Each response restarts the event watch, so windows from an older response stop firing.
        eventScheduleJob?.cancel()
        // No events in the screen zone: the watch and its signature are both cleared.
        if (!EventSchedule.hasEvents(response.eventCustomers, zone)) {
            eventScheduleJob = null
            lastEventSignature = null
            return
        }
        // The signature of the assets active right now is the baseline for edge detection.
        lastEventSignature =
            EventSchedule.activeSignature(response.eventCustomers, zone, System.currentTimeMillis())
        AppLogger.i("PreviewScreen", "Event customer(s) present — watching for start/end edges")
        // Runs with the response and zone it was started for.
        eventScheduleJob = lifecycleScope.launch { EventCustomerScheduleWatch(response, zone, this@PreviewActivity).run(this) }
    }

    /** Render an event customer's assets as a single playlist. */
    private fun renderEventCustomer(assets: List<MediaItem>) {
        // An event overrides any group sync, just as schedules do.
        clearSyncState()
        // With the "event" kind the section is labelled "Event" and the signature starts with
        // "event:". A switch between an event and a schedule with identical items still rebuilds.
        renderSinglePlaylist(assets, "event")
    }

    /**
     * Screen-group sync gate — resume the running session when the master signature is
     * unchanged, otherwise emit SyncMedia and wait for MediaSynced, with a 30-second
     * watchdog that starts playback anyway.
     */
    private fun renderScreenGroup(response: GeneratePreviewResponse, group: Composition, forceResync: Boolean) {
        // A group with no item or a blank media URL cannot sync, so it takes the error path.
        val item = group.screenGroupItem()
        val fileType = item?.fileType
        // The media URL is in fileType, so a blank value means nothing to play.
        if (item == null || fileType.isNullOrBlank()) {
            AppLogger.w("PreviewScreen", "Screen group has no playable media — nothing to sync")
            clearSyncState()
            lastRenderedSignature = null
            showError("No media assigned to this screen group")
            scheduleRetry()            // keep re-checking — the admin may assign media soon
            return
        }
        // A missing group id becomes 0, which onMediaSynced treats like a group-less broadcast.
        val groupId = group.id ?: 0
        // A missing count is sent as 1 screen.
        val screenCount = group.screenCount ?: 1
        // Group, URL and mute flag identify a running sync, for example "12|<url>|false". Any
        // change there re-handshakes.
        val masterSignature = "$groupId|${item.fileType}|${item.isMute}"
        // Position entry that marks this as a screen group or merge screen.
        val groupPosType = group.positions?.firstOrNull {
            // Matches "Screen Group" or "Merge Screen" case-insensitively after trimming. The
            // first such position supplies the history label.
            val t = it.type?.trim(); t.equals("Screen Group", true) || t.equals("Merge Screen", true)
        }
        // Falls back to "Screen Group" when no position carries either type.
        currentGroupPreviewType = groupPosType?.type ?: "Screen Group"

        // Unchanged group already playing in sync: just resume it.
        if (!forceResync && masterSignature == syncedGroupSignature && player != null) {
            // Hides any composition and brings the synced video back without a new handshake.
            AppLogger.d("PreviewScreen", "Screen group unchanged — resuming synced playback")
            binding.compositionRoot.visibility = View.GONE
            binding.playerView.visibility      = View.VISIBLE
            // Resumes from the current position, with no seek.
            player?.play()
            hideOverlays()
            return
        }

        if (forceResync) {
            AppLogger.i("PreviewScreen", "Screen (re)connected — re-running screen-group sync handshake to realign the wall")
        }
        AppLogger.i("PreviewScreen", "──── SCREEN GROUP — groupId=$groupId, screens=$screenCount, media=${item.fileType} ────")
        // The group plays through the full-screen views, so sections and composition audio go.
        releaseComposition()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // Stored so app renderers and other paths see that the group, not an app, is on screen.
        lastRenderedSignature    = masterSignature

        // Cleared until MediaSynced arrives. If the handshake is interrupted, the next render
        // won't take the resume path.
        syncedGroupSignature = null
        // Together these mark the handshake as pending. They stay set until beginSyncedPlayback or
        // clearSyncState.
        pendingSyncGroupId   = groupId
        pendingSyncItem      = item

        // Loading state — playback is gated on MediaSynced.
        showLoadingOverlay("Syncing screens…")
        // Asks the server to align every screen in the group. The response arrives as MediaSynced
        // through connectSocket's listener.
        SocketManager.emitSyncMedia(groupId, macId, screenCount, response.userId ?: 0)

        // Only one watchdog: a re-handshake replaces the old timer.
        syncTimeoutJob?.cancel()
        syncTimeoutJob = lifecycleScope.launch {
            delay(SYNC_HANDSHAKE_TIMEOUT_MS)
            // Still pending for this same group: no MediaSynced arrived, and no newer handshake or
            // clear replaced it.
            if (pendingSyncGroupId == groupId && pendingSyncItem != null) {
                AppLogger.w("PreviewScreen", "MediaSynced not received in 30s — playing without confirmed sync")
                // Plays the item captured when this handshake began.
                beginSyncedPlayback(groupId, item)
            }
        }
    }

    /** `MediaSynced(group, synced)` handler — plays when `synced == true`. */
    private fun onMediaSynced(group: Int, synced: Boolean) {
        // A false sync result is ignored. The watchdog still plays after 30 s if nothing else
        // arrives.
        if (!synced) {
            return
        }
        // Read once, so the branches below see a consistent snapshot of the sync state.
        val item    = pendingSyncItem
        val pending = pendingSyncGroupId
        val playing = currentGroupItem
        // Example: with group 7 pending, a broadcast for group 0 or 7 starts group 7. With nothing
        // pending and group 9 playing, a broadcast for 0 or 9 restarts group 9 from the start.
        // Other group ids are ignored.
        when {
            // A pending sync starts on a group-less broadcast or one for the pending group.
            item != null && (group == 0 || pending == null || group == pending) -> {
                AppLogger.i("PreviewScreen", "✅ MediaSynced — starting synchronized playback")
                // When nothing is pending by id, the broadcast's own group id is used.
                beginSyncedPlayback(pending ?: group, item)
            }

            // Otherwise a group-less broadcast or one for the active group restarts it in lock-step.
            playing != null && (group == 0 || group == currentGroupId) -> {
                AppLogger.i("PreviewScreen", "✅ MediaSynced re-broadcast for active group $currentGroupId — restarting in lock-step")
                // Restarts the playing item from the beginning, so all screens realign.
                beginSyncedPlayback(currentGroupId, playing)
            }

            else ->
                AppLogger.d("PreviewScreen", "MediaSynced(group=$group) but no pending or active group — ignoring")
        }
    }

    /**
     * Starts group playback and records the group as synced. The watchdog, a MediaSynced event and
     * a re-broadcast all end up here.
     */
    private fun beginSyncedPlayback(groupId: Int, item: MediaItem) {
        // Stops the watchdog, so it can't start a second playback.
        syncTimeoutJob?.cancel()
        syncTimeoutJob = null
        // Same format as masterSignature, so the next unchanged render resumes.
        syncedGroupSignature = "$groupId|${item.fileType}|${item.isMute}"
        // Kept so a later MediaSynced re-broadcast can find this group.
        currentGroupId = groupId
        currentGroupItem = item
        pendingSyncGroupId = null
        pendingSyncItem = null

        // History uses the group's label and the item's section id (0 when absent).
        PreviewHistory.recordItem(macId, item, currentGroupPreviewType, sectionId = item.sectionId ?: 0)
        // The media kind picks a full-screen renderer. Non-video kinds leave the video player path
        // alone.
        when (SectionController.detectKind(item)) {
            // Rewinds to the start, so every screen in the group begins at the same frame.
            SectionController.MediaKind.VIDEO -> playVideo(item, restart = true)
            SectionController.MediaKind.IMAGE -> showImage(item)
            SectionController.MediaKind.DOCUMENT -> showDocument(item)
            SectionController.MediaKind.YOUTUBE -> showYouTube(item)
            SectionController.MediaKind.EMBED -> showEmbed(item)
            SectionController.MediaKind.TEXT -> showText(item)
        }
    }

    /**
     * Forgets both a pending handshake and a running synced group, so the next group render
     * handshakes again.
     */
    private fun clearSyncState() {
        syncTimeoutJob?.cancel()
        syncTimeoutJob = null
        pendingSyncGroupId = null
        pendingSyncItem = null
        syncedGroupSignature = null
        // Both current fields reset, so MediaSynced re-broadcasts are ignored afterwards.
        currentGroupId = 0
        currentGroupItem = null
    }

    // ==================== PER-SCREEN COMPOSITIONS ====================

    /**
     * Renders a multi-section composition. Every section with content gets its own
     * [SectionController] inside an absolutely positioned FrameLayout; when two or
     * more sections hold a single YouTube video, those share one [YouTubeLayer].
     * An unchanged composition keeps its running sections and only resumes them.
     */
    private fun renderComposition(comp: Composition) {
        // A composition without positions renders nothing but still clears the screen.
        val positions = comp.positions ?: emptyList()

        // Filter to sections that actually have content
        val activePositions = positions.filter { !it.schedules.isNullOrEmpty() }

        // Only positions with schedules become sections. Empty positions leave gaps.
        AppLogger.i("PreviewScreen", "Rendering COMPOSITION: ${activePositions.size} section(s), " +
                "layout=${comp.layoutId}, type=${comp.screenType}")

        // A composition has web content when any section carries a web app
        val hasWebViewApps = activePositions.any { pos ->
            pos.schedules?.any { item ->
                !item.apps.isNullOrBlank() || item.isEmbedApp || item.isGoogleTrafficApp || item.isPageScrollApp || item.isPosterMyWallApp || item.isCanvaApp
            } == true
        }
        // Read later by the periodic and critical-memory flushes.
        compositionHasWebContent = hasWebViewApps

        // The composition-wide audio track URL, or null when it has none.
        val compositionAudioUrl = CompositionAudio.urlFor(activePositions)
        // A requested audio restart is consumed by this render
        val restartAudio = audioRestartRequested
        // Consumed on every composition render, so a reconnect restarts audio once.
        audioRestartRequested = false
        // Applied before the unchanged-check, so even a resumed composition gets its audio set
        // and, after a reconnect, restarted.
        CompositionAudio.apply(this, compositionAudioUrl, restartAudio)

        // Sections play silently when the composition has its own audio track
        // or more than one section.
        val hasMultipleSections = activePositions.size > 1
        // Example: two sections and no track gives true, so every section plays muted. One section
        // with no track gives false, so that section keeps its own audio.
        val hasNativeAudioOverlay = compositionAudioUrl != null || hasMultipleSections

        // Same layout, media and audio as last time: keep the running sections.
        val newSignature = "${compositionSignature(comp, activePositions)};audio=$compositionAudioUrl"
        // Requires live controllers, so a composition hidden by an app switch is rebuilt rather
        // than assumed present.
        if (newSignature == lastCompositionSignature && sectionControllers.isNotEmpty()) {
            AppLogger.d("PreviewScreen", "Composition unchanged — resuming existing sections")
            // Full-screen players and app views from a previous render are torn down, so only the
            // sections show.
            releaseAllPlayers()
            binding.playerView.visibility = View.GONE
            binding.imageView.visibility = View.GONE
            blankWebView(false)
            binding.compositionRoot.visibility = View.VISIBLE
            sectionControllers.forEach {
                it.resume()
                it.refreshCanva()
            }
            hideOverlays()
            return
        }
        // The same string goes into both fields, marking the composition as what is on screen.
        lastCompositionSignature = newSignature
        lastRenderedSignature = newSignature

        // Keeps the audio just applied above.
        releaseComposition(stopAudio = false)
        releaseAllPlayers()
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        blankWebView(false)
        binding.compositionRoot.removeAllViews()
        binding.compositionRoot.visibility = View.VISIBLE

        // Content rotation comes from the first item of the first section
        val degrees = OrientationFitEngine.parseOrientation(
            activePositions.firstOrNull()?.schedules?.firstOrNull()?.orientation
        )
        // Portrait is signalled by the composition's screenType text, trimmed and compared
        // case-insensitively.
        val isPortrait = comp.screenType?.trim()?.equals("Portrait", ignoreCase = true) == true
        // Section rectangles are computed against the full display in pixels.
        val (screenW, screenH) = screenBox()

        // Sections holding exactly one YouTube video with a resolvable id
        val layerZones = activePositions.filter { pos ->
            val schedules = pos.schedules
            // A section qualifies only with exactly one item, of YouTube kind, whose URL yields a
            // video id.
            schedules != null && schedules.size == 1 &&
                SectionController.detectKind(schedules[0]) == SectionController.MediaKind.YOUTUBE &&
                YouTubeEmbed.videoId(schedules[0].fileType) != null
        }
        // A single qualifying section keeps its own controller. Two or more share one layer.
        val useYouTubeLayer = layerZones.size >= 2
        // A hash set, so the membership checks below are cheap per section.
        val layerSet: Set<CompositionPosition> = if (useYouTubeLayer) layerZones.toHashSet() else emptySet()

        if (useYouTubeLayer) {
            // One layer player per qualifying section, placed at its physical rectangle.
            val layerPlayers = layerZones.map { position ->
                val item = position.schedules!![0]
                // A missing left/top defaults to 0 % and a missing width/height to 100 %, so an
                // unspecified section fills the screen.
                val rect = OrientationFitEngine.sectionPhysicalRect(
                    screenW, screenH, degrees, isPortrait,
                    position.leftPercent ?: 0.0,
                    position.topPercent ?: 0.0,
                    position.widthPercent ?: 100.0,
                    position.heightPercent ?: 100.0
                )
                // These sections get no controller, so their history entry is recorded here.
                PreviewHistory.recordItem(macId, item, position.type ?: "Composition", sectionId = position.sectionId ?: 0)
                // Muted when the composition has its own audio or several sections, or when the
                // item itself is muted. Each player keeps its item's own orientation.
                YouTubeEmbed.LayerPlayer(
                    YouTubeEmbed.videoId(item.fileType)!!,
                    hasNativeAudioOverlay || item.isMute,
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height(),
                    OrientationFitEngine.parseOrientation(item.orientation)
                )
            }
            AppLogger.i("PreviewScreen", "YouTube layer: ${layerPlayers.size} zones share one WebView (audio-focus + sync)")
            // The layer is added into compositionRoot, so releaseComposition's removeAllViews also
            // drops it.
            youTubeLayer = YouTubeLayer(this, binding.compositionRoot, screenW, screenH)
            // Started after construction with all layer players at once.
            youTubeLayer?.start(layerPlayers)
        }

        // Sections outside the shared layer that will play YouTube themselves
        SectionController.expectWebYouTubeSections(activePositions.count { pos ->
            !layerSet.contains(pos) && (pos.schedules ?: emptyList()).any { item ->
                SectionController.detectKind(item) == SectionController.MediaKind.YOUTUBE || item.isDirectYouTubeApp
            }
        })

        // Start a controller per section that is not part of the shared YouTube layer.
        activePositions.forEachIndexed { index, position ->
            if (!layerSet.contains(position)) {
                // Same geometry rules as for the layer players.
                val rect = OrientationFitEngine.sectionPhysicalRect(
                    screenW, screenH, degrees, isPortrait,
                    position.leftPercent ?: 0.0,
                    position.topPercent ?: 0.0,
                    position.widthPercent ?: 100.0,
                    position.heightPercent ?: 100.0
                )

                // Rounded to whole pixels, with a minimum of 1, so an empty rectangle still gets a
                // valid layout size.
                val sectionWidth = rect.width().roundToInt().coerceAtLeast(1)
                val sectionHeight = rect.height().roundToInt().coerceAtLeast(1)

                // Each section gets its own container. compositionRoot positions it absolutely.
                val container = FrameLayout(this)
                val params = FrameLayout.LayoutParams(sectionWidth, sectionHeight)
                // Absolute placement through margins inside the FrameLayout root: for example,
                // left 50 % on a 1920-px screen gives a 960-px margin (subject to the orientation
                // mapping).
                params.leftMargin = rect.left.roundToInt()
                params.topMargin = rect.top.roundToInt()
                binding.compositionRoot.addView(container, params)

                AppLogger.d("PreviewScreen", "  section ${index + 1}: " +
                    "pos=(${position.leftPercent},${position.topPercent},${position.widthPercent},${position.heightPercent})% " +
                    "→ rect=[${params.leftMargin},${params.topMargin} ${sectionWidth}x${sectionHeight}], " +
                    "${position.schedules?.size} item(s)")

                // Tagged "sec1", "sec2", … in position order. A missing position id becomes 0.
                val sectionController = SectionController(
                    context = this,
                    container = container,
                    sectionWidthPx = sectionWidth.toFloat(),
                    sectionHeightPx = sectionHeight.toFloat(),
                    sectionTag = "sec${index + 1}",
                    currentUserId = currentUserId,
                    macId = macId,
                    screenType = position.type ?: "Composition",
                    positionId = position.sectionId ?: 0,
                    silentMedia = hasNativeAudioOverlay
                )
                // Whenever a section's loader appears or disappears, the composition audio gate is
                // re-evaluated.
                sectionController.setOnLoaderChanged {
                    updateCompositionAudioGate()
                }
                // activePositions only holds positions with non-empty schedules, so the `!!`
                // holds.
                sectionController.setPlaylist(position.schedules!!)
                // Registered before start, so pause, resume and release always reach it.
                sectionControllers.add(sectionController)
                sectionController.start()
            }
        }

        // Clears the global loader and marks content live. Individual sections may still show
        // their own loaders.
        hideOverlays()
    }

    /**
     * Makes composition audio audible only while content is visible. It runs after every loader
     * change, global or per-section.
     */
    private fun updateCompositionAudioGate() {
        val globalLoaderUp = binding.layoutLoading.visibility == View.VISIBLE

        // Audio is only audible while neither the global loader nor a loader
        // in every section is covering the content.
        val sectionBlanked = sectionControllers.isNotEmpty() &&
                sectionControllers.all { it.isShowingLoader }
        // Example: with 3 sections, 2 still loading and no global loader, audio plays. Once all 3
        // show loaders, it is gated off. With no sections, only the global loader matters.
        CompositionAudio.setContentVisible(!globalLoaderUp && !sectionBlanked)
    }

    /**
     * Builds a fingerprint of the full composition: orientation of the first
     * section's first schedule, the layout id, per-section geometry and the
     * playlist signatures of each section's schedules.
     */
    private fun compositionSignature(
        comp: Composition,
        positions: List<CompositionPosition>
    ): String {
        // Only the first section's first item contributes an orientation, matching how
        // renderComposition picks the rotation.
        val orientation = positions.firstOrNull()?.schedules?.firstOrNull()?.orientation
        // Example: "o=90;layout=4;[0.0,0.0,50.0,100.0:sigA|sigB|][50.0,0.0,50.0,100.0:sigC|]".
        // Null values print as "null", so an unset orientation still gives a stable key.
        return buildString {
            append("o=").append(orientation).append(';')
            append("layout=").append(comp.layoutId).append(';')
            // Sections keep their order, so swapping two sections' content changes the key.
            positions.forEach { p ->
                append('[').append(p.leftPercent).append(',').append(p.topPercent)
                    .append(',').append(p.widthPercent).append(',').append(p.heightPercent)
                    .append(':')
                // Each item's playlistSignature is included, so any change to a playlist rebuilds
                // the composition.
                p.schedules?.forEach { append(it.playlistSignature()).append('|') }
                append(']')
            }
        }
    }

    /** Releases the YouTube layer and all section controllers, and clears the composition canvas. */
    private fun releaseComposition(stopAudio: Boolean = true) {
        // Callers that just applied new audio pass false to keep it playing.
        if (stopAudio) CompositionAudio.stop()
        // The layer is released even when no controllers exist, since a layer is built only
        // alongside them.
        youTubeLayer?.release()
        youTubeLayer = null
        // Nothing else to release when no sections exist. Prefetching and view removal are skipped
        // too.
        if (sectionControllers.isEmpty()) return
        AppLogger.d("PreviewScreen", "Releasing ${sectionControllers.size} section controller(s)")
        // Pending prefetches belong to the sections being dropped, so they are cancelled.
        MediaPrefetcher.cancelAll()
        // Each controller releases its own players and views before the list is emptied.
        sectionControllers.forEach { it.release() }
        sectionControllers.clear()
        // Drops the containers and any layer views added to the root.
        binding.compositionRoot.removeAllViews()
    }

    // ── Video Helper ──────────────────────────────────────────────────────
    internal fun playVideo(item: MediaItem, restart: Boolean = false) {
        // Video URLs arrive in fileType, the same field images and documents use.
        val url = item.fileType
        // A missing URL takes the usual recoverable path: loader, then a retry with back-off.
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Video URL is null/blank")
            // Nulled so the retry's render is not mistaken for an unchanged item.
            lastRenderedSignature = null   // allow retry to re-render this item
            showError("No video URL in response")
            scheduleRetry()

            return
        }
        // Drop any main-surface notice that isn't about this url.
        ScreenNotice.clearUnless(this, "main", url)

        // The same URL with a different mute flag counts as a different video and gets a new
        // player.
        val signature = "$url|${item.isMute}"
        // Requires a live player. After releaseAllPlayers the signature is null anyway.
        if (signature == currentVideoSignature && player != null) {
            // Same video — just resume, no rebuild or reload
            AppLogger.d("PreviewScreen", "Video unchanged — resuming existing player without recreating it")
            // Re-applied because another layout may have changed the view's mode or transform in
            // the meantime.
            binding.playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
            // Rotation and fit depend on the item and the current video size, so they are
            // recomputed.
            applyVideoTransform(item.orientation, item.resolutionName)
            binding.playerView.visibility = View.VISIBLE
            binding.imageView.visibility = View.GONE
            // Rewind only when asked to; otherwise resume from the current position.
            if (restart) player?.seekTo(0)
            // Resumes after the pause done by showLoadingOverlay.
            player?.play()
            hideOverlays()
            return
        }
        AppLogger.d("PreviewScreen", "Preparing video in background: $url")
        // The loader pauses and hides the current player while the new one buffers.
        showLoadingOverlay("Buffering video…")

        // Buffering targets: start after 1 s buffered and rebuffer after 2 s. The other two values
        // bound pre-buffering between 3 s and 10 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                3_000,   // minBufferMs - min to buffer before starting
                10_000,  // maxBufferMs - max to prebuffer
                1_000,   // playbackMs  - min buffer to start playback
                2_000    // rebufferMs  - buffer after stall
            )
            .build()

        // Uses the shared media cache source. WAKE_MODE_NETWORK holds wake and Wi-Fi locks during
        // playback, and the player doesn't pause when headphones disconnect.
        val newPlayer = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(MediaCache.mediaSourceFactory(this))
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(false)
            .build()
            .also { exo ->
                exo.repeatMode = Player.REPEAT_MODE_ONE
                exo.volume = if (item.isMute) 0f else 1f  // mute from API flag
                // One listener per player. It captures this exo and the item, so each callback
                // knows which load it belongs to.
                exo.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Acts only for the player still pending. Later READY transitions, such as
                        // after a loop, see pendingPlayer cleared and are ignored.
                        if (state == Player.STATE_READY && pendingPlayer == exo) {
                            AppLogger.i("PreviewScreen", "New player ready — releasing old player, swapping in new one shortly")
                            // Detach the old player from the view before releasing it;
                            // the new player is attached afterwards in the coroutine.
                            binding.playerView.player = null
                            // The outgoing player is released only now that its replacement can
                            // render.
                            val old = player
                            player = null

                            // A session wrapping the old player is released with it, and the
                            // heartbeat rebuilds one later.
                            if (mediaSessionPlayer == old) releaseMediaSession()
                            // Stop before release, so decoding and audio end at once.
                            old?.stop()
                            old?.release()
                            // The swap runs as a separate main-thread task after this callback
                            // returns.
                            lifecycleScope.launch {
                                swapInNewPlayer(exo, signature, item)
                            }
                        }
                    }

                    // Runs only once this player is on screen. A pending player's size changes are
                    // applied when it is swapped in.
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        if (player == exo) {
                            applyVideoTransform(item.orientation, item.resolutionName)
                        }
                    }

                    // The first frame removes any decoder notice posted under the "main" key.
                    override fun onRenderedFirstFrame() { ScreenNotice.clear(this@PreviewActivity, "main") }

                    // Errors from both pending and live players land here.
                    override fun onPlayerError(error: PlaybackException) {
                        AppLogger.e("PreviewScreen", "ExoPlayer error: ${error.errorCodeName} — ${error.message}")
                        // For a permanent format limit, shows an on-screen notice owned by this
                        // URL.
                        announceDecodeLimit(error, url)
                        // A failed pending player is dropped. A failure of the live player leaves
                        // the reference alone.
                        if (pendingPlayer == exo) {
                            pendingPlayer = null
                            exo.release()
                        }

                        // The thumbnail shows as an image in place of the video, so the slot is
                        // not empty.
                        val thumb = item.thumbImage
                        if (!thumb.isNullOrBlank()) {
                            AppLogger.w("PreviewScreen", "Video playback failed — falling back to thumbnail: $thumb")
                            // Same item, shown as an image from the thumbnail url
                            val fallback = item.copy(thumb, "Image")
                            // showImage replaces the video through the normal image path, which
                            // releases the players once loaded.
                            showImage(fallback)
                        } else {
                            // With no thumbnail, the loader shows and a retry is armed.
                            lastRenderedSignature = null
                            showError("Playback error: ${error.errorCodeName}")
                            scheduleRetry()
                        }
                    }
                })
                // The URL is loaded through the cache-backed source factory set on the builder.
                exo.setMediaItem(androidx.media3.common.MediaItem.fromUri(url))
                exo.prepare()
                // Starts playing as soon as it is READY, which also fires the swap above.
                exo.playWhenReady = true
            }
        // Only the newest request stays pending. An older pending player is stopped and released
        // here.
        pendingPlayer?.apply { stop(); release() }
        // The READY listener compares against this field to decide whether to swap.
        pendingPlayer = newPlayer
    }

    /**
     * Puts the player that has just reached READY on screen in place of the released one, and
     * records which video it plays so an unchanged item resumes it.
     */
    private fun swapInNewPlayer(exo: ExoPlayer, signature: String, item: MediaItem) {
        // Clearing pending first stops a later READY from repeating the swap.
        pendingPlayer = null
        player = exo
        currentVideoSignature = signature
        // Attaching the player to the view is what makes frames render on playerView.
        binding.playerView.player = exo
        binding.playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
        // Applied after attach, so the transform sees the new player's video size.
        applyVideoTransform(item.orientation, item.resolutionName)
        binding.imageView.visibility = View.GONE
        binding.playerView.visibility = View.VISIBLE
        hideOverlays()
    }

    // ── Image Helper ──────────────────────────────────────────────────────
    private fun showImage(item: MediaItem) {
        // Image URLs use fileType, like video and document items.
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Image URL is null/blank")
            // Nulled so the retry re-renders this item instead of treating it as unchanged.
            lastRenderedSignature = null   // allow retry to re-render this item
            showError("No image URL in response")
            scheduleRetry()

            return
        }
        AppLogger.d("PreviewScreen", "Loading image: $url")
        // Keeps only a main notice belonging to this URL and drops any other.
        ScreenNotice.clearUnless(this, "main", url)
        // The loader stays up until Glide reports the image ready.
        showLoadingOverlay("Loading image…")

        // Map the API's resolution mode to a scale type, then orient the view.
        binding.imageView.scaleType =
            OrientationFitEngine.imageScaleType(OrientationFitEngine.parseFit(item.resolutionName))
        // Rotation is applied to the image view, fitted to the display box.
        applyViewOrientation(binding.imageView, item.orientation)

        // Any video view is hidden at once. The player itself is released only once the image is
        // ready.
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.VISIBLE

        // The request is bound to this activity, so Glide clears it with the activity's lifecycle.
        Glide.with(this)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Load failure follows the recoverable path: loader, then a back-off retry.
                    AppLogger.e("PreviewScreen", "Glide load failed: ${e?.message}")
                    lastRenderedSignature = null
                    showError("Image load failed")
                    scheduleRetry()

                    // Returning false lets Glide continue with its normal failure handling on the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    AppLogger.i("PreviewScreen", "Image loaded — swapping in")
                    // The previous video is released only now, so it stays paused underneath until
                    // the image can replace it.
                    releaseAllPlayers()           // old video resets behind the image
                    binding.playerView.visibility = View.GONE
                    // Fades the image in over 300 ms.
                    fadeInContent(binding.imageView)
                    hideOverlays()
                    return false   // false = Glide finishes setting the drawable itself
                }
            })
            .into(binding.imageView)
    }

    /**
     * Prepares the shared WebView for a load. A parked design is resumed first, later calls only
     * reset the user agent, and full setup happens once.
     */
    private fun ensureWebViewReady() {
        // A parked Canva preview leaves the WebView paused; resume it before reuse.
        if (parkedCanvaUrl != null) {
            // Clearing the park marker means the next load replaces the design rather than
            // preserving it.
            parkedCanvaUrl = null
            // Undoes the onPause from parking, so timers run for the new page.
            binding.webView.onResume()
        }
        if (webViewInitialized) {
            // A null agent restores the WebView default, so a desktop agent set by a page-scroll
            // or Canva load doesn't carry over.
            binding.webView.settings.userAgentString = null  // restore default for YouTube
            return
        }
        // Set before configuring, so even a partial setup is not repeated.
        webViewInitialized = true
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.domStorageEnabled = true
        // Lets videos autoplay without a tap, which a TV has no way to give.
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.webChromeClient = SignageWebChromeClient()
        binding.webView.setBackgroundColor(Color.BLACK)
        binding.webView.isHorizontalScrollBarEnabled = false
        binding.webView.isVerticalScrollBarEnabled = false
        // Unfocusable, with touches swallowed: the page cannot grab D-pad focus or react to touch,
        // and key scrolling goes through WebViewScroll.
        binding.webView.isFocusable = false
        binding.webView.isFocusableInTouchMode = false
        // Returning true consumes every touch event before the page sees it.
        binding.webView.setOnTouchListener { _, _ -> true }  // swallow touches
        // Pages reach YouTubeBridge as window.DisployYT. It is added once, because setup runs only
        // on the first call.
        binding.webView.addJavascriptInterface(YouTubeBridge(), "DisployYT")
        // These helpers adjust codec choice, page visibility and viewport width for the screen
        // width.
        WebViewCodec.forceH264(binding.webView)
        WebViewCodec.forcePageVisible(binding.webView)
        WebViewCodec.forceViewport(binding.webView, screenBox().first.toInt())
    }

    // Plays a YouTube item in the WebView.
    internal fun showYouTube(item: MediaItem, host: String = "https://www.youtube.com") {
        // Stored so revealWebView starts the auto-scroll preset for this item.
        pendingWebScrollItem = item
        // Kept so scheduleYouTubeRecovery can reload the same item.
        currentYouTubeItem = item
        // Stored so a recovery reload reuses the same host.
        youTubeHost = host
        // Each new item starts with a clean player state.
        youTubeApiUp = false
        youTubeApiFailed = false
        // A recovery still waiting is dropped. The recovery job clears the field before it calls
        // this, so it never cancels itself.
        youTubeRecoveryJob?.cancel()
        // Recognised video links load a direct embed; anything else falls back to the
        // embedded web app.
        val directVideoId = YouTubeEmbed.videoId(item.fileType)
        // Fallback URL for links without a recognisable video id, or null when none can be built.
        val embedFallback = EmbeddedApp.urlFor(item, currentUserId)

        // Neither a video id nor a fallback URL: the item can't play, so the usual
        // loader-and-retry path runs.
        if (directVideoId == null && embedFallback == null) {
            AppLogger.e("PreviewScreen", "Unusable YouTube item: ${item.fileType}")
            lastRenderedSignature = null
            showError("Invalid YouTube link")
            scheduleRetry()
            return
        }

        // Must come before the loader: both touch the WebView, and ensureWebViewReady resumes any
        // parked page first.
        ensureWebViewReady()
        // The loader calls blankWebView, which bumps webViewToken. The token is therefore captured
        // after it, or the new load would look stale.
        showLoadingOverlay("Loading video…")
        applyViewOrientation(binding.webView, item.orientation)
        // Bridge callbacks, the error handler and the watchdog all compare against this value.
        webViewToken++
        val token = webViewToken

        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE
        binding.webView.visibility    = View.VISIBLE

        // Direct embeds load generated HTML with a base URL, so the page has an origin to run the
        // player from.
        if (directVideoId != null) {
            AppLogger.i("PreviewScreen",
                "Loading YouTube direct video view $directVideoId via $host (mute=${item.isMute})")
            // Resets any custom client left by an earlier load.
            binding.webView.webViewClient = SignageWebViewClient()
            // The player HTML is built for this id, mute flag and host, and loaded under a fixed
            // base URL.
            binding.webView.loadDataWithBaseURL(
                "https://web.signage.example",
                YouTubeEmbed.html(directVideoId, item.isMute, host = host),
                "text/html", "utf-8", null
            )
        } else {
            // Loads the embedded-app page for this item instead of a direct embed.
            AppLogger.i("PreviewScreen", "Loading YouTube via embedded app fallback: $embedFallback")
            binding.webView.webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures of the current load count. Failing sub-resources
                    // and older loads are ignored.
                    if (token != webViewToken || request?.isForMainFrame != true) return
                    AppLogger.e("PreviewScreen",
                        "YouTube fallback failed for ${item.fileType}: ${error?.description}")
                    // Arms a delayed reload of the same item, with back-off.
                    scheduleYouTubeRecovery(token)
                }
            }
            // The fallback URL is known to be non-null here, because the guard above returned when
            // both options were missing.
            binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(embedFallback!!))
        }

        // Replaces any pending reveal from an earlier web load.
        webRevealJob?.cancel()
        webRevealJob = lifecycleScope.launch {
            // The watchdog reveals the page or arms recovery, depending on the bridge flags it
            // observes for this token.
            YouTubePlayerWatchdog(directVideoId, this@PreviewActivity, token).run(this)
        }
    }

    // Arms one delayed reload of the current YouTube item; the wait doubles on each
    // call, up to ten minutes.
    internal fun scheduleYouTubeRecovery(token: Int) {
        // Only the item currently on screen can be reloaded. With none, nothing is armed.
        val item = currentYouTubeItem ?: return
        // One recovery at a time, and an armed one is not rescheduled. Its wait already advanced
        // the back-off.
        if (youTubeRecoveryJob?.isActive == true) return   // already armed
        // The back-off advances when the reload is armed, not when it fires: waits run 60 s, 120
        // s, 240 s, 480 s, then 600 s.
        val wait = youTubeRetryDelayMs
        // Doubling is capped at YOUTUBE_RECOVERY_MAX_MS, so the wait never exceeds ten minutes.
        youTubeRetryDelayMs = (youTubeRetryDelayMs * 2).coerceAtMost(YOUTUBE_RECOVERY_MAX_MS)
        youTubeRecoveryJob = lifecycleScope.launch {
            delay(wait)
            // Skips when cancelled, when the activity is destroyed, or when a newer WebView load
            // has replaced the one that failed.
            if (!isActive || isDestroyed || token != webViewToken) return@launch
            AppLogger.w("PreviewScreen", "Retrying YouTube after ${wait / 1000L}s")
            // The loader appears only if the API never came up. A page that loaded but errored
            // keeps its view until the reload.
            if (!youTubeApiUp) showLoadingOverlay("Reconnecting…")
            // Cleared before showYouTube, so its cancel of youTubeRecoveryJob does not hit this
            // running job.
            youTubeRecoveryJob = null
            showYouTube(item, youTubeHost)
        }
    }

    // Renders a YouTube app item; its details are fetched before the embed loads.
    private fun renderDirectYouTubeApp(app: AppItem) {
        // The key uses the raw, possibly null, ids: with userId null it reads
        // "ytapp:7_12_null:<name>". The fallbacks below apply only to the request.
        val signature = "ytapp:" +
            "${app.mediaTypeId}_${app.mediaId}_${app.userId}" +
            ":${app.appName}"
        // Kept up only while the WebView is visible and content is live. A loader on screen forces
        // a fresh resolve.
        if (signature == lastRenderedSignature &&
            binding.webView.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Direct YouTube app unchanged — keeping it up")
            hideOverlays()
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (direct YouTube) — ${app.appName} ────")
        // Null ids are sent as 0, and a null user id falls back to the response's user.
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        // The app's own user id wins over the screen's current user.
        val userId = app.userId ?: currentUserId
        // Recorded with the placeholder name "App" before the details are fetched.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        // Full-screen apps own the screen, so sections and players are torn down first.
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // Set before the job starts. A repeat render during the resolve then hits the
        // already-resolving check in other renderers.
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        // Only the newest app resolve may run. An older one is cancelled.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the app's details and then shows the embed.
            renderDirectYouTubeApp(signature, app, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Shows the date app unless this exact app is already on screen or still resolving. Otherwise
     * it records history, clears other content and starts a resolve job that ends in showDateApp.
     */
    private fun renderDateApp(app: AppItem, orientation: String? = null) {
        // Native app boxes have no web page, so any pending auto-scroll item is dropped.
        pendingWebScrollItem = null
        // Raw ids go in as text; for example mediaTypeId 5, mediaId 40, no userId and no
        // orientation give "dateapp:5_40_null:null".
        val signature = "dateapp:" +
            "${app.mediaTypeId}_${app.mediaId}_${app.userId}" +
            ":$orientation"
        // Keep-up needs the box visible and content live. After a loader from a failed fetch,
        // hasContentOnScreen is false and the app is rebuilt.
        if (signature == lastRenderedSignature &&
            binding.dateBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Date app unchanged — keeping it up")
            hideOverlays()
            return
        }

        // A resolve for this same key is running: return and let it finish. The loader it showed
        // stays up.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Date app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (date) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // History is written before the resolve, with 0 for both the main and section ids.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // Marks this key as current before the resolve starts, so the in-flight check above can
        // match it.
        lastRenderedSignature = signature
        // The loader hides the previous app's box through blankWebView.
        showLoadingOverlay("Loading app…")
        // A resolve for an older app is cancelled.
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the details for these ids and calls showDateApp.
            renderDateApp(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved date config. blankWebView hides every app box, this one included, so the
     * box is bound and then faded in.
     */
    internal fun showDateApp(details: AppPreviewDetails, orientation: String?) {
        // Clears any composition or player that became visible while the resolve was running.
        releaseComposition()
        releaseAllPlayers()
        // park stays true, so a parked design survives, paused and hidden.
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE
        // The rotation is applied before bind, so the box lays out at its final orientation.
        applyViewOrientation(binding.dateBox, orientation)
        // The config is built from the resolved details by DateApp.configOf.
        binding.dateBox.bind(DateApp.configOf(details))
        // Fade in only when the box was hidden; otherwise just make sure it is opaque.
        if (binding.dateBox.visibility != View.VISIBLE) {
            fadeInContent(binding.dateBox)
        } else {
            binding.dateBox.alpha = 1f
        }
        // Clears the loader and marks the app as live content.
        hideOverlays()
    }

    /**
     * Hides the date box and stops any fade. Called from blankWebView on every teardown.
     */
    private fun hideDateApp() {
        if (binding.dateBox.visibility == View.GONE) return
        // A running fade would otherwise finish after the hide and change alpha.
        binding.dateBox.animate().cancel()
        binding.dateBox.alpha = 1f
        binding.dateBox.visibility = View.GONE
    }

    /**
     * Same flow as renderDateApp, for the clock box. The resolve job ends in showClockApp.
     */
    private fun renderClockApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId = app.mediaId
        val userId = app.userId
        // For example, ids 5, 9, 3 with no orientation give "clockapp:5_9_3:null".
        val signature = "clockapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$userId" + ":" + "$orientation"
        if (signature == lastRenderedSignature && binding.clockBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Clock app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // The same clock still resolving: leave its job and loader alone.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Clock app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (clock) — ${app.appName} ────")
        // Zero and current-user fallbacks apply to history and the request, not to the key.
        val mediaKey = mediaTypeId ?: 0
        val itemId = mediaId ?: 0
        val userData = userId ?: currentUserId
        PreviewHistory.record(macId, mediaKey, itemId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the details for these ids and calls showClockApp.
            renderClockApp(signature, app, orientation, mediaKey, itemId, userData)
        }
    }

    /** Mount the clock as the visible content, fading it in if it was hidden. */
    internal fun showClockApp(details: AppPreviewDetails, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE

        applyViewOrientation(binding.clockBox, orientation)
        // Assigned before bind, so the box can ask for a resync as soon as it runs.
        binding.clockBox.onResync = { resyncClockApp(details) }
        // The config is built from the resolved details by ClockApp.configOf.
        binding.clockBox.bind(ClockApp.configOf(details))
        if (binding.clockBox.visibility != View.VISIBLE) {
            fadeInContent(binding.clockBox)
        } else {
            binding.clockBox.alpha = 1f
        }
        hideOverlays()
    }

    /** Refetch the offset and retime the clock if it lands; a failed fetch keeps the
     *  running clock. */
    private fun resyncClockApp(details: AppPreviewDetails) {
        // A newer resync replaces an older one, so only the latest offset is applied.
        clockResyncJob?.cancel()
        clockResyncJob = lifecycleScope.launch {
            val offsetMs = try {
                // The offset fetch runs on the IO dispatcher. The result is applied back on the
                // main thread.
                withContext(Dispatchers.IO) { resyncClockAppOffset(details) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "Clock resync failed: ${e.message} — keeping the current reading")
                return@launch
            }
            // No view work after destruction.
            if (isDestroyed) return@launch
            // Retimes the running clock by the new offset instead of rebinding it.
            binding.clockBox.retime(offsetMs)
        }
    }

    /**
     * Refreshes the clock app's time offset and returns the new value.
     */
    private suspend fun resyncClockAppOffset(
        details: AppPreviewDetails
    ): Long = ClockApp.refreshOffset(details)

    /** Stop the clock and hide it: cancels any resync, stops its animations, cancels a
     *  mid-flight fade and restores full alpha. No-op when already hidden. */
    private fun hideClockApp() {
        // Already hidden: no resync or animation can be running, so there is nothing to stop.
        if (binding.clockBox.visibility == View.GONE) return
        clockResyncJob?.cancel()
        // Null the resync first so a late callback cannot restart it during teardown.
        binding.clockBox.onResync = null
        // Stops the box's own animations before the view is hidden.
        binding.clockBox.stopAnimations()
        binding.clockBox.animate().cancel()
        binding.clockBox.alpha = 1f
        binding.clockBox.visibility = View.GONE
    }

    // ── World clock app preview ───────────────────────────────────────────────────────

    private fun renderWorldClockApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId = app.mediaId
        val userId = app.userId
        // For example, ids 5, 9, 3 with no orientation give "worldclockapp:5_9_3:null".
        val signature = "worldclockapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$userId" + ":" + "$orientation"
        if (signature == lastRenderedSignature && binding.worldClockBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "World-clock app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "World-clock app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (world clock) — ${app.appName} ────")
        val mediaKey = mediaTypeId ?: 0
        val itemId = mediaId ?: 0
        val userData = userId ?: currentUserId
        // History uses the fallbacks, so a missing id is recorded as 0.
        PreviewHistory.record(macId, mediaKey, itemId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the cities and offsets, then calls showWorldClockApp.
            renderWorldClockApp(signature, app, orientation, mediaKey, itemId, userData)
        }
    }

    /** Mount the world clock as the visible content, fading it in if it was hidden. */
    internal fun showWorldClockApp(resolved: WorldClockApp.Resolved, config: WorldClockAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE

        applyViewOrientation(binding.worldClockBox, orientation)
        // The resync closure keeps the resolved city list, so a refresh needs no new resolve.
        binding.worldClockBox.onResync = { resyncWorldClockApp(resolved) }
        // The config comes ready-made from the resolve step.
        binding.worldClockBox.bind(config)
        if (binding.worldClockBox.visibility != View.VISIBLE) {
            fadeInContent(binding.worldClockBox)
        } else {
            binding.worldClockBox.alpha = 1f
        }
        hideOverlays()
    }

    /** Refetch the per-city offsets and retime the world clock if they land; a failed
     *  fetch leaves the current readings alone. */
    private fun resyncWorldClockApp(resolved: WorldClockApp.Resolved) {
        // Only the latest resync's offsets are applied.
        worldClockResyncJob?.cancel()
        worldClockResyncJob = lifecycleScope.launch {
            val offsets = try {
                // Offsets are fetched on IO. Any failure keeps the current readings.
                withContext(Dispatchers.IO) { resyncWorldClockAppOffsets(resolved) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "World-clock resync failed: ${e.message} — keeping the current readings")
                return@launch
            }
            // No view work after destruction.
            if (isDestroyed) return@launch
            binding.worldClockBox.retime(offsets)
        }
    }

    /**
     * Thin suspend wrapper around WorldClockApp.refreshOffsets. resyncWorldClockApp calls it on
     * the IO dispatcher.
     */
    private suspend fun resyncWorldClockAppOffsets(
        resolved: WorldClockApp.Resolved
    ): List<Long> = WorldClockApp.refreshOffsets(resolved)

    /**
     * Hide the world clock and tear down everything that was animating it:
     * cancel the resync job, clear its resync callback and stop its animations.
     */
    private fun hideWorldClockApp() {
        // Already hidden: nothing is running, so nothing needs stopping.
        if (binding.worldClockBox.visibility == View.GONE) return
        worldClockResyncJob?.cancel()
        binding.worldClockBox.onResync = null
        // Stops the per-city animations before hiding.
        binding.worldClockBox.stopAnimations()
        // Cancel any in-flight alpha fade.
        binding.worldClockBox.animate().cancel()
        binding.worldClockBox.alpha = 1f
        binding.worldClockBox.visibility = View.GONE
    }

    private fun renderTimerApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example, ids 5, 9, 3 with orientation "90" give "timerapp:5_9_3:90".
        val sig = "timerapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature && binding.timerBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Timer app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolution for this exact app is already in flight — let it run
        // to its natural result instead of cancelling and re-firing it.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Timer app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (timer) — ${app.appName} ────")

        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId
        // Count-down or count-up is decided from the app item and passed to the resolver.
        val isCountDown     = app.isCountDownApp()

        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend resolver fetches the timer config and calls showTimerApp.
            resolveAndShowTimerApp(sig, app, orientation, sendMediaTypeId, sendMediaId, sendUserId, countDown = isCountDown)
        }   // ── directAppJob ── one timer job in flight; a re-render of the
    }      // same signature lets it finish instead of stacking a new one.

    /**
     * Mounts a resolved timer config. blankWebView hides every app box first, this one included.
     */
    fun showTimerApp(config: TimerAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        // Orient the box before binding the config.
        applyViewOrientation(binding.timerBox, orientation)

        // The config arrives fully built from the resolve step.
        binding.timerBox.bind(config)
        if (binding.timerBox.visibility != View.VISIBLE) fadeInContent(binding.timerBox)
        else binding.timerBox.alpha = 1f
        hideOverlays()
    }

    /**
     * Stops the timer's animations and any fade, then hides the box.
     */
    private fun hideTimerApp() {
        if (binding.timerBox.visibility == View.GONE) return
        // Stops the timer's own animations before the view is hidden.
        binding.timerBox.stopAnimations()
        binding.timerBox.animate().cancel()
        binding.timerBox.alpha = 1f
        binding.timerBox.visibility = View.GONE
    }


    // ════════════════════════════════════════════════════════════════
    // Currencies rates widget — renderer (mirrors the timer-app flow)
    // ════════════════════════════════════════════════════════════════

    private fun renderCurrenciesApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // Same pattern as the timer; for example, "currenciesapp:5_9_3:null".
        val sig = "currenciesapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature && binding.currenciesBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Currencies app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Currencies app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (currencies) — ${app.appName} ────")

        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the rates config and calls showCurrenciesApp.
            renderCurrenciesApp(sig, app, orientation, sendMediaTypeId, sendMediaId, sendUserId)
        }   // ── directAppJob ──
    }

    /**
     * Mounts the resolved multi-currency config, with the same teardown and fade as the other app
     * boxes.
     */
    fun showCurrenciesApp(config: CurrenciesAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        applyViewOrientation(binding.currenciesBox, orientation)
        binding.currenciesBox.bind(config)
        if (binding.currenciesBox.visibility != View.VISIBLE) fadeInContent(binding.currenciesBox)
        else binding.currenciesBox.alpha = 1f
        hideOverlays()
    }

    /**
     * No-op when hidden. Otherwise stops animations and the fade before hiding.
     */
    private fun hideCurrenciesApp() {
        if (binding.currenciesBox.visibility == View.GONE) return
        binding.currenciesBox.stopAnimations()
        binding.currenciesBox.animate().cancel()
        binding.currenciesBox.alpha = 1f
        binding.currenciesBox.visibility = View.GONE
    }


    // ════════════════════════════════════════════════════════════════
    // Currency rate widget (single) — renderer (mirrors the timer-app flow)
    // ════════════════════════════════════════════════════════════════

    private fun renderCurrencyApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // Key of the single-currency app, for example "currencyapp:5_9_3:null". It differs from
        // the multi-currency key by its prefix.
        val sig = "currencyapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature && binding.currencyBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d(TAG, "Currency app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Currency app already resolving — letting it finish")
            return
        }
        AppLogger.i(TAG, "──── APP (currency) — ${app.appName} ────")

        val sendMediaTypeId = app.mediaTypeId ?: 0
        val sendMediaId     = app.mediaId     ?: 0
        val sendUserId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, sendMediaTypeId, sendMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the rate config and calls showCurrencyApp.
            renderCurrencyApp(sig, app, orientation, sendMediaTypeId, sendMediaId, sendUserId)
        }   // ── directAppJob ──
    }

    /**
     * Mounts the resolved single-rate config into currencyBox.
     */
    fun showCurrencyApp(config: CurrencyAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility  = View.GONE
        binding.imageView.visibility   = View.GONE

        applyViewOrientation(binding.currencyBox, orientation)
        binding.currencyBox.bind(config)
        if (binding.currencyBox.visibility != View.VISIBLE) fadeInContent(binding.currencyBox)
        else binding.currencyBox.alpha = 1f
        hideOverlays()
    }

    /**
     * Stops currencyBox's animations and fade, then hides it.
     */
    private fun hideCurrencyApp() {
        if (binding.currencyBox.visibility == View.GONE) return
        binding.currencyBox.stopAnimations()
        binding.currencyBox.animate().cancel()
        binding.currencyBox.alpha = 1f
        binding.currencyBox.visibility = View.GONE
    }

    private fun renderAskQuestionApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "askquestionapp:5_9_3:null".
        val signature = "askquestionapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.askQuestionBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Ask-a-question app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Ask-a-question app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (ask a question) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // History is recorded for every non-skipped render, with 0 main and section ids.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolve task loads the question config and calls showAskQuestionApp.
            renderAskQuestionAppTask(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved question config. Other content is torn down first.
     */
    internal fun showAskQuestionApp(config: AskQuestionAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.askQuestionBox, orientation)
        binding.askQuestionBox.bind(config)
        if (binding.askQuestionBox.visibility != View.VISIBLE) {
            fadeInContent(binding.askQuestionBox)
        } else {
            binding.askQuestionBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Stops the box's animations and fade, then hides it.
     */
    private fun hideAskQuestionApp() {
        if (binding.askQuestionBox.visibility == View.GONE) return
        binding.askQuestionBox.stopAnimations()
        binding.askQuestionBox.animate().cancel()
        binding.askQuestionBox.alpha = 1f
        binding.askQuestionBox.visibility = View.GONE
    }

    private fun renderFacebookApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "facebookapp:5_9_3:null".
        val signature = "facebookapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.facebookBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Follow-us-on-Facebook app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Follow-us-on-Facebook app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (follow us on facebook) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the page config and calls showFacebookApp.
            renderFacebookApp(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved page config into facebookBox.
     */
    internal fun showFacebookApp(config: FacebookAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.facebookBox, orientation)
        binding.facebookBox.bind(config)
        if (binding.facebookBox.visibility != View.VISIBLE) {
            fadeInContent(binding.facebookBox)
        } else {
            binding.facebookBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Stops facebookBox's animations and fade, then hides it.
     */
    private fun hideFacebookApp() {
        if (binding.facebookBox.visibility == View.GONE) return
        binding.facebookBox.stopAnimations()
        binding.facebookBox.animate().cancel()
        binding.facebookBox.alpha = 1f
        binding.facebookBox.visibility = View.GONE
    }

    private fun renderFollowUsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "followusapp:5_9_3:null".
        val signature = "followusapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same app already visible: keep it up instead of rebuilding it.
        if (signature == lastRenderedSignature &&
            binding.followUsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d(TAG, "Follow-us app unchanged \u2014 keeping it up")
            hideOverlays()
            return
        }
        // Same app still being resolved: let the running job finish.
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(TAG, "Follow-us app already resolving \u2014 letting it finish")
            return
        }
        AppLogger.i(TAG, "\u2500\u2500\u2500\u2500 APP (follow us) \u2014 ${app.appName} \u2500\u2500\u2500\u2500")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app\u2026")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The core task resolves the social links and calls showFollowUsApp.
            renderFollowUsAppCore(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved follow-us config into followUsBox.
     */
    internal fun showFollowUsApp(config: FollowUsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.followUsBox, orientation)
        binding.followUsBox.bind(config)
        if (binding.followUsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.followUsBox)
        } else {
            binding.followUsBox.alpha = 1f
        }
        hideOverlays()
    }

    // ── Follow-Us app ─────────────────────────────────────────────────────────

    private fun hideFollowUsApp() {
        // Stops followUsBox's animations and fade, then hides it.
        if (binding.followUsBox.visibility == View.GONE) return
        binding.followUsBox.stopAnimations()
        binding.followUsBox.animate().cancel()
        binding.followUsBox.alpha      = 1f
        binding.followUsBox.visibility = View.GONE
    }

    // ── Notice Board app ──────────────────────────────────────────────────────

    private fun renderNoticeBoardApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        // For example "noticeboardapp:5_9_3:null".
        val signature   = "noticeboardapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature
            && binding.noticeBoardBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Notice-board app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolve for this exact app is already in flight. Let it finish
        // instead of starting a second concurrent fetch.
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Notice-board app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (notice board) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        // Recorded before teardown, so even a resolve that later fails leaves a history entry.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the notices and calls showNoticeBoardApp.
            resolveNoticeBoardApp(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved notices. blankWebView hides every app box, this one included, before the
     * fade-in.
     */
    fun showNoticeBoardApp(config: NoticeBoardAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.noticeBoardBox, orientation)

        binding.noticeBoardBox.bind(config)
        if (binding.noticeBoardBox.visibility != View.VISIBLE) {
            fadeInContent(binding.noticeBoardBox)
        } else {
            binding.noticeBoardBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Stops noticeBoardBox's animations and fade, then hides it.
     */
    private fun hideNoticeBoardApp() {
        if (binding.noticeBoardBox.visibility == View.GONE) return
        binding.noticeBoardBox.stopAnimations()
        binding.noticeBoardBox.animate().cancel()
        binding.noticeBoardBox.alpha      = 1f
        binding.noticeBoardBox.visibility = View.GONE
    }

    // ── Building Directory app ────────────────────────────────────────────────

    private fun renderBuildingDirectoryApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        // For example "buildingdirectoryapp:5_9_3:null".
        val signature   = "buildingdirectoryapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature
            && binding.buildingDirectoryBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Building-directory app unchanged — keeping it up")
            hideOverlays()
            return
        }
        // A resolve for this exact app is already in flight. Let it finish
        // instead of starting a second concurrent fetch.
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Building-directory app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (building directory) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The task resolves the directory and calls showBuildingDirectoryApp.
            renderBuildingDirectoryAppTask(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved directory config into buildingDirectoryBox.
     */
    fun showBuildingDirectoryApp(
        config: BuildingDirectoryAppView.Config,
        orientation: String?
    ) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.buildingDirectoryBox, orientation)

        binding.buildingDirectoryBox.bind(config)
        if (binding.buildingDirectoryBox.visibility != View.VISIBLE) {
            fadeInContent(binding.buildingDirectoryBox)
        } else {
            binding.buildingDirectoryBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Stops buildingDirectoryBox's animations and fade, then hides it.
     */
    private fun hideBuildingDirectoryApp() {
        if (binding.buildingDirectoryBox.visibility == View.GONE) return
        binding.buildingDirectoryBox.stopAnimations()
        binding.buildingDirectoryBox.animate().cancel()
        binding.buildingDirectoryBox.alpha      = 1f
        binding.buildingDirectoryBox.visibility = View.GONE
    }

    // ── Google Calendar app ───────────────────────────────────────────────────

    private fun renderGoogleCalendarApp(app: AppItem, orientation: String? = null) {
        // Build the signature first and bail out early if this exact app is
        // already on screen.
        pendingWebScrollItem = null
        // For example "googlecalendarapp:5_9_3:null".
        val signature   = "googlecalendarapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:${orientation}"
        if (signature == lastRenderedSignature && binding.googleCalendarBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Google-calendar app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && (directAppJob?.isActive == true)) {
            AppLogger.d("PreviewScreen", "Google-calendar app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (google calendar) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The core task resolves the calendar events and calls showGoogleCalendarApp.
            renderGoogleCalendarAppCore(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved calendar config into googleCalendarBox.
     */
    fun showGoogleCalendarApp(config: GoogleCalendarAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleCalendarBox, orientation)

        binding.googleCalendarBox.bind(config)
        if (binding.googleCalendarBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleCalendarBox)
        } else {
            binding.googleCalendarBox.alpha = 1f
        }

        hideOverlays()
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ── App-type renderers ────────────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════════════════

    // ── Google Calendar app ───────────────────────────────────────────────────

    private fun hideGoogleCalendarApp() {
        // Stops googleCalendarBox's animations and fade, then hides it.
        if (binding.googleCalendarBox.visibility == View.GONE) return
        binding.googleCalendarBox.stopAnimations()
        binding.googleCalendarBox.animate().cancel()
        binding.googleCalendarBox.alpha      = 1f
        binding.googleCalendarBox.visibility = View.GONE
    }

    // ── Google Sheets app ─────────────────────────────────────────────────────

    private fun renderGoogleSheetsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "googlesheetsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Same keep-up rule as the other boxes: matching key, visible box and live content. An
        // example key is "googlesheetsapp:5_9_3:null".
        if (sig == lastRenderedSignature &&
            binding.googleSheetsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Google-sheets app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-sheets app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (google sheets) — ${app.appName} ────")

        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        // Clear any composition state so layers don't bleed.
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // A task object bound to this activity resolves the sheet and calls
            // showGoogleSheetsApp.
            GoogleSheetsRenderTask(sig, this@PreviewActivity, app, orientation, mediaTypeId, mediaId, userId).render()
        }
    }

    /**
     * Mounts the resolved sheet config into googleSheetsBox.
     */
    fun showGoogleSheetsApp(config: GoogleSheetsAppView.Config, orientation: String?) {
        // Hide other media layers — only one player view at a time.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleSheetsBox, orientation)
        binding.googleSheetsBox.bind(config)

        // Fade in only when the box wasn't already visible.
        if (binding.googleSheetsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleSheetsBox)
        } else {
            binding.googleSheetsBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Stops googleSheetsBox's animations and fade, then hides it.
     */
    private fun hideGoogleSheetsApp() {
        if (binding.googleSheetsBox.visibility == View.GONE) return
        binding.googleSheetsBox.stopAnimations()
        binding.googleSheetsBox.animate().cancel()
        binding.googleSheetsBox.alpha      = 1f
        binding.googleSheetsBox.visibility = View.GONE
    }

    // ── Google Reviews app ────────────────────────────────────────────────────

    private fun renderGoogleReviewsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "googlereviewsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // For example "googlereviewsapp:5_9_3:null".
        if (sig == lastRenderedSignature &&
            binding.googleReviewsBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Google-reviews app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-reviews app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (google reviews) — ${app.appName} ────")

        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The core task resolves the reviews and calls showGoogleReviewsApp.
            renderGoogleReviewsAppCore(sig, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved reviews config into googleReviewsBox.
     */
    fun showGoogleReviewsApp(config: GoogleReviewsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.googleReviewsBox, orientation)
        binding.googleReviewsBox.bind(config)

        if (binding.googleReviewsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.googleReviewsBox)
        } else {
            binding.googleReviewsBox.alpha = 1f
        }

        hideOverlays()
    }

    /**
     * Stops googleReviewsBox's animations and fade, then hides it.
     */
    private fun hideGoogleReviewsApp() {
        if (binding.googleReviewsBox.visibility == View.GONE) return
        binding.googleReviewsBox.stopAnimations()
        binding.googleReviewsBox.animate().cancel()
        binding.googleReviewsBox.alpha      = 1f
        binding.googleReviewsBox.visibility = View.GONE
    }

    // ── Social Wall (Taggbox) app ─────────────────────────────────────────────

    private fun renderTaggboxApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Skip the whole re-resolve when this app is what's already on screen.
        val sig = "taggboxapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // For example "taggboxapp:5_9_3:null".
        if (sig == lastRenderedSignature &&
            binding.taggboxBox.visibility == View.VISIBLE && hasContentOnScreen
        ) {
            AppLogger.d("PreviewScreen", "Social-wall app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Social-wall app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (social wall) — ${app.appName} ────")

        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId     = app.mediaId     ?: 0
        val userId      = app.userId      ?: currentUserId

        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility    = View.GONE
        lastCompositionSignature = null

        lastRenderedSignature = sig

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the wall config and calls showTaggboxApp.
            resolveAndShowTaggboxApp(sig, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved social-wall config into taggboxBox.
     */
    fun showTaggboxApp(config: TaggboxAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        applyViewOrientation(binding.taggboxBox, orientation)
        binding.taggboxBox.bind(config)

        if (binding.taggboxBox.visibility != View.VISIBLE) {
            fadeInContent(binding.taggboxBox)
        } else {
            binding.taggboxBox.alpha = 1f
        }

        hideOverlays()
    }

    // ── App-panel render + show ───────────────────────

    private fun hideTaggboxApp() {
        // Stops taggboxBox's animations, then hides it.
        if (binding.taggboxBox.visibility == View.GONE) return
        binding.taggboxBox.stopAnimations()
        // Cancels any running fade and restores full alpha, so the next fade starts from a known
        // state.
        binding.taggboxBox.animate().cancel(); binding.taggboxBox.alpha = 1f
        binding.taggboxBox.visibility = View.GONE
    }

    // Skips the reload when the same app is already on screen or still resolving.
    private fun renderAqiApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        // For example "aqiapp:5_9_3:null".
        val signature = "aqiapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        // isVisible is true only for VISIBLE, so an INVISIBLE box also fails the keep-up check.
        if (signature == lastRenderedSignature &&
            binding.aqiBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Air-quality app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Air-quality app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (air quality) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        // Tears down players and hides compositionRoot before the loader shows.
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The task resolves the air-quality config and calls showAqiApp.
            renderAqiAppTask(signature, app, orientation, effectiveMediaTypeId, effectiveMediaId, effectiveUserId)
        }
    }

    /**
     * Mounts the resolved air-quality config into aqiBox.
     */
    fun showAqiApp(config: AqiAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.aqiBox, orientation)
        binding.aqiBox.bind(config)
        // Fades in when not visible, which is always true here because blankWebView just hid the
        // box.
        if (!binding.aqiBox.isVisible) fadeInContent(binding.aqiBox) else binding.aqiBox.alpha = 1f
        hideOverlays()
    }

    /**
     * Stops aqiBox's animations and fade, then hides it.
     */
    private fun hideAqiApp() {
        if (binding.aqiBox.visibility == View.GONE) return
        binding.aqiBox.stopAnimations()
        binding.aqiBox.animate().cancel(); binding.aqiBox.alpha = 1f
        binding.aqiBox.visibility = View.GONE
    }

    /**
     * Render a Google-trends app: resolve its config, then show it in the
     * Google-trends panel if this render is still the current one.
     */
    private fun renderGoogleTrendsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        // For example "googletrendsapp:5_9_3:null".
        val signature = "googletrendsapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        if (signature == lastRenderedSignature &&
            binding.googleTrendsBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Google-trends app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Google-trends app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (google trends) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // This task takes the ids first and the key later, unlike GoogleSheetsRenderTask. It
            // resolves the trends and calls showGoogleTrendsApp.
            GoogleTrendsRenderTask(effectiveMediaTypeId, effectiveMediaId, effectiveUserId, signature, this@PreviewActivity, app, orientation).render()
        }
    }

    /**
     * Mounts the resolved trends config into googleTrendsBox.
     */
    fun showGoogleTrendsApp(config: GoogleTrendsAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.googleTrendsBox, orientation)
        binding.googleTrendsBox.bind(config)
        // The box was hidden by blankWebView just above, so this fades it in.
        if (!binding.googleTrendsBox.isVisible) fadeInContent(binding.googleTrendsBox) else binding.googleTrendsBox.alpha = 1f
        hideOverlays()
    }

    /**
     * Stops googleTrendsBox's animations and fade, then hides it.
     */
    private fun hideGoogleTrendsApp() {
        if (binding.googleTrendsBox.visibility == View.GONE) return
        binding.googleTrendsBox.stopAnimations()
        binding.googleTrendsBox.animate().cancel(); binding.googleTrendsBox.alpha = 1f
        binding.googleTrendsBox.visibility = View.GONE
    }

    /**
     * Render a Meet-the-team app: resolve its config, then show it in the
     * Meet-the-team panel if this render is still the current one.
     */
    private fun renderMeetTheTeamApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val userId      = app.userId

        // For example "meettheteamapp:5_9_3:null".
        val signature = "meettheteamapp:${mediaTypeId}_${mediaId}_${userId}:$orientation"
        if (signature == lastRenderedSignature &&
            binding.meetTheTeamBox.isVisible && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Meet-the-team app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature &&
            directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Meet-the-team app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (meet the team) — ${app.appName} ────")
        val effectiveMediaTypeId = mediaTypeId ?: 0
        val effectiveMediaId     = mediaId     ?: 0
        val effectiveUserId      = userId      ?: currentUserId
        PreviewHistory.record(macId, effectiveMediaTypeId, effectiveMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers(); binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the team config and calls showMeetTheTeamApp.
            resolveMeetTheTeamApp(signature, app, orientation, effectiveMediaTypeId, effectiveMediaId, effectiveUserId)
        }
    }

    /**
     * Mounts the resolved team config into meetTheTeamBox.
     */
    fun showMeetTheTeamApp(config: MeetTheTeamAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers(); blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.meetTheTeamBox, orientation)
        binding.meetTheTeamBox.bind(config)
        if (!binding.meetTheTeamBox.isVisible) fadeInContent(binding.meetTheTeamBox) else binding.meetTheTeamBox.alpha = 1f
        hideOverlays()
    }

    /**
     * Stops meetTheTeamBox's animations and fade, then hides it.
     */
    private fun hideMeetTheTeamApp() {
        if (binding.meetTheTeamBox.visibility == View.GONE) return
        binding.meetTheTeamBox.stopAnimations()
        binding.meetTheTeamBox.animate().cancel()
        binding.meetTheTeamBox.alpha = 1f
        binding.meetTheTeamBox.visibility = View.GONE
    }

    private fun renderQrCodeApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // The signature identifies the app and orientation; an identical one that is
        // already on screen or still loading is left alone.
        val sig = "qrcodeapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // The nested checks are equivalent to the combined condition used by the other renderers.
        if (sig == lastRenderedSignature) {
            // Visible box and live content: keep the QR code up.
            if (binding.qrCodeBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "QR-code app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        // The same QR app still resolving: return and let it finish.
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "QR-code app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (qr code) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The task resolves the QR config and calls showQrCodeApp.
            renderQrCodeAppTask(sig, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved QR config into qrCodeBox.
     */
    internal fun showQrCodeApp(cfg: QrCodeAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.qrCodeBox, orientation)
        binding.qrCodeBox.bind(cfg)
        if (binding.qrCodeBox.visibility != View.VISIBLE) {
            fadeInContent(binding.qrCodeBox)
        } else {
            binding.qrCodeBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Stops qrCodeBox's animations and fade, then hides it.
     */
    private fun hideQrCodeApp() {
        if (binding.qrCodeBox.visibility == View.GONE) return
        binding.qrCodeBox.stopAnimations()
        binding.qrCodeBox.animate().cancel()
        binding.qrCodeBox.alpha = 1f
        binding.qrCodeBox.visibility = View.GONE
    }

    private fun renderStockExchangeApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "stockexchangeapp:5_9_3:null".
        val sig = "stockexchangeapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // The keep-up check is split in two, but has the same effect as in the other renderers.
        if (sig == lastRenderedSignature) {
            if (binding.stockExchangeBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "Stock-exchange app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Stock-exchange app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (stock exchange) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The task resolves the exchange config and calls showStockExchangeApp.
            renderStockExchangeAppTask(sig, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved exchange config into stockExchangeBox.
     */
    internal fun showStockExchangeApp(cfg: StockExchangeAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.stockExchangeBox, orientation)
        binding.stockExchangeBox.bind(cfg)
        if (binding.stockExchangeBox.visibility != View.VISIBLE) {
            fadeInContent(binding.stockExchangeBox)
        } else {
            binding.stockExchangeBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Stops stockExchangeBox's animations and fade, then hides it.
     */
    private fun hideStockExchangeApp() {
        if (binding.stockExchangeBox.visibility == View.GONE) return
        binding.stockExchangeBox.stopAnimations()
        binding.stockExchangeBox.animate().cancel()
        binding.stockExchangeBox.alpha = 1f
        binding.stockExchangeBox.visibility = View.GONE
    }

    private fun renderStocksApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "stocksapp:5_9_3:null". The "stocksapp:" prefix keeps it apart from the
        // stock-exchange key.
        val sig = "stocksapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (sig == lastRenderedSignature) {
            if (binding.stocksBox.visibility == View.VISIBLE && hasContentOnScreen) {
                AppLogger.d("PreviewScreen", "Stocks app unchanged — keeping it up")
                hideOverlays()
                return
            }
        }
        if (sig == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Stocks app already resolving — letting it finish")
            return
        }
        AppLogger.i("PreviewScreen", "──── APP (stocks) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = sig
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The task resolves the stocks config and calls showStocksApp.
            renderStocksAppTask(sig, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Mounts the resolved stocks config into stocksBox.
     */
    internal fun showStocksApp(cfg: StocksAppView.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE
        applyViewOrientation(binding.stocksBox, orientation)
        binding.stocksBox.bind(cfg)
        if (binding.stocksBox.visibility != View.VISIBLE) {
            fadeInContent(binding.stocksBox)
        } else {
            binding.stocksBox.alpha = 1f
        }
        hideOverlays()
    }

    // ── Stocks app: hide the stocks box and stop its animations ──────────────────

    private fun hideStocksApp() {
        if (binding.stocksBox.visibility == View.GONE) return
        binding.stocksBox.stopAnimations()
        binding.stocksBox.animate().cancel()
        binding.stocksBox.alpha      = 1f
        binding.stocksBox.visibility = View.GONE
    }

    // ── Digital-signs app ────────────────────────────────────────────────────────

    private fun renderDigitalSignsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // layoutId here is simply the app's userId, and it enters the key raw.
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        // The name layoutId is kept as written; its value is the app's userId.
        val layoutId    = app.userId

        // For example ids 5, 9, 3 give "digitalsignsapp:5_9_3:null".
        val signature = "digitalsignsapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation"

        if (signature == lastRenderedSignature && binding.digitalSignsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Digital-signs app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Digital-signs app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (digital signs) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        // The app's userId, or the current user when absent, sent as the third id.
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the sign config and calls showDigitalSignsApp.
            resolveDigitalSignsApp(signature, app, orientation, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    /**
     * Stops digitalSignsBox's animations and fade, then hides it.
     */
    private fun hideDigitalSignsApp() {
        if (binding.digitalSignsBox.visibility == View.GONE) return
        binding.digitalSignsBox.stopAnimations()
        binding.digitalSignsBox.animate().cancel()
        binding.digitalSignsBox.alpha      = 1f
        binding.digitalSignsBox.visibility = View.GONE
    }

    /**
     * Mounts the resolved sign config into digitalSignsBox.
     */
    fun showDigitalSignsApp(config: DigitalSignsAppView.Config, orientation: String?) {
        // No WebView/player needed for this app — release whatever was up first.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility        = View.GONE

        applyViewOrientation(binding.digitalSignsBox, orientation)
        binding.digitalSignsBox.bind(config)

        if (binding.digitalSignsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.digitalSignsBox)
        } else {
            // Already visible — just make sure it's fully opaque.
            binding.digitalSignsBox.alpha = 1f
        }
        hideOverlays()
    }

    private fun renderInspirationalQuotesApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val layoutId    = app.userId

        // For example "inspirationalquotesapp:5_9_3:null".
        val signature = "inspirationalquotesapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation"

        // The keep-up check reads digitalSignsBox. The quotes app counts as on screen whenever
        // that box is visible with this key.
        if (signature == lastRenderedSignature && binding.digitalSignsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Inspirational-quotes app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Inspirational-quotes app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (inspirational quotes) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the quotes and shows them through the flow it implements.
            resolveInspirationalQuotesApp(signature, app, orientation, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    // ── Embed app — plain HTML page in the WebView, no player/image/composition up ──

    private fun renderEmbedApp(app: AppItem, orientation: String? = null, mute: Boolean = false) {
        pendingWebScrollItem = null

        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val layoutId    = app.userId

        // The mute flag is part of the key: the same embed muted and unmuted are two renders, for
        // example "embedapp:5_9_3:null:true".
        val signature = "embedapp:$mediaTypeId" + "_" + "$mediaId" + "_" + "$layoutId" + ":$orientation:$mute"

        // The embed lives in the WebView, so keep-up checks the WebView's visibility.
        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Embed app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Embed app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (embed) — ${app.appName} ────")

        val appMediaTypeId = app.mediaTypeId ?: 0
        val appMediaId     = app.mediaId     ?: 0
        val appLayoutId    = app.userId      ?: currentUserId

        PreviewHistory.record(
            macId,
            appMediaTypeId,
            appMediaId,
            false,
            "App",
            0,
            0,
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature    = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the embed config and calls showEmbedApp, passing mute
            // through.
            renderEmbedApp(signature, app, orientation, mute, appMediaTypeId, appMediaId, appLayoutId)
        }
    }

    /**
     * Used when resolving a typed app fails. A non-blank url loads as a plain web app, and
     * anything else takes the loader-and-retry path.
     */
    fun fallBackToEmbeddedApp(app: AppItem) {
        val embeddedUrl = app.url
        // Only a non-blank url can be loaded.
        if (!embeddedUrl.isNullOrBlank()) {
            renderApp(embeddedUrl)
        } else {
            // Nulled so the retry re-renders instead of treating this as unchanged.
            lastRenderedSignature = null
            showError("App load failed")
            scheduleRetry()
        }
    }

    /**
     * Loads generated embed HTML into the WebView and reveals it on page finish, or after 6 s at
     * the latest.
     */
    fun showEmbedApp(config: EmbedApp.Config, orientation: String?, mute: Boolean) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility        = View.GONE

        // Logs at most the first 120 characters of the source.
        AppLogger.i("PreviewScreen", "Embed app → zoom='${config.zoomFactor}' scale=${config.scale} mute=$mute src=${config.source.take(120)}")

        // Called after blankWebView, so a parked page is resumed and then replaced by this load.
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        // Incremented after blankWebView's own increment. Callbacks from this load capture the
        // newer value.
        webViewToken++
        val token = webViewToken
        binding.webView.visibility      = View.VISIBLE
        // Reveals the web view once the page has loaded, unless a newer render took over.
        binding.webView.webViewClient   = object : WebViewClient() {
            // Reveals only for this load, and never after destruction.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A newer load or blank has moved the token, so this finish is stale.
                if (isDestroyed || token != webViewToken) return
                revealWebView()
            }
        }
        // The HTML is generated from the config and mute flag, and loaded under a fixed base URL
        // that gives the page an origin.
        binding.webView.loadDataWithBaseURL("https://web.player-host.example", EmbedApp.pageHtml(config, mute), "text/html", "utf-8", null)

        webRevealJob?.cancel()
        // Replaces any reveal pending from a previous load.
        webRevealJob = lifecycleScope.launch {
            // After 6 s the WebView is revealed even if the page never finished.
            delay(EMBED_REVEAL_FALLBACK_MS)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen", "Embed app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // Renders a Google Traffic app, resolving it in the background unless it is already up.
    private fun renderGoogleTrafficApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "googletraffic:5_9_3:null".
        val signature = "googletraffic:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (signature == lastRenderedSignature && binding.webView.isVisible && hasContentOnScreen) {
            AppLogger.d(LOG_TAG, "Google Traffic app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Google Traffic app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (google traffic) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // Named arguments make the zero main and section ids explicit.
        PreviewHistory.record(
            macId = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isDefaultAsset = false,
            previewType = "App",
            mainId = 0,
            sectionId = 0
        )

        releaseComposition()
        releaseAllPlayers()
        // isVisible = false sets GONE, the same as the other renderers.
        binding.compositionRoot.isVisible = false
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The render task resolves the traffic config and calls showGoogleTrafficApp.
            GoogleTrafficRenderTask(signature, this@PreviewActivity, app, orientation, mediaTypeId, mediaId, userId).render()
        }
    }

    /**
     * Serves generated traffic HTML through an intercepted URL that is unique to this load, so the
     * page loads as a real navigation.
     */
    internal fun showGoogleTrafficApp(config: GoogleTrafficApp.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.isVisible = false
        binding.playerView.isVisible = false
        binding.imageView.isVisible = false

        AppLogger.i(LOG_TAG, "Google Traffic app → ${config.signature()}")
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        // Increment and capture in one step. This load's URL and callbacks all use this value.
        val token = ++webViewToken
        // Built once. The interceptor returns it for this token's URL.
        val html = GoogleTrafficApp.pageHtml(config)
        binding.webView.isVisible = true
        // Serves the generated page for this token's URL and reveals once it has loaded.
        binding.webView.webViewClient = object : WebViewClient() {
            // Runs on a WebView background thread, so it reads only the captured token and html.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Only this load's page URL is answered with the generated HTML. Every other
                // request goes to the network.
                if (request.url.toString() == GoogleTrafficApp.pageUrl(token)) {
                    // Served as UTF-8 HTML from the in-memory string.
                    return WebResourceResponse("text/html", "utf-8", html.byteInputStream())
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Reveals only if this load is still current and the activity is alive.
            override fun onPageFinished(view: WebView, url: String?) {
                if (token == webViewToken && !isDestroyed) revealWebView()
            }
        }
        // Starts the navigation that the interceptor above answers.
        binding.webView.loadUrl(GoogleTrafficApp.pageUrl(token))

        webRevealJob?.cancel()
        // Reveal anyway if the page never reports that it finished.
        webRevealJob = lifecycleScope.launch {
            // Same 6 s reveal fallback as the other web apps.
            delay(6000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w(LOG_TAG, "Google Traffic app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // Renders a Poster My Wall app, resolving it in the background unless it is already up.
    private fun renderPosterMyWallApp(app: AppItem, orientation: String? = null, mute: Boolean = false) {
        pendingWebScrollItem = null
        // The mute flag is part of the key, for example "postermywall:5_9_3:null:false".
        val signature = "postermywall:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation:$mute"
        // Either a visible WebView or a live player counts as on screen for this app.
        if (signature == lastRenderedSignature && hasContentOnScreen &&
            (binding.webView.isVisible || player != null)
        ) {
            AppLogger.d(LOG_TAG, "Poster My Wall app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Poster My Wall app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (poster my wall) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(
            macId = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isDefaultAsset = false,
            previewType = "App",
            mainId = 0,
            sectionId = 0
        )

        // Players are not released here, so a current video keeps its player until the resolve
        // replaces it.
        releaseComposition()
        binding.compositionRoot.isVisible = false
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // Note the argument order: mute comes before orientation. The resolver shows the
            // result.
            resolvePosterMyWallApp(signature, app, mute, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Loads the design HTML into the WebView under the service's base URL and reveals it on
     * finish, or after 6 s.
     */
    internal fun showPosterMyWallApp(config: PosterMyWallApp.Config, orientation: String?) {
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.isVisible = false
        binding.playerView.isVisible = false
        binding.imageView.isVisible = false

        AppLogger.i(LOG_TAG, "Poster My Wall app → ${config.signature()}")
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)

        // Captures this load's token after the blank, so stale callbacks can't reveal.
        val token = ++webViewToken
        binding.webView.isVisible = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (token == webViewToken && !isDestroyed) revealWebView()
            }
        }
        // The base URL gives the generated page that site's origin for its relative references.
        binding.webView.loadDataWithBaseURL(
            "https://www.postermywall.com/",
            PosterMyWallApp.pageHtml(config),
            "text/html",
            "utf-8",
            null
        )

        webRevealJob?.cancel()
        // Reveal anyway if the page never reports that it finished.
        webRevealJob = lifecycleScope.launch {
            // Same 6 s reveal fallback.
            delay(6000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w(LOG_TAG, "Poster My Wall app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // Renders a Canva app, resolving it in the background unless it is already up.
    private fun renderCanvaApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "canva:5_9_3:null".
        val signature = "canva:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        // Kept up only while its WebView is visible and content is live.
        if (signature == lastRenderedSignature && binding.webView.isVisible && hasContentOnScreen) {
            AppLogger.d(LOG_TAG, "Canva app unchanged — keeping it up")
            hideOverlays()
            // Even when kept up, the design is re-fetched in the background to catch a change.
            recheckCanva(app, orientation)
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d(LOG_TAG, "Canva app already resolving — letting it finish")
            return
        }

        AppLogger.i(LOG_TAG, "──── APP (canva) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(
            macId = macId,
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            isDefaultAsset = false,
            previewType = "App",
            mainId = 0,
            sectionId = 0
        )

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.isVisible = false
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the design and calls showCanvaApp.
            renderCanvaApp(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Same flow for the page-scroll app. The WebView is the target, and the resolve ends in
     * showPageScrollApp.
     */
    private fun renderPageScrollApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId
        val mediaId     = app.mediaId
        val deviceId    = app.userId
        // Orientation is part of the signature: the same app in another orientation is a layout
        // change and must be re-rendered, not silently kept.
        val signature = "pagescroll:${mediaTypeId}_${mediaId}_$deviceId:$orientation"

        // Kept up only while the WebView is visible and content is live.
        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Page scroll app unchanged — keeping it up")
            hideOverlays(); return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            // Same app still resolving — don't restart it.
            AppLogger.d("PreviewScreen", "Page scroll app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (page scroll) — ${app.appName} ────")
        // Null ids become 0, and the user id falls back to the current user.
        val mt = mediaTypeId ?: 0; val mid = mediaId ?: 0
        val did = deviceId ?: currentUserId
        // Recorded once per (re)load, like images/videos.
        PreviewHistory.record(macId, mt, mid, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE

        // A page scroll app has no composition on screen.
        lastCompositionSignature = null
        lastRenderedSignature = signature

        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the scroll config and calls showPageScrollApp.
            resolvePageScrollApp(signature, app, orientation, mt, mid, did)
        }
    }

    /**
     * Re-fetches the config of the design on screen. It reloads when the design URL changed, or
     * just refreshes slide data when it didn't. Any failure leaves the page as it is.
     */
    private fun recheckCanva(app: AppItem, orientation: String?) {
        // One re-check at a time. Repeat renders while one runs are ignored.
        if (canvaRecheckJob?.isActive == true) return
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val did = app.userId ?: currentUserId
        canvaRecheckJob = lifecycleScope.launch {
            val fresh = try {
                // Fetched on IO. Exceptions other than cancellation are logged and leave the page
                // alone.
                withContext(Dispatchers.IO) { CanvaApp.configFor(mediaTypeId, mediaId, did) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("PreviewScreen", "Canva re-check failed: ${e.message} — leaving the design up")
                return@launch
            }
            // Empty data or a destroyed activity: leave the design on screen.
            if (isDestroyed || !fresh.hasData) { return@launch } // keep the design already on screen
            // Acts only while a design is loaded and the WebView is visible. Another content type
            // may have taken over during the fetch.
            if (parkedCanvaUrl == null || binding.webView.visibility != View.VISIBLE) return@launch
            // A changed URL means the design itself changed, so the live app switches to it.
            if (fresh.url != parkedCanvaUrl) {
                // The re-fetch says the design changed: switch the live app to the new design.
                AppLogger.i("PreviewScreen", "Canva design changed → ${fresh.signature()} — reloading")
                showCanvaApp(fresh, orientation)
            } else {
                // Same design — it's already playing; just refresh its slide data.
                AppLogger.d("PreviewScreen", "Canva re-check → ${fresh.signature()}")
                // Injects fresh slide data into the page already running.
                binding.webView.evaluateJavascript(com.evrodex.disploy.utils.CanvaApp.slideJs(fresh), null)
            }
        }
    }

    /** Plays a Canva design in the WebView. */
    internal fun showCanvaApp(config: com.evrodex.disploy.utils.CanvaApp.Config, orientation: String?) {
        // Resuming needs the same URL already parked and an initialised WebView.
        val resuming = parkedCanvaUrl == config.url && webViewInitialized
        // Sections and players go first in both the resume and fresh-load paths.
        releaseComposition()
        releaseAllPlayers()
        // park stays true, so a parked page survives this blank, paused and hidden.
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // The same design is already loaded: resume it instead of reloading it, and re-apply this
        // layout's orientation to the live view.
        if (resuming) {
            AppLogger.i("PreviewScreen", "Canva app already loaded — resuming parked design")
            // Undoes the onPause from parking, so its scripts run again.
            binding.webView.onResume()
            applyViewOrientation(binding.webView, orientation)
            binding.webView.visibility = View.VISIBLE
            // Re-apply the chrome script, then refresh the slide data.
            binding.webView.evaluateJavascript(CanvaApp.chromeJs(), null)
            // Refreshes slides for the current config on the page that is already loaded.
            binding.webView.evaluateJavascript(CanvaApp.slideJs(config), null)
            // Shown at once, with no load wait.
            revealWebView()
            return
        }
        AppLogger.i("PreviewScreen", "Canva app → ${config.signature()}")
        // Resets the agent to the default. The desktop agent must be set after it, or it would be
        // cleared.
        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)
        // Canva is desktop-targeted: load it with a desktop user agent.
        binding.webView.settings.userAgentString =
            PageScrollApp.desktopUa(binding.webView.settings.userAgentString)
        // The token is captured after the blank, so callbacks and pollers from earlier loads stop.
        val token = ++webViewToken
        val chromeJs = com.evrodex.disploy.utils.CanvaApp.chromeJs()
        val slideJs  = com.evrodex.disploy.utils.CanvaApp.slideJs(config)
        binding.webView.visibility = View.VISIBLE
        // The client reapplies the chrome and slide scripts for this token's load.
        binding.webView.webViewClient = CanvaAppWebViewClient(token, this, chromeJs, slideJs)
        val openUrl = config.url
        // Loads the design URL itself, with the desktop user agent.
        binding.webView.loadUrl(openUrl)
        // Marked as parked right after load, so later blanks pause and hide the page instead of
        // unloading it.
        parkedCanvaUrl = openUrl
        // Token captured at load time: a later reload runs with a new token, so this poller
        // stops instead of re-applying scripts to a different load.
        lifecycleScope.launch {
            // Re-injects both scripts at each delay in ARM_DELAYS_MS, to cover pages that build
            // their UI late.
            for (d in com.evrodex.disploy.utils.CanvaApp.ARM_DELAYS_MS) {
                delay(d)
                // Stops once a newer load replaces this one or the activity is gone.
                if (!isActive || isDestroyed || token != webViewToken) return@launch
                binding.webView.evaluateJavascript(chromeJs, null)
                binding.webView.evaluateJavascript(slideJs, null)
            }
        }
        // Replaces any pending reveal from an earlier load.
        webRevealJob?.cancel()
        // Reveal the WebView anyway if the page hasn't finished within 6 s.
        webRevealJob = lifecycleScope.launch {
            delay(6_000)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen",
                    "Canva app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // =========================================================================
    // PAGE-SCROLL APP
    // =========================================================================

    fun showPageScrollApp(config: PageScrollApp.Config, orientation: String?) {

        // Tears down other content. A parked design stays paused until ensureWebViewReady drops
        // it.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility      = View.GONE
        binding.imageView.visibility       = View.GONE

        AppLogger.i("PreviewScreen", "Page scroll app → ${config.signature()}")

        ensureWebViewReady()
        applyViewOrientation(binding.webView, orientation)
        // Set after ensureWebViewReady, which resets the agent to the default.
        binding.webView.settings.userAgentString =
            PageScrollApp.desktopUa(binding.webView.settings.userAgentString)

        // Captured after blankWebView's increment, so only this load's finish runs the scripts.
        webViewToken++
        val token = webViewToken
        // Injected after load: the chrome fix runs first, then the scroll script built from the
        // config.
        val fixJs   = PageScrollApp.chromeJs()
        val scrollJs = PageScrollApp.scrollJs(config)
        binding.webView.visibility = View.VISIBLE
        binding.webView.webViewClient = object : WebViewClient() {
            // The scripts run before the reveal, so the page is fixed up before it fades in.
            override fun onPageFinished(view: WebView, url: String?) {
                // A stale or destroyed load injects nothing.
                if (token != webViewToken || isDestroyed) return
                // Order matters: the chrome fix runs before scrolling starts.
                view.evaluateJavascript(fixJs, null)
                view.evaluateJavascript(scrollJs, null)
                revealWebView()
            }
        }
        // Loads the target page directly, not through a fresh-document URL.
        binding.webView.loadUrl(config.url)

        // Safety net: a page that hasn't settled in 6s reveals anyway —
        // a fade-in beats an indefinitely blank screen.
        webRevealJob?.cancel()
        webRevealJob = lifecycleScope.launch {
            delay(6000L)
            if (isActive && !isDestroyed && token == webViewToken) {
                AppLogger.w("PreviewScreen", "Page scroll app never finished in 6000ms — revealing anyway")
                revealWebView()
            }
        }
    }

    // =========================================================================
    // WEATHER APP
    // =========================================================================

    /**
     * Resolve [app] inline and show the weather widget in its place.
     * Skips the work when the same app is already shown or still resolving.
     */
    private fun renderWeatherApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Null ids become 0. The user id falls back to the screen's current user.
        val actualTypeId = app.mediaTypeId ?: 0
        val actualMediaId = app.mediaId ?: 0
        val effectiveUserId = app.userId ?: currentUserId

        // For example "weatherapp:5_9_3:null", built from the raw ids.
        val signature = "weatherapp:${app.mediaTypeId}" +
                "_${app.mediaId}" +
                "_${app.userId}:$orientation"

        if (signature == lastRenderedSignature && binding.weatherBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Weather app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Weather app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (weather) — ${app.appName} ────")
        // History uses the fallback ids computed above.
        PreviewHistory.record(macId, actualTypeId, actualMediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the forecast and calls showWeatherApp.
            renderWeatherApp(signature, app, orientation, actualTypeId, actualMediaId, effectiveUserId)
        }
    }

    /**
     * Show [details] filling the full frame. Resets any composition
     * underneath so a stale WebView/slot can't show through.
     */
    fun showWeatherApp(details: AppPreviewDetails, orientation: String?) {
        // Mounts the resolved weather details. blankWebView hides every box, this one included,
        // before the fade-in.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE

        applyViewOrientation(binding.weatherBox, orientation)
        // The config is built from the details by WeatherApp.configOf.
        binding.weatherBox.bind(WeatherApp.configOf(details))
        if (binding.weatherBox.visibility != View.VISIBLE) {
            fadeInContent(binding.weatherBox)
        } else {
            binding.weatherBox.alpha = 1f
        }
        hideOverlays()
    }

    // =========================================================================
    // DIGITAL MENU APP
    // =========================================================================

    /**
     * Resolve [app] inline and show the menu widget in its place.
     * Mirrors [renderWeatherApp]'s signature/coalesce guard.
     */
    private fun renderDigitalMenuApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null

        // Same id fallbacks as the weather app.
        val actualTypeId = app.mediaTypeId ?: 0
        val actualMediaId = app.mediaId ?: 0
        val effectiveUserId = app.userId ?: currentUserId

        // For example "digitalmenuapp:5_9_3:null".
        val signature = "digitalmenuapp:${app.mediaTypeId}" +
                "_${app.mediaId}" +
                "_${app.userId}:$orientation"

        if (signature == lastRenderedSignature && binding.menuBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "Digital menu app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Digital menu app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (digital menu) — ${app.appName} ────")
        PreviewHistory.record(macId, actualTypeId, actualMediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")

        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the menu and calls showDigitalMenuApp.
            resolveDigitalMenuApp(signature, app, orientation, actualTypeId, actualMediaId, effectiveUserId)
        }
    }

    /**
     * Show [details] filling the full frame. Resets any composition
     * underneath so a stale WebView/slot can't show through.
     */
    fun showDigitalMenuApp(details: DigitalMenuDetails, orientation: String?) {
        // Mounts the resolved menu into menuBox.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE

        applyViewOrientation(binding.menuBox, orientation)
        // The config is built from the menu details by DigitalMenuApp.configOf.
        binding.menuBox.bind(DigitalMenuApp.configOf(details))
        if (binding.menuBox.visibility != View.VISIBLE) {
            fadeInContent(binding.menuBox)
        } else {
            binding.menuBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Hide a visible digital menu widget, stopping its animations first.
     */
    private fun hideDigitalMenuApp() {
        // Stops menuBox's animations and fade, then hides it.
        if (binding.menuBox.visibility == View.GONE) return
        binding.menuBox.stopAnimations()
        binding.menuBox.animate().cancel()
        binding.menuBox.alpha = 1f
        binding.menuBox.visibility = View.GONE
    }

    private fun renderNewsApp(app: AppItem, orientation: String? = null) {
        pendingWebScrollItem = null
        // For example "newsapp:5_9_3:null".
        val signature = "newsapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}:$orientation"
        if (signature == lastRenderedSignature && binding.newsBox.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "News app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "News app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (news) — ${app.appName} ────")
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)

        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        showLoadingOverlay("Loading app…")
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The resolver fetches the articles and calls showNewsApp.
            resolveNewsApp(signature, app, orientation, mediaTypeId, mediaId, userId)
        }
    }

    /** Shows the news card for the resolved details. */
    internal fun showNewsApp(details: NewsAppDetails, orientation: String?) {
        // Mounts the resolved news details into newsBox.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        applyViewOrientation(binding.newsBox, orientation)

        // The config is built from the details by NewsApp.configOf.
        binding.newsBox.bind(NewsApp.configOf(details))
        if (binding.newsBox.visibility != View.VISIBLE) {
            fadeInContent(binding.newsBox)
        } else {
            binding.newsBox.alpha = 1f
        }
        hideOverlays()
    }

    /**
     * Stops newsBox's animations and fade, then hides it.
     */
    private fun hideNewsApp() {
        if (binding.newsBox.visibility == View.GONE) return
        binding.newsBox.stopAnimations()
        binding.newsBox.animate().cancel()
        binding.newsBox.alpha = 1f
        binding.newsBox.visibility = View.GONE
    }

    /**
     * Starts the video app unless it is already playing or still resolving. Unlike the other app
     * renderers, it shows no loader and releases no players before its job runs.
     */
    private fun renderVimeoApp(app: AppItem) {
        pendingWebScrollItem = null
        val mediaTypeId = app.mediaTypeId ?: 0
        val mediaId = app.mediaId ?: 0
        val userId = app.userId ?: currentUserId
        // No orientation in this key, for example "vimeoapp:5_9_3".
        val signature = "vimeoapp:${app.mediaTypeId}_${app.mediaId}_${app.userId}"
        // The app plays through the full-screen player, so "on screen" means a live player.
        if (signature == lastRenderedSignature && hasContentOnScreen && player != null) {
            AppLogger.d("PreviewScreen", "Vimeo app unchanged — keeping it up")
            hideOverlays()
            return
        }
        if (signature == lastRenderedSignature && directAppJob?.isActive == true) {
            AppLogger.d("PreviewScreen", "Vimeo app already resolving — letting it finish")
            return
        }

        AppLogger.i("PreviewScreen", "──── APP (vimeo) — ${app.appName} ────")
        // Only the composition is torn down. A current player keeps running until the resolve
        // replaces it.
        releaseComposition()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        // History is recorded after teardown, with the fallback ids.
        PreviewHistory.record(macId, mediaTypeId, mediaId, false, "App", 0, 0)
        lastRenderedSignature = signature
        directAppJob?.cancel()
        directAppJob = lifecycleScope.launch {
            // The suspend overload resolves the video and plays it.
            renderVimeoApp(signature, app, mediaTypeId, mediaId, userId)
        }
    }

    /**
     * Hides the weather box and cancels any fade. Unlike the other hide methods, it calls no
     * stopAnimations.
     */
    private fun hideWeatherApp() {
        if (binding.weatherBox.visibility == View.GONE) return
        // Cancelled first, so a running fade can't change alpha after the hide.
        binding.weatherBox.animate().cancel()
        binding.weatherBox.alpha = 1f
        binding.weatherBox.visibility = View.GONE
    }

    /** Loads an embedded app URL in the full-screen WebView. */
    internal fun renderApp(url: String) {
        // Loads an app URL in the full-screen WebView and reveals it on page finish. There is no
        // resolve job and no reveal fallback timer.
        pendingWebScrollItem = null
        // The URL alone is the key, for example "app:<url>".
        val signature = "app:$url"
        // Visible WebView with live content: keep the page rather than reloading it.
        if (signature == lastRenderedSignature && binding.webView.visibility == View.VISIBLE && hasContentOnScreen) {
            AppLogger.d("PreviewScreen", "App unchanged — keeping it up")
            hideOverlays()
            return
        }
        AppLogger.i("PreviewScreen", "──── APP — $url ────")
        // Media type and media id for history are parsed from the URL.
        val (appMediaTypeId, appMediaId) = EmbeddedApp.idsFrom(url)
        // History is recorded with the parsed ids.
        PreviewHistory.record(macId, appMediaTypeId, appMediaId, false, "App", 0, 0)
        releaseComposition()
        releaseAllPlayers()
        binding.compositionRoot.visibility = View.GONE
        lastCompositionSignature = null
        lastRenderedSignature = signature
        // Readies the WebView before the loader, so a parked design is resumed and then replaced.
        ensureWebViewReady()
        // The loader runs blankWebView, which bumps the token, so the token must be captured after
        // this call.
        showLoadingOverlay("Loading app…")
        // This value marks the load, so later loads make its callback stale.
        webViewToken++
        val token = webViewToken
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        // Reveals on this load's finish. No timer covers a page that never finishes.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A newer load or blank has taken over since this client was set.
                if (token != webViewToken) return
                // Fades the WebView in and starts any auto-scroll.
                revealWebView()
            }
        }
        // The embedded app is loaded through a fresh-document URL built from the given URL.
        binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(url))
    }

    /** Shows the WebView and starts auto-scroll for a pending web item, if any. */
    internal fun revealWebView() {
        // The reveal has happened, so the fallback timer is no longer needed.
        webRevealJob?.cancel()
        // Web content replaces any video, so players are released.
        releaseAllPlayers()
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // Fades from transparent over 300 ms.
        fadeInContent(binding.webView)
        hideOverlays()
        // Applies the preset for the pending item's kind. With no pending item, any running
        // auto-scroll is stopped.
        pendingWebScrollItem?.let { webItem ->
            webAutoScroll.applyFor(webItem, binding.webView, SectionController.detectKind(webItem))
        } ?: webAutoScroll.stop()
    }

    /** Hides every app view and clears the WebView so its last frame can't bleed through.
     *
     *  @param park whether to keep a parked Canva page loaded (paused and hidden) in the WebView.
     *  With `park=false` the parked page is dropped and the WebView is unloaded to `about:blank`. */
    internal fun blankWebView(park: Boolean = true) {
        // A non-parking caller drops the parked Canva page; resume the WebView so it can be torn down below.
        if (!park && parkedCanvaUrl != null) {
            // Dropping the park marker turns this call into a full unload below.
            parkedCanvaUrl = null
            // Resumes a page paused by parking, so it can be stopped and unloaded.
            binding.webView.onResume()
        }
        // Every native app box and the text box are hidden here, so any show… method that calls
        // this also hides its own box before fading it back in.
        hideTextAsset()
        hideDateApp()
        hideClockApp()
        hideWorldClockApp()
        hideTimerApp()
        hideCurrenciesApp()
        hideCurrencyApp()
        hideAskQuestionApp()
        hideNoticeBoardApp()
        hideBuildingDirectoryApp()
        hideAqiApp()
        hideStockExchangeApp()
        hideStocksApp()
        hideMeetTheTeamApp()
        hideQrCodeApp()
        hideGoogleTrendsApp()
        hideTaggboxApp()
        hideGoogleReviewsApp()
        hideGoogleCalendarApp()
        hideGoogleSheetsApp()
        hideFacebookApp()
        hideFollowUsApp()
        hideDigitalSignsApp()
        hideWeatherApp()
        hideDigitalMenuApp()
        hideNewsApp()
        // Stops auto-scroll, so it does not act on a page that is being replaced.
        webAutoScroll.stop()
        webRevealJob?.cancel()
        webRevealJob = null
        // After this increment, onPageFinished, reveal and bridge callbacks from earlier loads all
        // fail their token check.
        webViewToken++  // invalidate in-flight onPageFinished callbacks
        if (!webViewInitialized) {
            // Never set up: nothing is loaded, so it is only hidden.
            binding.webView.visibility = View.GONE
            return
        }
        // Replaces any per-load client, so a late callback from a previous load can't reveal.
        binding.webView.webViewClient = SignageWebViewClient()
        // A parked design is paused and kept instead of unloaded.
        if (parkedCanvaUrl != null) {
            // Keep the parked Canva page loaded: pause its scripts and hide it.
            binding.webView.evaluateJavascript(CanvaApp.pauseJs(), null)
            binding.webView.visibility = View.GONE
            // Suspends the WebView's JS timers while another section drives the screen.
            binding.webView.onPause()
            return
        }
        // No parked page: unload the WebView.
        binding.webView.stopLoading()
        // Unloads to a blank page, so the last frame can't reappear when the view is shown next.
        binding.webView.loadUrl("about:blank")
        binding.webView.visibility = View.GONE
    }

    // Show freshly built text-only payload (single or multi-text)
    private fun showText(item: MediaItem) = AppLogger.run {
        // The body runs with AppLogger as receiver, so i(...) logs through it. Other names still
        // resolve to the activity.
        i("PreviewScreen", "──── TEXT — ${item.fileType?.take(40)} ────")
        // Teardown matches the app boxes: sections, players, the WebView and other boxes all go.
        releaseComposition()
        releaseAllPlayers()
        blankWebView()
        binding.compositionRoot.visibility = View.GONE
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // Nulled, so a later composition render rebuilds.
        lastCompositionSignature = null

        // Rotation is applied before binding, so layout uses the final orientation.
        applyViewOrientation(binding.textBox, item.orientation)
        // Binds the item's text into the box, with the screen height passed for scroll sizing.
        TextAsset.bind(
            binding.textBox,
            binding.textContent,
            binding.textScroll,
            item,
            screenBox().second
        )
        // blankWebView just hid the box, so it fades in.
        if (binding.textBox.visibility != View.VISIBLE) fadeInContent(binding.textBox)
        else binding.textBox.alpha = 1f

        hideOverlays()
    }

    private fun hideTextAsset() {
        // Scrolling is stopped even when the box is already hidden.
        binding.textScroll.stop()
        if (binding.textBox.visibility != View.GONE) {
            binding.textBox.animate().cancel()
            binding.textBox.alpha = 1f
            binding.textBox.visibility = View.GONE
        }
    }

    // ── 🌐 Embed / Website ──────────────────────────────────────
    private fun showEmbed(item: MediaItem) {
        // Typed app items are rebuilt as AppItem and routed to their renderer. The first matching
        // flag wins. Untyped items fall through to the plain embedded-app load below.
        when {
            // An embed item carries its own mute flag into the key and the embed page.
            item.isEmbedApp -> {
                // The AppItem takes the screen's current user id, not the item's own.
                renderEmbedApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation, item.isMute)
                return
            }
            item.isPosterMyWallApp -> { renderPosterMyWallApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation, item.isMute); return }
            item.isCanvaApp -> { renderCanvaApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isPageScrollApp -> { renderPageScrollApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleTrafficApp -> { renderGoogleTrafficApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDateApp -> { renderDateApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isClockApp -> { renderClockApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isTimerApp -> { renderTimerApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isCurrenciesApp -> { renderCurrenciesApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isCurrencyApp -> { renderCurrencyApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isFacebookApp -> { renderFacebookApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isFollowUsApp -> { renderFollowUsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDigitalSignsApp -> { renderDigitalSignsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isInspirationalQuotesApp -> { renderInspirationalQuotesApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isNoticeBoardApp -> { renderNoticeBoardApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isWorldClockApp -> { renderWorldClockApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleCalendarApp -> { renderGoogleCalendarApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleSheetsApp -> { renderGoogleSheetsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isTaggboxApp -> { renderTaggboxApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleReviewsApp -> { renderGoogleReviewsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isGoogleTrendsApp -> { renderGoogleTrendsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isQrCodeApp -> { renderQrCodeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isMeetTheTeamApp -> { renderMeetTheTeamApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isStockExchangeApp -> { renderStockExchangeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isStocksApp -> { renderStocksApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isAqiApp -> { renderAqiApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isBuildingDirectoryApp -> { renderBuildingDirectoryApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isAskQuestionApp -> { renderAskQuestionApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            // The video app takes no orientation.
            item.isVimeoApp -> { renderVimeoApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId)); return }
            item.isWeatherApp -> { renderWeatherApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isDigitalMenuApp -> { renderDigitalMenuApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            item.isNewsApp -> { renderNewsApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId), item.orientation); return }
            // The direct YouTube app takes no orientation either.
            item.isDirectYouTubeApp -> { renderDirectYouTubeApp(AppItem(item.apps, item.mediaType, item.mediaTypeId, item.mediaId, currentUserId)); return }
        }
        // Stored so revealWebView applies this item's auto-scroll.
        pendingWebScrollItem = item

        // Fall back to the embedded-app URL when `apps` is missing or blank.
        val url = item.apps?.takeIf { it.isNotBlank() }
            ?: EmbeddedApp.urlFor(item, currentUserId)
        // Neither an apps URL nor a resolvable embedded URL: loader-and-retry path.
        if (url == null) {
            // No URL could be resolved — nothing to render.
            AppLogger.e("PreviewScreen", "Unusable ${item.mediaType} item: mediaID=${item.mediaId} userId=$currentUserId")
            lastRenderedSignature = null
            showError("Invalid app asset")
            scheduleRetry()
            return
        }
        AppLogger.i("PreviewScreen", "${item.mediaType} via embedded app: $url")

        // Setup runs before the loader, so a parked page is resumed and then replaced.
        ensureWebViewReady()
        showLoadingOverlay("Loading app…")
        applyViewOrientation(binding.webView, item.orientation)
        // Captured after the loader's blankWebView has bumped the token.
        val token = ++webViewToken
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        // The client gets the token and this activity, so only the current load can reveal.
        binding.webView.webViewClient = EmbedWebViewClient(token, this)
        // The embedded app is loaded through a fresh-document URL built from the resolved URL.
        binding.webView.loadUrl(EmbeddedApp.freshDocumentUrl(url))
    }

    // ── 📄 Document / URL ────────────────────────
    private fun showDocument(item: MediaItem) {
        // Set before validation, so a valid document gets auto-scroll once revealed.
        pendingWebScrollItem = item
        // Document URLs arrive in fileType.
        val url = item.fileType
        if (url.isNullOrBlank()) {
            AppLogger.e("PreviewScreen", "Document URL is null/blank")
            lastRenderedSignature = null
            showError("No document URL in response")
            scheduleRetry()
            return
        }
        AppLogger.d("PreviewScreen", "Loading document: $url")

        // Setup before the loader, as in the other web paths.
        ensureWebViewReady()
        showLoadingOverlay("Loading document…")
        applyViewOrientation(binding.webView, item.orientation)
        // Captured after the loader's blankWebView increment.
        val token = ++webViewToken
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE

        // The client reveals only for this token's load.
        binding.webView.webViewClient = DocumentWebViewClient(token, this)

        // Documents are shown through the Google Docs viewer
        val viewerUrl = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}"
        // The document URL is percent-encoded into the viewer's url parameter, so its own query
        // characters survive.
        binding.webView.loadUrl(viewerUrl)
    }

    /**
     * Apply an `orientation` value to the view, fitted to the screen box.
     */
    private fun applyViewOrientation(view: View, orientationRaw: String?) {
        // Always the full display box, even for a view that is not full screen.
        val (w, h) = screenBox()
        OrientationFitEngine.applyViewOrientation(view, w, h, orientationRaw)
        AppLogger.d("PreviewScreen", "applyViewOrientation: ${OrientationFitEngine.parseOrientation(orientationRaw)}° box=${w.toInt()}x${h.toInt()}")
    }

    /**
     * Display size in pixels as floats, used as the layout box for rotation and sizing everywhere
     * in this class.
     */
    private fun screenBox(): Pair<Float, Float> {
        val dm = resources.displayMetrics
        // Display metrics may exclude system bars, so this can be smaller than the physical panel.
        return dm.widthPixels.toFloat() to dm.heightPixels.toFloat()
    }

    // ── Remote screen preview ───────────────────────────────────────────────────

    /**
     * Captures the currently-rendered TV window into a bitmap, Base64-encodes it
     * and emits it over the socket. Payloads over the socket size limit are
     * skipped.
     */
    private fun captureAndSendPreview() {
        // A request arriving during teardown is ignored.
        if (isDestroyed || isFinishing) return
        AppLogger.i(TAG, "SendTvPreview — capturing current view for macId=$macId")
        // Runs on the main thread. Only the encoding step moves to a background dispatcher.
        lifecycleScope.launch {
            // Any capture exception aborts the preview. A null bitmap aborts it too, through the
            // elvis branch.
            val bitmap = try {
                captureWindowBitmap()
            } catch (e: Exception) {
                AppLogger.e(TAG, "captureAndSendPreview failed: ${e.javaClass.simpleName} — ${e.message}", e)
                return@launch
            } ?: run {
                AppLogger.w(TAG, "Screen capture produced no bitmap — aborting preview")
                return@launch
            }
            try {
                // JPEG compression and Base64 encoding run off the main thread.
                val encoded = withContext(Dispatchers.Default) { encodeBitmapBase64(bitmap) }
                // Example: a 640×360 JPEG of about 60 KB becomes about 80 000 Base64 characters,
                // well under the 900 000 limit.
                if (encoded.length > SOCKET_MAX_BASE64) {
                    AppLogger.w(
                        TAG,
                        "Preview base64 is ${encoded.length} chars — over the socket " +
                            "limit, skipping to keep the device online"
                    )
                    return@launch
                }
                AppLogger.i(TAG, "Captured screenshot (${encoded.length} base64 chars) — emitting over socket")
                // Sent with isAdded = true over the socket, keyed by this device's MAC id.
                SocketManager.emitScreenPreview(macId, encoded, isAdded = true)
            } catch (e: Exception) {
                AppLogger.e(TAG, "captureAndSendPreview failed: ${e.javaClass.simpleName} — ${e.message}", e)
            }
        }
    }

    /**
     * Scales [bitmap] down to at most [PREVIEW_MAX_WIDTH_PX] wide, keeping its aspect ratio, and
     * returns it as a Base64 JPEG of quality [PREVIEW_JPEG_QUALITY].
     */
    private fun encodeBitmapBase64(bitmap: Bitmap): String {
        // Only wider bitmaps are scaled. A bitmap 640 px wide or less is encoded as it is.
        val scaled = if (bitmap.width > PREVIEW_MAX_WIDTH_PX) {
            // Long arithmetic keeps width × height from overflowing. For example, 1920×1080 gives
            // 1080 × 640 / 1920 = 360, with at least 1 px.
            val height = (bitmap.height.toLong() * PREVIEW_MAX_WIDTH_PX / bitmap.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, PREVIEW_MAX_WIDTH_PX, height, true)
        } else {
            bitmap
        }
        // The JPEG is written to memory, then encoded as a whole.
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, PREVIEW_JPEG_QUALITY, out)
        // Only the scaled copy is recycled here. The caller's bitmap is left as it is.
        if (scaled !== bitmap) scaled.recycle()
        // NO_WRAP produces one line without newline breaks, so length checks count payload
        // characters only.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Grabs a bitmap of the current TV window. When the OS supports PixelCopy
     * (API 26+) we use that. Otherwise, or when PixelCopy yields nothing, we fall
     * back to a canvas composite that draws the view tree into a bitmap.
     *
     * [compositeCapture] manually composites the view tree including
     * TextureView content into a single bitmap.
     */
    private suspend fun captureWindowBitmap(): Bitmap? {
        // Captures the content root, not the whole decor, so system bars are excluded.
        val root = binding.root
        val width = root.width
        val height = root.height
        // Zero size before the first layout means there is nothing to capture.
        if (width <= 0 || height <= 0) return null

        // Try PixelCopy first on API 26+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap = pixelCopyWindow(width, height)
            // A successful PixelCopy includes SurfaceView and hardware-rendered content.
            if (bitmap != null) return bitmap
            // PixelCopy failed — fall through to canvas composite.
            AppLogger.w(TAG, "PixelCopy unavailable on this TV — using canvas composite fallback")
        } else {
            AppLogger.w(TAG, "PixelCopy unavailable on this TV — using canvas composite fallback")
        }

        // Used below API 26 or after a failed PixelCopy.
        return compositeCapture(width, height)
    }

    /**
     * Captures the current window into a bitmap using [PixelCopy] (API 26+).
     */
    private suspend fun pixelCopyWindow(width: Int, height: Int): Bitmap? =
        suspendCancellableCoroutine { continuation ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The root's position in the window locates the copy rectangle.
            val loc = IntArray(2)
            binding.root.getLocationInWindow(loc)
            // Source rectangle in window coordinates, covering exactly the root view.
            val srcRect = Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
            try {
                @Suppress("NewApi")
                PixelCopy.request(
                    window,
                    srcRect,
                    bitmap,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            // Resumes on the main looper with the filled bitmap. The caller owns
                            // it from here.
                            continuation.resume(bitmap)
                        } else {
                            // A failed copy frees its bitmap and yields null, which triggers the
                            // fallback.
                            bitmap.recycle()
                            continuation.resume(null)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (e: Exception) {
                // A throwing request (for example, with no surface) is treated like a failed copy.
                AppLogger.e(TAG, "PixelCopy.request threw: ${e.message}", e)
                bitmap.recycle()
                continuation.resume(null)
            }
        }

    /**
     * Fallback when PixelCopy is unavailable or fails. Draws the entire root
     * view tree into a single bitmap using [Canvas], then re-paints every
     * [TextureView] child with its latest frame.
     *
     * We use [TextureView.getBitmap] to capture each TextureView's current
     * frame, then composite it back onto our canvas bitmap at the correct
     * position.
     */
    private fun compositeCapture(width: Int, height: Int): Bitmap? {
        // Any exception during drawing is logged and yields null.
        return try {
            val root = binding.root
            // ARGB_8888 uses 4 bytes per pixel, so a 1920×1080 capture allocates about 8.3 MB.
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)

            // Draw the background (black) first.
            canvas.drawColor(android.graphics.Color.BLACK)

            // Draw the view tree into the canvas.
            root.draw(canvas)

            // root.draw(canvas) above doesn't include TextureView content, so
            // overlay each TextureView's actual frame.
            overlayTextureViews(root, root, canvas)

            AppLogger.i(TAG, "Composite capture produced ${width}x${height} bitmap")
            // The caller owns the bitmap returned here.
            result
        } catch (e: Exception) {
            AppLogger.e(TAG, "Composite capture failed: ${e.message}", e)
            // A failed composite makes captureAndSendPreview give up on this request.
            null
        }
    }

    /**
     * Recursively walks the view tree looking for [TextureView] instances.
     * For each one found, captures its current frame via [TextureView.getBitmap]
     * and draws it onto the canvas at the correct location.
     */
    private fun overlayTextureViews(
        root: android.view.View,
        node: android.view.View,
        canvas: Canvas
    ) {
        // Walk all children first so we find nested TextureViews inside
        // complex layouts (PlayerView > FrameLayout > TextureView).
        if (node is ViewGroup) {
            // Depth-first: every child is visited before the node itself is checked.
            for (i in 0 until node.childCount) {
                overlayTextureViews(root, node.getChildAt(i), canvas)
            }
        }

        // Only TextureViews need overlaying. Every other view was already drawn by root.draw.
        if (node !is TextureView) return
        // Hidden or zero-sized texture views are skipped.
        if (!node.isShown || node.width <= 0 || node.height <= 0) return

        // Capture the TextureView's current frame.
        val frame = try {
            // Copies the current frame at the view's size. A failure skips this view only.
            node.getBitmap(node.width, node.height)
        } catch (e: Exception) {
            AppLogger.w(TAG, "TextureView.getBitmap failed: ${e.message}")
            return
        } ?: return

        // Compute the offset of this TextureView relative to the root view.
        val loc = IntArray(2)
        // Window coordinates of the view and the root. Their difference places the frame in root
        // space.
        node.getLocationInWindow(loc)
        val rootLoc = IntArray(2)
        root.getLocationInWindow(rootLoc)
        // For example, a view at window x 200 inside a root at x 0 is drawn at dx 200.
        val dx = (loc[0] - rootLoc[0]).toFloat()
        val dy = (loc[1] - rootLoc[1]).toFloat()

        // Drawn over the view tree at its offset, with no paint.
        canvas.drawBitmap(frame, dx, dy, null)
        // The frame copy is freed as soon as it has been drawn.
        frame.recycle()
    }

    /**
     * Applies rotation and fit to the player's TextureView, for the current video size and the
     * item's orientation and resolution mode.
     */
    private fun applyVideoTransform(orientationRaw: String?, resolutionName: String?) {
        // OrientationFitEngine transforms a TextureView's matrix; if the
        // player's surface isn't one, skip the transform.
        val surface = binding.playerView.videoSurfaceView as? TextureView ?: run {
            AppLogger.w(TAG, "applyVideoTransform: playerView's surface isn't a TextureView — skipping")
            return
        }
        // The display box is the fallback size when the surface has not been laid out yet.
        val (screenW, screenH) = screenBox()
        // A laid-out surface uses its own size. Before layout it falls back to the screen size.
        val boxW = if (surface.width > 0) surface.width.toFloat() else screenW
        val boxH = if (surface.height > 0) surface.height.toFloat() else screenH
        // Video width and height are null until the player reports a size, and onVideoSizeChanged
        // reapplies the transform when it does.
        OrientationFitEngine.applyVideoTransform(
            textureView = surface,
            boxW = boxW,
            boxH = boxH,
            videoW = player?.videoSize?.width,
            videoH = player?.videoSize?.height,
            orientationRaw = orientationRaw,
            resolutionName = resolutionName
        )
    }

    // ── Cleanup ─────────────────────────────────────────────────────────────────

    /**
     * Releases the [MediaSession] and drops the reference to the [Player] it
     * wraps.
     */
    private fun releaseMediaSession() {
        // Release failures are logged and ignored. The references are cleared either way.
        try {
            mediaSession?.release()
        } catch (e: Exception) {
            AppLogger.w(TAG, "MediaSession release skipped: ${e.message}")
        }
        // Both are nulled together, so the heartbeat knows to build a new session.
        mediaSession = null
        mediaSessionPlayer = null
    }

    /** Stops + releases both the active and the pending video players. */
    private fun releaseAllPlayers() {
        // The session goes first, so it never wraps a released player.
        releaseMediaSession()
        // Stop before release on the pending player too, so no buffering continues.
        pendingPlayer?.apply { stop(); release() }
        pendingPlayer = null
        // The on-screen player is stopped and released the same way.
        player?.apply { stop(); release() }
        player = null
        // Detaches the view from the released player.
        binding.playerView.player = null
        // Cleared, so the next playVideo for the same URL builds a new player.
        currentVideoSignature = null
    }

    // ── Re-pairing ─────────────────────────────────────────────────────────────

    /**
     * Called once the device has been unpaired: shows a "Loading..." state and
     * returns to MainActivity.
     */
    private fun handleUnpaired(otpCode: String?) {
        // Runs once. Repeat calls, or calls during teardown, return here.
        if (isReturningToPairing || isDestroyed || isFinishing) return
        // Set first, so the watchers and fetch follow-ups stop treating this screen as live.
        isReturningToPairing = true
        showLoadingOverlay("Loading…")
        // Navigation happens right away.
        returnToPairing(otpCode)
    }

    /**
     * Cancels the pending retry, clears cached assignment data, disconnects
     * the socket, and navigates back to [MainActivity] with the latest OTP so
     * the user can re-pair.
     */
    private fun returnToPairing(otpCode: String?) {
        AppLogger.i(
            TAG,
            "Returning to MainActivity for re-pairing (code=${if (otpCode.isNullOrBlank()) "none" else "***"})"
        )
        // Cleared before navigation, so readers see the preview as gone at once.
        isShowing = false
        // No retry may fire during or after the hand-over.
        retryJob?.cancel()
        // Clear cached assignment
        DeviceUtils.clearLastAssignment(this)
        // Disconnect socket
        SocketManager.disconnect()
        // The flags start MainActivity in a fresh task, with this activity's task cleared.
        val intent = Intent(this, MainActivity::class.java).apply {
            // The back stack is emptied, so Back can't return to this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            // The pairing code is passed on only when the server sent one.
            if (!otpCode.isNullOrBlank()) putExtra("extra_pairing_code", otpCode)
        }
        startActivity(intent)
        // finish leads to onDestroy, which sees isReturningToPairing set.
        finish()
    }

    // ── Error / retry ────────────────────────────────────────────────────
    // A failed poll is recoverable:
    //
    //   • Content already on the screen (and not rate-limited) → stay silent,
    //     keep showing it and wait for the socket.
    //   • Nothing on screen yet → a loading overlay, never an error card, and
    //     a retry with back-off capped at 2 min (or the server's Retry-After
    //     on a 429).

    /**
     * Recoverable failure — re-fetch after a back-off. Every 3rd attempt
     * fetches with `register=true`.
     */
    internal fun scheduleRetry(error: Throwable? = null) {
        // Off air there is nothing to fetch for, and the operating-hours watcher brings the screen
        // back.
        if (!isOnAir) {
            AppLogger.d("PreviewScreen", "Off-air — not scheduling a retry")
            return
        }

        // Only HTTP errors carry a status code. Other failures leave http null.
        val http = error as? HttpException
        val isRateLimited = http?.code() == 429

        // Content already on screen and not rate-limited: keep it and wait for the socket.
        if (hasContentOnScreen && !isRateLimited) {
            AppLogger.d("PreviewScreen", "Content is playing — no retry scheduled, waiting for the socket")
            return
        }

        // Counted before use: the first retry is #1.
        retryCount++
        val register = retryCount % REGISTER_EVERY_NTH_RETRY == 0
        // Retry-After in seconds, read on a 429 only. For example, "5" gives 5 000 ms and "1"
        // gives the 3 000 ms floor. A non-numeric value, such as an HTTP date, yields null and
        // falls back to the back-off.
        val retryAfterMs = http?.takeIf { it.code() == 429 }
            ?.response()?.headers()?.get("Retry-After")
            ?.trim()
            ?.toLongOrNull()
            ?.let { (it * 1_000L).coerceAtLeast(RATE_LIMIT_MIN_MS) }
        // Example: retries 1–4 wait 10 s, 20 s, 40 s and 80 s, then 80 s each time. Retries 3, 6,
        // 9 … register.
        val backoffMs = retryAfterMs ?: minOf(RETRY_DELAY_MS shl (retryCount - 1).coerceAtMost(3), RETRY_MAX_DELAY_MS)

        // Only one retry pending: a newer call replaces the previous one.
        retryJob?.cancel()
        retryJob = lifecycleScope.launch {
            AppLogger.d(
                "PreviewScreen",
                "Retry #$retryCount scheduled in ${backoffMs / 1000}s " +
                    "(register=$register, http=${http?.code()})"
            )
            delay(backoffMs)
            AppLogger.i("PreviewScreen", "Retrying fetch now (register=$register)…")
            // Runs through requestFetch, so it still respects the 3.5 s window.
            requestFetch(register)
        }
    }

    /**
     * Blank screen + loader: pauses the legacy player and every section
     * controller, hides the visual layers and shows the loader.
     */
    private fun showLoadingOverlay(msg: String = "Loading…") {
        // Replaces every visible content layer with the loader. Sections and the player are paused
        // rather than released, so they can resume.
        AppLogger.d("PreviewScreen", "UI → LOADING OVERLAY ($msg) — blanking screen")
        // False here makes later fetch failures show the loader, lets retries arm, and stops app
        // keep-up checks from matching.
        hasContentOnScreen = false
        // Paused, not stopped, so an unchanged video resumes from the same position.
        player?.pause()
        sectionControllers.forEach { it.pause() }
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        // Hides every app box and the WebView. A parked design stays paused.
        blankWebView()
        binding.layoutLoading.visibility = View.VISIBLE
        binding.layoutError.visibility = View.GONE
        dotsHandle?.resume()
        // The loader is now visible, so composition audio is gated off.
        updateCompositionAudioGate()
    }

    // ── Content tracking + fade transitions ─────────────────────────────

    /** Hide loading + error layers and mark content as live. */
    internal fun hideOverlays() {
        // Called whenever any content becomes visible, whatever its kind.
        AppLogger.d("PreviewScreen", "UI → CONTENT (overlays hidden)")
        // Content is live: retries are skipped and unchanged apps can be kept.
        hasContentOnScreen = true
        // A visible result ends the back-off sequence, so the next failure starts again at 10 s.
        retryCount = 0
        binding.layoutLoading.visibility = View.GONE
        binding.layoutError.visibility = View.GONE
        dotsHandle?.pause()
        // With the loader gone, audio may play if the sections aren't all loading.
        updateCompositionAudioGate()
    }

    /** Fade a layer in from transparent over 300 ms. */
    internal fun fadeInContent(view: View) {
        // Cancels a running fade first, so the new one starts from 0.
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        // Fades to fully opaque over 300 ms.
        view.animate().alpha(1f).setDuration(TRANSITION_FADE_MS).start()
    }

    /** Show the in-app capability notice for a permanent format-decode ceiling error. */
    private fun announceDecodeLimit(error: PlaybackException, owner: String) {
        // Only permanent format limits are announced. Transient playback errors are not.
        if (!SectionController.isPermanentlyUnsupportedFormat(error)) return
        val stream = (error as? ExoPlaybackException)?.rendererFormat
        // Missing format values are passed as null or −1 to DecoderCapability.explain.
        val msg = DecoderCapability.explain(stream?.sampleMimeType, stream?.width ?: -1, stream?.height ?: -1)
        AppLogger.e("PreviewScreen", "$msg (panel ceiling: ${DecoderCapability.maxLabel()})")
        // The notice is owned by the video URL, so clearUnless keeps it while that URL stays up.
        ScreenNotice.show(this, "main", owner, msg)
    }

    /**
     * Reports a recoverable problem: logs it and shows the loader instead of
     * an error card, matching [showLoadingOverlay]. The caller schedules the retry.
     */
    internal fun showError(msg: String) {
        // Never shows an error card. The screen falls back to the loader.
        AppLogger.w(
            "PreviewScreen",
            "Recoverable problem: $msg — showing loader instead of an error card; caller schedules the retry"
        )
        // Callers call scheduleRetry afterwards, and it arms because this sets hasContentOnScreen
        // false.
        showLoadingOverlay("Loading media…")
    }

    // ── Stop / Resume for real-time + socket lifecycle ──────────────────

    override fun onStart() {
        // The first start only marks the screen as showing. Later starts also refetch.
        super.onStart()
        // Set on every start, including the first.
        isShowing = true
        // Re-shows any persistent notice after returning to the foreground.
        ScreenNotice.restore(this)
        // onCreate already fetched, so the first start skips the fetch.
        if (isFirstStart) {
            isFirstStart = false
        } else {
            // Returning from background — pull fresh data immediately.
            AppLogger.i("PreviewScreen", "Returned to foreground — re-fetching for real-time data")
            // Not registering. The 3.5 s window applies.
            requestFetch()
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared when the activity leaves the foreground, so other code can tell the preview
        // isn't showing.
        isShowing = false
    }

    /**
     * Pauses all playback surfaces and releases the wake lock. Nothing is torn down, so onResume
     * can continue where it stopped.
     */
    override fun onPause() {
        super.onPause()
        // Released only if held, so a lock that failed to acquire isn't released twice.
        wakeLock?.let { if (it.isHeld) it.release() }
        player?.pause()
        sectionControllers.forEach { it.pause() }
        youTubeLayer?.pause()
        CompositionAudio.pause()
        webAutoScroll.stop()
        // Suspends the WebView's timers and media while in the background.
        if (webViewInitialized) binding.webView.onPause()
        AppLogger.d("PreviewScreen", "Paused")
    }

    /**
     * Mirrors onPause: re-acquires the wake lock and resumes every playback surface.
     */
    override fun onResume() {
        super.onResume()
        // Acquired again on every resume. onPause releases it each time.
        wakeLock?.acquire()
        player?.play()
        sectionControllers.forEach { it.resume() }
        youTubeLayer?.resume()
        CompositionAudio.resume()
        if (webViewInitialized) binding.webView.onResume()
        // Restarts the auto-scroll preset that onPause stopped.
        pendingWebScrollItem?.let {
            // Resuming must never START a preset on an invisible <webview>.
            if (binding.webView.visibility == View.VISIBLE) {
                // Applied only while the WebView is visible.
                webAutoScroll.applyFor(it, binding.webView, SectionController.detectKind(it))
            }
        }
        AppLogger.d("PreviewScreen", "Resumed")
    }

    /**
     * Final teardown: cancels the coroutines, releases sections, players and the session, and
     * destroys the WebView.
     */
    override fun onDestroy() {
        // The jobs are cancelled after super.onDestroy, but lifecycleScope has also been cancelled
        // by now.
        super.onDestroy()
        keepAliveJob?.cancel()
        revalidateJob?.cancel()
        webViewFlushJob?.cancel()
        dayChangeJob?.cancel()
        releaseMediaSession()
        contentScheduleJob?.cancel()
        eventScheduleJob?.cancel()
        operatingHoursJob?.cancel()
        webRevealJob?.cancel()
        directAppJob?.cancel()
        retryJob?.cancel()
        dotsHandle?.cancel()
        releaseComposition()
        releaseAllPlayers()
        // Stops any load in progress before the WebView is destroyed.
        binding.webView.stopLoading()
        // The WebView is destroyed even if it was never initialised.
        binding.webView.destroy()

        if (isReturningToPairing) {
            // The pairing screen now owns the socket — leave it connected.
            AppLogger.i("PreviewScreen", "Destroyed — handing socket over to the pairing screen")
        } else {
            SocketManager.disconnect()
            AppLogger.i("PreviewScreen", "Destroyed — players released, socket disconnected")
        }
    }

    // ── YouTube bridge: called on the main thread for the load that is still current ──

    /** The IFrame API is up, so the watchdog may reveal the page without a playing signal. */
    private fun handleApiReady() {
        AppLogger.d("PreviewScreen", "YouTube API up")
        // Lets the watchdog reveal the page even before a playing signal arrives.
        youTubeApiUp = true
    }

    /** The IFrame API never loaded: keep the loader up, say so on the TV and arm a reload. */
    private fun handleApiFailed(reason: String) {
        // Called when the page reports the IFrame API never loaded.
        AppLogger.e("PreviewScreen", "YouTube IFrame API never loaded — $reason")
        youTubeApiFailed = true
        // Stored under the shared "main" key, with "youtube" as owner.
        ScreenNotice.show(this, NOTICE_KEY, "youtube", YOUTUBE_UNREACHABLE_NOTICE)
        // Arms a reload tied to the current load's token.
        scheduleYouTubeRecovery(webViewToken)
    }

    /** Playback started: clear an earlier failure and its notice, reset the back-off, reveal now. */
    private fun handlePlaying() {
        AppLogger.i("PreviewScreen", "YouTube playing")
        // Playing implies the API is up.
        youTubeApiUp = true
        youTubeApiFailed = false
        ScreenNotice.clear(this, NOTICE_KEY)
        // Success resets the back-off to 60 s.
        youTubeRetryDelayMs = YOUTUBE_RECOVERY_RETRY_MS
        // Reveals now instead of waiting for the watchdog.
        revealWebView()
    }

    /** The player reported an error: arm a reload of the same item. */
    private fun handleError(code: String) {
        AppLogger.e("PreviewScreen", "YouTube error $code — scheduling a reload")
        // Uses the current token, so a newer load cancels this reload.
        scheduleYouTubeRecovery(webViewToken)
    }

    /**
     * JavaScript interface exposed to YouTube pages as DisployYT. Each call hops to the main
     * thread and runs only if the WebView load it came from is still current.
     */
    private inner class YouTubeBridge {
        /**
         * These methods are called on the WebView's JavaScript bridge thread, not the main thread.
         */
        @JavascriptInterface
        fun onApiReady(arg: String) {
            // The token is read when the page calls in. A load started before the main-thread hop
            // makes the call stale.
            val token = webViewToken
            // lifecycleScope runs on the main thread, so the handler can touch views.
            lifecycleScope.launch {
                // A newer load or a blank has replaced the page that sent this signal.
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleApiReady()
            }
        }

        @JavascriptInterface
        fun onApiFailed(reason: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleApiFailed(reason)
            }
        }

        @JavascriptInterface
        fun onPlaying(arg: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handlePlaying()
            }
        }

        @JavascriptInterface
        fun onError(code: String) {
            val token = webViewToken
            lifecycleScope.launch {
                if (token != webViewToken) return@launch
                this@PreviewActivity.handleError(code)
            }
        }
    }
}
