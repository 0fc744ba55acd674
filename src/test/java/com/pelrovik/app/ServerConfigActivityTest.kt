package com.pelrovik.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConfigActivityTest {

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun setsUpWithTheManifestThemeAndShowsItsTitle() {
        val activity = Robolectric.setupActivity(ServerConfigActivity::class.java)
        assertTrue(texts(activity.window.decorView).contains("Server setup"))
    }
}
