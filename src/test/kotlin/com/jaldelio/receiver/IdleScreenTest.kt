/*
 * Checks the idle screen's views and texts, that backdrop and logo draw the same after being
 * detached and re-attached, and that idle preview opens no server port.
 */
package com.jaldelio.receiver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class IdleScreenTest : ReceiverTest() {
    /**
     * The endpoint line shows loopback with port 8555, and the version line shows 1.0.0.
     */
    private fun assertIdleScreen() {
        listOf(R.id.idle, R.id.brand, R.id.versionInfo, R.id.backdrop).forEach { assertTrue(TvHost.visible(activity, it)) }
        assertEquals("等待投屏连接", TvHost.text(activity, R.id.statusTitle))
        assertEquals("终端 127.0.0.1:8555", TvHost.text(activity, R.id.statusSub))
        assertEquals("检查更新 · v1.0.0", TvHost.text(activity, R.id.versionInfo))
    }

    @Test
    fun idleScreenWhileTheServerAnswers() {
        assertIdleScreen()
        Sender().use { assertNotNull(it.await(100)) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backdropAndLogoDrawAlikeWhenAttachedAgainAndLogoDropsAClearedImage() {
        // Lets layout run, so the views have sizes before bitmaps of those sizes are made.
        TvHost.runFor(200)
        val backdrop = activity.findViewById<View>(R.id.backdrop)!!
        val logo = activity.findViewById<ViewGroup>(R.id.brand)!!.getChildAt(0) as LightLogoView
        // An image of the logo's own size, which the scaler hands back as it is.
        val image = Bitmap.createBitmap(IntArray(logo.width * logo.height) { Color.WHITE }, logo.width, logo.height, Bitmap.Config.ARGB_8888)
        logo.setImageBitmap(image)
        fun draw(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val views = listOf(backdrop, logo)
        val before = views.map(::draw)
        // Removes and re-adds each view at the same index, which runs detach and attach.
        views.forEach { view -> (view.parent as ViewGroup).let { parent -> val at = parent.indexOfChild(view); parent.removeViewAt(at); parent.addView(view, at) } }
        // Re-attaching must not recycle the caller's bitmap.
        assertFalse(image.isRecycled)
        views.forEachIndexed { i, view -> assertTrue(draw(view).sameAs(before[i])) }
        logo.setImageDrawable(null)
        // With the image cleared, the logo must draw nothing at all, matching a blank bitmap.
        assertTrue(draw(logo).sameAs(Bitmap.createBitmap(logo.width, logo.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun idlePreviewStartsNothing() {
        connect(MainActivity.PORT).close() // the normal start listens before it is destroyed
        controller.pause().stop().destroy()
        TvHost.runFor(300)
        controller = TvHost.start(idlePreview = true)
        TvHost.runFor(500)
        assertIdleScreen()
        // In idle preview nothing listens, so connecting is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", MainActivity.PORT) }
    }
}
