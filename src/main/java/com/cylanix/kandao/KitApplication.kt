/*
 * Hilt application class that, at process start, stores itself in a static holder and registers a
 * high-importance notification channel with id "hot_topic" on Android O and later. super.onCreate
 * must run first, because the generated Hilt base injects preferencesManager there.
 */
package com.cylanix.kandao

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.cylanix.kandao.data.local.PreferencesManager
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class KitApplication : Hilt_KitApplication() {

    @Inject
    lateinit var preferencesManager: PreferencesManager

    override fun onCreate() {
        super.onCreate()
        // getInstance returns null until this assignment runs; @Volatile makes the reference
        // visible to other threads.
        instance = this
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices register nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_hot_topic)
            val descriptionText = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Posts to "hot_topic" use these settings, but once the channel exists Android keeps
            // the user's changes even if it is created again.
            val channel = NotificationChannel("hot_topic", name, importance).apply {
                description = descriptionText
                enableVibration(true)
                enableLights(true)
            }
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        @Volatile
        private var instance: KitApplication? = null

        fun getInstance(): KitApplication? = instance
    }
}
