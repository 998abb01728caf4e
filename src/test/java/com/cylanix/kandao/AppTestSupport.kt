package com.cylanix.kandao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cylanix.kandao.data.local.PreferencesManager
import com.cylanix.kandao.service.PushService
import com.cylanix.kandao.util.PreferencesManagerEntryPoint
import com.cylanix.kandao.util.PushServiceEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests: the running app, its preferences, and waiting on the main looper. */
object AppTestSupport {

    val app: KitApplication get() = RuntimeEnvironment.getApplication() as KitApplication

    val prefs: PreferencesManager
        get() = EntryPointAccessors.fromApplication(app, PreferencesManagerEntryPoint::class.java)
            .preferencesManager()

    /** The preferences file outlives a test in this JVM; each test starts from a clean one. */
    fun resetPrefs(token: String? = null, devBaseUrl: String? = null) = runBlocking {
        if (token == null) prefs.clearAuthToken() else prefs.saveAuthToken(token)
        if (devBaseUrl == null) prefs.clearDevBaseUrl() else prefs.saveDevBaseUrl(devBaseUrl)
    }

    val token: String? get() = runBlocking { prefs.getAuthTokenSync() }

    /** Runs the main looper until [done] holds, while background threads do their part. */
    fun <T : Any> await(timeoutMs: Long = 10_000, done: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            done()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        throw AssertionError()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The push service of the running app; tests that connect disconnect it when done. */
    val pushService: PushService
        get() = EntryPointAccessors.fromApplication(app, PushServiceEntryPoint::class.java).pushService()

    /**
     * Disconnects push once a pending connection attempt has ended: one that fails after the
     * disconnect would schedule a reconnect that outlives the test.
     */
    fun stopPush() {
        await { pushService.connectionState.value.takeIf { it !is PushService.ConnectionState.Connecting } }
        pushService.disconnect()
    }

    /** Sends [json] the way a page's AndroidNative.postMessage does, and lets the app handle it. */
    fun postFromPage(webView: WebView, json: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, json)
        idle()
    }

    /** Has the page follow a uniview:// link carrying [json]; returns whether the app took it. */
    fun followUniviewLink(webView: WebView, json: String) =
        followLink(webView, "uniview://message?data=${Uri.encode(json)}")

    /** Has the page follow a link to [link]; returns whether the app took it from the WebView. */
    fun followLink(webView: WebView, link: String): Boolean {
        val url = Uri.parse(link)
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request).also { idle() }
    }

    /** Lets the page finish loading and returns the script the app then ran in it. */
    fun scriptAfterLoad(webView: WebView): String {
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** Opens the page's file chooser, picks [picked] as the user would, and returns what the page got. */
    fun chooseFile(activity: Activity, webView: WebView, picked: Uri): List<Uri>? {
        var received: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received = it }, params)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        return received?.toList()
    }

    /** The next activity the app starts. */
    fun nextStarted(): Intent = await { shadowOf(app).nextStartedActivity }

    /** Creates and shows the activity that [intent] names, as Android would. */
    fun <A : Activity> launch(intent: Intent): A {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<A>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
