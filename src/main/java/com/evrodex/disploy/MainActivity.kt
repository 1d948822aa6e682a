package com.evrodex.disploy

import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.evrodex.disploy.data.billing.LicenseGate
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.databinding.ActivityMainBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.DiagnosticGesture
import com.evrodex.disploy.utils.DotsLoader
import com.evrodex.disploy.utils.enableDoubleBackToExit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class MainActivity : FragmentActivity() {

    private lateinit var binding: ActivityMainBinding
    private var macId: String = ""
    private var fetchJob:       Job? = null
    private var retryJob:       Job? = null
    private var keepAliveJob:   Job? = null
    private var retryAttempt        = 0
    // Set as soon as a pairing code reaches the UI (hand-over or live screen), and
    // never overwritten — the displayed code always stays the first one received.
    private var displayedOtp: String? = null
    private var wakeLock: PowerManager.WakeLock? = null
    // Last time a socket event triggered a pairing status re-check; used to
    // collapse bursts of events into a single API call.
    private var lastPairingCheckAtMs = 0L

    companion object {
        const val SCREEN = "PairingScreen"

        // Backoff floor/cap for the retry loop.
        const val RETRY_BASE_MS  =  10_000L
        const val RETRY_MAX_MS   = 120_000L
        const val RATE_LIMIT_BACKOFF_MS = 60_000L

        // Minimum gap between two pairing re-checks triggered by socket events.
        const val MIN_PAIRING_CHECK_INTERVAL_MS = 800L

        // Key for the pairing code handed over from PreviewActivity — preferred over a fresh fetch
        const val EXTRA_PAIRING_CODE = "extra_pairing_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen and app alive
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // Initialize wake lock
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "Disploy:KeepScreenOn"
        )

        // If PreviewActivity is already showing, skip startup entirely and bow out
        // before binding the view, starting DotsLoader, connecting the socket, or
        // fetching a pairing code.
        if (PreviewActivity.isShowing) {
            AppLogger.w(SCREEN, "PreviewActivity already active — skipping startup, finishing")
            // Finishing from onCreate skips onResume, so the wake lock created above is never
            // acquired on this path.
            finish()
            return
        }

        AppLogger.i(SCREEN, "==============================")
        AppLogger.i(SCREEN, "  DISPLOY APP — STARTING UP  ")
        AppLogger.i(SCREEN, "==============================")

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        DotsLoader.start(*arrayOf(binding.dot1, binding.dot2, binding.dot3))
        enableDoubleBackToExit()

        macId = DeviceUtils.getDeviceId(this)
        AppLogger.d(SCREEN, "Device macId: $macId")
        DeviceUtils.logDeviceInfo()

        lifecycleScope.launch {
            // Every status other than NOT_ENTITLED, not just an explicit entitled one, continues
            // into pairing.
            when (LicenseGate.check(this@MainActivity)) {
                LicenseGate.Status.NOT_ENTITLED -> {
                    // No valid subscription for this screen — pairing doesn't make
                    // sense until one exists.
                    AppLogger.w(SCREEN, "No active subscription for this screen — showing plans")
                    startActivity(Intent(this@MainActivity, SubscriptionActivity::class.java))
                    finish()
                }
                else -> startPairingFlow()
            }
        }
    }

    /**
     * Picks up a pairing code handed over from PreviewActivity when one exists.
     * Otherwise launches a cached paired assignment directly if the device info
     * hasn't changed, and falls back to fetchAndDecide() in every other case.
     */
    private fun startPairingFlow() {
        val handedOverCode = intent.getStringExtra(EXTRA_PAIRING_CODE)
        // A blank extra is treated the same as no extra and falls through to the cache or a fresh
        // fetch.
        if (!handedOverCode.isNullOrBlank()) {
            AppLogger.i(SCREEN, "Pairing code handed over from PreviewActivity: $handedOverCode")
            // The handed-over code is shown without any API call, and the socket alone moves the
            // screen on once it is paired.
            setUiOtp(handedOverCode)
            connectSocketForPairing()
        } else {
            // Launch straight into the preview on a cached paired assignment; without
            // one, or when the device info changed, go through the live round.
            val cached = DeviceUtils.getLastAssignment(this)
            // A cached assignment is used only if it is paired and the device info hasn't changed
            // since it was last reported. Otherwise the server is asked again.
            if (cached != null && cached.isPaired && !DeviceUtils.deviceInfoChanged(this)) {
                AppLogger.i(SCREEN, "Memory hit — launching cached assignment instantly")
                launchPreview(cached)
            } else {
                fetchAndDecide()
            }
        }
    }

    /**
     * Loading → calls generatePreview → decides next UI state:
     *   Not paired + otp present → show OTP + connect socket
     *   Already paired → save memory cache → launch PreviewActivity
     *   Anything else → schedule a retry
     */
    fun fetchAndDecide() {
        // Cancels any fetch still in flight so two responses can't race to set the UI or launch
        // the preview twice.
        fetchJob?.cancel()
        fetchJob = lifecycleScope.launch {
            setUiLoading()
            try {
                val request = DeviceUtils.buildPreviewRequest(this@MainActivity)
                AppLogger.i(SCREEN, "POST GeneratePreview → $request")

                val response = NetworkClient.apiService.generatePreview(request)
                AppLogger.i(
                    SCREEN,
                    "Response: status=${response.status}, otp='${response.otp}', " +
                    "tempId=${response.tempId}, mediaCount=${response.data?.size}"
                )

                // Any response that parses, even an unexpected one, restarts the backoff at 10s.
                retryAttempt = 0   // reset retry counter on any successful call

                // Record that the current device info has been reported.
                DeviceUtils.markDeviceInfoReported(this@MainActivity)

                // A pairing code wins over the paired check, so a response carrying both shows the
                // code and waits on the socket.
                val pairingCode = response.extractPairingCode()
                when {
                    pairingCode != null -> {
                        AppLogger.i(SCREEN, "Not paired — OTP: $pairingCode (tempId=${response.tempId})")
                        setUiOtp(pairingCode)
                        connectSocketForPairing()
                    }

                    response.isPaired -> {
                        // Fully paired — cache the assignment and launch directly
                        AppLogger.i(SCREEN, "Already paired — saving to memory and launching PreviewActivity")
                        DeviceUtils.saveLastAssignment(this@MainActivity, response)
                        launchPreview(response)
                    }

                    else -> {
                        AppLogger.w(SCREEN, "Unexpected response state — $response")
                        scheduleAutoRetry(null)
                    }
                }

            } catch (e: Exception) {
                AppLogger.e(SCREEN, "API call failed: ${e.javaClass.simpleName} — ${e.message}")
                scheduleAutoRetry(e)
            }
        }
    }

    /**
     * Re-checks pairing status while the screen is in the unpaired/OTP-displayed
     * state — triggered by a ScreenConnected socket event for this screen. Calls
     * refreshScreen and launches PreviewActivity once the screen reports paired.
     */
    private fun pollPairingStatus() {
        lifecycleScope.launch {
            try {
                val request  = ScreenRefreshRequest(macId)
                val response = NetworkClient.apiService.refreshScreen(request)
                AppLogger.d(SCREEN, "Pairing check: status=${response.status}, otp='${response.otp}', tempId=${response.tempId}")
                if (response.isPaired) {
                    AppLogger.i(SCREEN, "Screen is now paired — launching PreviewActivity")
                    // Nothing but a paired response leaves this screen. Other statuses and errors
                    // keep the current code displayed.
                    launchPreview(response)
                }
                // Not paired yet — stay on the OTP screen, keep waiting for the next event.
            } catch (e: Exception) {
                AppLogger.d(SCREEN, "Pairing check failed (still waiting): ${e.message}")
                // Non-fatal — the next socket event triggers another check.
            }
        }
    }

    /**
     * Schedules an automatic retry after a failed API call.
     *
     * Delay sequence: 10s → 20s → 40s → 80s, then repeats at 80s (never above 120s).
     * Exception: HTTP 429 (rate-limited) always waits 60s regardless of attempt number.
     * On any success the retry chain is reset to attempt 0.
     */
    private fun scheduleAutoRetry(cause: Exception?) {
        // Incremented before the delay is computed, so the first retry uses attempt 1 (shift 0,
        // 10s). Only a successful API call in fetchAndDecide resets it to 0.
        retryAttempt++

        val delayMs: Long = if (cause is HttpException && cause.code() == 429) {
            RATE_LIMIT_BACKOFF_MS
        } else {
            // The shift is capped at 3, so the delays are 10s, 20s, 40s, then 80s for every later
            // attempt (10_000 shl 3 = 80_000). RETRY_MAX_MS (120s) is never reached by this
            // formula.
            val backoff = RETRY_BASE_MS shl (retryAttempt - 1).coerceAtMost(3)
            backoff.coerceAtMost(RETRY_MAX_MS)
        }

        // Integer division, so 10_000 ms is logged as 10s.
        val delaySec = delayMs / 1_000
        AppLogger.w(SCREEN, "Auto-retry #$retryAttempt in ${delaySec}s (http=${(cause as? HttpException)?.code()})")

        // Only one retry may be pending, so a later failure replaces the earlier countdown instead
        // of stacking a second fetch.
        retryJob?.cancel()
        retryJob = lifecycleScope.launch {
            delay(delayMs)
            // Re-checked after the delay so a job cancelled during its wait never starts a fetch.
            if (isActive) fetchAndDecide()
        }
    }

    /**
     * Connects the socket to wait for a pairing event. Each ScreenConnected event
     * for this screen (debounced) triggers a pairing status re-check against the
     * API — the socket payload itself is ignored.
     */
    private fun connectSocketForPairing() {
        AppLogger.i(SCREEN, "Connecting socket — waiting for pairing event")
        startKeepAliveHeartbeat()
        SocketManager.connect(macId) {
            // Debounce: events arriving within MIN_PAIRING_CHECK_INTERVAL_MS of the
            // last check are ignored so a burst results in a single API call.
            val nowMs = System.currentTimeMillis()
            // lastPairingCheckAtMs starts at 0, so the first event always passes the debounce.
            val sinceLast = nowMs - lastPairingCheckAtMs
            if (sinceLast < MIN_PAIRING_CHECK_INTERVAL_MS) {
                AppLogger.d(SCREEN, "ScreenConnected for this screen — ignoring, checked ${sinceLast}ms ago")
                return@connect
            }
            // The timestamp is taken before the API call, so a burst is measured from the moment
            // the first check started, not from when it finished.
            lastPairingCheckAtMs = nowMs
            AppLogger.i(SCREEN, "ScreenConnected socket event received for this screen — re-checking API")
            pollPairingStatus()
        }
    }

    private fun launchPreview(response: GeneratePreviewResponse) {
        if (isFinishing) return
        // Drops the socket callback first so events arriving during the hand-off can't start
        // another pairing check or a second preview launch.
        SocketManager.clearCallback()
        retryJob?.cancel()
        keepAliveJob?.cancel()
        // With no heartbeat left set, onDestroy knows the socket callback is no longer this screen's.
        keepAliveJob = null

        val intent = Intent(this, PreviewActivity::class.java).apply {
            putExtra("extra_response", response)
            putExtra("extra_mac_id", macId)
        }
        startActivity(intent)
        // The activity finishes right after starting the preview, so it isn't left in the back
        // stack.
        finish()

        AppLogger.i(SCREEN, "Launched PreviewActivity — MainActivity finishing")
    }

    // ── UI state transitions ──────────────────────────────────────────────────

    private fun setUiLoading() {
        AppLogger.d(SCREEN, "UI → LOADING")
        // The heartbeat runs only while a code is displayed. Loading stops it, and setUiOtp or
        // connectSocketForPairing start it again.
        keepAliveJob?.cancel()
        binding.layoutPairArt.visibility = View.GONE
        binding.layoutLoading.visibility  = View.VISIBLE
        binding.layoutOtp.visibility      = View.GONE
        binding.layoutErrorOverlay.visibility = View.GONE
    }

    private fun setUiOtp(code: String) {
        // Only ever show one pairing code — the first one received. A later pairing
        // code must never replace or stack with what's already on screen.
        if (displayedOtp != null) {
            // A repeat of the same code returns silently, and only a different code is logged.
            if (displayedOtp != code) {
                AppLogger.w(SCREEN, "Ignoring new pairing code '$code' — '$displayedOtp' is already on screen and stays")
            }
            return
        }
        AppLogger.d(SCREEN, "UI → OTP ($code)")
        displayedOtp = code
        // With a code on screen, a pending retry would only replace this state with the loading
        // screen, so it is cancelled.
        retryJob?.cancel()
        startKeepAliveHeartbeat()

        binding.layoutPairArt.visibility = View.VISIBLE
        binding.layoutLoading.visibility   = View.GONE
        binding.layoutOtp.visibility       = View.VISIBLE
        binding.tvOtp.text                = code
        binding.layoutErrorOverlay.visibility  = View.GONE
        binding.tvRetryStatus.visibility  = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Acquired on each resume and released on pause, so the lock is held only while the
        // activity is in the foreground.
        wakeLock?.acquire()
    }

    override fun onPause() {
        super.onPause()
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    /**
     * Periodically calls keepScreenOn false/true toggle every 60 seconds
     * to re-assert screen awake state.
     */
    private fun startKeepAliveHeartbeat() {
        // Both setUiOtp and connectSocketForPairing call this, and the guard keeps them from
        // starting a second loop.
        if (keepAliveJob?.isActive == true) return
        keepAliveJob = lifecycleScope.launch {
            while (isActive) {
                // The first toggle happens only after a full 60s, not at start.
                delay(60_000)
                // The view changes are queued on the decor view's thread. The window may already
                // be gone after finish, hence the null-safe calls.
                window?.decorView?.post {
                    window?.decorView?.keepScreenOn = false
                    window?.decorView?.keepScreenOn = true
                    // Toggle alpha by a sub-perceptible amount to force a redraw
                    window?.decorView?.alpha = if (window?.decorView?.alpha!! > 0.99f) 0.985f else 1f
                }
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Re-assert keep-screen-on on user interaction
        window?.decorView?.keepScreenOn = false
        window?.decorView?.keepScreenOn = true
    }

    // Key events go to DiagnosticGesture first; it consumes the ones it handles.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Consumed keys never reach the default handling, including the back key used by the
        // double-back-to-exit behaviour.
        if (DiagnosticGesture.onKeyEvent(this, event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // binding is not touched here because the early-finish path in onCreate never initialises
        // it.
        retryJob?.cancel()
        fetchJob?.cancel()
        // A heartbeat is still set only while this screen waits for pairing (the destroyed
        // lifecycle has already cancelled it), so the callback registered for it is dropped
        // without touching one set by PreviewActivity.
        if (keepAliveJob != null) SocketManager.clearCallback()
        keepAliveJob?.cancel()
        // The socket is intentionally left connected here.
    }
}
