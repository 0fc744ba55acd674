/*
 * Covers two small pieces: binding PrintService yields a ServiceBinder, and
 * AnimatorSetUtils.padToLongestDuration pads a set to match its slowest member.
 */
package com.pelrovik.app

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Intent
import animation.AnimatorSetUtils
import app.tasks.ServiceBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartsTest {

    @Test
    fun bindingPrintServiceReturnsItsBinder() {
        // Robolectric runs create and bind before the test calls onBind itself.
        val service = Robolectric.buildService(PrintService::class.java).create().bind().get()
        assertTrue(service.onBind(Intent(service, PrintService::class.java)) is ServiceBinder)
    }

    @Test
    fun animatorSetLastsAsLongAsItsSlowestAnimator() {
        val delayed = ValueAnimator.ofFloat(0f, 1f).apply { duration = 100; startDelay = 50 }
        val slow = ValueAnimator.ofFloat(0f, 1f).apply { duration = 300 }
        val set = AnimatorSet()
        // The delayed animator ends at 50 + 100 = 150 ms and the slow one at 300 ms, so a 300 ms
        // child is added first and the set lasts 300 ms.
        AnimatorSetUtils.padToLongestDuration(set, arrayListOf<Animator>(delayed, slow))
        val children = set.childAnimations
        assertEquals(3, children.size)
        assertEquals(300, children[0].duration)
        assertEquals(listOf(delayed, slow), children.drop(1))
        assertEquals(300, set.totalDuration)
    }
}
