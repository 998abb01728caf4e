package com.cylanix.kandao.ui.main

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cylanix.kandao.AppTestSupport.app
import com.cylanix.kandao.AppTestSupport.chooseFile
import com.cylanix.kandao.AppTestSupport.followLink
import com.cylanix.kandao.AppTestSupport.followUniviewLink
import com.cylanix.kandao.AppTestSupport.idle
import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.postFromPage
import com.cylanix.kandao.AppTestSupport.stopPush
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.AppTestSupport.scriptAfterLoad
import com.cylanix.kandao.R
import com.cylanix.kandao.ui.about.AboutActivity
import com.cylanix.kandao.ui.detail.DetailActivity
import com.cylanix.kandao.util.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    /**
     * The controller is kept so a test can drive the activity on to destroy.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun openMain() {
        resetPrefs(token = "tok-main")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
    }

    @After
    fun disconnectPush() = stopPush()

    /**
     * Tab pages are looked up by tab name and stay present while this MainActivity lives.
     */
    private fun page(tab: String): WebView = main.webViewManager.get(tab)!!

    private fun tabItem(index: Int): LinearLayout {
        val root = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The root's second child is the tab bar, and item i there matches position i in TAB_LIST.
        return (root.getChildAt(1) as ViewGroup).getChildAt(index) as LinearLayout
    }

    /** The one tab in front, checked by its page, icon and label. */
    private fun assertShown(tab: String) {
        Constants.TAB_LIST.forEachIndexed { i, name ->
            val front = name == tab
            // Every tab's WebView stays in place; only the front one has alpha 1, and the rest
            // have 0.
            assertEquals(name, if (front) 1f else 0f, page(name).alpha)
            val icon = tabItem(i).findViewWithTag<ImageView>("icon_$i")
            // For example, the front feed tab needs the drawable "feed_active", while a back
            // discover tab needs plain "discover".
            val iconRes = main.resources.getIdentifier(if (front) "${name}_active" else name, "drawable", main.packageName)
            assertEquals(name, iconRes, shadowOf(icon.drawable).createdFromResId)
            val label = tabItem(i).findViewWithTag<TextView>("label_$i")
            // The front label and the back labels each have one fixed colour.
            assertEquals(name, if (front) 0xFF1E293B.toInt() else 0xFF999999.toInt(), label.currentTextColor)
        }
    }

    @Test
    fun tabPagesLoadWithStatusBarHeightAndGetToken() {
        Constants.TAB_LIST.forEach {
            assertTrue(shadowOf(page(it)).lastLoadedUrl.matches(Regex("https://h5\\.example/$it\\.html\\?statusBarHeight=\\d+")))
        }
        assertTrue(scriptAfterLoad(page("feed")).contains("var _token = 'tok-main'"))
        // feed is in front right after start.
        assertShown("feed")
    }

    @Test
    fun tappingTabShowsItsPage() {
        // Item 1 is the second entry of TAB_LIST, which the check below expects to be discover.
        tabItem(1).performClick()
        idle()
        assertShown("discover")
    }

    @Test
    fun switchTabFromPageShowsThatTab() {
        // The tab named in switchTab comes to the front without any extra idle.
        postFromPage(page("feed"), """{"action":"switchTab","tab":"me"}""")
        assertShown("me")
    }

    @Test
    fun navigateToOpensDetailOrAbout() {
        postFromPage(page("feed"), """{"action":"navigateTo","page":"article-detail","id":"42"}""")
        val detail = nextStarted()
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        // The page name and the id are copied into the DetailActivity intent as string extras.
        assertEquals("article-detail", detail.getStringExtra("page"))
        assertEquals("42", detail.getStringExtra("id"))

        postFromPage(page("me"), """{"action":"navigateTo","page":"about"}""")
        assertEquals(AboutActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun shareAndOpenUrlStartFromTheActivity() {
        postFromPage(page("discover"), """{"action":"share","title":"T","summary":"S","href":"https://h5.example/x"}""")
        // The chooser is started from the activity itself, not from the app context.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, the summary and the href on separate lines.
        assertEquals("T\nS\nhttps://h5.example/x", shared.getStringExtra(Intent.EXTRA_TEXT))

        postFromPage(page("discover"), """{"action":"openUrl","url":"https://example.org/a"}""")
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)
    }

    @Test
    fun openUrlWithoutActivityOrBrowserDoesNotCrash() {
        val feed = page("feed")
        // Once Main is destroyed, the page has no activity, so openUrl starts from the app with
        // FLAG_ACTIVITY_NEW_TASK.
        controller.pause().stop().destroy()
        postFromPage(feed, """{"action":"openUrl","url":"https://example.org/a"}""")
        val view = nextStarted()
        assertEquals("https://example.org/a", view.dataString)
        assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With activity checking on, a VIEW intent that nothing resolves makes startActivity throw
        // ActivityNotFoundException. No start is then recorded, and the test passes only if the
        // app catches that.
        shadowOf(app).checkActivities(true)
        postFromPage(feed, """{"action":"openUrl","url":"https://example.org/b"}""")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun setTitleAndCopyToClipboard() {
        postFromPage(page("create"), """{"action":"setTitle","title":"创作"}""")
        idle()
        assertEquals("创作", main.title)

        postFromPage(page("create"), """{"action":"copyToClipboard","text":"abc"}""")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("abc", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun backAndExitAppFinishTheActivity() {
        postFromPage(page("feed"), """{"action":"back"}""")
        idle()
        assertTrue(main.isFinishing)

        // A second activity is needed, since the first one is already finishing after back.
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        postFromPage(other.webViewManager.get("feed")!!, """{"action":"exitApp"}""")
        idle()
        assertTrue(other.isFinishing)
    }

    @Test
    fun univiewLinkIsHandledAsAnAction() {
        // The link is taken from the WebView and handled like a posted switchTab message.
        assertTrue(followUniviewLink(page("feed"), """{"action":"switchTab","tab":"create"}"""))
        assertShown("create")
    }

    @Test
    fun linksToOtherSitesOpenOutsideTheApp() {
        // Links to the app's own origin stay in the WebView.
        assertFalse(followLink(page("feed"), "https://h5.example/discover.html"))
        assertTrue(followLink(page("feed"), "https://other.example/p"))
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/p", view.dataString)
    }

    @Test
    fun pickedFileReachesThePage() {
        val picked = Uri.parse("content://media/images/7")
        // The create tab's chooser hands the picked URI to the page.
        assertEquals(listOf(picked), chooseFile(main, page("create"), picked))
    }
}
