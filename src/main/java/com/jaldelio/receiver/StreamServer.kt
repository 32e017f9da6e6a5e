/*
 * Runs a multi-sender screen-cast receiver: a background thread accepts TCP connections on the
 * port, and each sender gets its own CastSession. Before a session is created, the sender receives
 * a capability message with a target resolution. The quality tier depends on the session count and
 * is rebroadcast whenever that count changes. Session removal, audio ownership and most listener
 * callbacks are posted to the main Handler. A main-thread Choreographer callback paces every
 * session's frame release and stall check.
 */
package com.jaldelio.receiver

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** 多路投屏服务器：监听 [port]，每个接入的发送端拥有独立会话（独立解码 Surface）。*/
class StreamServer(
    private val port: Int,
    private val panelW: Int,
    private val panelH: Int,
    private val localIpProvider: () -> String,
    private val receiverId: String,
    private val listener: CastServerListener
) {
    companion object {
        const val MAX_SESSIONS = 4
        private const val TAG = "CastServer"
        private const val HEVC_MIME = "video/hevc"
    }

    /**
     * Copy-on-write, so the accept thread, the main thread and the frame callback can iterate it
     * while others add or remove. New sessions are appended, so the last element is the newest.
     */
    private val sessions = CopyOnWriteArrayList<CastSession>()
    /**
     * Session ids start at 1 and increase, and they are never reused within one server instance.
     */
    private val nextId = AtomicInteger(1)
    /**
     * Starts true, so an early postIdle or frame tick is not skipped. stop clears it, which ends
     * both the accept loop and the self-reposting tick.
     */
    @Volatile private var running = true
    private var serverSocket: ServerSocket? = null
    private var discovery: DiscoveryBroadcaster? = null
    private val main = Handler(Looper.getMainLooper())
    // 全局整机静音：对所有会话生效
    @Volatile private var muted = false

    // ── 播放钟（编舞器节拍）──
    // 全部会话的帧队列都靠它驱动：每个节拍释放到点的帧。
    private var choreographer: Choreographer? = null
    private val tick = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Returning here without reposting is what ends the tick loop after stop.
            if (!running) return
            // 逐会话各自推一个节拍的账：调度 + 卡顿检查。
            // 任一会话抛错只影响它自己（被 try 圈住），不殃及其它路。
            for (s in sessions) {
                try {
                    s.releaseDueFrames()
                    s.checkStall(SystemClock.elapsedRealtime())
                } catch (t: Throwable) { Log.w(TAG, "#${s.id} render failed", t) }
            }
            // 自我续订：维持每节拍推进，与是否有会话无关（无会话时只空转回调）
            choreographer?.postFrameCallback(this)
        }
    }

    fun start() {
        running = true
        Thread({ acceptLoop() }, "cast-accept").start()
        discovery = DiscoveryBroadcaster(DiscoveryBroadcaster.defaultName(), localIpProvider, receiverId, port, panelW, panelH).also { it.start() }
        // 播放钟必须在主线程起：编舞器是「当前线程」的单例，需要该线程有 Looper。
        main.post {
            if (!running) return@post
            // Rechecks running because stop may have run before this posted block executed.
            choreographer = Choreographer.getInstance().also { it.postFrameCallback(tick) }
        }
        postIdle()
    }

    fun stop() {
        if (!running) return
        running = false
        discovery?.stop(); discovery = null
        // Closing the socket makes the blocked accept() throw. Because running is already false,
        // the catch in acceptLoop logs but sends no onLog error.
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        for (s in sessions) { try { s.stop() } catch (_: Exception) {} }
        sessions.clear()
        // The callback is removed on the main thread, the only thread that touches choreographer.
        main.post { choreographer?.removeFrameCallback(tick); choreographer = null; listener.onCountChanged(0) }
    }

    /** 把显示 Surface 绑定到指定会话；找不到该会话时忽略。 */
    fun attachSurface(id: Int, surface: Surface) {
        sessions.firstOrNull { it.id == id }?.attachSurface(surface)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        // Sessions created later pick up the flag in acceptLoop, so the setting covers late
        // joiners too.
        sessions.forEach { try { it.setOutputMuted(muted) } catch (_: Exception) {} }
    }

    private fun acceptLoop() {
        try {
            serverSocket = ServerSocket(port)
            postIdle()
            while (running) {
                // serverSocket was assigned above on this same thread, so it is non-null here
                // until stop nulls it.
                val socket = serverSocket!!.accept()
                val peer = socket.inetAddress.hostAddress ?: ""
                discovery?.rememberPeer(peer)
                val now = SystemClock.elapsedRealtime()
                try {
                    socket.keepAlive = true
                    // Reads on this socket time out after 60 seconds.
                    socket.soTimeout = 60000
                } catch (_: Exception) {}

                // 同一终端短时间内重连：接管原会话，沿用原画面
                val adopted = sessions.firstOrNull { it.peer == peer && it.canAdopt(now) }
                if (adopted != null) {
                    // Adoption does not change the session count, so the current size picks the
                    // tier. Only width and height are used here.
                    val (aw, ah) = targetQuality(sessions.size)
                    if (sendCapabilities(socket, aw, ah) && adopted.adoptSocket(socket)) {
                        listener.onLog("终端 $peer 重连，沿用原画面")
                        main.post { broadcastQuality() }
                        continue
                    }
                    try { socket.close() } catch (_: Exception) {}
                    continue
                }
                // 同一终端的失效旧会话先移除（在主线程上），再按新会话处理，不再计入路数
                val stale = sessions.filter { it.peer == peer && it.staleForReconnect(now) }
                // These removals are only posted, so the stale sessions stay in the list for now.
                // The checks below subtract stale.size to exclude them.
                stale.forEach { main.post { removeSession(it.id, "同一终端重连") } }

                // 路数上限：超过即拒绝
                if (sessions.size - stale.size >= MAX_SESSIONS) {
                    sendBusy(socket)
                    try { socket.close() } catch (_: Exception) {}
                    listener.onLog("已有 $MAX_SESSIONS 路投屏，拒绝 ${socket.inetAddress.hostAddress}")
                    continue
                }
                // 先发能力 + 目标分辨率（按总路数+1 定档）
                val (targetW, targetH) = targetQuality(sessions.size - stale.size + 1)
                if (!sendCapabilities(socket, targetW, targetH)) { try { socket.close() } catch (_: Exception) {}; continue }
                val id = nextId.getAndIncrement()
                val peerLabel = socket.inetAddress.hostAddress ?: "未知终端"
                // Every session callback is marshalled onto the main thread, so removeSession and
                // the listener run there.
                val session = CastSession(id, socket, peerLabel,
                    { sid, w, h -> main.post { listener.onVideoSize(sid, w, h) } },
                    { sid, mode -> main.post { listener.onDisplayMode(sid, mode) } },
                    { sid -> main.post { listener.onFirstFrame(sid) } },
                    { sid, reason -> main.post { removeSession(sid, reason) } })
                session.setOutputMuted(muted)   // 新会话继承当前全局静音状态
                sessions.add(session)
                main.post { listener.onJoined(id, peerLabel); listener.onCountChanged(sessions.size); updateAudioOwner(); broadcastQuality() }
                // 首帧超时守护：8 秒内会话仍未开始即移除，让接收器回到可用状态
                main.postDelayed({
                    // The contains check skips sessions already removed for another reason.
                    if (!session.isStarted() && sessions.contains(session)) {
                        removeSession(id, "画面初始化超时")
                    }
                }, 8000)
            }
        } catch (t: Throwable) { Log.e(TAG, "server stopped", t); if (running) listener.onLog("接收服务异常：${t.message}") }
    }

    /**
     * Called only from main-thread posts. An unknown or already-removed id returns at once, which
     * makes duplicate removals harmless.
     */
    private fun removeSession(id: Int, reason: String) {
        val s = sessions.firstOrNull { it.id == id } ?: return
        sessions.remove(s)
        try { s.stop() } catch (_: Exception) {}
        listener.onClosed(id, reason)
        listener.onCountChanged(sessions.size)
        updateAudioOwner()
        broadcastQuality()
        if (sessions.isEmpty()) postIdle()
    }

    /** 焦点策略：最后加入且仍在线者持有音频 */
    private fun updateAudioOwner() {
        // When the owner leaves, audio passes to the next most recent session. An empty list
        // notifies no owner.
        val ownerId = sessions.lastOrNull()?.id
        sessions.forEach { it.setAudioOwner(ownerId != null && it.id == ownerId) }
        ownerId?.let { listener.onAudioOwner(it) }
    }

    private fun postIdle() { main.post { if (running) listener.onIdle() } }

    // ── 质量档 / 能力协商 ────────────────────────────────────────────────
    private fun sendCapabilities(socket: Socket, w: Int, h: Int): Boolean = try {
        val (decW, decH) = hevcDecodeMax()
        // Wire layout is 1 type byte, an 8-byte zero long, a 4-byte length of 16, and four ints:
        // 29 bytes in total, which fits the 64-byte buffer and goes out on one flush. The stream
        // is not closed because that would close the socket.
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream(), 64))
        out.writeByte(100)                    // 能力消息
        out.writeLong(0)
        out.writeInt(16)                      // 负载长度：4 个 int
        out.writeInt(w)                       // 目标显示分辨率
        out.writeInt(h)
        out.writeInt(decW); out.writeInt(decH) // 硬解能力（信息项）
        out.flush()
        // 目标 + 能力打印，写进 ADB 可查的日志
        Log.i(TAG, "caps sent target=${w}x$h decode=${decW}x$decH")
        true
    } catch (t: Throwable) { Log.w(TAG, "caps failed", t); false }

    /** 按「会话总路数」定档：1-2 路最高 1080P，3 路及以上最高 540P */
    private fun targetQuality(total: Int): Triple<Int, Int, Int> = when {
        // A total of 0, as after the last removal, is treated as 1. Example: a 1280×720 panel with
        // 2 sessions gets 1280×720 at 8_000_000, while 3 sessions get 960×540 at 3_000_000.
        total.coerceAtLeast(1) <= 2 -> Triple(minOf(panelW, 1920), minOf(panelH, 1080), 8_000_000)
        else -> Triple(minOf(panelW, 960), minOf(panelH, 540), 3_000_000)
    }

    /** 把当前档位通知所有在线发送端 */
    private fun broadcastQuality() {
        // The third value is passed along with the size to every session.
        val (w, h, bit) = targetQuality(sessions.size)
        sessions.forEach { it.sendQuality(w, h, bit) }
    }

    private fun sendBusy(socket: Socket) {
        try {
            val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream(), 16))
            // 13 bytes with a zero-length payload. Write failures are ignored because the socket
            // is closed right afterwards either way.
            out.writeByte(101); out.writeLong(0); out.writeInt(0); out.flush()   // 忙碌消息
        } catch (_: Throwable) {}
    }

    /**
     * Reports the upper width and height limits of the first non-encoder codec that lists the HEVC
     * type and has video capabilities.
     */
    private fun hevcDecodeMax(): Pair<Int, Int> {
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for (ci in list.codecInfos) {
                if (ci.isEncoder) continue
                if (ci.supportedTypes.any { it.equals(HEVC_MIME, true) }) {
                    val caps = ci.getCapabilitiesForType(HEVC_MIME).videoCapabilities ?: continue
                    return caps.supportedWidths.upper to caps.supportedHeights.upper
                }
            }
        } catch (_: Throwable) {}
        // Reached when no such decoder is found or the codec query throws.
        return 1920 to 1080
    }
}
