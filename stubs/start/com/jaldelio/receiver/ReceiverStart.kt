// Start of the receiver on this machine, a stand-in for the TV. There is no Android device here,
// so this runs MainActivity in Robolectric in real time: the main looper and Choreographer turn in
// step with the wall clock, and Robolectric gets what a TV has (a video/hevc decoder, media info
// for MediaPlayer). It prints what the screen shows each time that changes, performs timed clicks
// (the remote control's part) and can save the screen as a PNG at the end.
//
//   mvn -q test -Dtest=ReceiverStart -Dreceiver.seconds=120
//     -Dreceiver.idlePreview=true          start with the idlePreview extra
//     -Dreceiver.clicks=5:versionInfo,9:positive   at 5 s click the view with that id name,
//                                          at 9 s the shown dialog's positive (or negative) button
//     -Dreceiver.png=target/screen.png     save the screen at the end
package com.jaldelio.receiver

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** What a TV gives the app, and its clock. */
object TvHost {
    /** A 1920x1080 television panel. */
    const val SCREEN = "w960dp-h540dp-land-television-xhdpi"

    /**
     * The decoder this registers copies each access unit to its output unchanged, so its output
     * buffers hold the same compressed bytes that went in. A real HEVC decoder gives decoded
     * pictures instead.
     */
    fun install() {
        // Frames come at the panel's 60 Hz as the clock advances, not at once.
        ShadowChoreographer.setPaused(true)
        // A frame every 16 ms comes a little faster than a real 60 Hz panel, which shows one every
        // 16.7 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The TV's HEVC decoder: access units in, decoded frames out.
        ShadowMediaCodec.addDecoder("video/hevc",
            ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024) { input, output -> output.put(input) })
        // The TV's media player learns a stream's length when it prepares it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10 * 60_000, 200) }
        // and the size of its 1080p picture; like a real player, a call in the wrong state is an error.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            ReflectionHelpers.setField(shadow, "videoWidth", 1920)
            // Every player reports a 1920x1080 picture, whatever it plays. The provider above
            // makes every prepared stream 600000 ms (10 minutes) long. A real MediaPlayer reports
            // the stream's own size and length.
            ReflectionHelpers.setField(shadow, "videoHeight", 1080)
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        }
    }

    /** Turns the main looper with the wall clock for [ms], or until [until] holds. */
    fun runFor(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (!until()) {
            if (System.nanoTime() >= end) return false
            Thread.sleep(5)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
        return true
    }

    fun start(idlePreview: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("idlePreview", idlePreview)).setup()

    /** Labels of the cells the grid shows, in order. */
    fun cellLabels(activity: Activity): List<String> {
        val grid = activity.findViewById<ViewGroup>(R.id.grid)!!
        return (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
            .filter { it.visibility == View.VISIBLE }
            .map { cell -> (0 until cell.childCount).map { cell.getChildAt(it) }.filterIsInstance<TextView>().first().text.toString() }
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun dialogText(dialog: AlertDialog): String =
        "${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} / ${dialog.findViewById<TextView>(android.R.id.message)?.text}"
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TvHost.SCREEN)
class ReceiverStart {
    @Test
    fun run() {
        val seconds = System.getProperty("receiver.seconds", "60").toLong()
        val clicks = System.getProperty("receiver.clicks", "").split(',').filter { it.isNotBlank() }
            .map { it.substringBefore(':').trim().toDouble() to it.substringAfter(':').trim() }.toMutableList()
        TvHost.install()
        val controller = TvHost.start(System.getProperty("receiver.idlePreview") == "true")
        val activity = controller.get()
        println("receiver started: ${TvHost.text(activity, R.id.versionInfo)}")
        val begin = System.nanoTime()
        var screen = ""
        var toasts = 0
        var dialog: AlertDialog? = null
        while (true) {
            val elapsed = (System.nanoTime() - begin) / 1e9
            if (elapsed >= seconds) break
            TvHost.runFor(100)
            clicks.filter { it.first <= elapsed }.forEach { (at, target) ->
                clicks.remove(at to target)
                println("[%6.1fs] click %s".format(elapsed, target))
                when (target) {
                    "positive" -> TvHost.shownDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                    "negative" -> TvHost.shownDialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
                    else -> activity.findViewById<View>(activity.resources.getIdentifier(target, "id", activity.packageName))?.performClick()
                }
            }
            val now = describe(activity)
            if (now != screen) { screen = now; println("[%6.1fs] screen\n%s".format(elapsed, now)) }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("[%6.1fs] toast: %s".format(elapsed, ShadowToast.getTextOfLatestToast()))
            }
            val shown = TvHost.shownDialog()
            if (shown != null && shown !== dialog) println("[%6.1fs] dialog: %s".format(elapsed, TvHost.dialogText(shown)))
            dialog = shown
        }
        System.getProperty("receiver.png")?.let { path ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to $path")
        }
        controller.pause().stop().destroy()
    }

    private fun describe(activity: Activity): String = buildString {
        val parts = listOf("idle" to R.id.idle, "brand" to R.id.brand, "versionInfo" to R.id.versionInfo, "backdrop" to R.id.backdrop)
        append("  visible: ").append(parts.filter { TvHost.visible(activity, it.second) }.joinToString(" ") { it.first })
        if (TvHost.visible(activity, R.id.idle)) {
            for (id in listOf(R.id.statusTitle, R.id.statusSub, R.id.hint, R.id.versionInfo)) append("\n  ").append(TvHost.text(activity, id))
        }
        TvHost.cellLabels(activity).forEachIndexed { i, label -> append("\n  cell ${i + 1}: ").append(label) }
    }
}
