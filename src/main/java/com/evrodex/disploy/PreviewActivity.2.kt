package com.evrodex.disploy

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CanvaApp
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.DiagnosticGesture
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.WebViewScroll
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PreviewActivity : FragmentActivity() {

    companion object {

        /** Background re-check interval for the live assignment. */
        private const val REVALIDATE_INTERVAL_MS = 3 * 60 * 1000L   // 3 min
        /** Keep-alive heartbeat interval. */
        private const val KEEP_ALIVE_INTERVAL_MS  = 60 * 1000L
    }

    /** Periodic background re-check of the assignment while content is on screen —
     *  see [startRevalidateWatch]. */
    private var revalidateJob: Job? = null

    /** Ticker that keeps the screen from sleeping by cycling [android.view.View.setKeepScreenOn]
     *  and poking the Media3 [MediaSession] — see [startKeepAliveHeartbeat]. */
    private var keepAliveJob: Job? = null
    private var webViewInitialized = false
    private var player: ExoPlayer? = null

    /** Content signature currently on screen; cleared when a fetch fails with nothing shown. */
    private var lastRenderedSignature: String? = null

    /** Section controllers for the current screen; also offered remote scroll keys. */
    private val sectionControllers: MutableList<SectionController> = mutableListOf()

    /** Re-armed when the socket reports ScreenConnected. */
    private var groupResyncRequested = false

    /** Set when the socket reports ScreenConnected; cleared after a successful fetch. */
    private var audioRestartRequested = false

    /** MediaSession built by the keep-alive heartbeat for the current [player]. */
    private var mediaSession: MediaSession? = null

    /** Which [player] instance [mediaSession] was built against. The heartbeat releases the
     *  session and builds a new one when this no longer matches the live player. */
    private var mediaSessionPlayer: Player? = null

    /** While set, the periodic revalidation skips its re-fetch. */
    private var isReturningToPairing = false

    /** True once something has actually been rendered on screen. While set, a refresh keeps
     *  the current content up instead of showing the loader, and a failed fetch leaves it
     *  in place. */
    private var hasContentOnScreen = false

    /** Gates the keep-alive heartbeat. */
    private var isOnAir = true

    private lateinit var binding: ActivityPreviewBinding

    private var macId: String = ""

    private fun startRevalidateWatch() {
        // Any earlier loop is cancelled so that repeated calls never run two loops at once.
        revalidateJob?.cancel()
        revalidateJob = lifecycleScope.launch {
            while (isActive) {
                // The first re-check runs one full interval (3 min) after start, never
                // immediately.
                delay(REVALIDATE_INTERVAL_MS)
                // Nothing is re-fetched while the screen is empty or while it is returning to
                // pairing.
                if (hasContentOnScreen && !isReturningToPairing) {
                    AppLogger.d("PreviewScreen", "Periodic revalidation — re-checking assignment behind live content")
                    // Revalidation goes through GeneratePreview, which re-registers the device,
                    // instead of refreshScreen.
                    requestFetch(register = true)
                }
            }
        }
    }

    private fun startKeepAliveHeartbeat() {
        // Any earlier heartbeat is cancelled so that repeated calls never stack tickers.
        keepAliveJob?.cancel()
        keepAliveJob = lifecycleScope.launch {
            while (isActive) {
                delay(KEEP_ALIVE_INTERVAL_MS)
                // The heartbeat only acts while content is shown and the screen is on air.
                // Otherwise it sleeps until the next minute.
                if (hasContentOnScreen && isOnAir) {
                    AppLogger.d("PreviewScreen", "Keep-alive heartbeat — poking system to prevent idle standby")
                    // The flag, alpha and session work are queued on the decor view's message
                    // queue.
                    window?.decorView?.let { view ->
                        view.post {
                            // Flipping the flag off and then on re-asserts it, even when it was
                            // already true.
                            view.keepScreenOn = false
                            view.keepScreenOn = true
                            // Nudge alpha slightly so the window is redrawn
                            view.alpha = if (view.alpha > 0.99f) 0.985f else 1.0f
                            val currentPlayer = player
                            if (currentPlayer != null) {
                                // The check compares object identity, so a session built for an
                                // earlier player is released and never bound to a new player
                                // instance.
                                if (mediaSession != null && mediaSessionPlayer !== currentPlayer) {
                                    releaseMediaSession()
                                }
                                // No session is built while the player is idle. If building
                                // throws, mediaSession stays null, the player link is cleared, and
                                // the next heartbeat tries again.
                                if (mediaSession == null && currentPlayer.playbackState != Player.STATE_IDLE) {
                                    try {
                                        mediaSession = MediaSession.Builder(this@PreviewActivity, currentPlayer)
                                            .setId("disploy-${SystemClock.uptimeMillis()}-${System.identityHashCode(currentPlayer)}")
                                            .build()
                                        mediaSessionPlayer = currentPlayer
                                    } catch (e: Exception) {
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

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Heartbeat: immediate reset of keep-alive to prevent standby during active use
        window?.decorView?.keepScreenOn = false
        window?.decorView?.keepScreenOn = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Diagnostic key sequences are consumed first and never reach the scroll handling.
        if (DiagnosticGesture.onKeyEvent(this, event)) return true
        // Drive scroll explicitly for visible web content before the normal key dispatch runs.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val delta = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> 2f
                KeyEvent.KEYCODE_DPAD_DOWN  -> -2f
                // Page and channel keys move three times as far as the D-pad: 6 against 2.
                KeyEvent.KEYCODE_PAGE_UP,
                KeyEvent.KEYCODE_CHANNEL_UP   -> 6f
                KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> -6f
                else -> 0f
            }
            // Only consume the key when a web surface actually scrolled; otherwise the
            // normal focus/key dispatch proceeds.
            if (delta != 0f && scrollActiveWeb(delta)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Routes a remote scroll to the main WebView when it is showing, otherwise to the
     *  first section controller that can scroll. */
    private fun scrollActiveWeb(delta: Float): Boolean {
        // The main WebView takes precedence. Sections are tried only when it is uninitialised or
        // not visible.
        if (webViewInitialized && binding.webView.visibility == View.VISIBLE) {
            return WebViewScroll.scroll(binding.webView, delta)
        }
        // any() stops at the first section that scrolls, so one key scrolls at most one section.
        return sectionControllers.any { it.scrollWeb(delta) }
    }

    // ── SocketManager: real-time media-sync ──────────────────────────────────

    /**
     * Connects to the Socket.IO server, registers the mediaSynced and preview-request
     * listeners, and joins with this screen's Mac ID.
     */
    private fun connectSocket() {
        AppLogger.i("PreviewScreen", "Connecting socket for live assignment updates...")
        SocketManager.setOnMediaSynced { groupId, synced ->
            onMediaSynced(groupId, synced)
        }
        SocketManager.setOnPreviewRequest {
            captureAndSendPreview()
        }
        SocketManager.connect(macId) {
            // ScreenConnected for this screen
            runSocketRefresh()
        }
    }

    private fun runSocketRefresh() {
        AppLogger.i("PreviewScreen", "ScreenConnected for this screen — re-fetching media")
        // Both flags are raised before the fetch starts, so they are already set when the response
        // is rendered.
        groupResyncRequested = true
        audioRestartRequested = true
        // Force a genuine re-fetch
        CanvaApp.forget()
        // Show a clean state — the layout or pairing UI will replace this once data arrives
        showLoadingOverlay("Refreshing…")
        requestFetch()
    }

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Fetches the screen's content and renders it. register=false → refreshScreen with the
     * Mac ID; register=true → GeneratePreview (re-registers the device).
     */
    fun fetchAndRender(register: Boolean = false) {
        // The Mac ID is read once, when this is called, and is not re-read when the coroutine
        // runs.
        val devId = macId  // capture
        lifecycleScope.launch {
            // Only show a loading gap if nothing is already up. When the refresh happens
            // behind live content, keep it playing and let renderResponse() swap it.
            if (!hasContentOnScreen) showLoadingOverlay("Loading media…")
            else AppLogger.d("PreviewScreen", "Refreshing behind live content — keeping it up, no loader")
            try {
                val data = if (register) {
                    AppLogger.i("PreviewScreen", "POST GeneratePreview (re-registering device)")
                    NetworkClient.apiService.generatePreview(DeviceUtils.buildPreviewRequest(this@PreviewActivity)).also {
                        // This is marked only after generatePreview returns without throwing.
                        DeviceUtils.markDeviceInfoReported(this@PreviewActivity)
                    }
                } else {
                    AppLogger.i("PreviewScreen", "POST refreshScreen → {macid: $devId}")
                    NetworkClient.apiService.refreshScreen(ScreenRefreshRequest(devId))
                }
                AppLogger.i("PreviewScreen", "Response: status=${data.status}, tempId=${data.tempId}, otp='${data.otp}', mediaCount=${data.data?.size}")
                // Remember the assignment for paired screens only.
                if (data.isPaired) DeviceUtils.saveLastAssignment(this@PreviewActivity, data)
                // An exception thrown while rendering is also caught below and schedules a retry.
                renderResponse(data)
                // This is cleared only after a fetch and render succeed, so a failed fetch leaves
                // the request set for the retry.
                audioRestartRequested = false
            } catch (e: Exception) {
                AppLogger.e("PreviewScreen", "Fetch failed: ${e.javaClass.simpleName} — ${e.message}", e)
                if (!hasContentOnScreen) {
                    // When content is already up, the signature is kept, so the next successful
                    // render can still compare against what is showing.
                    lastRenderedSignature = null  // wipe content — next render starts fresh
                    showLoadingOverlay("Loading media…")
                }
                // else: keep the current working content on screen (no flash).
                scheduleRetry(e)
            }
        }
    }

}
