/*
 * Listens for discovery datagrams on the discovery port. Checks their fields and unicast delivery
 * to seen senders, and that announcing ends with the activity.
 */
package com.jaldelio.receiver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DiscoveryTest : ReceiverTest() {
    /**
     * reuseAddress lets the wildcard and loopback listeners bind the same port together.
     */
    private fun listener(address: String) = DatagramSocket(null).apply {
        reuseAddress = true; soTimeout = 5_000
        bind(InetSocketAddress(address, DiscoveryBroadcaster.DISCOVERY_PORT))
    }

    private fun DatagramSocket.announcement(): JSONObject =
        DatagramPacket(ByteArray(2048), 2048).also { receive(it) }.let { JSONObject(String(it.data, 0, it.length)) }

    @Test
    fun announcesItselfAlsoStraightToSeenSenders() {
        listener("0.0.0.0").use { all ->
            listener("127.0.0.1").use { direct ->
                val message = all.announcement()
                assertEquals(MainActivity.PORT, message.getInt("port"))
                assertEquals(NetworkAddress.stableId(activity), message.getString("id"))
                assertEquals(1920, message.getInt("width"))
                assertEquals(1080, message.getInt("height"))
                // Before any sender has connected, nothing is unicast to loopback.
                assertThrows(SocketTimeoutException::class.java) { direct.announcement() }
                Sender().use { it.await(100) }
                assertEquals(MainActivity.PORT, direct.announcement().getInt("port"))
            }
            controller.pause().stop().destroy()
            TvHost.runFor(300)
            all.soTimeout = 100
            // Drains datagrams already queued before the socket closed; the 100 ms timeout ends
            // the loop.
            runCatching { while (true) all.announcement() }
            all.soTimeout = 5_000
            assertThrows(SocketTimeoutException::class.java) { all.announcement() }
            // A fresh activity is started so that the shared @After teardown has one to stop.
            controller = TvHost.start(idlePreview = true)
        }
    }
}
