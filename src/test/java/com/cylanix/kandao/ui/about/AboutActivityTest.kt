/*
 * Tests AboutActivity: the version info and links, the hidden developer-address dialog that five
 * taps on the version row open, and saving or clearing that address. Confirming or clearing an
 * address restarts MainActivity, and an exit-dev-mode button appears only while an address is
 * saved. Push is stopped after each test because some tests launch MainActivity, which connects
 * it.
 */
package com.cylanix.kandao.ui.about

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cylanix.kandao.AppTestSupport.idle
import com.cylanix.kandao.AppTestSupport.launch
import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.prefs
import com.cylanix.kandao.AppTestSupport.stopPush
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.R
import com.cylanix.kandao.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @After
    fun disconnectPush() = stopPush()

    /** The screen's writes run on the main thread, so each test waits for them before it reads. */
    private fun open(devBaseUrl: String? = null): AboutActivity {
        // The address is stored before the activity is built, since the screen reads it when
        // created to prefill the dialog and to show or hide the exit button.
        resetPrefs(token = "tok-about", devBaseUrl = devBaseUrl)
        // idle lets the main-thread work queued during creation finish before any view is checked.
        return Robolectric.buildActivity(AboutActivity::class.java).setup().get().also { idle() }
    }

    private fun AboutActivity.tapVersion(times: Int) {
        // Taps add up across calls, so four taps followed by one more reach the fifth tap that
        // opens the dialog.
        repeat(times) { findViewById<View>(R.id.version_row).performClick() }
        idle()
    }

    /**
     * This is null while no dialog has been shown, which the four-tap check relies on.
     */
    private fun devDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun AlertDialog.confirm(url: String) {
        findViewById<EditText>(R.id.dev_url_input).setText(url)
        // Both views live in the dialog's own layout, not in the activity.
        findViewById<Button>(R.id.confirm_button).performClick()
        idle()
    }

    /**
     * The stored address is read straight from preferences; it is null once cleared.
     */
    private val devUrl get() = runBlocking { prefs.getDevBaseUrlSync() }

    @Test
    fun showsVersionAndOpensLinks() {
        val about = open()
        assertEquals("1.3.0", about.findViewById<TextView>(R.id.version_name).text)
        assertEquals("134", about.findViewById<TextView>(R.id.version_code).text)
        assertEquals("release", about.findViewById<TextView>(R.id.build_type).text)

        about.findViewById<View>(R.id.user_agreement_row).performClick()
        // nextStartedActivity consumes one intent per call, so the second check sees the privacy
        // link rather than the terms link.
        assertEquals("https://app.example/terms.html", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.privacy_policy_row).performClick()
        assertEquals("https://app.example/privacy.html", shadowOf(about).nextStartedActivity.dataString)

        about.findViewById<View>(R.id.clear_cache_row).performClick()
        assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fiveTapsOpenDevDialogWithSavedAddress() {
        val about = open(devBaseUrl = "http://127.0.0.1:3000")
        about.tapVersion(4)
        assertNull(devDialog())
        about.tapVersion(1)
        // The dialog opens prefilled with the address already saved.
        assertEquals("http://127.0.0.1:3000", devDialog()!!.findViewById<EditText>(R.id.dev_url_input).text.toString())
    }

    @Test
    fun confirmedAddressIsSavedAndMainLoadsFromIt() {
        val about = open()
        about.tapVersion(5)
        devDialog()!!.confirm("http://127.0.0.1:8080")

        // Main starts once the address is written.
        val restart = nextStarted()
        // The address is read only after the restart intent appears, which checks that the write
        // finished first.
        assertEquals("http://127.0.0.1:8080", devUrl)
        // Masking with the flag isolates the CLEAR_TASK bit, so the restarted MainActivity
        // replaces the task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val main = launch<MainActivity>(restart)
        // The feed page now loads from the saved address instead of the default host, so
        // MainActivity builds tab URLs from it.
        assertTrue(shadowOf(main.webViewManager.get("feed")).lastLoadedUrl.startsWith("http://127.0.0.1:8080/feed.html?"))
        assertTrue(about.isFinishing)
    }

    @Test
    fun emptyAddressClearsTheSavedOne() {
        val about = open(devBaseUrl = "http://127.0.0.1:3000")
        about.tapVersion(5)
        // Input that is only blanks counts as empty: the saved address is cleared, and
        // MainActivity still restarts.
        devDialog()!!.confirm("   ")
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertNull(devUrl)
    }

    @Test
    fun exitDevModeShowsOnlyWhileAddressSavedAndClearsIt() {
        // Without a saved address the button is GONE; the second open below saves one, and the
        // button becomes VISIBLE.
        assertEquals(View.GONE, open().findViewById<View>(R.id.exit_dev_mode).visibility)

        val about = open(devBaseUrl = "http://127.0.0.1:3000")
        val exit = about.findViewById<Button>(R.id.exit_dev_mode)
        assertEquals(View.VISIBLE, exit.visibility)
        exit.performClick()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertNull(devUrl)
    }
}
