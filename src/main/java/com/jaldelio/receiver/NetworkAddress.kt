package com.jaldelio.receiver

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkAddress {
    fun current(context: Context): String {
        // Any exception here is swallowed and falls through to the enumeration; the return inside
        // exits current itself, which is allowed because runCatching is inline.
        runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val activeNetwork = cm?.activeNetwork
            val props = activeNetwork?.let { cm.getLinkProperties(it) }
            val name = props?.interfaceName.orEmpty()
            if (isPhysicalLanInterface(name) && props != null) {
                val addr = props.linkAddresses
                    ?.map { it.address }
                    ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                // An active network on some other interface, or one with no IPv4 address, falls
                // through to the enumeration below.
                if (addr != null) return addr.hostAddress ?: "127.0.0.1"
            }
        }

        return runCatching {
            val candidates = buildList {
                NetworkInterface.getNetworkInterfaces().asSequence().forEach { nif ->
                    if (!nif.isUp || nif.isLoopback) return@forEach
                    val name = nif.name.orEmpty()
                    if (!isPhysicalLanInterface(name)) return@forEach
                    nif.inetAddresses.asSequence()
                        .filterIsInstance<Inet4Address>()
                        .forEach { addr ->
                            if (!addr.isLoopbackAddress) {
                                addr.hostAddress?.let { add(name to it) }
                            }
                        }
                }
            }
            // Prefer wired interfaces over wireless ones
            when {
                // Within each prefix the first candidate in enumeration order wins, and a wlan
                // address is used only when no eth address was found.
                candidates.any { it.first.startsWith("eth") } ->
                    candidates.first { it.first.startsWith("eth") }.second
                candidates.any { it.first.startsWith("wlan") } ->
                    candidates.first { it.first.startsWith("wlan") }.second
                else -> "127.0.0.1"
            }
        }.getOrDefault("127.0.0.1")
    }

    private fun isPhysicalLanInterface(name: String): Boolean {
        // Lowercased first, so a name in capitals passes this check as well.
        val n = name.lowercase()
        return n.startsWith("eth") || n.startsWith("wlan")
    }

    fun stableId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank ANDROID_ID falls back to a fixed string, so every device in that case
        // reports the same id.
        return androidId?.takeIf { it.isNotBlank() } ?: "castscreen-receiver"
    }
}
