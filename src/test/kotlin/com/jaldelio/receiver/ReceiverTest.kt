/*
 * Base for the receiver tests: each test starts MainActivity through TvHost and tears it down
 * afterwards, and gets helpers for cell labels, the idle view and polling.
 */
package com.jaldelio.receiver

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** MainActivity started as the app starts it, on the TV the start gives it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.SCREEN)
abstract class ReceiverTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before fun startReceiver() { TvHost.install(); controller = TvHost.start() }
    /**
     * The 300 ms pump after destroy gives background shutdown time before the next test binds its
     * ports.
     */
    @After fun stopReceiver() { controller.pause().stop().destroy(); TvHost.runFor(300) }

    fun labels() = TvHost.cellLabels(activity)
    fun idleShown() = TvHost.visible(activity, R.id.idle)
    /**
     * Fails unless the condition turns true within ms, by default five seconds.
     */
    fun eventually(ms: Long = 5_000, condition: () -> Boolean) = assertTrue(TvHost.runFor(ms, condition))
}
