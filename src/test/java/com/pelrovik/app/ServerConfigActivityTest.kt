/*
 * Tests the server setup screen: its title and default address, the red message for a blank entry,
 * and saving a normalised address before handing over to MainActivity. connect() types an address
 * and clicks Connect on a freshly created activity.
 */
package com.pelrovik.app

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerConfigActivityTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("P99Prefs", Context.MODE_PRIVATE)

    private fun connect(address: String): ServerConfigActivity {
        val activity = Robolectric.setupActivity(ServerConfigActivity::class.java)
        activity.addressInput.setText(address)
        activity.connectButton.performClick()
        return activity
    }

    @Test
    fun setsUpWithTheManifestThemeAndShowsItsTitle() {
        val activity = Robolectric.setupActivity(ServerConfigActivity::class.java)
        // The title is found by walking every view under the window, so its place in the layout
        // doesn't matter.
        assertTrue(views<TextView>(activity.window.decorView).any { it.text == "Server setup" })
        assertEquals("server.example", activity.addressInput.text.toString())
    }

    @Test
    fun aBlankAddressGivesTheRedMessageAndStartsNothing() {
        val activity = connect("   ")
        assertEquals("Please enter a server address", activity.statusText.text.toString())
        // The blank-entry message is drawn in #FF5252.
        assertEquals(Color.parseColor("#FF5252"), activity.statusText.currentTextColor)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(prefs.contains("server_url"))
    }

    @Test
    fun connectSavesTheAddressAndStartsMainActivity() {
        val activity = connect("localhost:8080")
        assertEquals("http://localhost:8080", prefs.getString("server_url", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        // An https address keeps its scheme but loses the trailing slash.
        connect("https://localhost:8443/")
        assertEquals("https://localhost:8443", prefs.getString("server_url", null))
    }
}
