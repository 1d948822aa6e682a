package com.evrodex.disploy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.TextureView
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.evrodex.disploy.data.manager.SocketManager
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DeviceUtils
import com.evrodex.disploy.utils.OrientationFitEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class PreviewActivity : FragmentActivity() {

    companion object {
        private const val TAG = "PreviewScreen"
        /**
         * Payloads longer than this many Base64 characters are dropped rather than sent. Base64
         * turns every 3 bytes into 4 characters, so 900,000 characters is about 675,000 bytes of
         * encoded image.
         */
        private const val SOCKET_MAX_BASE64 = 900_000

        /**
         * Volatile so reads from other threads see the latest value. Only this class can change
         * it.
         */
        @Volatile
        var isShowing: Boolean = false
            private set
    }

    private lateinit var binding: ActivityPreviewBinding
    private var macId: String = ""
    private var retryJob: Job? = null
    private var pendingPlayer: ExoPlayer? = null
    private var player: ExoPlayer? = null
    private var currentVideoSignature: String? = null
    private var isReturningToPairing: Boolean = false
    private var mediaSession: MediaSession? = null
    private var mediaSessionPlayer: Player? = null

    private fun screenBox(): Pair<Float, Float> {
        val dm = resources.displayMetrics
        return dm.widthPixels.toFloat() to dm.heightPixels.toFloat()
    }

    // ── Remote screen preview ───────────────────────────────────────────────────

    /**
     * Captures the currently-rendered TV window into a bitmap, Base64-encodes it
     * and emits it over the socket. Payloads over the socket size limit are
     * skipped.
     */
    private fun captureAndSendPreview() {
        if (isDestroyed || isFinishing) return
        AppLogger.i(TAG, "SendTvPreview — capturing current view for macId=$macId")
        lifecycleScope.launch {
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
                // Encoding runs off the main thread. The size check comes after it, because the
                // length is only known once the bitmap is encoded.
                val encoded = withContext(Dispatchers.Default) { encodeBitmapBase64(bitmap) }
                // Base64 output is ASCII, so the character count equals the byte count sent.
                if (encoded.length > SOCKET_MAX_BASE64) {
                    AppLogger.w(
                        TAG,
                        "Preview base64 is ${encoded.length} chars — over the socket " +
                            "limit, skipping to keep the device online"
                    )
                    return@launch
                }
                AppLogger.i(TAG, "Captured screenshot (${encoded.length} base64 chars) — emitting over socket")
                SocketManager.emitScreenPreview(macId, encoded, isFullscreen = true)
            } catch (e: Exception) {
                AppLogger.e(TAG, "captureAndSendPreview failed: ${e.javaClass.simpleName} — ${e.message}", e)
            }
        }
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
        val root = binding.root
        val width = root.width
        val height = root.height
        // The root has no size until it has been laid out, and createBitmap throws for a zero
        // width or height. Returning null here makes the caller skip the preview.
        if (width <= 0 || height <= 0) return null

        // Try PixelCopy first on API 26+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap = pixelCopyWindow(width, height)
            if (bitmap != null) return bitmap
            // PixelCopy failed — fall through to canvas composite.
            AppLogger.w(TAG, "PixelCopy unavailable on this TV — using canvas composite fallback")
        } else {
            AppLogger.w(TAG, "PixelCopy unavailable on this TV — using canvas composite fallback")
        }

        return compositeCapture(width, height)
    }

    /**
     * Captures the current window into a bitmap using [PixelCopy] (API 26+).
     */
    private suspend fun pixelCopyWindow(width: Int, height: Int): Bitmap? =
        suspendCancellableCoroutine { continuation ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val loc = IntArray(2)
            binding.root.getLocationInWindow(loc)
            // PixelCopy.request(window, …) takes its rectangle in window coordinates, so the
            // root's size is shifted by its position in the window.
            val srcRect = Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
            try {
                @Suppress("NewApi")
                PixelCopy.request(
                    window,
                    srcRect,
                    bitmap,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            // On success the caller gets the bitmap. On failure it is recycled
                            // here, so a null result never leaks memory.
                            continuation.resume(bitmap)
                        } else {
                            bitmap.recycle()
                            continuation.resume(null)
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (e: Exception) {
                AppLogger.e(TAG, "PixelCopy.request threw: ${e.message}", e)
                bitmap.recycle()
                // Resuming here matters: if request throws, the callback never runs, and without
                // this resume the coroutine would never finish.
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
        return try {
            val root = binding.root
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
            result
        } catch (e: Exception) {
            AppLogger.e(TAG, "Composite capture failed: ${e.message}", e)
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
            // Children are visited before this node's own check, so TextureViews nested several
            // layouts deep are still found.
            for (i in 0 until node.childCount) {
                overlayTextureViews(root, node.getChildAt(i), canvas)
            }
        }

        if (node !is TextureView) return
        // isShown is false when this view or any ancestor is not visible. Hidden or zero-sized
        // surfaces are left out of the composite.
        if (!node.isShown || node.width <= 0 || node.height <= 0) return

        // Capture the TextureView's current frame.
        val frame = try {
            node.getBitmap(node.width, node.height)
        } catch (e: Exception) {
            AppLogger.w(TAG, "TextureView.getBitmap failed: ${e.message}")
            return
        } ?: return

        // Compute the offset of this TextureView relative to the root view.
        val loc = IntArray(2)
        node.getLocationInWindow(loc)
        val rootLoc = IntArray(2)
        root.getLocationInWindow(rootLoc)
        // The canvas origin is the root's top-left corner, so window positions are made relative
        // to it. For a view at (100, 50) under a root at (0, 24), the frame is drawn at (100, 26).
        val dx = (loc[0] - rootLoc[0]).toFloat()
        val dy = (loc[1] - rootLoc[1]).toFloat()

        canvas.drawBitmap(frame, dx, dy, null)
        // The frame's pixels are already on the canvas, so the temporary bitmap can be freed.
        frame.recycle()
    }

    private fun applyVideoTransform(orientationRaw: String?, resolutionName: String?) {
        // OrientationFitEngine transforms a TextureView's matrix; if the
        // player's surface isn't one, skip the transform.
        val surface = binding.playerView.videoSurfaceView as? TextureView ?: run {
            AppLogger.w(TAG, "applyVideoTransform: playerView's surface isn't a TextureView — skipping")
            return
        }
        val (screenW, screenH) = screenBox()
        // Before layout the surface reports 0, so the full display size (for example 1920×1080) is
        // used as the fitting box.
        val boxW = if (surface.width > 0) surface.width.toFloat() else screenW
        val boxH = if (surface.height > 0) surface.height.toFloat() else screenH
        OrientationFitEngine.applyVideoTransform(
            textureView = surface,
            dispWidth = boxW,
            dispHeight = boxH,
            videoWidth = player?.videoSize?.width,
            videoHeight = player?.videoSize?.height,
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
        try {
            mediaSession?.release()
        } catch (e: Exception) {
            AppLogger.w(TAG, "MediaSession release skipped: ${e.message}")
        }
        mediaSession = null
        mediaSessionPlayer = null
    }

    /** Stops + releases both the active and the pending video players. */
    private fun releaseAllPlayers() {
        // The session wraps a player, so it is released before the players it refers to.
        releaseMediaSession()
        pendingPlayer?.apply { stop(); release() }
        pendingPlayer = null
        player?.apply { stop(); release() }
        player = null
        // Detaches the released player from the view so the view holds no released instance.
        binding.playerView.player = null
        currentVideoSignature = null
    }

    // ── Re-pairing ─────────────────────────────────────────────────────────────

    /**
     * Called once the device has been unpaired: shows a "Loading..." state and
     * returns to MainActivity.
     */
    private fun handleUnpaired(otpCode: String?) {
        // Several unpaired events can arrive. This flag makes sure the return to pairing starts
        // only once and never after the activity has begun finishing.
        if (isReturningToPairing || isDestroyed || isFinishing) return
        isReturningToPairing = true
        showLoadingOverlay("Loading…")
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
        // Cleared before navigating, so readers of isShowing see the preview as gone while
        // MainActivity starts.
        isShowing = false
        retryJob?.cancel()
        // Clear cached assignment
        DeviceUtils.clearLastAssignment(this)
        // Disconnect socket
        SocketManager.disconnect()
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes this activity and its back stack, so Back cannot
            // return to the preview.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            if (!otpCode.isNullOrBlank()) putExtra("extra_pairing_code", otpCode)
        }
        startActivity(intent)
        finish()
    }
}
