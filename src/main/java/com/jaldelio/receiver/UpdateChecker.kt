/*
 * Checks a remote JSON manifest for a newer receiver build and, if the user agrees, downloads the
 * APK, checks it and hands it to the system installer. check fetches the manifest on a background
 * thread, compares its versionCode with the installed one and posts a dialog to the UI thread. The
 * dialog's positive button calls downloadAndInstall, which downloads on another thread and then
 * calls install back on the UI thread. toast posts to the main looper, so any of these threads can
 * call it.
 */
package com.jaldelio.receiver

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {
  /** The JVM property receiver.update.url points the check at another server. */
  private val VERSION_URL: String
    get() = System.getProperty("receiver.update.url", "https://updates.example/castscreen/receiver-version.json")

  /**
   * manual only decides whether the up-to-date, missing-URL and failure outcomes are shown; an
   * automatic check stays silent unless it finds an update. Example: manifest versionCode 12 with
   * installed 12 gives latest <= current, so no dialog appears.
   */
  fun check(activity: Activity, manual: Boolean) {
    Thread {
      try {
        val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        conn.disconnect()
        val json = JSONObject(body)
        // A missing versionCode reads as 0, so it can never exceed the installed code and never
        // offers an update.
        val latest = json.optInt("versionCode", 0)
        val latestName = json.optString("versionName", "")
        val notes = json.optString("notes", "")
        val apkUrl = json.optString("apkUrl", "")
        val current = versionCode(activity)
        if (latest <= current) {
          if (manual) toast(activity, "已是最新版本 ${versionName(activity)}")
          return@Thread
        }
        if (apkUrl.isBlank()) {
          if (manual) toast(activity, "更新信息缺少安装包地址")
          return@Thread
        }
        activity.runOnUiThread {
          AlertDialog.Builder(activity)
            .setTitle("发现新版本 $latestName")
            .setMessage(notes.ifBlank { "建议升级到最新版本" })
            .setPositiveButton("立即升级") { _, _ -> downloadAndInstall(activity, apkUrl) }
            .setNegativeButton("稍后") { _, _ -> }
            .show()
        }
      } catch (t: Throwable) {
        Log.w("CastUpdate", "check failed", t)
        if (manual) toast(activity, "检查更新失败：${t.message}")
      }
    }.start()
  }

  /**
   * Falls back to 0 on any lookup failure, so then any manifest with a positive versionCode offers
   * an update.
   */
  private fun versionCode(activity: Activity): Int = try {
    activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
  } catch (_: Throwable) {
    0
  }

  private fun versionName(activity: Activity): String = try {
    activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
  } catch (_: Throwable) {
    ""
  }

  private fun downloadAndInstall(activity: Activity, apkUrl: String) {
    toast(activity, "正在下载新版本…")
    Thread {
      try {
        // Relative apkUrl values resolve against the version manifest location.
        val url = if (apkUrl.startsWith("http")) URL(apkUrl) else URL(URL(VERSION_URL), apkUrl)
        // The fixed name in cacheDir means each download overwrites the previous one.
        val out = File(activity.cacheDir, "CastScreen-Receiver-update.apk")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 60000
        conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
        conn.disconnect()
        // The size check runs first, so a truncated file under 1,000,000 bytes is rejected before
        // it is parsed.
        if (out.length() < 1_000_000L) throw IllegalStateException("安装包下载不完整")
        if (!matchesInstalledSigner(activity, out)) {
          out.delete()
          throw IllegalStateException("安装包签名校验失败")
        }
        activity.runOnUiThread { install(activity, out) }
      } catch (t: Throwable) {
        Log.w("CastUpdate", "download failed", t)
        toast(activity, "下载失败：${t.message}")
      }
    }.start()
  }

  @Suppress("DEPRECATION")
  private fun matchesInstalledSigner(activity: Activity, file: File): Boolean {
    val pm = activity.packageManager
    // A file the package manager cannot parse returns null here and fails the check.
    val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
    if (archive.packageName != activity.packageName) return false
    val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
    val expected = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    val actual = archive.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
    // An empty installed signer set fails instead of matching an archive that also has no signers.
    return expected.isNotEmpty() && expected == actual
  }

  private fun install(activity: Activity, file: File) {
    try {
      // The authority must match the app's declared FileProvider; otherwise getUriForFile throws
      // and the settings fallback below runs.
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI; NEW_TASK starts it as a separate
        // task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(intent)
    } catch (t: Throwable) {
      Log.w("CastUpdate", "install failed", t)
      // Opens the unknown-sources settings page for this package, so the user can allow installs
      // and press upgrade again.
      try {
        activity.startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
        toast(activity, "请允许 CastScreen 安装应用后重试")
      } catch (_: Throwable) {
        toast(activity, "无法启动安装器，请用 U 盘安装")
      }
    }
  }

  private fun toast(activity: Activity, text: String) {
    // Posting through a main-looper Handler lets the background threads in check and
    // downloadAndInstall show toasts.
    Handler(Looper.getMainLooper()).post {
      Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
  }
}
