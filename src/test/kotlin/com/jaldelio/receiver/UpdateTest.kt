/*
 * Serves a version JSON and a package from a local HTTP server, pointed at by a system property.
 * Checks the upgrade dialog, the rejection of a short download, and the manual check's toasts.
 */
package com.jaldelio.receiver

import android.content.DialogInterface
import android.view.View
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UpdateTest : ReceiverTest() {
    /**
     * Port 0 lets the system choose a free port, which is read back for the update URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var versionJson = ""

    @Before fun serve() {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".json")) versionJson.toByteArray() else ByteArray(1_000)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The receiver reads its update URL from this property.
        System.setProperty("receiver.update.url", "http://127.0.0.1:${server.address.port}/castscreen/receiver-version.json")
    }

    @After fun stopServing() { server.stop(0); System.clearProperty("receiver.update.url") }

    private fun toastAfterClick(): String? {
        val before = ShadowToast.shownToastCount()
        activity.findViewById<View>(R.id.versionInfo)!!.performClick()
        TvHost.runFor(5_000) { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun newerVersionOffersAnUpgradeWhoseDownloadIsChecked() {
        versionJson = """{"versionCode": 2, "versionName": "1.1.0", "notes": "更稳定的投屏", "apkUrl": "receiver-1.1.0.apk"}"""
        // A higher versionCode makes the receiver show its upgrade dialog without a click.
        eventually(6_000) { TvHost.shownDialog() != null }
        val dialog = TvHost.shownDialog()!!
        assertEquals("发现新版本 1.1.0 / 更稳定的投屏", TvHost.dialogText(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The 1000-byte package must be reported as an incomplete download.
        eventually { ShadowToast.getTextOfLatestToast() == "下载失败：安装包下载不完整" }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", File(activity.cacheDir, "CastScreen-Receiver-update.apk"))
        assertEquals("content", uri.scheme)
    }

    @Test
    fun manualCheckTellsUpToDateAndMissingPackage() {
        versionJson = """{"versionCode": 1, "versionName": "1.0.0"}"""
        assertEquals("已是最新版本 1.0.0", toastAfterClick())
        versionJson = """{"versionCode": 2, "versionName": "1.1.0"}"""
        assertEquals("更新信息缺少安装包地址", toastAfterClick())
        server.stop(0)
        // With the server stopped the check fails, and the toast starts with the failure prefix.
        assertEquals(true, toastAfterClick()?.startsWith("检查更新失败："))
    }
}
