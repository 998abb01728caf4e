/*
 * Checks that Constants.getH5BaseUrl and isDevMode follow the developer address stored through
 * resetPrefs, first with a set address, then with each unset form.
 */
package com.cylanix.kandao.util

import com.cylanix.kandao.AppTestSupport.app
import com.cylanix.kandao.AppTestSupport.resetPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The developer base URL: the saved address when set and not blank, else production. */
@RunWith(RobolectricTestRunner::class)
class ConstantsTest {

    @Test
    fun savedAddressWins() {
        resetPrefs(devBaseUrl = "http://127.0.0.1:3000")
        assertEquals("http://127.0.0.1:3000", Constants.getH5BaseUrl(app))
        assertTrue(Constants.isDevMode(app))
    }

    @Test
    fun noOrBlankAddressMeansProduction() {
        // Null, empty and whitespace-only must all count as unset, so each pass expects production
        // and no dev mode.
        for (saved in listOf(null, "", "   ")) {
            resetPrefs(devBaseUrl = saved)
            // Calls the overloads without app, unlike savedAddressWins.
            assertEquals(Constants.H5_BASE_URL_PROD, Constants.getH5BaseUrl())
            assertFalse(Constants.isDevMode())
        }
    }
}
