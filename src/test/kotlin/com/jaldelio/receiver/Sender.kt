/*
 * A fake native sender for tests. It connects over loopback, queues every incoming message as a
 * list of big-endian ints, and sends messages in the receiver's framing.
 */
package com.jaldelio.receiver

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/** Connects to the receiver on loopback, turning the main looper until it listens. */
fun connect(port: Int): Socket {
    var socket: Socket? = null
    // Retries the connection while pumping the main looper, so the activity's server gets a chance
    // to start.
    TvHost.runFor(5_000) { socket = runCatching { Socket("127.0.0.1", port) }.getOrNull(); socket != null }
    return socket ?: error("nothing listens on $port")
}

/** A phone on loopback speaking the native cast protocol to 8555. */
class Sender(port: Int = MainActivity.PORT) : AutoCloseable {
    class Message(val type: Int, val ints: List<Int>)

    val socket = connect(port)
    val received = LinkedBlockingQueue<Message>()
    private val out = DataOutputStream(socket.getOutputStream())

    /**
     * A background reader parses incoming messages until the socket fails, and ends silently when
     * it does.
     */
    init {
        Thread {
            runCatching {
                val input = DataInputStream(socket.getInputStream())
                while (true) {
                    val type = input.readUnsignedByte()
                    input.readLong()
                    val payload = ByteBuffer.wrap(ByteArray(input.readInt()).also { input.readFully(it) })
                    // The payload is split into whole ints; trailing bytes beyond a multiple of 4
                    // are dropped.
                    received.add(Message(type, List(payload.remaining() / 4) { payload.int }))
                }
            }
        }.start()
    }

    /** Next message of [type] that [match]es, turning the main looper while it waits. */
    fun await(type: Int, match: (List<Int>) -> Boolean = { true }): Message? {
        var found: Message? = null
        TvHost.runFor(5_000) {
            // Messages that do not match are polled and discarded, so a later await never sees
            // them.
            found = generateSequence { received.poll() }.firstOrNull { it.type == type && match(it.ints) }
            found != null
        }
        return found
    }

    fun send(type: Int, pts: Long, payload: ByteArray) {
        out.writeByte(type); out.writeLong(pts); out.writeInt(payload.size); out.write(payload); out.flush()
    }

    fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(v.size * 4).apply { v.forEach { putInt(it) } }.array()

    /** Video config, then three access units 33 ms apart. */
    fun cast(w: Int = 1280, h: Int = 720) {
        // The config payload is width and height as ints, followed by the bytes shown; frames are
        // then spaced 33_000 µs apart.
        send(1, 0, ints(w, h) + byteArrayOf(0, 0, 0, 1, 0x40, 1))
        repeat(3) { send(2, it * 33_000L, byteArrayOf(0, 0, 0, 1, 0x26, 1, it.toByte())) }
    }

    override fun close() = socket.close()
}
