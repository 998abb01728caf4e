package com.cylanix.kandao.ui.detail

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import com.cylanix.kandao.AppTestSupport.app
import com.cylanix.kandao.AppTestSupport.chooseFile
import com.cylanix.kandao.AppTestSupport.followLink
import com.cylanix.kandao.AppTestSupport.followUniviewLink
import com.cylanix.kandao.AppTestSupport.idle
import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.postFromPage
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.AppTestSupport.scriptAfterLoad
import com.cylanix.kandao.ui.about.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    @Before
    fun storeToken() = resetPrefs(token = "tok-detail")

    private fun open(vararg extras: Pair<String, String>): DetailActivity {
        val intent = Intent(app, DetailActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun DetailActivity.page(): WebView =
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /**
     * lastLoadedUrl records the last URL handed to loadUrl on that WebView.
     */
    private fun loadedUrl(vararg extras: Pair<String, String>) = shadowOf(open(*extras).page()).lastLoadedUrl

    @Test
    fun pageNameMapsToHtmlFileAndQuery() {
        // The status-bar height depends on the device, so its value is cut off before comparing.
        // For example, "...?id=42&statusBarHeight=24" becomes "...?id=42&statusBarHeight".
        val bar = Regex("statusBarHeight=\\d+$")
        fun check(expected: String, url: String) =
            assertEquals(expected, url.replace(bar, "statusBarHeight"))
        // The mapping rules: id and channelId pass through, shareId becomes share_id, topic-search
        // drops its id extra, and platform-accounts takes no extras.
        check("https://h5.example/article-detail.html?id=42&statusBarHeight", loadedUrl("page" to "article-detail", "id" to "42"))
        check("https://h5.example/source-manage.html?channelId=c1&statusBarHeight", loadedUrl("page" to "source-manage", "channelId" to "c1"))
        check("https://h5.example/share.html?share_id=s1&statusBarHeight", loadedUrl("page" to "share", "shareId" to "s1"))
        check("https://h5.example/topic-search.html?statusBarHeight", loadedUrl("page" to "topic-search", "id" to "9"))
        check("https://h5.example/platform-accounts.html?statusBarHeight", loadedUrl("page" to "platform-accounts"))
    }

    @Test
    fun unknownPageCloses() {
        // isFinishing is already true right after setup, so the activity called finish while being
        // created.
        assertTrue(open("page" to "no-such-page").isFinishing)
    }

    @Test
    fun tokenGoesOnlyToTheAppsOwnOrigin() {
        val page = open("page" to "orders").page()
        assertTrue(scriptAfterLoad(page).contains("var _token = 'tok-detail'"))
        // These URLs differ from the app's origin in host, scheme and port, one each, and every
        // one of them gets an empty _token.
        for (other in listOf("https://other.example/p", "http://h5.example/p", "https://h5.example:8443/p")) {
            page.loadUrl(other)
            assertTrue(other, scriptAfterLoad(page).contains("var _token = ''"))
        }
    }

    @Test
    fun linksToOtherSitesOpenOutsideTheApp() {
        val page = open("page" to "orders").page()
        // false means the WebView loads the same-origin link itself; true means the app took the
        // link and started an ACTION_VIEW intent.
        assertFalse(followLink(page, "https://h5.example/article-detail.html?id=1"))
        assertTrue(followLink(page, "https://other.example/p"))
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/p", view.dataString)
    }

    @Test
    fun pageActionsReachNative() {
        val detail = open("page" to "channel-detail", "id" to "c9")
        val page = detail.page()
        postFromPage(page, """{"action":"setTitle","title":"频道"}""")
        // setTitle writes to the activity's own title.
        assertEquals("频道", detail.title)

        postFromPage(page, """{"action":"shareChannel","channelId":"c9"}""")
        @Suppress("DEPRECATION")
        val shared = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("推荐一个频道\n快来看看这个频道\nhttps://h5.example/channel-detail.html?id=c9", shared.getStringExtra(Intent.EXTRA_TEXT))

        postFromPage(page, """{"action":"copyToClipboard","text":"c9"}""")
        assertEquals("c9", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        postFromPage(page, """{"action":"openUrl","url":"https://example.org/b"}""")
        // openUrl starts from the detail activity itself, while navigateTo below is seen as an
        // app-level start.
        assertEquals("https://example.org/b", shadowOf(detail).nextStartedActivity.dataString)

        postFromPage(page, """{"action":"navigateTo","page":"about"}""")
        assertEquals(AboutActivity::class.java.name, nextStarted().component!!.className)

        postFromPage(page, """{"action":"switchTab","tab":"discover"}""")
        // The tab switch is posted, so an extra idle is needed before WebViewManager holds the new
        // tab and the detail screen finishes.
        idle()
        assertEquals("discover", detail.webViewManager.getCurrentTabValue())
        assertTrue(detail.isFinishing)
    }

    @Test
    fun pickedFileReachesThePage() {
        val detail = open("page" to "my-styles")
        val picked = Uri.parse("content://media/images/8")
        // chooseFile returns what the page's ValueCallback received once the picker result came
        // back.
        assertEquals(listOf(picked), chooseFile(detail, detail.page(), picked))
    }

    @Test
    fun univiewLinkSharesWithTheLink() {
        val detail = open("page" to "article-detail", "id" to "1")
        assertTrue(followUniviewLink(detail.page(), """{"action":"share","title":"T","summary":"S","href":"https://h5.example/a"}"""))
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun jsDialogsAnswerThePage() {
        val page = open("page" to "orders").page()
        val chrome = shadowOf(page).webChromeClient
        // The first answer each dialog gives is the one the page gets.
        val answers = mutableMapOf<String, Any?>()
        fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        chrome.onJsAlert(page, page.url, "提示信息", JsResult { answers.putIfAbsent("alert", it.result) })
        // The positive button answers the alert with true.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Robolectric's JsResult records a cancel instead of handing it on.
        val confirm = JsResult { answers.putIfAbsent("confirm", it.result) }
        chrome.onJsConfirm(page, page.url, "确定吗", confirm)
        // Cancelling never reaches the callback, so "confirm" never enters answers; wasCancelled
        // checks the cancel instead.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(confirm).wasCancelled())

        chrome.onJsPrompt(page, page.url, "名字", "默认", JsPromptResult {
            answers.putIfAbsent("prompt", (it as JsPromptResult).stringResult)
        })
        val dialog = latest()
        // The prompt's view is the EditText, prefilled with the page's default value.
        val input = shadowOf(dialog).view as EditText
        assertEquals("默认", input.text.toString())
        input.setText("小明")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Only alert and prompt are present, each with the first answer it gave.
        assertEquals(mapOf("alert" to true, "prompt" to "小明"), answers)
    }
}
