/*
 * Keeps one authenticated WebSocket push connection open and turns server messages into Topic
 * objects for a registered callback and a local notification step. connect opens the socket only
 * when a stored auth token exists. The token is sent only after the server sends "waiting_auth",
 * and the state becomes Connected only on the "connected" message, which also starts a 30-second
 * JSON ping loop. A close with a code other than 1000, or any failure, schedules a reconnect after
 * 5 seconds. disconnect cancels pending reconnects and heartbeats and closes with 1000, the code
 * onClosed does not reconnect on.
 */
package com.cylanix.kandao.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.data.model.PushMessage
import com.cylanix.kandao.data.model.Topic
import com.cylanix.kandao.util.Constants
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

@Singleton
class PushService @Inject constructor(
    private val context: Context,
    private val preferencesManager: PreferencesManager,
    private val gson: Gson
) {
    private val TAG = "PushService"

    private var webSocket: WebSocket? = null
    /**
     * Built once in init. Its 30-second pingInterval is a protocol-level ping, separate from the
     * JSON "ping" messages sent by startHeartbeat.
     */
    private var client: OkHttpClient? = null

    /**
     * Moves to Connecting in connect and to Connected only on a "connected" message. It returns to
     * Disconnected on close, on failure, or through disconnect.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _channelCount = MutableStateFlow(0)
    val channelCount: StateFlow<Int> = _channelCount

    /**
     * Coroutines launched here are cancelled one by one through heartbeatJob and reconnectJob, not
     * by cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null

    /**
     * Each holds a single callback, so registering again replaces the previous one.
     */
    private var onConnectionChangeCallback: ((ConnectionState) -> Unit)? = null
    private var onMessageCallback: ((Topic) -> Unit)? = null

    init {
        client = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }

    fun connect() {
        if (_connectionState.value is ConnectionState.Connected) {
            Log.d(TAG, "已连接")
            return
        }

        // runBlocking blocks the calling thread until the token read finishes. With a null or
        // empty token, the state stays as it was and no reconnect is scheduled.
        val token = runBlocking { preferencesManager.getAuthTokenSync() }
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "未登录，无法连接推送服务")
            return
        }

        _connectionState.value = ConnectionState.Connecting

        val url = "wss://api.example/app_api/v1/websocket/push_topic_to_user"
        val request = Request.Builder()
            .url(url)
            .build()

        // Listener callbacks run on OkHttp's threads, so handleMessage and the state updates
        // happen off the main thread.
        webSocket = client?.newWebSocket(request, object : WebSocketListener() {
            // Opening leaves the state at Connecting; it changes only when the server later sends
            // "connected".
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket 连接成功，等待服务端提示鉴权...")
                // 不立即发送鉴权，等待服务端 waiting_auth 消息
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            // Binary frames are decoded as UTF-8 and parsed exactly like text frames.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handleMessage(bytes.utf8())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket 关闭中: $code $reason")
                // Answers the peer's close with the normal closure code 1000.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket 已关闭: $code $reason")
                _connectionState.value = ConnectionState.Disconnected
                stopHeartbeat()
                onConnectionChangeCallback?.invoke(ConnectionState.Disconnected)
                // Code 1000 means normal closure. For example, a close with 1001 leads to a
                // reconnect attempt 5 seconds later.
                if (code != 1000) {
                    scheduleReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket 错误", t)
                _connectionState.value = ConnectionState.Disconnected
                stopHeartbeat()
                onConnectionChangeCallback?.invoke(ConnectionState.Disconnected)
                scheduleReconnect()
            }
        })
    }

    /**
     * Parses every frame as a PushMessage and branches on its type. Unknown types count as topic
     * pushes only when topic_id is present; other frames are dropped. Parse errors are caught and
     * logged, so a bad frame never escapes into the listener.
     */
    private fun handleMessage(text: String) {
        try {
            val pushMessage = gson.fromJson(text, PushMessage::class.java)
            Log.d(TAG, "收到消息: $pushMessage")

            when (pushMessage.type) {
                "waiting_auth" -> {
                    // 服务端等待鉴权，发送鉴权消息
                    Log.d(TAG, "发送鉴权消息...")
                    // The token is read again at auth time. If it is null, nothing is sent and the
                    // connection stays in Connecting.
                    val token = runBlocking { preferencesManager.getAuthTokenSync() }
                    token?.let {
                        val authMsg = mapOf(
                            "type" to "auth",
                            "token" to it
                        )
                        webSocket?.send(gson.toJson(authMsg))
                    }
                }
                "auth_success" -> {
                    Log.d(TAG, "鉴权成功，用户ID: ${pushMessage.user_id}")
                }
                "connected" -> {
                    // This is the only place Connected is set. channel_count falls back to 0 when
                    // the server omits it.
                    _connectionState.value = ConnectionState.Connected
                    _channelCount.value = pushMessage.channel_count ?: 0
                    Log.d(TAG, "已订阅 ${_channelCount.value} 个频道")
                    startHeartbeat()
                    onConnectionChangeCallback?.invoke(ConnectionState.Connected)
                }
                "pong" -> {
                    Log.d(TAG, "心跳响应")
                }
                else -> {
                    if (pushMessage.topic_id != null) {
                        handleTopicMessage(pushMessage)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析消息失败", e)
        }
    }

    /**
     * Missing fields get defaults: empty strings, a placeholder title and an empty list.
     * receivedAt holds the current epoch milliseconds as a decimal string.
     */
    private fun handleTopicMessage(pushMessage: PushMessage) {
        val topic = Topic(
            id = pushMessage.topic_id ?: "",
            channelId = pushMessage.channel_id ?: "",
            title = pushMessage.title ?: "新热点",
            content = pushMessage.content ?: "",
            sourceNewsIds = pushMessage.source_news_ids ?: emptyList(),
            createdAt = pushMessage.created_at ?: "",
            receivedAt = System.currentTimeMillis().toString()
        )

        Log.d(TAG, "收到新热点: ${topic.title}")
        sendLocalNotification(topic)
        onMessageCallback?.invoke(topic)
    }

    private fun startHeartbeat() {
        // Stopping any old loop first keeps at most one heartbeat running. The loop checks the
        // state before each 30000 ms delay, so the first ping goes out 30 seconds after
        // "connected".
        stopHeartbeat()
        heartbeatJob = scope.launch {
            while (_connectionState.value is ConnectionState.Connected) {
                delay(Constants.WS_HEARTBEAT_INTERVAL)
                webSocket?.send(gson.toJson(mapOf("type" to "ping")))
                Log.d(TAG, "发送心跳")
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun scheduleReconnect() {
        // Cancelling the pending job means repeated failures keep only one timer. Each attempt
        // calls connect, which can fail and schedule the next one, so retries repeat every 5
        // seconds. They stop only when the token is missing or disconnect cancels them.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(Constants.WS_RECONNECT_DELAY)
            Log.d(TAG, "尝试重连...")
            connect()
        }
    }

    fun disconnect() {
        Log.d(TAG, "断开连接")
        // The pending reconnect is cancelled first so that a timer already waiting cannot reopen
        // the socket after this close.
        reconnectJob?.cancel()
        reconnectJob = null
        stopHeartbeat()
        webSocket?.close(1000, "User disconnect")
        webSocket = null
        _connectionState.value = ConnectionState.Disconnected
    }

    private fun sendLocalNotification(topic: Topic) {
        // No system notification while the app is in the foreground
        if (isAppInForeground()) {
            Log.d(TAG, "APP 在前台，跳过系统通知")
            return
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "hot_topic"

        // Nothing is posted below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(context, channelId)
                .setContentTitle("看到.Kit")
                .setContentText(topic.title)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true)
                .build()

            // The notification id comes from topic.id, so a second push with the same id replaces
            // the earlier notification. Topics with an empty id all share one id.
            notificationManager.notify(topic.id.hashCode(), notification)
        }
    }

    private fun isAppInForeground(): Boolean {
        // Foreground while this process holds a visible activity
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    fun onConnectionChange(callback: (ConnectionState) -> Unit) {
        onConnectionChangeCallback = callback
    }

    fun onMessage(callback: (Topic) -> Unit) {
        onMessageCallback = callback
    }

    /**
     * The states are singleton objects, so callers can match them with is or compare by identity.
     */
    sealed class ConnectionState {
        object Connected : ConnectionState()
        object Connecting : ConnectionState()
        object Disconnected : ConnectionState()
    }
}
