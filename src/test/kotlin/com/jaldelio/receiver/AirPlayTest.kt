/*
 * Checks that an AirPlay connection takes a grid cell beside a native sender and that its cell is
 * removed when it disconnects.
 */
package com.jaldelio.receiver

import java.io.DataOutputStream
import org.junit.Test

class AirPlayTest : ReceiverTest() {
    @Test
    fun airPlayCellSharesTheGridAndLeaves() {
        connect(AirPlayEngine.PORT).use { airPlay ->
            eventually { labels() == listOf("连接中 · AirPlay") }
            // Two ints, width then height, take the cell from its connecting label to the plain
            // AirPlay label.
            DataOutputStream(airPlay.getOutputStream()).apply { writeInt(1920); writeInt(1080); flush() }
            eventually { labels() == listOf("AirPlay") }
            Sender().use { s ->
                s.await(100); s.cast()
                eventually { labels() == listOf("AirPlay", "声音 · 127.0.0.1") }
            }
        }
        // Native cells stay for the reconnect window after the sender closes, so this waits longer
        // than that window.
        eventually(CastSession.RECONNECT_WINDOW_MS + 2_000) { labels().isEmpty() && idleShown() }
    }
}
