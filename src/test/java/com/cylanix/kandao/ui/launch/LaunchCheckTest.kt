/*
 * Checks LaunchActivity's token check against StandInServer. A token the server knows opens
 * MainActivity and is kept. A token it rejects is cleared and leads to LoginActivity. With no
 * server running, the launch still opens MainActivity and keeps the token.
 */
package com.cylanix.kandao.ui.launch

import com.cylanix.kandao.AppTestSupport.nextStarted
import com.cylanix.kandao.AppTestSupport.resetPrefs
import com.cylanix.kandao.AppTestSupport.token
import com.cylanix.kandao.ui.login.LoginActivity
import com.cylanix.kandao.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** The launch check against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchCheckTest {

    private fun launchTarget(): String {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // nextStarted waits for the intent, since the check finishes after setup returns.
        return nextStarted().component!!.className
    }

    @Test
    fun knownTokenOpensMain() {
        resetPrefs(token = "token-alice")
        // use closes the server once the target is known, before the stored token is read.
        StandInServer().start().use {
            assertEquals(MainActivity::class.java.name, launchTarget())
        }
        assertEquals("token-alice", token)
    }

    @Test
    fun rejectedTokenIsClearedAndOpensLogin() {
        resetPrefs(token = "token-unknown")
        StandInServer().start().use {
            assertEquals(LoginActivity::class.java.name, launchTarget())
        }
        assertNull(token)
    }

    @Test
    fun unreachableServerOpensMainAndKeepsToken() {
        resetPrefs(token = "token-alice")
        // No server is started here, so the request fails; a failed check is not treated as a
        // rejection.
        assertEquals(MainActivity::class.java.name, launchTarget())
        assertEquals("token-alice", token)
    }
}
