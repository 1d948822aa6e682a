package com.evrodex.disploy.data.manager

import android.os.Handler
import android.os.Looper
import com.evrodex.disploy.utils.AppLogger
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

object SocketManager {

    private const val TAG         = "SocketManager"
    // The system property points the socket at another host (here: the backend stand-in).
    private val SOCKET_URL  = System.getProperty("disploy.socketUrl", "http://203.0.113.10:3002")!!

    // ── Event names ───────────────────────────────────────────────────────────
    private const val EVENT         = "ScreenConnected"

    // TV → Server : SendTvStatus
    // Emitted on socket connect and on disconnect().
    private const val STATUS_EVENT  = "SendTvStatus"

    // Server → TV : MediaSynced
    // Delivered to the callback set with setOnMediaSynced()
    private const val MEDIA_SYNCED_EVENT = "MediaSynced"

    // Server → TV : SendTvPreview
    // Asks this screen for a preview capture.
    private const val PREVIEW_REQUEST_EVENT = "SendTvPreview"

    // TV → Server : GetScreenPreview
    // Reply to a preview request.
    private const val PREVIEW_RESPONSE_EVENT = "GetScreenPreview"

    private var socket: Socket? = null

    // This screen's macId, set in connect()
    private var ownMacId: String = ""

    private var onAssignment: ((String) -> Unit)? = null

    // Main-thread handler — all callbacks fired here so they can safely touch UI
    private val mainThread = Handler(Looper.getMainLooper())

    // ── Cached socket connection id ───────────────────────────────────────────
    // Taken on the "connect" event and sent with later status/preview emits.
    private var lastKnownId: String? = null

    // ── Pending SyncMedia queued while socket is disconnected ────────────────
    // Flushed automatically in `socket.on(EVENT_CONNECT)`.
    private var pendingSyncMedia: JSONObject? = null

    // ── MediaSynced callback — called with groupId + synced status ───────────
    private var onMediaSynced: ((Int, Boolean) -> Unit)? = null

    // ── SendTvPreview callback — fires when a preview of this screen is
    // requested. Called on the main thread.
    private var onPreviewRequest: (() -> Unit)? = null

