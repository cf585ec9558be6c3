/*
 * Keeps one process-wide binary WebSocket to the realtime server and hands decoded messages to
 * RealtimeManager on the main thread. While the app wants a connection, it reconnects with
 * randomized exponential backoff. connect sets shouldBeConnected and opens a socket
 * asynchronously. onConnected resets the retry count, and both onConnectError and onDisconnected
 * go through manageDisconnection, which schedules another connect. That connect is guarded by the
 * flag and by socket identity. lastReadMessageId tracks the last accepted server message id so a
 * reconnect can ask to resume, and a gap in ids triggers a NeedRecovery request. A heartbeat timer
 * started at construction ticks every 30 seconds.
 */
package it.syreren.android.smychat.webSocketManager

import android.content.Context
import android.util.Log

import com.privezo.alto.AltoUtil
import com.neovisionaries.ws.client.ThreadType
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketListener
import com.neovisionaries.ws.client.WebSocketState

import it.syreren.android.smychat.AppDelegate
import it.syreren.android.smychat.dataManager.DataManager
import it.syreren.android.smychat.realtime.RealtimeManager
import it.syreren.android.smychat.realtime.RealtimeMessage
import it.syreren.android.smychat.realtime.RealtimeObserver
import it.syreren.android.smychat.webServiceManager.WebServiceManager

import kotlin.math.min
import kotlin.math.pow

import org.greenrobot.eventbus.EventBus

class WebSocketManager : WebSocketListener {

    private val WEB_SOCKET_URL_PROD = "wss://realtime.example:443"
    private val WEB_SOCKET_URL_DEV = "wss://realtime-dev.example:443"
    /**
     * A system property named smychat.webSocketUrl overrides the production URL, and it is read
     * again on every access.
     */
    private val WEB_SOCKET_URL get() = System.getProperty("smychat.webSocketUrl") ?: WEB_SOCKET_URL_PROD
    /**
     * Upper bound for any single reconnect delay, whatever the retry count.
     */
    private val WEB_SOCKET_MAX_RECONNECT_TIME_MS = 15000L
    private val WEB_SOCKET_HEART_BEAT_TIME_MS = 30000L

    var webServiceManager = WebServiceManager.getSharedInstance()

    /**
     * Counts attempts since the last successful connect. It is the backoff exponent and is reset
     * in onConnected.
     */
    private var reconnectionRetries = 0
    
    /**
     * Counter for outgoing message ids, advanced only by getNewMessageId.
     */
    private var lastSendMessageId = 0
    /**
     * Id of the last server message accepted. It is null until one arrives and after any connect
     * that does not restore.
     */
    private var lastReadMessageId: Int? = null

    // when true, we should automatically reconnect to the WebSocket when it gets disconnected, otherwise no
    private var shouldBeConnected = false
    /**
     * Public so other code can record it. connect sends it only together with lastReadMessageId
     * and clears both otherwise.
     */
    var clientUuid: String? = null

    private var ws: WebSocket? = null

    /**
     * The heartbeat loop starts as soon as the singleton is created, before any connect, and
     * checks the socket state on each tick.
     */
    init {
        startHeartBeatTimer()
    }

    class WebSocketDidConnectEvent
    class WebSocketDidDisconnectEvent

    companion object {
        /**
         * The JvmName on the getter avoids a clash with the explicit getSharedInstance function,
         * which would otherwise have the same JVM signature.
         */
        @get:JvmName("sharedInstance") val sharedInstance = WebSocketManager()
        fun getSharedInstance() = sharedInstance
    }

    /**
     * A resume is requested only when both ids are known. For example, clientUuid abc and
     * lastReadMessageId 42 append &clientUuid=abc&lastReadMessageId=42 to the token URL. Without
     * both, the two ids are reset so the session starts fresh.
     */
    fun connect(token: String, tryRestore: Boolean) {
        this.shouldBeConnected = true

        var url = "$WEB_SOCKET_URL?token=$token"
        if (tryRestore && this.clientUuid != null && this.lastReadMessageId != null) {
            url += "&clientUuid=${this.clientUuid}&lastReadMessageId=${this.lastReadMessageId}"
        } else {
            this.clientUuid = null
            this.lastReadMessageId = null
        }

        val factory = WebSocketFactory()
        factory.connectionTimeout = 5000
        factory.sslSocketFactory = TLSSocketFactoryCompat()
        // Each call stores a new socket in ws. Reconnect runnables scheduled for an older socket
        // see the change through their identity check and do nothing.
        ws = factory.createSocket(url)
        ws?.addListener(this)
        // Returns at once. The outcome arrives later through onConnected or onConnectError on the
        // library's threads.
        ws?.connectAsynchronously()
    }

