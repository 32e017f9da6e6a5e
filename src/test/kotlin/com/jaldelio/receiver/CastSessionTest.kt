/*
 * Exercises CastSession alone against a Robolectric decoder stub that records the Surface of every
 * configure call.
 */
package com.jaldelio.receiver

import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class CastSessionTest {
    @Test
    fun surfaceThatArrivesLaterIsAppliedToTheRunningDecoder() {
        val configuredOnto = CopyOnWriteArrayList<Surface?>()
        // The stub decoder copies input to output and logs the Surface it is configured with.
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { configuredOnto.add(surface) }
        }))
        ServerSocket(0).use { server ->
            Sender(server.localPort).use { sender ->
                val session = CastSession(1, server.accept(), "127.0.0.1", { _, _, _ -> }, { _, _ -> }, { }, { _, _ -> })
                sender.cast()
                // Waits until the video config has built a decoder with no Surface.
                TvHost.runFor(2_000) { configuredOnto.size == 1 }
                val surface = Surface(SurfaceTexture(0))
                session.attachSurface(surface)
                // Attaching to a decoder that has no Surface must reconfigure it, which produces a
                // second configure call onto the new Surface.
                assertEquals(listOf(null, surface), configuredOnto)
                session.stop()
            }
        }
    }
}
