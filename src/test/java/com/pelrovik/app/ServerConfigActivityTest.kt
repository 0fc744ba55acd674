package com.pelrovik.app

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConfigActivityTest {

    @Test
    fun setsUpWithTheManifestThemeAndShowsItsTitle() {
        val activity = Robolectric.setupActivity(ServerConfigActivity::class.java)
        assertTrue(views<TextView>(activity.window.decorView).any { it.text == "Server setup" })
    }
}
