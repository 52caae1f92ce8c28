package com.ixvoro.dating.apps.crush.websocket

import android.os.Handler
import android.os.Looper
import com.ixvoro.dating.apps.crush.api.ServerInstance
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit

/**
 * The one chat socket to the im URL of the signed-in session. After a drop it reconnects with a
 * growing delay until stopConnect(true).
 */
class WsManager private constructor() {
    var wsStatusListener: WsStatusListener? = null

    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reconnectTask = Runnable { connect() }
    private var webSocket: WebSocket? = null
    private var reconnectCount = 0
    private var stopped = true

    @Volatile
    private var status = STATUS_DISCONNECTED

    fun getCurrentStatus(): Int = status

    fun isWsConnected(): Boolean = status == STATUS_CONNECTED

    @Synchronized
    fun startConnect() {
        stopped = false
        reconnectCount = 0
        mainHandler.removeCallbacks(reconnectTask)
        if (status == STATUS_DISCONNECTED) connect()
    }

    /**
     * Closes the socket. With forever false a reconnect follows later; with true it stays closed
     * until the next startConnect.
     */
    @Synchronized
    fun stopConnect(forever: Boolean) {
        stopped = forever
        mainHandler.removeCallbacks(reconnectTask)
        webSocket?.close(1000, null)
        webSocket = null
        status = STATUS_DISCONNECTED
        if (!forever) scheduleReconnect()
    }

    fun sendMessage(text: String): Boolean = status == STATUS_CONNECTED && webSocket?.send(text) == true

    @Synchronized
    private fun connect() {
        if (stopped || status != STATUS_DISCONNECTED) return
        val imUrl = System.getProperty("crush.server.url")?.let { "$it/ws/%s" } ?: ServerInstance.instance.imUrl
        val url = String.format(imUrl, UserDataManager.getInstance().userData.session_id)
        status = STATUS_CONNECTING
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener())
    }

    @Synchronized
    private fun scheduleReconnect() {
        if (stopped) return
        reconnectCount++
        mainHandler.postDelayed(reconnectTask, RECONNECT_DELAY * minOf(reconnectCount, 6))
    }

    @Synchronized
    private fun dropped(socket: WebSocket) {
        if (socket !== webSocket) return
        webSocket = null
        status = STATUS_DISCONNECTED
        scheduleReconnect()
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@WsManager) {
                if (webSocket !== this@WsManager.webSocket) return
                status = STATUS_CONNECTED
                reconnectCount = 0
            }
            mainHandler.post { wsStatusListener?.onOpen(response) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket === this@WsManager.webSocket) mainHandler.post { wsStatusListener?.onMessage(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }

    companion object {
        const val STATUS_DISCONNECTED = 0
        const val STATUS_CONNECTED = 1
        const val STATUS_CONNECTING = 2
        private const val RECONNECT_DELAY = 5000L

        private val manager by lazy { WsManager() }

        @JvmStatic
        fun getInstance(): WsManager = manager
    }
}