    // ─────────────────────────────────────────────────────────────────────────
    // connect
    // ─────────────────────────────────────────────────────────────────────────
    fun connect(ownMacId: String, callback: (String) -> Unit) {
        this.ownMacId      = ownMacId
        this.onAssignment  = callback

        if (socket?.connected() == true) {
            AppLogger.d(TAG, "Already connected — callback updated")
            return
        }

        AppLogger.i(TAG, "Connecting to $SOCKET_URL")
        try {
            val opts = IO.Options.builder()
                .setTransports(arrayOf("polling", "websocket"))
                .setReconnection(true)
                .setReconnectionAttempts(Int.MAX_VALUE)
                .setReconnectionDelay(5000)
                .build()

            // A socket still reconnecting is closed, or it would come back beside the new one and deliver every event twice.
            socket?.close()
            val s = IO.socket(SOCKET_URL, opts)

            s.on(Socket.EVENT_CONNECT) {
                val id = s.id()
                AppLogger.i(TAG, "✅ Socket CONNECTED (id=$id)")
                lastKnownId = id
                // Immediately report online so the portal marks the screen live.
                mainThread.post { emitTvStatus(true) }

                // Flush any SyncMedia that was queued while we were offline.
                pendingSyncMedia?.let {
                    AppLogger.i(TAG, "Flushing queued SyncMedia after connect: $it")
                    s.emit("SyncMedia", it)
                    pendingSyncMedia = null
                }
            }

            s.on(Socket.EVENT_DISCONNECT) { args ->
                AppLogger.w(TAG, "⚠️ Socket DISCONNECTED — reason: ${args.firstOrNull()}")
            }

            s.on(Socket.EVENT_CONNECT_ERROR) { args ->
                AppLogger.e(TAG, "❌ Socket CONNECT ERROR — ${args.firstOrNull()}")
            }

            s.on(EVENT) { args ->
                AppLogger.i(TAG, "📡 '$EVENT' event received — arg count: ${args.size}")

                // Log every argument so we can see exactly what backend sent
                args.forEachIndexed { i, arg ->
                    AppLogger.i(TAG, "  args[$i] type=${arg?.javaClass?.simpleName} value='$arg'")
                }

                val data = args.firstOrNull()?.toString() ?: run {
                    AppLogger.w(TAG, "  → args[0] is null — ignoring")
                    return@on
                }

                try {
                    val json       = JSONObject(data)
                    val connection = json.optBoolean("connection", false)

                    // Fall back to the lower-case "macid" field when "macId" is blank.
                    val macId = json.optString("macId", "")
                        .ifBlank { json.optString("macid", "") }

                    AppLogger.i(TAG, "  → connection=$connection, macId='$macId'")

                    // ── Ignore events meant for other screens ────────────────────────────
                    if (macId != ownMacId) {
                        AppLogger.d(TAG, "  ↩ event for a different screen (macId=$macId) — ignoring")
                        return@on
                    }
                    // ─────────────────────────────────────────────────────────────────────

                    if (connection && macId.isNotBlank()) {
                        AppLogger.i(TAG, "  ✅ Connection confirmed — triggering refresh for macId: $macId")
                        mainThread.post { onAssignment?.invoke(macId) }
                    } else {
                        AppLogger.w(TAG, "  ↩ connection=$connection or macId blank — ignoring")
                    }
                } catch (e: Exception) {
                    AppLogger.e(TAG, "  ❌ Failed to parse event payload: $data", e)
                }
            }

            s.on(MEDIA_SYNCED_EVENT) { args ->
                AppLogger.i(TAG, "📡 'MediaSynced' received — arg count: ${args.size}")

                val raw = args.firstOrNull()

                // A raw boolean payload is the synced flag itself and carries
                // no groupId.
                val (groupId, synced) = when (raw) {
                    is Boolean -> {
                        Pair(0, raw)
                    }
                    else -> {
                        val text = raw?.toString() ?: ""
                        // Plain "true" string — don't try to parse as JSON.
                        if (text.equals("true", ignoreCase = true)) {
                            Pair(0, true)
                        } else {
                            try {
                                val json = JSONObject(text)
                                val gid = json.optInt("groupId", json.optInt("groupID", 0))
                                val s = json.optBoolean("isSynced", json.optBoolean(
                                    "synced", json.optBoolean("isresponse", json.optBoolean("status", false))
                                ))
                                Pair(gid, s)
                            } catch (e: Exception) {
                                AppLogger.w(TAG, "  → could not parse MediaSynced payload: '$text'")
                                Pair(0, false)
                            }
                        }
                    }
                }
                AppLogger.i(TAG, "  → MediaSynced synced=$synced, groupId=$groupId")
                if (synced) {
                    mainThread.post { onMediaSynced?.invoke(groupId, synced) }
                }
            }

            // ── Preview-on-demand ──────────────────────────────────────────────
            // The server asks for a preview of a screen; if it is this one, the
            // onPreviewRequest callback performs the capture.
            s.on(PREVIEW_REQUEST_EVENT) { args ->
                AppLogger.i(TAG, "📡 '$PREVIEW_REQUEST_EVENT' received — arg count: ${args.size}")
                // The payload is either JSON with a macId or the bare macId.
                val data = args.firstOrNull()?.toString() ?: run {
                    AppLogger.w(TAG, "  → args[0] is null — ignoring")
                    return@on
                }
                val targetMac = try {
                    val json = JSONObject(data)
                    json.optString("macId", "")
                        .ifBlank { json.optString("macid", "") }
                } catch (e: Exception) {
                    data.trim()
                }
                if (targetMac != ownMacId) {
                    AppLogger.d(TAG, "  ↩ preview request for a different screen (macId=$targetMac) — ignoring")
                    return@on
                }
                AppLogger.i(TAG, "  ✅ Preview requested for this screen — invoking capture")
                mainThread.post { onPreviewRequest?.invoke() }
            }

            s.connect()
            socket = s
        } catch (e: Exception) {
            AppLogger.e(TAG, "Socket init exception: ${e.javaClass.simpleName} — ${e.message}", e)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // emitTvStatus — reports this TV's online state to the server as
    // {id: <current socket id>, macId: <own mac>, connection: bool}.
    // Skipped when the socket, the id or the macId is not ready.
    // ─────────────────────────────────────────────────────────────────────────
    private fun emitTvStatus(isOnline: Boolean) {
        val s      = socket
        val id     = lastKnownId
        if (s == null || !s.connected() || id.isNullOrBlank() || ownMacId.isBlank()) {
            AppLogger.w(TAG, "emitTvStatus($isOnline) skipped — socket/id/macId not ready")
            return
        }
        val payload = JSONObject().apply {
            put("id",         id)
            put("macId",      ownMacId)
            put("connection", isOnline)
        }
        AppLogger.i(TAG, "Emitting $STATUS_EVENT: $payload")
        s.emit(STATUS_EVENT, payload)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // setOnMediaSynced — callback for MediaSynced events, called with
    // groupId and synced status. Pass null to remove it.
    // ─────────────────────────────────────────────────────────────────────────
    fun setOnMediaSynced(callback: ((Int, Boolean) -> Unit)?) {
        onMediaSynced = callback
    }

    // setOnPreviewRequest — callback runs on the main thread when a preview
    // of this screen is requested. Pass null to remove it.
    fun setOnPreviewRequest(callback: (() -> Unit)?) {
        onPreviewRequest = callback
    }

    /**
     * Emit the captured preview back to the server on GetScreenPreview.
     *
     * Payload:
     *  { id: <socket id>, connection: true, macId: <macId>, s3Url: <file>, isAdded: <bool> }
     */
    fun emitScreenPreview(macId:String,file: String,isAdded:Boolean) {
        val s  = socket
        val id = lastKnownId
        if (s == null || !s.connected() || id.isNullOrBlank() ) {
            AppLogger.w(TAG, "emitScreenPreview skipped — socket/id not ready")
            return
        }
        val payload = JSONObject().apply {
            put("id",         id)
            put("connection", true)
            put("macId",      macId)
            put("s3Url",      file)
            put("isAdded", isAdded)

        }
        AppLogger.i(TAG, "Emitting $PREVIEW_RESPONSE_EVENT (${file.length} base64 chars)")
        s.emit(PREVIEW_RESPONSE_EVENT, payload)
    }
    // ─────────────────────────────────────────────────────────────────────────
    // emitSyncMedia — assign a schedule to the TV.
    //
    // Payload:
    //   {
    //     "groupId":       <int>,
    //     "macId":         "<string>",
    //     "isresponse":    true,
    //     "ScreenNumber":  <int>,
    //     "userID":        <int>
    //   }
    //
    // The key "ScreenNumber" starts with a CAPITAL S.
    //
    // If the socket is currently offline, we queue the payload in
    // [pendingSyncMedia] and flush it automatically from EVENT_CONNECT.
    // ─────────────────────────────────────────────────────────────────────────

    fun emitSyncMedia(groupId: Int, macId: String, screenNumber: Int, userId: Int) {
        val payload = JSONObject().apply {
            put("groupId",      groupId)
            put("macId",        macId)
            put("isresponse",   true)
            put("ScreenNumber", screenNumber)
            put("userID",       userId)
        }
        val s  = socket

        if (s == null || !s.connected()) {
            AppLogger.w(TAG, "Socket not connected — queuing SyncMedia until connect")
            pendingSyncMedia = payload
            return
        }

        AppLogger.i(TAG, "Emitting SyncMedia: $payload")
        s.emit("SyncMedia", payload)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // clearCallback — clear onAssignment before next activity calls connect().
    // ─────────────────────────────────────────────────────────────────────────
    fun clearCallback() {
        onAssignment = null
        AppLogger.d(TAG, "Callback cleared (activity handoff)")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // disconnect — reports offline, drops all callbacks and closes the socket.
    // ─────────────────────────────────────────────────────────────────────────
    fun disconnect() {
        AppLogger.i(TAG, "Disconnecting socket")
        emitTvStatus(false)
        onAssignment = null
        onMediaSynced = null
        onPreviewRequest = null
        pendingSyncMedia = null
        socket?.off(); socket?.disconnect(); socket = null
    }

    fun isConnected(): Boolean = socket?.connected() == true
}
