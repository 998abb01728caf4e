/*
 * Drives PushService against StandInServer. Before each test, the token is stored, MainActivity is
 * opened so the connection starts, a topic collector is registered, and the test waits for
 * Connected. After each test, push is disconnected and the server is closed. The tests cover
 * authentication and channel count, notification versus callback in background and foreground,
 * dropping of unfollowed channels and unknown frames, reconnecting after an abnormal close, and
 * staying down after a normal disconnect.
 */
package com.cylanix.kandao.service

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import com.cylanix.kandao.AppTestSupport.app
import com.cylanix.kandao.AppTestSupport.await
import com.cylanix.kandao.AppTestSupport.pushService
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.data.model.Topic
import com.cylanix.kandao.service.PushService.ConnectionState
import com.cylanix.kandao.ui.main.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The push job through the server's stand-in, as user token-alice (three channels). */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private lateinit var server: StandInServer
    /**
     * A thread-safe list, because onMessage callbacks may arrive on a connection thread while the
     * test thread reads the list through await.
     */
    private val topics = CopyOnWriteArrayList<Topic>()

    @Before
    fun connect() {
        // The token must be stored before MainActivity starts, since the connection authenticates
        // with it; the test below reads it back from server.authenticated.
        resetPrefs(token = "token-alice")
        // The server listens before MainActivity opens, so the first attempt can succeed instead
        // of waiting for a reconnect.
        server = StandInServer().start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Topics are published only after Connected is reached, so registering here misses none.
        pushService.onMessage { topics.add(it) }
        await { pushService.connectionState.value as? ConnectionState.Connected }
    }

    @After
    fun stop() {
        // Disconnect comes before the server closes; the reverse order would be an abnormal close,
        // which starts reconnect attempts that outlive the test.
        pushService.disconnect()
        server.close()
    }

    private fun setForeground(foreground: Boolean) {
        val info = RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName)).apply {
            // The foreground check reads this process list. FOREGROUND and CACHED pick between the
            // callback-only case and the case that also notifies.
            importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun connectsWithTokenAndTakesChannelCount() {
        // authenticated holds one entry per connection, and its first value carries the token the
        // client sent.
        assertEquals("token-alice", server.authenticated.values.first().token)
        assertEquals(3, pushService.channelCount.value)
    }

    @Test
    fun topicInBackgroundBecomesNotificationAndCallback() {
        setForeground(false)
        // The result is positive for the followed ch-tech and 0 for ch-sports below.
        assertTrue(server.publishTopic("ch-tech", "芯片新规", "内容", listOf("n1", "n2")) > 0)
        val topic = await { topics.firstOrNull() }
        assertEquals("芯片新规", topic.title)
        assertEquals(listOf("n1", "n2"), topic.sourceNewsIds)
        // This is awaited separately from the callback, since posting the notification may lag
        // behind it.
        val notification = await { notifications().firstOrNull() }
        assertEquals("hot_topic", notification.channelId)
        // The topic's title becomes the notification's text.
        assertEquals("芯片新规", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun topicInForegroundPostsNoNotification() {
        setForeground(true)
        server.publishTopic("ch-world", "头条", "", emptyList())
        await { topics.firstOrNull() }
        // Checked only after the callback arrived, so an empty list is not just a notification
        // still on its way.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun unfollowedChannelAndUnknownFramesAreDropped() {
        // A result of 0 means the server did not send ch-sports to this user at all.
        assertEquals(0, server.publishTopic("ch-sports", "体育", "", emptyList()))
        server.sendRaw("""{"type":"announcement","title":"x"}""")
        server.publishTopic("ch-tech", "后到", "", emptyList())
        // Frames arrive in order, so if the announcement or the sports topic had reached the
        // callback it would come first and break this equality.
        assertEquals(listOf("后到"), await { topics.takeIf { it.isNotEmpty() } }.map { it.title })
    }

    @Test
    fun reconnectsAfterAbnormalClose() {
        // 4000 is not the normal close code, so the client first drops to Disconnected and then
        // must reconnect on its own.
        server.closeAll(4000, "restart")
        await { pushService.connectionState.value as? ConnectionState.Disconnected }
        // The longer 15 s timeout leaves room for the reconnect delay.
        await(15_000) { pushService.connectionState.value as? ConnectionState.Connected }
    }

    @Test
    fun disconnectClosesNormallyAndStays() {
        pushService.disconnect()
        await { server.closeCodes.firstOrNull() }
        // Exactly one close was seen, and it carried the normal code 1000.
        assertEquals(listOf(1000), server.closeCodes)
        // The wait gives any scheduled reconnect time to fire; still being Disconnected shows none
        // was scheduled.
        Thread.sleep(6_000)
        assertEquals(ConnectionState.Disconnected, pushService.connectionState.value)
    }
}
