/*
 * End-to-end cast scenarios driven through loopback Senders. They cover cell labels, the reconnect
 * window, stale replacement, the timeout, fill scaling, audio ownership and quality tiers.
 */
package com.jaldelio.receiver

import android.graphics.Matrix
import android.media.AudioTrack
import android.view.ViewGroup
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

class CastingTest : ReceiverTest() {
    /**
     * Quality messages (type 102) as width, height and bitrate: one tier for a single cell and a
     * lower tier with four cells.
     */
    private val quality1080 = listOf(1920, 1080, 8_000_000)
    private val quality540 = listOf(960, 540, 3_000_000)

    @Test
    fun senderCastsThenLeaves() {
        Sender().use { s ->
            assertEquals(listOf(1920, 1080), s.await(100)!!.ints.take(2))
            eventually { labels() == listOf("连接中 · 127.0.0.1") }
            s.send(42, 0, ByteArray(10)) // an unknown type is skipped by its length
            s.cast()
            eventually { labels() == listOf("声音 · 127.0.0.1") }
            assertTrue(!idleShown())
        }
        // Still inside the reconnect window, so the closed sender's cell must remain.
        TvHost.runFor(CastSession.RECONNECT_WINDOW_MS - 1_000)
        assertEquals(1, labels().size)
        eventually { labels().isEmpty() && idleShown() }
    }

    @Test
    fun reconnectWithinTheWindowKeepsTheCell() {
        Sender().use { s -> s.await(100); s.cast(); eventually { labels() == listOf("声音 · 127.0.0.1") } }
        TvHost.runFor(500)
        Sender().use { s ->
            assertNotNull(s.await(100))
            // The second connection was adopted in the window, so its cell survives past the
            // window.
            TvHost.runFor(CastSession.RECONNECT_WINDOW_MS + 1_000)
            assertEquals(listOf("声音 · 127.0.0.1"), labels())
        }
    }

    @Test
    fun silentSenderGivesWayToANewConnectionFromItsAddress() {
        Sender().use { a ->
            a.await(100); a.cast(); eventually { labels() == listOf("声音 · 127.0.0.1") }
            // Longer than the 5 s stale limit, so a new connection from the same address replaces
            // the silent session.
            TvHost.runFor(6_000)
            Sender().use { b ->
                assertNotNull(b.await(100))
                eventually { labels() == listOf("连接中 · 127.0.0.1") }
                b.cast()
                eventually { labels() == listOf("声音 · 127.0.0.1") }
            }
        }
    }

    @Test
    fun senderWithoutFramesTimesOut() {
        Sender().use { s ->
            s.await(100)
            eventually { labels().size == 1 }
            // A sender that never sends frames keeps its cell for at least 7 s and loses it within
            // about 3 s after that.
            TvHost.runFor(7_000)
            assertEquals(1, labels().size)
            eventually(3_000) { labels().isEmpty() && idleShown() }
        }
    }

    @Test
    fun fillOnlyWhileOneCellIsShown() {
        // Reads the vertical scale from the first cell's video transform to tell fill from fit.
        fun scaleY(): Float {
            val video = (activity.findViewById<ViewGroup>(R.id.grid)!!.getChildAt(0) as ViewGroup).getChildAt(0) as CastVideoView
            return FloatArray(9).also { video.getTransform(Matrix()).getValues(it) }[Matrix.MSCALE_Y]
        }
        Sender().use { a ->
            a.await(100); a.cast(1080, 1920); a.send(5, 0, a.ints(1))
            eventually { labels().size == 1 && scaleY() > 3f }
            Sender().use { b ->
                b.await(100); b.cast()
                eventually { labels().size == 2 && scaleY() == 1f }
            }
        }
    }

    @Test
    fun newestSenderIsHeardAndNothingWhileStopped() {
        val tracks = CopyOnWriteArrayList<AudioTrack>()
        val audible = ConcurrentHashMap<AudioTrack, Boolean>()
        // Records each track and whether its latest PCM write held any non-zero byte.
        ShadowAudioTrack.addAudioDataListener { track, pcm, _ -> tracks.addIfAbsent(track); audible[track] = pcm.any { it != 0.toByte() } }
        fun heard(s: Sender, track: Int, expected: Boolean) =
            eventually { s.send(4, 0, ByteArray(960) { 1 }); tracks.getOrNull(track)?.let { audible[it] } == expected }
        Sender().use { a ->
            a.await(100); a.cast(); a.send(3, 0, a.ints(48_000, 2))
            eventually { labels() == listOf("声音 · 127.0.0.1") }
            heard(a, 0, true)
            // While the activity is stopped the sender's audio is written as silence.
            controller.pause().stop()
            heard(a, 0, false)
            controller.restart().resume()
            heard(a, 0, true)
            Sender().use { b ->
                b.await(100); b.cast(); b.send(3, 0, b.ints(48_000, 2))
                // The newest sender gets the sound label and the audio; the older cell loses both.
                eventually { labels() == listOf("127.0.0.1", "声音 · 127.0.0.1") }
                heard(b, 1, true)
                heard(a, 0, false)
                // Both senders get the single-cell quality tier.
                assertNotNull(a.await(102) { it == quality1080 })
                assertNotNull(b.await(102) { it == quality1080 })
            }
        }
    }

    @Test
    fun fifthSenderIsBusy() {
        // Four senders fill the grid and each is sent the quality tier for four cells.
        val senders = List(4) { Sender().also { assertNotNull(it.await(100)) } }
        eventually { labels().size == 4 }
        senders.forEach { assertNotNull(it.await(102) { q -> q == quality540 }) }
        // A fifth connection receives a type 101 message and gets no cell.
        Sender().use { assertNotNull(it.await(101)) }
        assertEquals(4, labels().size)
        senders.forEach { it.close() }
    }
}
