package com.jaldelio.receiver

import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IdleScreenTest : ReceiverTest() {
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
    fun idlePreviewStartsNothing() {
        connect(MainActivity.PORT).close() // the normal start listens before it is destroyed
        controller.pause().stop().destroy()
        TvHost.runFor(300)
        controller = TvHost.start(idlePreview = true)
        TvHost.runFor(500)
        assertIdleScreen()
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", MainActivity.PORT) }
    }
}
