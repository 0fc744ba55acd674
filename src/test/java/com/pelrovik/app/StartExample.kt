/*
 * Runs the real launch path with the network up, first the splash and then MainActivity, and
 * prints which activity the splash started and the URL it loaded.
 */
package com.pelrovik.app

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part: start the launcher with the network up and print where it leads. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        networkUp()
        val splash = Robolectric.setupActivity(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        val intent = shadowOf(splash).nextStartedActivity
        // MainActivity is built from the splash's own intent, so any extras that intent carries
        // reach onCreate as they would on a device.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("${intent.component?.className} loads ${shadowOf(activity.webView).lastLoadedUrl}")
    }
}