    /**
     * Clearing the flag first makes the resulting onDisconnected skip reconnection and stops any
     * pending reconnect runnable from acting.
     */
    fun disconnect() {
        this.shouldBeConnected = false
        this.ws?.disconnect()
    }

    /**
     * Returns false when the socket is absent or not OPEN, or the data is null. true only means
     * the frame was handed to the library.
     */
    fun sendMessage(data: ByteArray?) : Boolean {
        if (ws?.state == WebSocketState.OPEN && data != null) {
            ws?.sendBinary(data)
            return true
        }
        return false
    }

    override fun onCloseFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onFrameUnsent(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onPingFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onSendError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frame: WebSocketFrame?
    ) { TODO("not implemented") }

    override fun onSendingFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    /**
     * A failed connect is treated like a drop, so it also schedules a retry with backoff.
     */
    override fun onConnectError(websocket: WebSocket?, exception: WebSocketException?) {
        Log.d(AppDelegate.TAG, "Web Socket Connection Error : ${exception.toString()}")
        manageDisconnection()
    }

    override fun onConnected(
        websocket: WebSocket?,
        headers: MutableMap<String, MutableList<String>>?
    ) {
        Log.d(AppDelegate.TAG, "Web Socket Connected")
        // Resets the backoff so the next drop starts again from a short delay.
        this.reconnectionRetries = 0
        EventBus.getDefault().post(WebSocketDidConnectEvent()) // TODO verify thread
    }

