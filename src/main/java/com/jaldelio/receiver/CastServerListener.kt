package com.jaldelio.receiver

/** Callbacks reporting the state of the cast server and its streams. */
interface CastServerListener {
    fun onLog(message: String)
    /** Number of active streams changed. */
    fun onCountChanged(count: Int)
    fun onIdle()
    /**
     * id identifies the stream in the other per-stream callbacks.
     */
    fun onJoined(id: Int, peer: String)
    fun onVideoSize(id: Int, w: Int, h: Int)
    fun onFirstFrame(id: Int)
    fun onClosed(id: Int, reason: String)
    /** Display mode reported for a stream. */
    fun onDisplayMode(id: Int, mode: Int)
    /** Stream whose audio is played. */
    fun onAudioOwner(id: Int)
}
