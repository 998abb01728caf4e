/*
 * Stand-in for the app's server, which is not part of this project. It serves, at the app's own
 * addresses, what the app calls: the user-info call of the launch check
 * (https://api.example/app_api/v1/user/info) and the push socket
 * (wss://api.example/app_api/v1/websocket/push_topic_to_user). The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts (api.example → 127.0.0.1) and trusts its certificate through
 * -Djavax.net.ssl.trustStore=stubs/truststore.p12; it serves TLS on 127.0.0.1:443 with
 * stubs/keystore.p12. Users come from stubs/users.tsv.
 */
package stubs

import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer(dir: File = File("stubs")) : Closeable {

    data class User(val token: String, val id: String, val phone: String, val channels: List<String>)

    private val gson = Gson()
    private val keyStore = File(dir, "keystore.p12")
    private val users: Map<String, User> = File(dir, "users.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
        .associate { (token, id, phone, channels) ->
            token to User(token, id, phone, channels.split(",").filter { it.isNotEmpty() })
        }
    private val server = MockWebServer()
    private val topicIds = AtomicInteger()

    /** Sockets that passed auth, with their user. */
    val authenticated = ConcurrentHashMap<WebSocket, User>()

    /** The close codes that apps sent, in order. */
    val closeCodes: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): StandInServer {
        val store = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, PASSWORD) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/app_api/v1/user/info" -> userInfo(request.getHeader("Authorization"))
                "/app_api/v1/websocket/push_topic_to_user" -> MockResponse().withWebSocketUpgrade(PushSocket())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    private fun userInfo(authorization: String?): MockResponse {
        val user = users[authorization?.removePrefix("Bearer ")]
        val body = if (user != null) {
            mapOf("success" to true, "data" to mapOf("id" to user.id, "phone" to user.phone))
        } else {
            mapOf("success" to false, "error" to "invalid token")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
    }

    /**
     * Sends a topic to each authenticated socket whose user follows [channelId]; the topic id and
     * creation time are assigned here. Returns how many sockets it went to.
     */
    fun publishTopic(channelId: String, title: String, content: String, sourceNewsIds: List<String>): Int {
        val frame = gson.toJson(
            mapOf(
                "type" to "topic",
                "topic_id" to "t${topicIds.incrementAndGet()}",
                "channel_id" to channelId,
                "title" to title,
                "content" to content,
                "source_news_ids" to sourceNewsIds,
                "created_at" to Instant.now().toString()
            )
        )
        return authenticated.filterValues { channelId in it.channels }.keys.count { it.send(frame) }
    }

    /** Sends [frame] as it is to every authenticated socket. */
    fun sendRaw(frame: String) = authenticated.keys.forEach { it.send(frame) }

    /** Closes every authenticated socket from the server's side with [code]. */
    fun closeAll(code: Int, reason: String) = authenticated.keys.forEach { it.close(code, reason) }

    override fun close() = server.shutdown()

    private inner class PushSocket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(gson.toJson(mapOf("type" to "waiting_auth")))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = gson.fromJson(text, Map::class.java)
            when (message["type"]) {
                "auth" -> {
                    val user = users[message["token"] as? String]
                    if (user == null) {
                        webSocket.close(4001, "unauthorized")
                        return
                    }
                    authenticated[webSocket] = user
                    webSocket.send(gson.toJson(mapOf("type" to "auth_success", "user_id" to user.id)))
                    webSocket.send(gson.toJson(mapOf("type" to "connected", "channel_count" to user.channels.size)))
                }
                "ping" -> webSocket.send(gson.toJson(mapOf("type" to "pong")))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCodes.add(code)
            authenticated.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            authenticated.remove(webSocket)
        }
    }

    private companion object {
        val PASSWORD = "standin".toCharArray()
    }
}
