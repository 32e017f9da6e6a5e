/*
 * Runs one sender's cast link: a reader thread decodes big-endian messages of type byte, pts,
 * length and payload, and passes each to handle. Handle feeds video into a MediaCodec and audio
 * into an AudioTrack. The decoder, Surface, pending-frame heap and clock anchor are shared between
 * the reader thread and the caller of releaseDueFrames, so every use of them holds codecLock.
 * After a link drops, droppedAt starts a reconnect window. In that window adoptSocket can take
 * over a new socket and keep the decoder. If the window passes first, checkStall reports the
 * session as closed.
 */
package com.jaldelio.receiver

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.PriorityQueue
import java.util.concurrent.Executors

/**
 * 单个发送端的投屏会话：读取它的消息流（类型字节 + pts + 负载长度 + 负载，大端），
 * 把 HEVC 视频解码到绑定的 Surface，按 pts 在播放钟上放帧，并播放 PCM 音频。
 * 回调可能来自会话自己的线程。
 */
class CastSession(
    val id: Int,
    socket: Socket,
    val peer: String,
    private val onVideoSize: (Int, Int, Int) -> Unit,
    private val onDisplayMode: (Int, Int) -> Unit,
    private val onFirstFrame: (Int) -> Unit,
    private val onClosed: (Int, String) -> Unit,
) {
    companion object {
        private const val TAG = "CastSession"
        private const val HEVC_MIME = "video/hevc"
        /** 断线后保留会话（解码器、Surface、画面）等待同一终端重连的时长 */
        const val RECONNECT_WINDOW_MS = 3_000L
        /** 这么久没收到任何消息的会话，同一终端新连接进来时被替换 */
        private const val STALE_MS = 5_000L

        /**
         * First byte of each incoming message; MSG_QUALITY is the only type written back to the
         * sender.
         */
        private const val MSG_VIDEO_CONFIG = 1
        private const val MSG_VIDEO_FRAME = 2
        private const val MSG_AUDIO_CONFIG = 3
        private const val MSG_AUDIO_FRAME = 4
        private const val MSG_DISPLAY_MODE = 5
        private const val MSG_QUALITY = 102
    }

    /**
     * A decoded output buffer held back until the playback clock reaches its pts; index is the
     * codec's output buffer index.
     */
    private class Frame(val index: Int, val ptsUs: Long)

    /**
     * Replaced by adoptSocket; readLoop compares its own socket against this to tell a stale
     * reader from the current one.
     */
    @Volatile private var socket: Socket = socket
    @Volatile private var stopped = false
    @Volatile private var started = false
    /**
     * Makes onClosed fire at most once, even though checkStall is called repeatedly.
     */
    @Volatile private var closeReported = false
    /** 断线时刻（elapsedRealtime），未断线为 -1 */
    @Volatile private var droppedAt = -1L
    /**
     * Refreshed on every message and compared with STALE_MS in staleForReconnect.
     */
    @Volatile private var lastReceivedAt = SystemClock.elapsedRealtime()
    @Volatile private var outputMuted = false
    /**
     * With outputMuted, decides in handle whether PCM is played or replaced by silence.
     */
    @Volatile private var audioOwner = false

    /**
     * A single thread, so quality messages reach the socket in call order without blocking the
     * caller.
     */
    private val writer = Executors.newSingleThreadExecutor()

    /** 解码器、Surface 与待放帧队列都由 codecLock 保护 */
    private val codecLock = Object()
    private var decoder: MediaCodec? = null
    private var format: MediaFormat? = null
    private var surface: Surface? = null
    /** 解码器配置时用的 Surface；null 表示没有输出 Surface */
    private var decoderSurface: Surface? = null
    /**
     * Min-heap on pts, so buffers that the decoder outputs out of order are still rendered in
     * presentation order.
     */
    private val due = PriorityQueue<Frame>(compareBy { it.ptsUs })
    /** 播放钟锚点：首帧 pts 对应的接收端时刻（微秒），-1 表示尚未锚定 */
    private var anchorPtsUs = -1L
    /**
     * Receiver clock (µs) at which anchorPtsUs was reached; read only when anchorPtsUs >= 0.
     */
    private var anchorClockUs = 0L

    @Volatile private var audio: AudioTrack? = null

    /**
     * The reader thread starts during construction, so the callbacks must be usable from the
     * moment the object exists.
     */
    init { startReader(socket) }

    fun isStarted(): Boolean = started

    /**
     * Idempotent: a second call returns at once. Closing the socket unblocks the reader, and its
     * catch then returns because stopped is set.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        try { socket.close() } catch (_: Exception) {}
        writer.shutdownNow()
        synchronized(codecLock) { releaseDecoder() }
        audio?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        audio = null
    }

    fun attachSurface(surface: Surface) {
        synchronized(codecLock) {
            // Re-attaching the same Surface is a no-op. Without a decoder the Surface is only
            // stored and is used by the next configureDecoder.
            if (stopped || this.surface === surface) return
            this.surface = surface
            val codec = decoder ?: return
            try {
                // 运行中的解码器改用新 Surface；原先没有 Surface 的解码器需要重新配置
                if (decoderSurface != null) { codec.setOutputSurface(surface); decoderSurface = surface }
                else configureDecoder()
            } catch (t: Throwable) { Log.w(TAG, "#$id surface change failed", t); configureDecoder() }
        }
    }

    fun setOutputMuted(muted: Boolean) { outputMuted = muted }

    fun setAudioOwner(owner: Boolean) { audioOwner = owner }

    /** 通知发送端新的质量档（消息 102：宽、高、码率） */
    fun sendQuality(w: Int, h: Int, bitrate: Int) {
        // Payload is 12 bytes: width, height and bitrate as ints, with pts written as 0.
        if (stopped) return
        // The socket is captured now, so a task queued before adoptSocket still writes to the link
        // that was current when it was queued.
        val target = socket
        try {
            writer.execute {
                try {
                    val out = DataOutputStream(BufferedOutputStream(target.getOutputStream(), 32))
                    out.writeByte(MSG_QUALITY); out.writeLong(0); out.writeInt(12)
                    out.writeInt(w); out.writeInt(h); out.writeInt(bitrate)
                    out.flush()
                } catch (t: Throwable) { Log.w(TAG, "#$id quality send failed", t) }
            }
        } catch (_: Exception) {}
    }

    /** 每个节拍调用：取出解码好的帧，pts 到点的按顺序放到 Surface 上 */
    fun releaseDueFrames() {
        var first = false
        var size: Pair<Int, Int>? = null
        synchronized(codecLock) {
            val codec = decoder ?: return
            val info = MediaCodec.BufferInfo()
            // Drains all ready output without waiting (timeout 0). Negative codes other than
            // TRY_AGAIN_LATER just loop again.
            while (true) {
                val index = codec.dequeueOutputBuffer(info, 0)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) size = outputSize(codec.outputFormat)
                else if (index >= 0) due.add(Frame(index, info.presentationTimeUs))
                else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break
            }
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
            while (due.isNotEmpty()) {
                val frame = due.peek()!!
                // The first frame released after a (re)configure anchors the clock, so it is
                // always shown at once.
                if (anchorPtsUs < 0) { anchorPtsUs = frame.ptsUs; anchorClockUs = nowUs }
                // A frame waits while its pts offset is ahead of elapsed time. Example: anchor pts
                // 0 at clock 1_000_000 µs, so a frame with pts 33_000 is released once now reaches
                // 1_033_000.
                if (frame.ptsUs - anchorPtsUs > nowUs - anchorClockUs) break
                due.poll()
                // With no output Surface the buffer is returned to the codec without rendering.
                codec.releaseOutputBuffer(frame.index, decoderSurface != null)
                if (!started) { started = true; first = true }
            }
        }
        // Callbacks run after the lock is released, so their work never blocks the reader thread's
        // decoder calls.
        size?.let { (w, h) -> onVideoSize(id, w, h) }
        if (first) onFirstFrame(id)
    }

    /** 断线且重连窗口已过仍无新连接：关闭会话 */
    fun checkStall(now: Long) {
        // Example: dropped at 10_000 ms with a 3_000 ms window, so the session closes on the first
        // check after 13_000.
        val dropped = droppedAt
        if (stopped || closeReported || dropped < 0 || now - dropped <= RECONNECT_WINDOW_MS) return
        closeReported = true
        onClosed(id, "连接断开")
    }

    fun canAdopt(now: Long): Boolean {
        val dropped = droppedAt
        return !stopped && !closeReported && dropped >= 0 && now - dropped <= RECONNECT_WINDOW_MS
    }

    /** 同一终端在窗口内重连：改读新连接，保留解码器与画面；发送端会重发配置 */
    @Synchronized
    fun adoptSocket(socket: Socket): Boolean {
        // The window is re-checked under the monitor, so a session that has already reported its
        // close, or has stopped, refuses the socket.
        if (!canAdopt(SystemClock.elapsedRealtime())) return false
        this.socket = socket
        lastReceivedAt = SystemClock.elapsedRealtime()
        // Clearing droppedAt ends the window, so checkStall no longer closes the session.
        droppedAt = -1
        startReader(socket)
        return true
    }

    /**
     * True either when the link has already dropped or when nothing has arrived for more than
     * STALE_MS while connected.
     */
    fun staleForReconnect(now: Long): Boolean = droppedAt >= 0 || now - lastReceivedAt > STALE_MS

    private fun startReader(socket: Socket) {
        Thread({ readLoop(socket) }, "cast-session-$id").start()
    }

    /**
     * Every message is read completely before it is handled, so a type that handle ignores still
     * leaves the stream aligned.
     */
    private fun readLoop(socket: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 64 * 1024))
            while (!stopped) {
                val type = input.readUnsignedByte()
                val pts = input.readLong()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                lastReceivedAt = SystemClock.elapsedRealtime()
                handle(type, pts, ByteBuffer.wrap(payload))
            }
        } catch (t: Throwable) {
            // After stop, or after adoptSocket has swapped sockets, this reader's failure is
            // ignored so it does not mark the new link as dropped.
            if (stopped || socket !== this.socket) return
            Log.i(TAG, "#$id link dropped: $t")
            // 不立即关闭：保留会话等待重连，checkStall 在窗口过后关闭
            droppedAt = SystemClock.elapsedRealtime()
        }
    }

    private fun handle(type: Int, pts: Long, payload: ByteBuffer) {
        when (type) {
            // Payload is width and height as ints, followed by the codec-specific data that
            // becomes csd-0.
            MSG_VIDEO_CONFIG -> {
                val w = payload.int
                val h = payload.int
                val csd = ByteArray(payload.remaining()).also { payload.get(it) }
                synchronized(codecLock) {
                    format = MediaFormat.createVideoFormat(HEVC_MIME, w, h).apply { setByteBuffer("csd-0", ByteBuffer.wrap(csd)) }
                    configureDecoder()
                }
            }
            MSG_VIDEO_FRAME -> queueFrame(pts, payload)
            // Kotlin evaluates arguments left to right, so the first int is the sample rate and
            // the second the channel count.
            MSG_AUDIO_CONFIG -> configureAudio(payload.int, payload.int)
            MSG_AUDIO_FRAME -> audio?.let { track ->
                // 只有持有音频且整机未静音时出声，否则写入等长的静音
                val pcm = if (audioOwner && !outputMuted) payload.array() else ByteArray(payload.capacity())
                track.write(pcm, 0, pcm.size)
            }
            MSG_DISPLAY_MODE -> onDisplayMode(id, payload.int)
            else -> Unit // 未知类型：负载已按长度读过，直接跳过
        }
    }

    /**
     * A frame is dropped when no decoder is configured yet, or when no input buffer frees up
     * within 10 ms.
     */
    private fun queueFrame(ptsUs: Long, payload: ByteBuffer) {
        synchronized(codecLock) {
            val codec = decoder ?: return
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) { Log.w(TAG, "#$id decoder busy, frame dropped"); return }
            val buffer = codec.getInputBuffer(index) ?: return
            buffer.clear()
            buffer.put(payload)
            // Position after put equals the payload length, which is used as the queued size.
            codec.queueInputBuffer(index, 0, buffer.position(), ptsUs, 0)
        }
    }

    /** 按当前格式和 Surface（重新）配置解码器；调用方持有 codecLock */
    private fun configureDecoder() {
        val fmt = format ?: return
        // Releasing first also clears the heap and anchor, so frames from the old codec are never
        // released on the new one.
        releaseDecoder()
        if (stopped) return
        try {
            val codec = MediaCodec.createDecoderByType(HEVC_MIME)
            // surface may be null; the decoder then has no output Surface and releaseDueFrames
            // discards frames instead of rendering them.
            codec.configure(fmt, surface, null, 0)
            codec.start()
            decoder = codec
            decoderSurface = surface
        } catch (t: Throwable) { Log.w(TAG, "#$id decoder setup failed", t) }
    }

    /**
     * Queued indices belong to this codec, so the heap is cleared and the anchor reset before the
     * codec is stopped and released.
     */
    private fun releaseDecoder() {
        val codec = decoder ?: return
        decoder = null
        decoderSurface = null
        due.clear()
        anchorPtsUs = -1
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
    }

    /**
     * Crop bounds are inclusive. Example: crop-left 0 and crop-right 1919 give a width of 1920.
     * Without all four keys the plain width and height are used.
     */
    private fun outputSize(f: MediaFormat): Pair<Int, Int> =
        if (f.containsKey("crop-right") && f.containsKey("crop-left") && f.containsKey("crop-bottom") && f.containsKey("crop-top"))
            (f.getInteger("crop-right") - f.getInteger("crop-left") + 1) to (f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1)
        else f.getInteger(MediaFormat.KEY_WIDTH) to f.getInteger(MediaFormat.KEY_HEIGHT)

    private fun configureAudio(sampleRate: Int, channels: Int) {
        audio?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        audio = try {
            // Any channel count other than 1 is played as stereo.
            val channelMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
            @Suppress("DEPRECATION")
            AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, 8192) * 2, AudioTrack.MODE_STREAM).also { it.play() }
        } catch (t: Throwable) { Log.w(TAG, "#$id audio setup failed", t); null }
    }
}
