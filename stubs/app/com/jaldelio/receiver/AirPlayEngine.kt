// Stand-in for the AirPlay mirroring engine. A real one needs Apple's FairPlay handshake, which no
// package provides, so this plain engine only keeps the connection lifecycle that MainActivity
// shows: it listens on TCP 7000, one sender at a time; each message of two big-endian ints is the
// mirrored video's size. It decodes nothing and only keeps the Surface and the muted flag.
package com.jaldelio.receiver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket

class AirPlayEngine(
    context: Context,
    panelW: Int,
    panelH: Int,
    private val listener: Listener,
) {
    interface Listener {
        fun onAirPlayConnected()
        fun onAirPlayVideoSize(w: Int, h: Int)
        fun onAirPlayClosed(reason: String)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    @Volatile private var server: ServerSocket? = null
    @Volatile private var client: Socket? = null
    @Volatile var surface: Surface? = null
        private set
    @Volatile var muted = false
        private set

    fun start() {
        running = true
        Thread({ acceptLoop() }, "airplay-accept").start()
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
        try { client?.close() } catch (_: Exception) {}
    }

    fun attachSurface(surface: Surface) { this.surface = surface }
    fun detachSurface(surface: Surface) { if (this.surface == surface) this.surface = null }
    fun clearSurface() { surface = null }
    fun setMuted(muted: Boolean) { this.muted = muted }

    private fun acceptLoop() {
        try {
            ServerSocket(PORT).use { srv ->
                server = srv
                if (!running) return
                while (running) serve(srv.accept())
            }
        } catch (t: Throwable) { if (running) Log.w(TAG, "AirPlay stopped", t) }
    }

    private fun serve(socket: Socket) {
        client = socket
        main.post { listener.onAirPlayConnected() }
        try {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val w = input.readInt()
                val h = input.readInt()
                main.post { listener.onAirPlayVideoSize(w, h) }
            }
        } catch (_: Exception) {
        } finally {
            try { socket.close() } catch (_: Exception) {}
            client = null
        }
        val reason = if (running) "AirPlay 连接结束" else "AirPlay 已停止"
        main.post { listener.onAirPlayClosed(reason) }
    }

    companion object {
        private const val TAG = "AirPlay"
        const val PORT = 7000
    }
}
