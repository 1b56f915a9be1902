/*
 * Reports the device's connection kind and a local IPv4 address as a NetworkStatus. getStatus asks
 * ConnectivityManager for the active network's transport, using capabilities on API 23 and later
 * and the older network info below that. It then scans network interfaces for an address. A found
 * address can upgrade a "none" type.
 */
package online.brivetor.stb.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkInfoProvider {
    fun getStatus(context: Context): NetworkStatus {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        var type = "none"
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = cm.activeNetwork
                val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
                if (caps != null) {
                    // Ethernet is checked first, so a network with both ethernet and wifi
                    // transports reports "lan".
                    type = when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "lan"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "wifi"
                        else -> "none"
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                if (info != null && info.isConnected) {
                    type = when (info.type) {
                        ConnectivityManager.TYPE_ETHERNET -> "lan"
                        ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI -> "wifi"
                        else -> "none"
                    }
                }
            }
        }

        val ip = findLocalIpv4() ?: "0.0.0.0"
        if (type == "none" && ip != "0.0.0.0") type = "wifi"
        return NetworkStatus(type = type, ipAddress = ip)
    }

    /**
     * Returns the first usable IPv4 on an eth or wlan interface. Failing that, it returns the
     * first usable one from any other up, non-loopback interface. It returns null when nothing
     * matches or any exception is thrown.
     */
    private fun findLocalIpv4(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            var fallback: String? = null
            for (nif in interfaces) {
                if (!nif.isUp || nif.isLoopback) continue
                val addrs = nif.inetAddresses
                for (addr in addrs) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        val hostAddr = addr.hostAddress ?: continue
                        if (nif.name.startsWith("eth") || nif.name.startsWith("wlan")) {
                            return hostAddr
                        }
                        if (fallback == null) fallback = hostAddr
                    }
                }
            }
            fallback
        } catch (_: Exception) {
            null
        }
    }
}
