/*
 * Checks two things the app does at start under Robolectric. The hot_topic notification channel
 * must exist with its name and description taken from string resources. LaunchActivity with no
 * stored token must start LoginActivity.
 */
package com.cylanix.kandao

import android.app.NotificationManager
import com.cylanix.kandao.AppTestSupport.app
import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.ui.launch.LaunchActivity
import com.cylanix.kandao.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startCreatesTheHotTopicChannel() {
        // No activity is built before this read, so the channel must already be created while the
        // application starts.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("hot_topic")
        assertEquals(app.getString(R.string.notification_channel_hot_topic), channel.name)
        assertEquals(app.getString(R.string.notification_channel_description), channel.description)
    }

    @Test
    fun launchWithoutTokenOpensLogin() {
        // With no arguments, both the token and the dev address are cleared, so LaunchActivity
        // finds no token.
        resetPrefs()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // nextStarted waits for the intent, because the launch decision may arrive after setup
        // returns.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
    }
}
