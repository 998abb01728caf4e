/*
 * Tests login and logout through page actions. A loginSuccess message from login.html stores the
 * token and opens MainActivity, whose pages receive that token. An empty token is not saved. A
 * logout from a tab page or a detail page clears the token and leads back to LoginActivity. Push
 * is stopped after each test because MainActivity connects it.
 */
package com.cylanix.kandao.ui.login

import android.webkit.WebView
import com.cylanix.kandao.AppTestSupport.launch
import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.postFromPage
import com.cylanix.kandao.AppTestSupport.pushService
import com.cylanix.kandao.AppTestSupport.stopPush
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.AppTestSupport.scriptAfterLoad
import com.cylanix.kandao.AppTestSupport.token
import com.cylanix.kandao.service.PushService
import com.cylanix.kandao.ui.detail.DetailActivity
import com.cylanix.kandao.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @After
    fun disconnectPush() = stopPush()

    private fun loginPage(): WebView {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // LoginActivity sets the WebView itself as the content view, so it is the direct child
        // here.
        return activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test
    fun loginSuccessStoresTokenAndOpensMainWhosePagesGetIt() {
        resetPrefs()
        val page = loginPage()
        // With no dev address saved, the page loads from h5.example, and statusBarHeight comes out
        // as 0 under Robolectric.
        assertEquals("https://h5.example/login.html?statusBarHeight=0", shadowOf(page).lastLoadedUrl)

        postFromPage(page, """{"action":"loginSuccess","token":"tok-new","tab":"feed"}""")

        // Robolectric only records the start, so launch builds the MainActivity that the intent
        // names.
        val main = launch<MainActivity>(nextStarted())
        assertEquals("tok-new", token)
        // The injected script carries the new token, so the stored value reaches Main's pages.
        assertTrue(scriptAfterLoad(main.webViewManager.get("feed")!!).contains("var _token = 'tok-new'"))
    }

    @Test
    fun emptyTokenIsNotSaved() {
        resetPrefs()
        postFromPage(loginPage(), """{"action":"loginSuccess","token":"","tab":"feed"}""")
        // MainActivity still opens for an empty token; only the save is skipped.
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertNull(token)
    }

    @Test
    fun logoutFromTabPageClearsTokenAndShowsLoginAgain() {
        resetPrefs(token = "tok-out")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The logout comes from the "me" tab's page.
        postFromPage(main.webViewManager.get("me")!!, """{"action":"logout"}""")

        val login = launch<LoginActivity>(nextStarted())
        assertNull(token)
        // On logout, WebViewManager drops the tab's WebView, so the lookup returns null.
        assertNull(main.webViewManager.get("me"))
        // Logging out also disconnects push.
        assertEquals(PushService.ConnectionState.Disconnected, pushService.connectionState.value)
        // The login page comes from LoginActivity's own WebViewManager under the name "login".
        assertTrue(shadowOf(login.webViewManager.get("login")).lastLoadedUrl.startsWith("https://h5.example/login.html?"))
    }

    @Test
    fun logoutFromDetailPageOpensLogin() {
        resetPrefs(token = "tok-out")
        val detail = Robolectric.buildActivity(
            DetailActivity::class.java,
            android.content.Intent().putExtra("page", "orders")
        ).setup().get()
        // The detail WebView sits one container deeper than the login one.
        val page = detail.findViewById<android.view.ViewGroup>(android.R.id.content).let {
            (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView
        }
        postFromPage(page, """{"action":"logout"}""")
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertNull(token)
    }
}