    override fun onContinuationFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun handleCallbackError(websocket: WebSocket?, cause: Throwable?) { TODO("not implemented") }
    override fun onTextMessageError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        data: ByteArray?
    ) { TODO("not implemented") }

    override fun onBinaryFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    /**
     * Decoding and dispatch run on the main thread, so lastReadMessageId is updated there. Frames
     * that RealtimeMessage.init cannot decode are dropped.
     */
    override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
        AltoUtil.executeOnMain {
            val message = RealtimeMessage.init(binary) ?: return@executeOnMain
            val manager = RealtimeManager.getSharedInstance()
            when (message.messageType) {
                // ClientId skips the gap check and sets the baseline id after RealtimeManager has
                // handled it.
                RealtimeMessage.MessageType.ClientId -> {
                    manager.handleRealtimeMessage(message)
                    this@WebSocketManager.lastReadMessageId = message.messageId
                }
                // The server cannot resume. The id becomes the new baseline, observers are
                // invalidated with OutOfSync, and pending callbacks are invalidated.
                RealtimeMessage.MessageType.CantRecover -> {
                    this@WebSocketManager.lastReadMessageId = message.messageId
                    manager.invalidateObservers(RealtimeObserver.ObserverError.OutOfSync)
                    manager.invalidateCallbacks()
                }
                else -> {
                    // Gap check: with lastReadMessageId 5, id 6 is accepted and id 8 triggers
                    // recovery. Duplicate or older ids (difference of 1 or less) pass and lower
                    // the stored id. On a gap the stored id stays 5, so the recovery request names
                    // the last id actually processed.
                    if (this@WebSocketManager.lastReadMessageId != null &&
                            message.messageId - this@WebSocketManager.lastReadMessageId!! > 1) {
                        handleMessageInconsistency()
                        return@executeOnMain
                    }
                    this@WebSocketManager.lastReadMessageId = message.messageId
                    manager.handleRealtimeMessage(message)
                }
            }

        }
    }

    private fun manageDisconnection() {
        Log.d(AppDelegate.TAG, "Web Socket Disconnected")


        // Pending callbacks are invalidated on every drop, even after a deliberate disconnect.
        AltoUtil.executeOnMain {
            RealtimeManager.getSharedInstance().invalidateCallbacks()
        }
        // Reconnection needs both the flag and a current user. With no user, nothing is scheduled
        // and reconnectionRetries stays unchanged.
        if (this.shouldBeConnected) {
            EventBus.getDefault().post(WebSocketDidDisconnectEvent()) // TODO: verify thread
            webServiceManager.getCurrentUser()?.let { user ->
                val socket = this.ws
                this.reconnectionRetries ++
                val max = (2.0.pow(this.reconnectionRetries) - 1L) * 1000L
                val delay = (max * Math.random()).toLong()
                val milliseconds = min(delay, WEB_SOCKET_MAX_RECONNECT_TIME_MS)
                // No reconnect after a disconnect() or a newer connect() in the meantime.
                AltoUtil.delayRunnable(Runnable {
                    if (this.shouldBeConnected && this.ws === socket)
                        // Reconnects with tryRestore so the server can resume from
                        // lastReadMessageId. A null access token is sent as an empty token.
                        this.connect(user.accessToken ?: "", true)  // TODO DaCapire: e se non va bene? si fa ripartire sta cosa?
                }, milliseconds)
            }
        }
        // Runs on the calling library thread rather than the main thread, unlike the
        // invalidateCallbacks call above.
        RealtimeManager.getSharedInstance().invalidateSignInCallback()
    }

    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean
    ) {
        manageDisconnection()
    }

    /**
     * Asks the server to recover from lastReadMessageId. It is called only after the gap check has
     * proved that id non-null.
     */
    private fun handleMessageInconsistency() { // TODO verificare
        val additionalData = hashMapOf<String, Any>()
        additionalData["lastReadMessageId"] = this.lastReadMessageId!!

        val message = RealtimeMessage.init(RealtimeMessage.MessageType.NeedRecovery, additionalData)
        RealtimeManager.getSharedInstance().sendRealtimeMessage(message, null)
    }

    override fun onError(websocket: WebSocket?, cause: WebSocketException?) { TODO("not implemented") } // TODO verify if this means that the connect did fail!
    override fun onMessageDecompressionError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        compressed: ByteArray?
    ) {
        TODO("not implemented")
    }

    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onStateChanged(websocket: WebSocket?, newState: WebSocketState?) { TODO("not implemented") }
    override fun onSendingHandshake(
        websocket: WebSocket?,
        requestLine: String?,
        headers: MutableList<Array<String>>?
    ) { TODO("not implemented") }

    override fun onThreadCreated(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) { TODO("not implemented") }
    override fun onMessageError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frames: MutableList<WebSocketFrame>?
    ) { TODO("not implemented") }

    override fun onTextFrame(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }
    override fun onFrameError(
        websocket: WebSocket?,
        cause: WebSocketException?,
        frame: WebSocketFrame?
    ) { TODO("not implemented") }

    override fun onFrameSent(websocket: WebSocket?, frame: WebSocketFrame?) { TODO("not implemented") }

    override fun onTextMessage(websocket: WebSocket?, text: String?) { TODO("not implemented") }
    override fun onTextMessage(websocket: WebSocket?, data: ByteArray?) { TODO("not implemented") }

    override fun onThreadStarted(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) {
        TODO("not implemented")
    }

    override fun onThreadStopping(
        websocket: WebSocket?,
        threadType: ThreadType?,
        thread: Thread?
    ) {
        TODO("not implemented")
    }

    override fun onUnexpectedError(
        websocket: WebSocket?,
        cause: WebSocketException?
    ) {
        TODO("not implemented")
    }


    /**
     * Re-arms itself after every tick, so one chain of 30-second ticks exists per instance. A
     * HeartBeat carrying the current userId, possibly null, is sent only while the socket is OPEN.
     */
    private fun startHeartBeatTimer() {
        AltoUtil.delayRunnable(Runnable {
            if (ws?.state == WebSocketState.OPEN) {
                val userId = webServiceManager.getCurrentUser()?.userId
                val additionalData = hashMapOf<String, Any?>()
                additionalData["userId"] = userId
                val message = RealtimeMessage.init(RealtimeMessage.MessageType.HeartBeat, additionalData)
                RealtimeManager.getSharedInstance().sendRealtimeMessage(message, null)
            }
            startHeartBeatTimer()
        }, WEB_SOCKET_HEART_BEAT_TIME_MS)
    }

    /**
     * Pre-increments, so ids run 1, 2, 3 over the instance lifetime and are not reset on
     * reconnect.
     */
    fun getNewMessageId(): Int {
        lastSendMessageId ++
        return lastSendMessageId
    }

    /**
     * On sign-in with a non-null user, the user id is persisted, the user is saved, and the user
     * is set as current in WebServiceManager. Reconnection and the heartbeat read that current
     * user. A null user changes nothing.
     */
    fun authenticateWithSmyChatServer(context: Context, token: String) {
        val manager = RealtimeManager.getSharedInstance()
        manager.signInWithToken(token) { user ->
            user?.let { user ->
                DataManager.saveLastLoggedUserId(context, user.userId)
                DataManager.saveUser(user)
                webServiceManager.setCurrentUser(user)
            }
        }
    }

}
