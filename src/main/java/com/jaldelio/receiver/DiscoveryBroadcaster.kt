/*
 * Announces this receiver on the LAN from one background thread. Every INTERVAL_MS the thread
 * builds a JSON datagram with name, current address, id, cast port and panel size. It sends that
 * datagram to the broadcast address and then to each remembered sender. rememberPeer can be called
 * from other threads while the loop iterates, and stop ends the loop by clearing running,
 * interrupting the sleep and closing the socket.
 */
package com.jaldelio.receiver

import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * 局域网发现：每隔几秒用 UDP 广播本机（名称、地址、编号、投屏端口、面板尺寸），
 * 并直接发给见过的每个发送端，照顾丢弃广播的网络。
 */
class DiscoveryBroadcaster(
    private val name: String,
    private val localIpProvider: () -> String,
    private val receiverId: String,
    private val port: Int,
    private val panelW: Int,
    private val panelH: Int,
) {
    companion object {
        const val DISCOVERY_PORT = 8556
        private const val INTERVAL_MS = 2_000L
        private const val TAG = "CastDiscovery"

        /** 发送端列表里显示的名称，取自设备型号 */
        fun defaultName(): String = "CastScreen-${Build.MODEL}"
    }

    /**
     * A set, so repeated rememberPeer calls for the same address add one target only; iteration
     * tolerates concurrent adds.
     */
    private val peers = CopyOnWriteArraySet<String>()
    @Volatile private var running = false
    @Volatile private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({ loop() }, "cast-discovery").also { it.start() }
    }

    /**
     * Interrupting breaks the sleep, and closing the socket makes a send in progress fail; running
     * is cleared first so those failures are not logged.
     */
    fun stop() {
        running = false
        thread?.interrupt(); thread = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }

    /** 记下发送端地址（只记一次），之后的通告也直接发给它 */
    fun rememberPeer(peer: String) {
        if (peer.isNotEmpty()) peers.add(peer)
    }

    private fun loop() {
        val s = try {
            DatagramSocket().apply { broadcast = true }
        } catch (t: Throwable) { Log.w(TAG, "discovery socket failed", t); return }
        socket = s
        while (running) {
            // 地址随网络变化，每次发送前重新取
            val message = JSONObject()
                .put("name", name)
                .put("address", localIpProvider())
                .put("id", receiverId)
                .put("port", port)
                .put("width", panelW)
                .put("height", panelH)
                .toString().toByteArray(Charsets.UTF_8)
            // The broadcast goes first, then one unicast to each peer; the running check stops a
            // round midway after stop.
            for (target in listOf("255.255.255.255") + peers) {
                if (!running) break
                try {
                    s.send(DatagramPacket(message, message.size, InetAddress.getByName(target), DISCOVERY_PORT))
                } catch (t: Throwable) { if (running) Log.w(TAG, "announce to $target failed", t) }
            }
            // An interrupt during the sleep ends the loop immediately instead of waiting for the
            // next round.
            try { Thread.sleep(INTERVAL_MS) } catch (_: InterruptedException) { break }
        }
        s.close()
    }
}
