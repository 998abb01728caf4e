/*
 * Starts the app under Robolectric as Android would, with the server's stand-in (stubs/) running:
 * KitApplication, then the manifest's launcher activity, then each activity the app starts in turn.
 * Prints which screen shows, the addresses its WebViews load, and the app's log. Run it with the
 * README's start command; -Dtoken=<token> stores a login token first.
 */
package start

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.cylanix.kandao.AppTestSupport
import com.cylanix.kandao.AppTestSupport.app
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        StandInServer().start().use {
            AppTestSupport.resetPrefs(token = System.getProperty("token")?.ifEmpty { null })
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            while (intent != null) {
                val activity = AppTestSupport.launch<android.app.Activity>(intent)
                println("=== screen: ${activity.javaClass.simpleName}")
                webViews(activity.window.decorView).forEach {
                    println("=== WebView ${it.tag}: ${shadowOf(it).lastLoadedUrl}")
                }
                intent = runCatching { AppTestSupport.nextStarted() }.getOrNull()
            }
        }
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
